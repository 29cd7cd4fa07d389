/*
 * Holds a pairing code together with its timeout as an integer.
 */
package eu.jalvirix.cup_android.response.model

data class PairingInfo(val code: String,
                       val codeTimeout: Int)
