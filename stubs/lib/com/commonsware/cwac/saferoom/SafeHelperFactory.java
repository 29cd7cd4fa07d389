// Stand-in for the encrypted Room helper's open-helper factory (SafeHelperFactory), as the app calls
// it: it hands on to the framework SQLite helper of androidx.sqlite. The database is not encrypted,
// so the passphrase is not used.
package com.commonsware.cwac.saferoom;

import android.text.Editable;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public final class SafeHelperFactory {
    private SafeHelperFactory() {
    }

    /** A factory for the database opened with the given passphrase. */
    public static SupportSQLiteOpenHelper.Factory fromUser(Editable passphrase) {
        // The passphrase Editable is left as it is; SafeRoom clears it.
        return new FrameworkSQLiteOpenHelperFactory();
    }
}
