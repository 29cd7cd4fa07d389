/*
 * Lists the app's screens; the order of declaration fixes each constant's ordinal.
 */
package eu.jalvirix.cup_android.protocol;

public enum Screen {
    SPLASH,
    MAIN,
    WIZARD,
    WELCOME,
    REGISTRATION,
    ABOUT,
    PRIVACY_NOTE_OR_TC
}
