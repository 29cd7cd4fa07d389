package com.dorvera.moblibexcomgateway.control.authentication

/**
 * Serves as both the shared preferences file name and the key inside it.
 */
internal const val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"
