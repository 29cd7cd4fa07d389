/*
 * Holds the in-memory access token and keeps the user id and a database key in SecurePreferences.
 * The key is a random UUID created on first read, and the same stored text is returned on every
 * later read.
 */
package eu.jalvirix.cup_android.session

import android.text.Editable
import de.adorsys.android.securestoragelibrary.SecurePreferences
import timber.log.Timber
import java.util.UUID

object UserSession {
    private const val DB_KEY = "DB_KEY"
    private const val ADAL_USER_ID = "ADAL_USER_ID"

    var cachedAccessToken: String? = null

    /**
     * Setting null removes the stored entry instead of storing null.
     */
    var storedUserId: String?
        get() = SecurePreferences.getStringValue(ADAL_USER_ID, null)
        set(userId) {
            Timber.d("Storing user id: $userId.")
            if (userId != null) {
                SecurePreferences.setValue(ADAL_USER_ID, userId)
            } else {
                SecurePreferences.removeValue(ADAL_USER_ID)
            }
        }

    /**
     * Queries this device for existing database key, and if missing, generating such key
     */
    val databaseKey: Editable
        /**
         * Synchronized so that two first reads cannot each generate and store a different UUID.
         */
        @Synchronized get() {
            if (!hasDatabaseKey()) {
                SecurePreferences.setValue(DB_KEY, UUID.randomUUID().toString())
            }
            return Editable.Factory.getInstance().newEditable(SecurePreferences.getStringValue(DB_KEY, null))
        }

    @Synchronized
    private fun hasDatabaseKey(): Boolean =
        SecurePreferences.contains(DB_KEY)
}
