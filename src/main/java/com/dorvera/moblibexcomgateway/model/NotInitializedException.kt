/*
 * An Exception subclass whose only state is the message passed to its constructor.
 */
package com.dorvera.moblibexcomgateway.model

class NotInitializedException(message: String) : Exception(message)
