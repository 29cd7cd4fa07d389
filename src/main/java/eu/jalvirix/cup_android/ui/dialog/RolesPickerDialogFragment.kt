/*
 * Shows a bottom sheet with a number picker of role names and writes the chosen index back to a
 * view model. The factory stores where the sheet was opened from in the arguments. That value
 * picks the view model and its scope, and onCreateView seeds the picker from that model's role
 * index. After the view exists, onActivityCreated steps the picker once, and the save button then
 * posts or selects the picker's value and closes the sheet.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.view_model.AccountViewModel
import eu.jalvirix.cup_android.view_model.RegistrationViewModel
import eu.jalvirix.cup_android.view_model.UserInfoViewModel
import java.lang.reflect.InvocationTargetException

class RolesPickerDialogFragment : ExpandableBottomSheetFragment() {
    companion object {
        /**
         * Callers need this factory rather than the constructor, because cameFrom is read only
         * from the arguments bundle and stays null without it.
         */
        fun newInstance(cameFrom: CameFrom): RolesPickerDialogFragment {
            return RolesPickerDialogFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(ARG_CAME_FROM, cameFrom)
                arguments = bundle
            }
        }

        private const val ARG_CAME_FROM = "ARG_CAME_FROM.RolesPickerDialogFragment"
    }

    enum class CameFrom {
        REGISTRATION, EDIT_ACCOUNT
    }

    /**
     * Read lazily once; a missing argument, or one that is not a CameFrom, yields null, which in
     * turn leaves viewModel null.
     */
    private val cameFrom: CameFrom? by lazy { arguments?.getSerializable(ARG_CAME_FROM) as? CameFrom }

    /**
     * Registration shares the activity-scoped RegistrationViewModel, while account editing takes
     * the AccountViewModel scoped to the parent fragment. The sheet must therefore be shown as a
     * child of the fragment owning that model to reach the same instance. The first access caches
     * the result, including null when no activity or cameFrom is available.
     */
    private val viewModel: UserInfoViewModel? by lazy {
        activity?.let { fragmentActivity ->
            cameFrom?.let { cameFrom ->
                when (cameFrom) {
                    CameFrom.REGISTRATION -> ViewModelProvider(fragmentActivity).get(RegistrationViewModel::class.java)
                    CameFrom.EDIT_ACCOUNT -> parentFragment?.let { ViewModelProvider(it).get(AccountViewModel::class.java) }
                }
            }
        }
    }

    /**
     * Runs after onCreateView, so view is the inflated layout and the picker already has its
     * range, formatter and starting value when it is stepped.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let {
            enableDirectStep(it)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_roles_picker_dialog, container, false)
        activity?.let {
            // Picker positions 0 to size-1 stand for the map's entries in iteration order; with
            // three roles, maxValue is 2.
            view.findViewById<NumberPicker>(ViewIds.roles_picker).apply {
                val rolesMap = UserRepository.getRoleNames()
                minValue = 0
                maxValue = rolesMap.size - 1

                setFormatter(RolesValueFormatter(rolesMap))

                // Restores the index saved earlier in the view model, and falls back to the first
                // position when there is none.
                value = viewModel?.roleIndexLiveData?.value ?: 0

                setOnValueChangedListener(RolesValueChangeListener)
            }
        }

        // The listener keeps the inflated view so it can read the picker's value at click time.
        view.findViewById<AppCompatButton>(ViewIds.save_button).setOnClickListener(RolesSaveClickListener(view, this))
        val titleTextView = view.findViewById<TextView>(ViewIds.lbl_role_dialog_title)
        // Appends a colon to whatever title text the layout supplies.
        titleTextView.text = "${titleTextView.text}:"
        return view
    }

    // Steps the picker once through its private changeValueByOne(boolean) via reflection.
    private fun enableDirectStep(view: View) {
        try {
            // getDeclaredMethod searches only the picker's runtime class, so a NumberPicker
            // subclass ends in the NoSuchMethodException branch and the picker is left unchanged.
            val method = view.findViewById<NumberPicker>(ViewIds.roles_picker)::class.java.getDeclaredMethod("changeValueByOne", Boolean::class.java)
            method.isAccessible = true
            method.invoke(view.findViewById<NumberPicker>(ViewIds.roles_picker), true)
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

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Turns a picker position into a label by taking the map entry at that position and resolving
     * its Int key through getAppString. For value 1, the second entry's key is looked up, not key
     * 1.
     */
    private class RolesValueFormatter(private val map: Map<Int, String>) : NumberPicker.Formatter {
        override fun format(value: Int): String {
            return getAppString(map.toList()[value].first)
        }
    }

    /**
     * Attached but empty; the chosen role is read only when save is clicked.
     */
    private object RolesValueChangeListener : NumberPicker.OnValueChangeListener {
        override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        }
    }

    /**
     * Registration posts the index to roleIndexLiveData, and any other cameFrom passes it to
     * selectRole. If the view model is null or of the other type, the as? casts skip the write and
     * only the dismiss runs.
     */
    private class RolesSaveClickListener(private val view: View, private val fragment: RolesPickerDialogFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            if ((fragment.cameFrom) == CameFrom.REGISTRATION) {
                (fragment.viewModel as? RegistrationViewModel)?.roleIndexLiveData?.postValue(view.findViewById<NumberPicker>(ViewIds.roles_picker).value)
            } else {
                (fragment.viewModel as? AccountViewModel)?.selectRole(view.findViewById<NumberPicker>(ViewIds.roles_picker).value)
            }
            // Closes the sheet whether or not a write took place.
            fragment.dismiss()
        }
    }
}
