// Stand-in for the encrypted Room helper's database-state check (b.b.a.a.e_2), as the app calls
// it. The stand-in factory (f_2) keeps databases unencrypted, so an existing file is PLAIN.
package b.b.a.a;

import android.content.Context;

public final class e_2 {
    /** The state of a database file. */
    public enum State { ABSENT, PLAIN }

    private e_2() {
    }

    /** The state of the app's database of the given name. */
    public static State a(Context context, String name) {
        return context.getDatabasePath(name).exists() ? State.PLAIN : State.ABSENT;
    }
}
