/*
 * Holds an optional raw byte body and an optional typed extra value.
 */
package com.dorvera.moblibexcomgateway.interfaces

class ECGResponse<T>(var body: ByteArray? = null, var extra: T? = null)
