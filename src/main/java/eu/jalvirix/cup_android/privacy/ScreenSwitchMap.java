/*
 * Translates each Screen ordinal into a fixed case number, 1 through 7, for a switch keyed on
 * screenOrdinals[screen.ordinal()].
 */
package eu.jalvirix.cup_android.privacy;

import eu.jalvirix.cup_android.protocol.Screen;

// Maps enum ordinals to the case indices of a switch over Screen.
public final class ScreenSwitchMap {

    /**
     * Sized by Screen.values(), so every ordinal is in range, and any entry not set below stays 0.
     */
    public static final int screenOrdinals[] = new int[Screen.values().length];
    static {
        screenOrdinals[Screen.SPLASH.ordinal()] = 1;
        screenOrdinals[Screen.MAIN.ordinal()] = 2;
        screenOrdinals[Screen.WIZARD.ordinal()] = 3;
        screenOrdinals[Screen.WELCOME.ordinal()] = 4;
        screenOrdinals[Screen.REGISTRATION.ordinal()] = 5;
        screenOrdinals[Screen.ABOUT.ordinal()] = 6;
        screenOrdinals[Screen.PRIVACY_NOTE_OR_TC.ordinal()] = 7;
    }
}
