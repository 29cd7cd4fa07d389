/*
 * Holds four lookup tables over CupButton's Alignment and ContentType enums, each mapping a
 * constant's ordinal to a case number and each filled by its own static block during class
 * initialization.
 */
package eu.jalvirix.cup_android.ui.widgets;

// Maps enum ordinals to the case indices of switches over CupButton's Alignment and ContentType.
public final class CupButtonSwitchMap {

    /**
     * Only LEFT is set, to 1; RIGHT, CENTER and any other Alignment read 0, so a switch on this
     * table can only tell LEFT from the rest.
     */
    public static final int alignmentOrdinals[] = new int[CupButton.Alignment.values().length];
    static {
        alignmentOrdinals[CupButton.Alignment.LEFT.ordinal()] = 1;
    }
    public static final int contentTypeOrdinals[] = new int[CupButton.ContentType.values().length];
    static {
        contentTypeOrdinals[CupButton.ContentType.TWO_IMAGES.ordinal()] = 1;
        contentTypeOrdinals[CupButton.ContentType.IMAGE_AND_TEXT.ordinal()] = 2;
        contentTypeOrdinals[CupButton.ContentType.TEXT_AND_IMAGE.ordinal()] = 3;
        contentTypeOrdinals[CupButton.ContentType.TEXT_ONLY.ordinal()] = 4;
    }
    /**
     * Unlike alignmentOrdinals, this table and alignmentOrdinalsB number LEFT, RIGHT and CENTER as
     * 1, 2 and 3.
     */
    public static final int alignmentOrdinalsA[] = new int[CupButton.Alignment.values().length];
    static {
        alignmentOrdinalsA[CupButton.Alignment.LEFT.ordinal()] = 1;
        alignmentOrdinalsA[CupButton.Alignment.RIGHT.ordinal()] = 2;
        alignmentOrdinalsA[CupButton.Alignment.CENTER.ordinal()] = 3;
    }
    public static final int alignmentOrdinalsB[] = new int[CupButton.Alignment.values().length];
    static {
        alignmentOrdinalsB[CupButton.Alignment.LEFT.ordinal()] = 1;
        alignmentOrdinalsB[CupButton.Alignment.RIGHT.ordinal()] = 2;
        alignmentOrdinalsB[CupButton.Alignment.CENTER.ordinal()] = 3;
    }
}
