package eu.jalvirix.cup_android.api

/**
 * This wrapper class is used to encapsulate the API response into a most useful format
 */
sealed class Resource<out T>(
    val data: T?,
    val message: String?
) {
    class Success<T>(data: T) : Resource<T>(data, null)
    /**
     * Success never carries a message; Failure always has one, and data may still be passed along
     * with it.
     */
    class Failure<T>(message: String, data: T? = null): Resource<T>(data, message)
}
