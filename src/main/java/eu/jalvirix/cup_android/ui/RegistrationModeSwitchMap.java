package eu.jalvirix.cup_android.ui;

// Maps enum ordinals to the case indices of a switch over RegistrationActivity.RegistrationType.
public final class RegistrationModeSwitchMap {

    /**
     * Length follows the nested enum's constant count, so adding a type never makes an ordinal
     * lookup go out of bounds.
     */
    public static final int registrationTypeOrdinals[] = new int[eu.jalvirix.cup_android.ui.RegistrationActivity.RegistrationType
            .values().length];
    static {
        registrationTypeOrdinals[eu.jalvirix.cup_android.ui.RegistrationActivity.RegistrationType.EMAIL_ONLY
                .ordinal()] = 1;
        registrationTypeOrdinals[eu.jalvirix.cup_android.ui.RegistrationActivity.RegistrationType.PARTIAL_INFO
                .ordinal()] = 2;
    }
}
