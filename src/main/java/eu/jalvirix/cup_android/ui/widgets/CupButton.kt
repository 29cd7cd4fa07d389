/*
 * A horizontal LinearLayout button built from XML attributes: the constructor reads alignment,
 * text, colours and image ids from a TypedArray, then setContentType adds up to two children
 * (images and/or a TextView) weighted against weightSum 1. The background is either a colour or a
 * drawable. When a pressed image or pressed colour is given, PressListener swaps them in while the
 * button is touched and clicks on release inside its bounds. The text and currentImageRes
 * properties update the children later, and both are carried across save and restore in a Bundle
 * that wraps the superclass state.
 */
package eu.jalvirix.cup_android.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.Styleables
import eu.jalvirix.cup_android.privacy.applyFunction
import eu.jalvirix.cup_android.privacy.getAppColor
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.isNegative
import eu.jalvirix.cup_android.privacy.isPositive
import eu.jalvirix.cup_android.privacy.isNotNull
import eu.jalvirix.cup_android.privacy.isNull
import java.util.Locale

class CupButton : LinearLayout {

    /**
     * Generates overloads taking one to four arguments, so layout inflation, which calls the
     * (Context, AttributeSet) form, also reaches this body.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Children are weighted as fractions of weightSum 1, so 0.8f plus about 0.2f fills the
        // width.
        orientation = HORIZONTAL
        weightSum = 1f
        val ta: TypedArray =
            context.theme.obtainStyledAttributes(attrs, Styleables.CupButton, 0, 0)
        // The attribute's int is used as an ordinal into Alignment, so the enum order must match
        // the attribute values. An out-of-range value throws. Alignment is set before setContentType
        // because the TWO_IMAGES layout depends on it.
        setAlignment(enumValues<Alignment>()[ta.getInt(R.styleable.CupButton_cupAlignment, 0)])
        // textAllCaps, textValue, textColor and the image ids are all read before setContentType,
        // because the views it creates use them straight away.
        textAllCaps = ta.getBoolean(R.styleable.CupButton_cupTextAllCaps, true)
        textValue = ta.getString(R.styleable.CupButton_cupText)
        textColor = ta.getColor(R.styleable.CupButton_cupTextColor, getAppColor(R.color.white))
        // getResourceId returns -1 when cupBackground is absent; unlike the image ids this value
        // is not turned into null, and the background colour branch below tests it.
        backgroundRes = ta.getResourceId(R.styleable.CupButton_cupBackground, -1)
        // Ids rejected by isPositive become null, so the isNull checks in setContentType treat a
        // missing attribute as absent.
        imageRes = ta.getResourceId(R.styleable.CupButton_cupImage, -1)
            .takeIf { it.isPositive() }
        pressedImageRes = ta.getResourceId(R.styleable.CupButton_cupPressedImage, -1)
            .takeIf { it.isPositive() }
        secondImageRes = ta.getResourceId(R.styleable.CupButton_cupSecondImage, -1)
            .takeIf { it.isPositive() }
        setContentType(enumValues<ContentType>()[ta.getInt(R.styleable.CupButton_cupContent, 0)])
        // A background color is only read when no background resource was given
        backgroundColor = backgroundRes
            ?.takeIf { it.isNegative() }
            ?.let { ta.getColor(R.styleable.CupButton_cupBackgroundColor, getAppColor(R.color.black)) }
        // Falls back to the background colour, so setEnabled(false) changes nothing visible unless
        // cupDisabledColor is set.
        disabledColor = ta.getColor(R.styleable.CupButton_cupDisabledColor, backgroundColor ?: getAppColor(R.color.black))
        // Only a pressed colour given in XML counts; any ARGB value, opaque ones (negative Ints)
        // included, is a valid colour.
        pressedBackgroundColor = backgroundColor?.let { if (ta.hasValue(R.styleable.CupButton_cupPressedColor)) ta.getColor(R.styleable.CupButton_cupPressedColor, it) else null }

        ta.recycle()

        // A colour background wins; otherwise the drawable for backgroundRes is used.
        if (backgroundColor != null) setBackgroundColor(backgroundColor!!)
        else background = backgroundRes?.let { ContextCompat.getDrawable(context, it) }

        // Without a pressed image or pressed colour no touch listener is installed, and the view's
        // normal touch handling applies.
        if (pressedImageRes.isNotNull or pressedBackgroundColor.isNotNull) {
            setOnTouchListener(PressListener())
        }
    }

    /**
     * ContentType is also picked by ordinal from the XML int, so reordering its constants changes
     * which layout an attribute value selects.
     */
    enum class ContentType { TWO_IMAGES, IMAGE_AND_TEXT, TEXT_AND_IMAGE, TEXT_ONLY, UNSET_TYPE }
    enum class Alignment { LEFT, RIGHT, CENTER, UNSET_TYPE }

