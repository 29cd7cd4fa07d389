/*
 * Wraps a reply id and error code around one DealerInfo result.
 */
package eu.jalvirix.cup_android.response.model

data class DealerResponse(val id: Int,
                          val errorCode: Int,
                          val result: DealerInfo)
