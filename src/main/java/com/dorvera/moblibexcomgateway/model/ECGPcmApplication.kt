/*
 * Describes an application by path, id, install flag and version, with a status taken from a fixed
 * set of eight states.
 */
package com.dorvera.moblibexcomgateway.model

class ECGPcmApplication(val pathName: String, val idName: String, val isInstalled: Boolean, val status: ECGPcmApplicationStatus, val version: String) {
    enum class ECGPcmApplicationStatus {
        unknown,
        running,
        notRunning,
        shutdownPostpone,
        wakeupsConfiguration,
        verifingConsistency,
        shutdownStarting,
        shutdownAborted
    }
}