    /**
     * Initialised only by addFirstImage. With TEXT_ONLY or UNSET_TYPE, the press listener and the
     * currentImageRes setter would throw on access.
     */
    private lateinit var firstImageView: ImageView
    /**
     * Null when a background resource is used; pressedBackgroundColor is then null too, and
     * setEnabled leaves the background alone.
     */
    private val backgroundColor: Int?
    private val disabledColor: Int?
    private val pressedBackgroundColor: Int?

    private var contentType = ContentType.UNSET_TYPE
    private var alignment = Alignment.UNSET_TYPE

    private val backgroundRes: Int?
    private val secondImageRes: Int?
    private val pressedImageRes: Int?
    private val imageRes: Int?
    private var textAllCaps = true
    /**
     * Feeds the TextView only when it is created; later changes go through text.
     */
    private var textValue: String? = null
    private val textColor: Int


    /**
     * Stores the shown string, upper-cased when textAllCaps is on, not the value passed in. It
     * stays null until assigned, even when cupText set the visible text.
     */
    var text: Any? = null
        @SuppressLint("DefaultLocale")
        set(value) {
            val shownText = when (value) {
                is Int -> getAppString(value)
                is String -> value
                null -> ""
                else -> throw RuntimeException("${this@CupButton}:.text: must be Int or String, got ${value}")
            }.applyFunction { if (textAllCaps) it.uppercase(Locale.getDefault()) else it }

            // For TWO_IMAGES and UNSET_TYPE no TextView exists, so findViewById gives null and the
            // value is only stored.
            findViewById<TextView>(R.id.cup_button_text)?.text = shownText
            field = shownText
        }

    private fun setAlignment(value: Alignment) {
        alignment = value
        // LEFT and UNSET_TYPE fall back to START; vertical centring is kept for every alignment.
        gravity = Gravity.CENTER_VERTICAL or when (alignment) {
            Alignment.RIGHT -> Gravity.END
            Alignment.CENTER -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.START
        }
    }

    /**
     * Appends children without removing any, so it runs once, from the constructor, after
     * alignment, text and image fields are set.
     */
    private fun setContentType(value: ContentType) {
        contentType = value

        when (contentType) {
            ContentType.TWO_IMAGES -> {
                if (imageRes.isNull or secondImageRes.isNull)
                    throw IllegalArgumentException("With $contentType images res ids must be passed")
                // With LEFT the narrow first image sits before the wide second one; any other
                // alignment, e.g. RIGHT, gives 0.8 then about 0.2.
                when (alignment) {
                    Alignment.LEFT -> {
                        addFirstImage(0.19999999f)
                        addSecondImage(0.8f)
                    }
                    else -> {
                        addFirstImage(0.8f)
                        addSecondImage(0.19999999f)
                    }
                }
            }
            ContentType.IMAGE_AND_TEXT -> {
                if (imageRes.isNull) throw IllegalArgumentException("With $contentType image res id and text must be passed")
                addFirstImage(0.19999999f)
                addTextView(0.8f)
            }
            ContentType.TEXT_AND_IMAGE -> {
                if (imageRes.isNull) throw IllegalArgumentException("With $contentType image res id and text must be passed")
                addTextView(0.8f)
                addFirstImage(0.19999999f)
            }
            ContentType.TEXT_ONLY -> {
                addTextView(1f)
            }
            else -> {}
        }
    }

    /**
     * firstImageView is the only image that press feedback and currentImageRes change; the second
     * image stays fixed.
     */
    private fun addFirstImage(weight: Float) {
        firstImageView = ImageView(context)
        firstImageView.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
        (currentImageRes ?: imageRes!!).let(firstImageView::setImageResource)
        addView(firstImageView)
    }

