package logging.core

import timber.log.Timber

/** Logging facade of the screens and the wizard: hands on to Timber. */
object Logger {
    fun tag(tag: String): Logger = also { Timber.tag(tag) }
    fun a(message: String) = Timber.d(message)
    fun b(message: String) = Timber.e(message)
    fun i(message: String) = Timber.i(message)
    fun w(message: String) = Timber.w(message)
    fun info(message: String) = Timber.i(message)
    fun error(message: String) = Timber.e(message)
    fun log(t: Throwable) = Timber.e(t)
}

fun String.asTag(): Timber.Tree = Timber.tag(this)
fun logDebug(message: String) = Timber.d(message)
fun logError(message: String) = Timber.e(message)
fun logException(t: Throwable) = Timber.e(t)
