package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPublishService

/**
 * A util class for modifying lambda type and parameters.
 *
 * @param callback External callback, to be converted.
 */
internal class TypeConverterCallback(
    private val callback: (ECGResult<ECGConstants.Outcome, ECGResponse<ECGPublishService>>) -> Unit
) : (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit {

    /**
     * Passes the outcome on, and rebuilds the response with its extra as an [ECGPublishService] when present.
     */
    override fun invoke(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) {
        // The response is rebuilt only when it carries its own extra. A response with a body but
        // no extra is passed on as null. The cast throws if that extra is not an
        // ECGPublishService.
        callback(
            ECGResult(
                outcome = result.outcome,
                extra = if (result.extra?.extra == null) null else
                    ECGResponse(
                        body = result.extra!!.body,
                        extra = result.extra!!.extra as ECGPublishService
                    )
            )
        )
    }
}
