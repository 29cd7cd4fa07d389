/*
 * Renders a GDPR form into a LinearLayout as a sequence of programmatic views: an optional title,
 * then for each policy a heading, an optional description and a checkbox or two-button radio
 * group, separated by fixed-height spacers. Initial states come from the policyChoices list,
 * matched by policy id, and each user change is reported through onCheck with the policy id and
 * whether it is accepted. Controls of required policies are disabled unless
 * debugAllowLeaveRequired is set. Views are only appended, so calling it twice on the same parent
 * duplicates the form.
 */
package eu.jalvirix.cup_android.privacy

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.widget.CompoundButtonCompat
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.models.api.user.GdprForm
import eu.jalvirix.cup_android.models.api.user.PolicyChoice
import timber.log.Timber
import org.jetbrains.anko.dip
import splitties.resources.color
import splitties.views.dsl.core.checkBox
import splitties.views.dsl.core.horizontalLayout
import splitties.views.dsl.core.radioButton
import splitties.views.dsl.core.radioGroup
import splitties.views.dsl.core.textView
import splitties.views.generateViewId

class GdprFormBuilder {
    companion object GdprFormRenderer {
        /**
         * Colour and dimension parameters are resource ids resolved against parentView's context;
         * text sizes are applied in pixels from getDimension, so dp or sp dimens arrive already
         * scaled.
         */
        fun renderForm(gdprForm: GdprForm,
                       parentView: LinearLayout,
                       policyChoices: List<PolicyChoice> = listOf(),
                       debugAllowLeaveRequired: Boolean = false,
                       @ColorRes accentColor: Int = R.color.colorAccent,
                       @ColorRes primaryDarkColor: Int = R.color.colorPrimaryDark,
                       @ColorRes checkBoxTextColor: Int = R.color.black,
                       @DimenRes checkBoxTextSize: Int = R.dimen.gdpr_content,
                       @ColorRes titleTextColor: Int = R.color.black,
                       @ColorRes descriptionTextColor: Int = R.color.black,
                       @DimenRes titleTextSize: Int = R.dimen.gdpr_title,
                       @DimenRes descriptionTextSize: Int = R.dimen.gdpr_subtitle,
                       @DimenRes titleSpacing: Int = R.dimen.padding_md,
                       @DimenRes policySpacing: Int = R.dimen.padding_sm,
                       onCheck: (id: Int, checked: Boolean) -> Unit
        ) {
            parentView.apply {
                // Local helper that defaults the layout params to WRAP_CONTENT both ways; the
                // two-argument call inside it resolves to LinearLayout's own addView.
                fun addView(v: View, layoutParams: ViewGroup.LayoutParams? = null) {
                    this.addView(v, layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }

                // The first matching state set wins, so a button is tinted with uncheckedColor
                // unless it is in the checked state; callers pass the accent colour as checked and
                // primary dark as unchecked.
                fun CompoundButton.tintWithColors(@ColorRes checkedColor: Int, @ColorRes uncheckedColor: Int) {
                    CompoundButtonCompat.setButtonTintList(this, ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked)),
                            intArrayOf(context.color(uncheckedColor), context.color(checkedColor))
                    ))
                }

                // A spacer is an empty full-width horizontal layout whose height is the dimension
                // in pixels, truncated to an Int.
                fun addSpacer(@DimenRes heightDimenRes: Int) {
                    val height = context.resources.getDimension(heightDimenRes).toInt()
                    addView(horizontalLayout(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
                }

                // Returns accepted from the first choice whose id matches, or null when none does;
                // the checkbox treats null as unchecked and the radio group as no selection.
                fun findChoiceValue(policyId: Int) = policyChoices.find { it.id == policyId }?.accepted

                // A null or empty title adds neither the title view nor its spacer.
                gdprForm.title.takeIf { !it.isNullOrEmpty() }?.let { title ->
                    textView {
                        setTextColor(context.color(titleTextColor))
                        text = fromHtml(title)
                        g.g.a_2.a(this)
                        typeface = Typeface.DEFAULT_BOLD
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(titleTextSize))
                        movementMethod = LinkMovementMethod.getInstance()
                    }.also { addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
                    addSpacer(titleSpacing)
                }
                gdprForm.policies.forEach { policy ->
                    textView {
                        setTextColor(context.color(descriptionTextColor))
                        // The heading shows the policy title, or the name when the title is empty.
                        text = if (policy.title.isEmpty()) fromHtml(policy.name) else fromHtml(policy.title)
                        typeface = Typeface.DEFAULT_BOLD
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(descriptionTextSize))
                        movementMethod = LinkMovementMethod.getInstance()
                    }.also { addView(it) }
                    addSpacer(policySpacing)
                    // The description gets its own view only when a title exists; for checkbox
                    // policies it is also repeated as the checkbox text below.
                    policy.title.takeIf { it.isNotEmpty() }?.run {
                        textView {
                            setTextColor(context.color(descriptionTextColor))
                            text = fromHtml(policy.description)
                            typeface = Typeface.DEFAULT
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(checkBoxTextSize))
                            movementMethod = LinkMovementMethod.getInstance()
                        }.also { addView(it) }
                        addSpacer(policySpacing)
                    }
                    when (policy.type) {
                        "checkbox" -> {
                            val checkBox = checkBox {
                                text = fromHtml(policy.description)
                                setTextColor(context.color(checkBoxTextColor))
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(checkBoxTextSize))
                                movementMethod = LinkMovementMethod.getInstance()
                            }.apply {
                                tintWithColors(accentColor, primaryDarkColor)
                                setPadding(context.resources.getDimension(R.dimen.padding_md).toInt(), 0, 0, 0)
                                // The initial state is set before the change listener is attached,
                                // so restoring a saved choice does not call onCheck.
                                isChecked = findChoiceValue(policy.id) == true
                                // Required policies stay read-only and show only their stored
                                // choice, unless the debug flag allows editing.
                                isEnabled = debugAllowLeaveRequired || !policy.required
                                setOnCheckedChangeListener { _, checked ->
                                    onCheck(policy.id, checked)
                                }
                            }
                            addView(checkBox)
                            // No trailing spacer is added after the form's last policy.
                            if (gdprForm.policies.last() != policy) addSpacer(policySpacing)
                        }
                        "radio" -> {
                            // Each built view is attached explicitly: the buttons to the radio
                            // group, the group to the horizontal wrapper, and the wrapper to
                            // parentView.
                            horizontalLayout {
                                radioGroup {
                                    orientation = LinearLayout.HORIZONTAL
                                    isEnabled = debugAllowLeaveRequired || !policy.required
                                    // The ids are generated up front so that check() below can
                                    // select the accept or deny button by id.
                                    val firstRadioButtonId = generateViewId()
                                    val secondRadioButtonId = generateViewId()
                                    var acceptButton: RadioButton? = null
                                    for (i in 0..1) {
                                        radioButton {
                                            setTextColor(context.color(checkBoxTextColor))
                                            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(checkBoxTextSize))
                                            text = if (i == 0) policy.acceptLabel else policy.denyLabel
                                            id = if (i == 0) firstRadioButtonId else secondRadioButtonId
                                            // Only the first pass (i = 0, accept label) is kept as
                                            // acceptButton; the second pass carries the deny
                                            // label.
                                            if (i == 0) acceptButton = this
                                            setPadding(context.resources.getDimension(R.dimen.padding_xs).toInt(), 0, context.resources.getDimension(R.dimen.padding_sm).toInt(), 0)
                                            tintWithColors(accentColor, primaryDarkColor)
                                            isEnabled = debugAllowLeaveRequired || !policy.required
                                            // A click on either button reports whether the accept
                                            // button is now checked; for example, tapping deny
                                            // calls onCheck(id, false). check() below fires no
                                            // click, so restoring state does not call onCheck.
                                            setOnClickListener {
                                                onCheck(policy.id, acceptButton?.isChecked == true)
                                            }
                                        }.also { button ->
                                            this.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                                // Only the second button gets a 20 dp left margin,
                                                // which separates it from the first.
                                                setMargins((if (i == 1) dip(20) else dip(0)), 0, 0, 0)
                                            })
                                        }
                                    }
                                    // True selects accept, false selects deny, and a missing
                                    // choice leaves both buttons unchecked.
                                    findChoiceValue(policy.id)?.let {
                                        check(if (it) firstRadioButtonId else secondRadioButtonId)
                                    }
                                }.also { this.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
                            }.also { addView(it) }
                            if (gdprForm.policies.last() != policy) addSpacer(policySpacing)
                        }
                        else -> {
                            // Unknown types still get their heading and description views but no
                            // control and no trailing spacer.
                            Timber.e("Unhandled form type: ${policy.type}")
                        }
                    }
                }
            }
        }
    }
}
