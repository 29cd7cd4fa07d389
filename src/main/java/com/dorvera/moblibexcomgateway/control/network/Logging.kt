/*
 * logi and loge log the receiver string under NetworkManager.TAG at info and error level;
 * localDebugLog takes its own tag.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.util.Log

// The library's short log calls, on android.util.Log like the rest of the library.

internal fun localDebugLog(tag: String, msg: String) {
    Log.d(tag, msg)
}

internal fun String.logi() {
    Log.i(NetworkManager.TAG, this)
}

internal fun String.loge() {
    Log.e(NetworkManager.TAG, this)
}
