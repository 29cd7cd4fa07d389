/*
 * Holds a subscribe body, service and headers; type and protocol default to custom subscribe over
 * WS.
 */
package com.dorvera.moblibexcomgateway.model

import com.dorvera.ecghttpoverbt.ECGHttpOverBT

class ECGSubscribeRequest(val body: ByteArray, val service: String, val customHeaders: Map<String, String>) {
    var type = ECGHttpOverBT.ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST
    var protocol = ECGHttpOverBT.ECGProtocol.WS
}
