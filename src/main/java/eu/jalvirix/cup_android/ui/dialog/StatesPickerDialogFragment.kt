/*
 * Shows a bottom sheet listing the states passed in by the caller and reports the chosen one to a
 * registration or account view model. The factory puts the caller context and the state list in
 * the arguments; both are read lazily and throw if absent. onCreateView sets the picker's range,
 * labels and starting position, attaches the listeners, and then steps the picker once through
 * reflection. During registration each change is posted at once, while account editing keeps it in
 * selectedState and sends it only when save is clicked.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.view_model.AccountViewModel
import eu.jalvirix.cup_android.view_model.RegistrationViewModel
import eu.jalvirix.cup_android.view_model.UserInfoViewModel
import java.lang.reflect.InvocationTargetException

class StatesPickerDialogFragment : BottomSheetDialogFragment() {
    companion object {
        fun newInstance(cameFrom: CameFrom, availableStates: ArrayList<GetStatesResponse>): StatesPickerDialogFragment {
            return StatesPickerDialogFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(ARG_CAME_FROM, cameFrom)
                bundle.putParcelableArrayList(ARG_AVAILABLE_STATES, availableStates)
                arguments = bundle
            }
        }

        private const val ARG_CAME_FROM = "ARG_CAME_FROM.StatesPickerDialogFragment"
        private const val ARG_AVAILABLE_STATES = "ARG_AVAILABLE_STATES.StatesPickerDialogFragment"
    }

    enum class CameFrom {
        REGISTRATION, EDIT_ACCOUNT
    }

    /**
     * Throws on first access when the fragment was built without the factory, and likewise for
     * availableStates below.
     */
    private val cameFrom by lazy { arguments?.getSerializable(ARG_CAME_FROM) as? CameFrom ?: throw IllegalArgumentException("ARG_CAME_FROM must be not null") }

    private val availableStates by lazy { arguments?.getParcelableArrayList<GetStatesResponse>(ARG_AVAILABLE_STATES) ?: throw IllegalArgumentException("ARG_AVAILABLE_STATES must be not null") }

    /**
     * Set only by the value-change listener, so it stays null until that listener runs, and save
     * passes on whatever it holds.
     */
    private var selectedState: GetStatesResponse? = null

    /**
     * Registration uses activity scope and account editing uses parent-fragment scope. Unlike the
     * role picker, a missing activity or parent fragment throws here instead of yielding null.
     */
    private val viewModel: UserInfoViewModel by lazy {
        activity?.let {
            when (cameFrom) {
                CameFrom.REGISTRATION -> ViewModelProvider(it).get(RegistrationViewModel::class.java)
                CameFrom.EDIT_ACCOUNT -> parentFragment?.let { fragment -> ViewModelProvider(fragment).get(AccountViewModel::class.java) }
                        ?: throw IllegalArgumentException("parentFragment must be not null")
            }
        } ?: throw IllegalArgumentException("ARG_AVAILABLE_STATES must be not null")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_states_picker_dialog, container, false)
        view.findViewById<AppCompatButton>(ViewIds.save_button).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only account editing writes on save, because for registration the listener
                    // has already posted every change. The cast holds because EDIT_ACCOUNT always
                    // resolves to AccountViewModel.
                    if (cameFrom == CameFrom.EDIT_ACCOUNT) {
                        (viewModel as AccountViewModel).updateStates(selectedState)
                        // updateStates and stateLiveData receive the same selection, which may be
                        // null.
                        viewModel.stateLiveData.postValue(selectedState)
                    }
                    dismiss()
                }
            })
        }
        view.findViewById<NumberPicker>(ViewIds.states_picker).apply {
            minValue = 0
            // Positions 0 to size-1 index straight into availableStates, and the formatter shows
            // each entry's stateLabel.
            maxValue = availableStates.size - 1
            setFormatter(object : NumberPicker.Formatter {
                override fun format(value: Int): String {
                    return availableStates[value].stateLabel
                }
            })

            // Registration compares against the state already held in the view model, and account
            // editing compares against the logged user's state field; both are matched against
            // isoCode.
            val selectedValue = when (cameFrom) {
                CameFrom.REGISTRATION -> viewModel.stateLiveData.value?.isoCode
                CameFrom.EDIT_ACCOUNT -> UserRepository.loggedUserLiveData.value?.state
            }

            // indexOf gives -1 when no isoCode matches or the selected value is null, and max
            // turns that into position 0. For example, with codes X, Y, Z and Y selected, the
            // picker starts at 1.
            this.value = Math.max(0, availableStates.map(GetStatesResponse::isoCode).indexOf(selectedValue))

            setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
                override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
                    // newVal indexes the same availableStates list the formatter uses, so the
                    // stored state matches the label shown.
                    selectedState = availableStates[newVal]
                    if (cameFrom == CameFrom.REGISTRATION) {
                        viewModel.stateLiveData.postValue(selectedState)
                    }
                }
            })
        }
        // Runs after the range, starting value and listener are set, so the step starts from the
        // restored position.
        enableDirectStep(view)
        return view
    }

    // Steps the picker once through its private changeValueByOne(boolean) via reflection.
    private fun enableDirectStep(view: View) {
        try {
            // getDeclaredMethod searches only the runtime class; if the method is absent there,
            // the NoSuchMethodException branch leaves the picker as it is.
            val method = view.findViewById<NumberPicker>(ViewIds.states_picker)::class.java.getDeclaredMethod("changeValueByOne", Boolean::class.java)
            method.isAccessible = true
            method.invoke(view.findViewById<NumberPicker>(ViewIds.states_picker), true)
        } catch (e: NoSuchMethodException) {
            // ignored: the picker keeps its default behaviour
        } catch (e: IllegalArgumentException) {
            // ignored: the picker keeps its default behaviour
        } catch (e: IllegalAccessException) {
            // ignored: the picker keeps its default behaviour
        } catch (e: InvocationTargetException) {
            // ignored: the picker keeps its default behaviour
        }
    }

    /**
     * Only delegates to the superclass and holds no cleanup of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
