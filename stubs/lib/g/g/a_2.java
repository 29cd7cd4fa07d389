// Stand-in for an unknown obfuscated outside helper that the GDPR form calls on its title
// TextView (g.g.a_2.a(TextView)). What it did is not known from its one caller; the title shows
// as set, so this changes nothing.
package g.g;

import android.widget.TextView;

public final class a_2 {
    private a_2() {
    }

    public static void a(TextView textView) {
    }
}
