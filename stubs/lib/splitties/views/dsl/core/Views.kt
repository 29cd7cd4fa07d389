// Stand-in for Splitties' views DSL (splitties.views.dsl.core), as the app calls it: each function
// creates a view of its kind with the receiver's context and runs the given block on it; adding
// the view to a parent is left to the caller.
package splitties.views.dsl.core

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/**
 * These factories take no id or theme parameter, unlike Splitties, whose factories take both;
 * views made here keep View.NO_ID.
 */
inline fun View.textView(initView: TextView.() -> Unit = {}): TextView = TextView(context).apply(initView)

inline fun View.checkBox(initView: CheckBox.() -> Unit = {}): CheckBox = CheckBox(context).apply(initView)

inline fun View.radioButton(initView: RadioButton.() -> Unit = {}): RadioButton = RadioButton(context).apply(initView)

inline fun View.radioGroup(initView: RadioGroup.() -> Unit = {}): RadioGroup = RadioGroup(context).apply(initView)

/** A LinearLayout laid out horizontally. */
inline fun View.horizontalLayout(initView: LinearLayout.() -> Unit = {}): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        initView()
    }
