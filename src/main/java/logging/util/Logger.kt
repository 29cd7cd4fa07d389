package logging.util

import timber.log.Timber

/** Logging facade of the gateway middleware: hands on to Timber. */
object Logger {
    fun debug(message: String) = Timber.d(message)
    fun log(message: String) = Timber.i(message)
    fun warn(message: String) = Timber.w(message)
}
