// Stand-in for the encrypted Room helper's database-state check (SQLCipherUtils), as the app calls
// it. The stand-in factory (SafeHelperFactory) keeps databases unencrypted, so an existing file is
// UNENCRYPTED.
package com.commonsware.cwac.saferoom;

import android.content.Context;

public final class SQLCipherUtils {
    /** The state of a database file. */
    public enum State { DOES_NOT_EXIST, UNENCRYPTED }

    private SQLCipherUtils() {
    }

    /** The state of the app's database of the given name. */
    public static State getDatabaseState(Context context, String name) {
        // SafeRoom itself opens the file and can also answer ENCRYPTED.
        return context.getDatabasePath(name).exists() ? State.UNENCRYPTED : State.DOES_NOT_EXIST;
    }
}
