package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import okhttp3.Request

/**
 * This class deals with the raw requests to the network
 * It acts as a network request dispatcher
 */
object RequestManager {
   /**
    * Request the apps UI
    */
   fun requestAppUI(path: String? = null, onResponseReceived: (ECGResult<Outcome, String>) -> Unit) {
      val UICallback = RequestAppUIResponseHandler(onResponseReceived)


      // A given path goes after the default URL, so "page.html" gives
      // "<defaultUrl>/page.html". Without it the URL is "<defaultUrl>/<appName>/index.html".
      val url = if (path != null) {
         "${NetworkManager.getInstance().defaultUrlString}/$path"
      } else {
         "${NetworkManager.getInstance().defaultUrlString}/${NetworkManager.getInstance().appName}/index.html"
      }

      // A GET carries no body, so null is passed.
      val request = Request.Builder()
            .url(url)
            .method("GET", null)
            .addHeader("Accept", "text/html")
            .build()

      // The method is passed separately as "GET", taken from the built request.
      NetworkManager.getInstance().performHttpRequest(request, request.method(), UICallback)
   }
}
