/*
 * A bottom sheet lets the user rename the vehicle passed in its arguments and pick a color for it
 * from a grid of cards built in code. The selected color is held in a view model shared through
 * the grandparent fragment. Clicking a card toggles that selection, and an observer set up in
 * onCreate moves a tick animation onto the matching card. Save hands the typed name and the
 * selected color to that view model. Cancel, save, back and swiping the sheet away all go through
 * dismissSheet, which clears the selection, runs the registered callbacks and closes the sheet.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.cnhi.sitemanager.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.privacy.LocaleHelper
import eu.jalvirix.cup_android.privacy.isInPortrait
import eu.jalvirix.cup_android.protocol.ThemeColor
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.view_model.EditVehicleViewModel

class VehicleEditDialog : BottomSheetDialogFragment() {

    /**
     * Scoped to the grandparent fragment, so this dialog must sit two fragments deep or
     * requireParentFragment throws; it is first resolved in onCreate.
     */
    private val vehicleViewModel: EditVehicleViewModel by lazy {
        ViewModelProvider(requireParentFragment().requireParentFragment()).get(EditVehicleViewModel::class.java)
    }

    /**
     * Scoped to this fragment, so the callbacks it holds outlive recreation of the fragment, for
     * example on rotation.
     */
    private val callbackViewModel : CallbackViewModel by lazy {
        ViewModelProvider(this).get(CallbackViewModel::class.java)
    }
    /**
     * Queued registrations, each of which adds one callback to callbackViewModel when run; they
     * wait because a fragment's view model store can only be reached once the fragment is
     * attached.
     */
    private val dismissCallbacks: MutableList<() -> Unit> = mutableListOf()
    /**
     * Filled by createColorCard while the grid is built and read by the color observer to find the
     * card to tick; a second card for the same color replaces the first entry.
     */
    private val colorCards: MutableMap<ThemeColor, CardView> = mutableMapOf()
    private var selectedCard: CardView? = null

    /**
     * Throws if the argument is missing or is not a Vehicle, so newInstance is the expected way to
     * build this dialog.
     */
    private val vehicle: Vehicle by lazy {
        requireArguments().getParcelable<Parcelable>(VEHICLE_ARG) as? Vehicle
            ?: throw IllegalArgumentException("Required value was null.")
    }

    class CallbackViewModel: ViewModel() {
        val callbacks: MutableList<() -> Unit> = mutableListOf()
    }


    /**
     * Returns this so it can be chained after newInstance; the callback only takes effect after
     * onAttach.
     */
    fun addDismissCallback(cb: () -> Unit): BottomSheetDialogFragment {
        dismissCallbacks.add { callbackViewModel.callbacks.add(cb) }
        return this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callbacks are moved into the view model now that the fragment is attached.
        dismissCallbacks.forEach { cb ->
            cb()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData delivers only once the fragment is started, after onCreateView has filled
        // colorCards. Any color clears the old tick and ticks its card; null only clears, leaving
        // selectedCard null.
        vehicleViewModel.publishColor(vehicle).observe(this, Observer {  color ->
            if (color!=null){
                selectedCard?.let { resetCard(it) }
                val newCard = colorCards[color]
                newCard?.let { showTick(it) }
                selectedCard = newCard
            }else{
                selectedCard?.let { resetCard(it) }
                selectedCard = null
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The back key closes only this sheet and leaves the parent sheet open
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back passes false, so the parent sheet stays open; cancel, save and hiding
                    // use the default true.
                    dismissSheet(parentDismiss = false)
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_vehicle_edit_dialog, container, false)
        rootView.findViewById<TextView>(ViewIds.vehicle_id).apply {
            text = vehicle.vin
        }
        rootView.findViewById<CupButton>(ViewIds.cancel).apply {
            setOnClickListener {
                dismissSheet()
            }
        }
        rootView.findViewById<CupButton>(ViewIds.save).apply {
            setOnClickListener {
                val newName = rootView.findViewById<EditText>(ViewIds.vehicle_new_name)
                // The selected color is read here, before dismissSheet clears it. The name
                // text is passed as typed, even when empty.
                vehicleViewModel.saveVehicle(vehicle, newName.text.toString(), vehicleViewModel.selectedColor.value)
                dismissSheet()
            }
        }
        // The row count is rounded up: with 8 colors and 3 columns, 8 / 3 gives 2, the remainder 2
        // adds a third row, and that last row holds 2 cards.
        val colors = ThemeColor.values()
        val colorsNumber = colors.size
        val numberOfColsPerRow = columnCount()
        var numberOfRows: Int = colorsNumber / numberOfColsPerRow
        if (colorsNumber % numberOfColsPerRow != 0){
            numberOfRows += 1
        }
        // Cards are indexed 0 to colorsNumber - 1 into this list, whose contents depend on
        // orientation.
        val backgroundColors = if (rootView.context.isInPortrait()) ThemeColor.defaultPalette() else ThemeColor.allValues()

        for (r in 0 until numberOfRows) {
            val container = rootView.findViewById<LinearLayout>(ViewIds.colors_container)
            val row = createRow()
            // Only a last row that is not full takes the remainder; every other row holds a full
            // numberOfColsPerRow.
            val numberOfColsCurrentRow = if (r == numberOfRows - 1 && colorsNumber % numberOfColsPerRow != 0){
                colorsNumber % numberOfColsPerRow
            } else {
                numberOfColsPerRow
            }
            row.gravity = Gravity.CENTER
            // A leading spacer plus one after each card puts a gap on both sides of every card,
            // but only where createSpacer returns a view.
            createSpacer()?.let {
                row.addView(it)
            }
            for (c in 0 until numberOfColsCurrentRow) {
                // The index walks row by row: in row 1 with 3 columns, cards use entries 3, 4 and
                // 5.
                val colorCard = createColorCard(backgroundColors[r * numberOfColsPerRow + c])
                row.addView(colorCard)
                createSpacer()?.let {
                    row.addView(it)
                }
            }
            container.addView(row)

            // Vertical spacers go between rows only, not after the last one.
            if (r != numberOfRows - 1) {
                createSpacer()?.let {
                    container.addView(it)
                }
            }
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            // After the first layout pass with the sheet, it is forced fully expanded rather than
            // left at its peek height, and its callback is added once.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val dialog = dialog as? BottomSheetDialog
                    val bottomSheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    bottomSheet?.let {
                        // The listener keeps running on each layout pass until the sheet frame
                        // exists, and is then removed so that the expand and the callback happen
                        // once.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        BottomSheetBehavior.from(it).apply {
                            state = BottomSheetBehavior.STATE_EXPANDED
                            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                                override fun onStateChanged(bottomSheet: View, newState: Int) {
                                    // A sheet swiped out of view is dismissed through
                                    // dismissSheet, so its parent closes as well.
                                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                        dismissSheet()
                                    }
                                }
                            })
                        }
                    }
                }
            })
        }
    }

    /**
     * Clears the tick by removing every child view of the card and flattens it back to zero
     * elevation.
     */
    private fun resetCard(card: CardView){
        card.cardElevation =  LocaleHelper.dpToPx(0f)
        card.removeAllViews()
    }

    /**
     * Raises the card and adds a fresh tick animation to it, which resetCard later removes.
     */
    private fun showTick(card: CardView){
        card.cardElevation = card.context.resources.getDimension(R.dimen.padding_xxs)
        val tick = LottieAnimationView(card.context)
        tick.apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setAnimation(R.raw.tick)
            playAnimation()
            speed = 1f
        }
        card.addView(tick)
    }

    /**
     * Each card is registered in colorCards before it is returned, so the observer can find it by
     * color.
     */
    private fun createColorCard(color: ThemeColor): CardView{
        val colorCard = CardView(requireContext())
        // getDimension already gives pixels.
        val cardSize = colorCard.context.resources.getDimension(R.dimen.vehicle_avatar_size).toInt()

        val marginCard = colorCard.context.resources.getDimension(R.dimen.padding_xs).toInt()

        val radiusCardSize = colorCard.context.resources.getDimension(R.dimen.vehicle_avatar_half_size)

        colorCards[color] = colorCard
        colorCard.layoutParams = ViewGroup.MarginLayoutParams(cardSize, cardSize).apply {
            setMargins(marginCard, marginCard,marginCard, marginCard)
            colorCard.requestLayout()
        }
        colorCard.setRadius(radiusCardSize)
        // Clicking the color that is already selected sets the selection to null; any other color
        // replaces it.
        colorCard.setOnClickListener {
            vehicleViewModel.selectedColor.value = if (vehicleViewModel.selectedColor.value == color) {
                null
            } else {
                color
            }
        }
        colorCard.apply {
            colorCard.cardElevation = LocaleHelper.dpToPx(0f)
            colorCard.maxCardElevation = 0f
            // parseColor throws IllegalArgumentException if hexValue is not a color string it
            // accepts.
            setCardBackgroundColor(Color.parseColor(color.hexValue))
        }
        return colorCard
    }

    // Spacers are only added up to API 23
    @Suppress("DEPRECATION")
    private fun createSpacer(): Space? {
        // On newer API levels this returns null and callers skip the spacer; otherwise it is a
        // square half the avatar size.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return Space(context).apply {
                val size = context.resources.getDimension(R.dimen.vehicle_avatar_size).toInt() / 2
                layoutParams = ViewGroup.LayoutParams(size, size)
            }
        }
        return null
    }

    private fun createRow(): LinearLayout{
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Three columns in portrait, six otherwise, which includes the case where there is no context.
     */
    private fun columnCount():Int{
        val isInPortrait = context?.isInPortrait() ?:false
        return if (isInPortrait) {
            3
        } else {
            6
        }
    }

    /**
     * The selection is cleared first so it does not carry over to the next opening. postValue
     * applies later, so the save handler has already read the value. The callbacks run on every
     * call, before the sheet closes.
     */
    private fun dismissSheet(parentDismiss: Boolean = true) {
        vehicleViewModel.selectedColor.postValue(null)
        callbackViewModel.callbacks.forEach { cb ->
            cb()
        }
        dismiss()
        // The cast throws if the parent fragment is not a BottomSheetDialogFragment.
        if(parentDismiss) (parentFragment as BottomSheetDialogFragment).dismiss()
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the vehicle and the lazy vehicle property
         * reads it.
         */
        const val VEHICLE_ARG = "eu.jalvirix.cup_android.ui.modals.VEHICLE_ARG"

        /**
         * Stores the vehicle as a Parcelable argument, so it is kept when the fragment is
         * recreated.
         */
        fun newInstance(vehicle: Vehicle) =
            VehicleEditDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(VEHICLE_ARG, vehicle)
                }
            }
    }
}
