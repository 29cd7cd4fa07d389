/*
 * Pairs a reply id and error code with jobs keyed by integer.
 */
package eu.jalvirix.cup_android.response.model

data class JobListResponse(val id: Int,
                           val errorCode: Int,
                           val result: HashMap<Int, Job>)
