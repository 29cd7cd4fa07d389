package h.a

import timber.log.Timber

/**
 * The app's short logging facade: every call hands on to Timber. `a` logs at debug level (and
 * returns the facade, so `a_2.a("TAG").a(msg)` chains), `b` at error level, `d` as a warning.
 */
object a_2 {
    fun a(message: String, vararg args: Any?): a_2 = also { Timber.d(message, *args) }
    fun a(t: Throwable) = Timber.d(t)
    fun a(t: Throwable, message: String) = Timber.d(t, message)
    fun b(message: String) = Timber.e(message)
    fun d(message: String) = Timber.w(message)
}