    private fun addSecondImage(weight: Float) {
        (ImageView(context)).apply {
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
            setImageResource(secondImageRes!!)
        }.let(::addView)
    }

    private fun addTextView(weight: Float) {
        (TextView(context)).apply {
            // The id lets the text setter find this view later.
            id = R.id.cup_button_text
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            text = if (textAllCaps) textValue?.uppercase(Locale.getDefault()) else textValue
            setTextColor(textColor)
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            // getDimension already returns pixels, so the size is set in PX to avoid scaling it
            // twice.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.btn_text_size))
        }.let(::addView)
    }

    /**
     * Expects the Bundle written by onSaveInstanceState; any other Parcelable makes the cast
     * throw.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as Bundle).let { bundle ->
            super.onRestoreInstanceState(bundle.getParcelable(STATE))
            // getInt gives 0 for a missing key, and 0 counts as no saved image.
            currentImageRes = bundle.getInt(CURRENT_IMAGE_RES).takeIf { it != 0 }
            // When cupText supplied the text and nothing was saved through text, the XML text is
            // kept rather than blanked.
            if (textValue.isNull or bundle.getString(TEXT).isNotNull) {
                text = bundle.getString(TEXT)
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? =
        (Bundle()).also { bundle ->
            bundle.putParcelable(STATE, super.onSaveInstanceState())
            // text is null until assigned, so text shown only from XML saves nothing here.
            bundle.putString(TEXT, text as? String)
            currentImageRes?.let { bundle.putInt(CURRENT_IMAGE_RES, it) }
        }

    /**
     * Only colour backgrounds change with the enabled state; a drawable background is left as it
     * is.
     */
    override fun setEnabled(enabled: Boolean) {
        backgroundColor?.apply {
            setBackgroundColor(if (enabled) this else disabledColor ?: this)
        }
        super.setEnabled(enabled)
    }

    /** Shows the pressed image and background while touched and clicks when released inside the button. */
    inner class PressListener : View.OnTouchListener {
        /**
         * The button's bounds in parent coordinates, captured at ACTION_DOWN and cleared at
         * ACTION_UP.
         */
        private var pressedBounds: Rect? = null

        override fun onTouch(v: View, event: MotionEvent): Boolean =
            when (event.action) {
                // Returning true claims the gesture, so the later UP or CANCEL reaches this
                // listener.
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    pressedBounds = Rect(v.left, v.top, v.right, v.bottom)
                    // Either one alone installs this listener, so each is applied only when set.
                    pressedImageRes?.let(firstImageView::setImageResource)
                    pressedBackgroundColor?.let(::setBackgroundColor)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    // event.x and y are relative to the view, so adding left and top moves them
                    // into the parent coordinates of pressedBounds. Example: left 100, right 300,
                    // release at x 250 gives 350, outside, so no click.
                    if (pressedBounds?.contains(v.left + event.x.toInt(), v.top + event.y.toInt()) == true)
                        // Consuming the events bypasses the view's own click detection, so the
                        // click is performed here on the CupButton.
                        performClick()
                    restoreDefault()
                    pressedBounds = null
                    true
                }
                // A cancelled gesture restores the default look without clicking.
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    restoreDefault()
                    true
                }
                else -> false
            }

        private fun restoreDefault() {
            // The image set through currentImageRes (if any) is the current one, not the XML image.
            (currentImageRes ?: imageRes)?.let(firstImageView::setImageResource)
            backgroundColor?.let(::setBackgroundColor)
        }
    }

    /**
     * Setting null only stores it and does not revert the image; the next restoreDefault then
     * shows imageRes.
     */
    var currentImageRes: Int? = null
        set(value) {
            field = value
            currentImageRes?.let(firstImageView::setImageResource)
        }

    /**
     * Bundle keys shared by save and restore; renaming them drops state saved under the old keys.
     */
    companion object {
        private const val CURRENT_IMAGE_RES = "CupButton.IMAGE_RES1"
        private const val TEXT = "CupButton.TEXT"
        private const val STATE = "CupButton.SUPER_STATE"
    }
}
