/*
 * Wraps a reply id and error code around one PairingInfo result.
 */
package eu.jalvirix.cup_android.response.model

data class PairingResponse(val id: Int,
                           val errorCode: Int,
                           val result: PairingInfo)
