// Stand-in for the encrypted Room helper's open-helper factory (b.b.a.a.f_2), as the app calls it:
// it hands on to the framework SQLite helper of androidx.sqlite. The database is not encrypted, so
// the passphrase is not used.
package b.b.a.a;

import android.text.Editable;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public final class f_2 {
    private f_2() {
    }

    /** A factory for the database opened with the given passphrase. */
    public static SupportSQLiteOpenHelper.Factory a(Editable passphrase) {
        return new FrameworkSQLiteOpenHelperFactory();
    }
}
