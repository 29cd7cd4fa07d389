package logging.console

import timber.log.Timber

/** Logging facade of the registration view model: hands on to Timber. */
object Logger {
    fun debug(message: String) = Timber.d(message)
}
