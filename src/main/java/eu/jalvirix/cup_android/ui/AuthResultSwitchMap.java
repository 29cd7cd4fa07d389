package eu.jalvirix.cup_android.ui;

// Maps enum ordinals to the case indices of a switch over ADALError.
public final class AuthResultSwitchMap {

    /**
     * Only AUTH_FAILED_CANCELLED gets a nonzero entry; all other ADALError ordinals read 0.
     */
    public static final int authResultOrdinals[] = new int[com.microsoft.aad.adal.ADALError.values().length];
    static {
        authResultOrdinals[com.microsoft.aad.adal.ADALError.AUTH_FAILED_CANCELLED
                .ordinal()] = 1;
    }
}
