/*
 * Converts an ECG result into a WebResourceResponse through
 * ResponseManager.HttpWebViewResponseHandler and leaves it in the shared Ref holder.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import android.webkit.WebResourceResponse
import kotlin.jvm.internal.Ref

/**
 * The result reaches the caller only through holder.element, never through a callback.
 */
internal class InterceptRequestResponseHandler(
      private val holder: Ref.ObjectRef<WebResourceResponse?>
): (ECGResult<Outcome, ECGResponse<*>>) -> Unit {
   /**
    * Each call overwrites holder.element, so a reader sees only the latest result; the value stays
    * unchanged until invoke runs.
    */
   override fun invoke(result: ECGResult<Outcome, ECGResponse<*>>) {
      // A new HttpWebViewResponseHandler is created for each response.
      holder.element = ResponseManager.HttpWebViewResponseHandler().handle(result)
   }
}
