/*
 * Pairs a required outcome with an optional extra value of another type.
 */
package com.dorvera.moblibexcomgateway.interfaces

class ECGResult<A, B>(
        val outcome: A,
        val extra: B? = null
)
