/*
 * Plays the command-line steps against the app's activity classes, keeping its own stack of
 * ActivityControllers in start order with the top last. Every step is followed by settle, which
 * advances the main looper and mirrors what the app did: explicit starts become new controllers,
 * finished activities are closed and the uncovered one resumed. An implicit intent is not started
 * but kept in asked, so a later system step can answer it with the result the app would receive.
 * Backend and GatewayDevice start before the launcher activity, so its first requests find them.
 */
package eu.jalvirix.cup_android

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import standin.backend.Backend
import standin.gateway.GatewayDevice
import java.io.File
import java.time.Duration

/**
 * Starts the app for a person: the replacement backend and the stand-ins run, the manifest's
 * launcher activity boots under Robolectric, the steps given on the command line are played, the
 * visible text is printed and a PNG saved. Not matched by Surefire's default includes, so it runs
 * only when asked for (see README):
 *   mvn -q test -Dtest=LaunchApp -Dapp.steps='click:login_btn;wait:2000' [-Dapp.png=target/screen.png]
 * Steps (separated by ';'): click:<id> (or its nearest clickable ancestor, e.g. a list row;
 * <id>#<n>: the n-th clickable view inside it, from 1), tap:<text> (the shown view with that
 * text, in the shown dialog first), type:<id>=<text> (focuses the field first; on a NumberPicker,
 * turns the wheel to that value), swipe:<id> (a ViewPager's next page), dialog:positive|negative
 * (the shown dialog's button), system:allow|deny (a person's answer to the app's request to the
 * system), back, wait:<ms> (advances the clock), restart (the app closed and opened again from its
 * launcher, its stored data kept). -Dapp.build.tags sets the device's build tags.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val activities get() = controllers.map { it.get() }
    /**
     * Throws NoSuchElementException when no activity is open, e.g. after every one has finished.
     */
    private val current get() = activities.last()
    /** The app's last request to the system (a permission, Bluetooth on, the location settings). */
    private var asked: Intent? = null

    @Test
    fun launch() {
        // Set before anything starts, so the app reads the given tags from its first launch on.
        System.getProperty("app.build.tags")?.let { ShadowBuild.setTags(it) }
        Backend.start()
        GatewayDevice.install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        start(intent)

        // An unset property gives no steps, so only the launcher screen is printed and saved.
        for (step in System.getProperty("app.steps", "").split(';').filter { it.isNotBlank() }) {
            // Appending "" guarantees a second element: "back" gives verb back and rest "", while
            // limit 2 keeps later colons, so "tap:Time: 10" has rest "Time: 10".
            val (verb, rest) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            // Splits at the first '=': "type:email=a=b" gives id email and text "a=b"; tap ignores
            // this and matches all of rest.
            val (idName, text) = (rest.split('=', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "click" -> {
                    val (name, n) = (idName.split('#', limit = 2) + "").let { it[0] to it[1] }
                    // Example: "list#2" picks the second clickable view that views() returns for
                    // list after its first one; n counts from 1 and must be a number.
                    tap(if (n.isEmpty()) find(name) else views(find(name)).drop(1).filter { it.isClickable }[n.toInt() - 1])
                }
                // a checkbox or radio button before another view with the same text (a label beside it)
                "tap" -> tap(listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, current.window.decorView)
                    .firstNotNullOfOrNull { root ->
                        views(root).filter { it.isShown && (it as? TextView)?.text?.toString() == rest }.let { it.firstOrNull { v -> v is Checkable } ?: it.firstOrNull() }
                    } ?: error("no view shows $rest"))
                "type" -> when (val view = find(idName)) {
                    is NumberPicker -> turn(view, text)
                    else -> ((view as? TextInputLayout)?.editText ?: view as EditText).apply { requestFocus() }.setText(text)
                }
                "swipe" -> (find(idName) as ViewPager).run { currentItem += 1 }
                "restart" -> {
                    // Copied first, since close removes from controllers; closing from the bottom
                    // up means only the last one is paused and stopped.
                    controllers.toList().forEach { close(it) }
                    start(intent)
                }
                "dialog" -> (ShadowDialog.getLatestDialog() ?: error("no dialog shown"))
                    .findViewById<View>(if (idName == "positive") android.R.id.button1 else android.R.id.button2).performClick()
                "system" -> answer(idName == "allow")
                "back" -> current.onBackPressed()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idName.toLong()))
                else -> error("unknown step $verb")
            }
            settle()
            println("step $step")
        }

        val activity = current
        println("--- screen: ${activity.javaClass.simpleName} ---")
        printVisibleText(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("--- dialog ---")
            printVisibleText(it.window!!.decorView)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("app.png", "target/screen.png"))
        png.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality 100 does not change the file.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- saved ${png.absolutePath} (${root.width}x${root.height})")
    }

    private fun start(intent: Intent) {
        // An intent without a component is a request to the system; it is only logged and replaces
        // any earlier asked.
        if (intent.component == null) return println("asked the system: ${intent.action}").also { asked = intent }
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The activity below is paused and stopped before the new one is set up, as when one
        // activity covers another.
        controllers.lastOrNull()?.pause()?.stop()
        controllers += Robolectric.buildActivity(activityClass, intent).setup()
        println("started ${activityClass.simpleName}")
        // start settles the new activity itself, so a chain of starts is followed inside this
        // call, also when it is made from settle.
        settle()
    }

    /** Answers [asked] as the system would after a person's choice, and hands the result to the app. */
    private fun answer(allow: Boolean) {
        val request = asked ?: error("nothing asked of the system")
        asked = null
        var data: Intent? = null
        when (request.action) {
            BluetoothAdapter.ACTION_REQUEST_ENABLE -> shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow)
            Settings.ACTION_LOCATION_SOURCE_SETTINGS -> shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(allow)
            "android.content.pm.action.REQUEST_PERMISSIONS" -> {
                val names = request.getStringArrayExtra(PERMISSION_NAMES)!!
                if (allow) shadowOf(app).grantPermissions(*names)
                // The result lists every requested name with 0 (granted) or -1 (denied), all with
                // the same answer.
                data = Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (allow) 0 else -1 })
            }
        }
        // Bluetooth and location answers carry no data; any other action gets only the result
        // code.
        shadowOf(current).receiveResult(request, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /**
     * Lets the app's work finish on the main looper and follows the activities it starts and
     * finishes: a finished one is closed, and the one it uncovers restarted and resumed.
     */
    private fun settle() {
        // 50 rounds of 100 ms: 5 s of looper time plus at least 1 s of real time for the app's
        // other threads.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            // nextStartedActivity hands out each started intent once, so no start is followed
            // twice.
            activities.toList().forEach { a -> shadowOf(a).nextStartedActivity?.let { start(it) } }
            val top = controllers.lastOrNull()
            controllers.filter { it.get().isFinishing }.forEach { close(it) }
            // Example: with A under B, B finishing closes B, the last is then A and not the
            // remembered top, so A is restarted and resumed; if B had started C in the same round,
            // C stays on top and nothing is resumed.
            if (controllers.isNotEmpty() && controllers.last() !== top) controllers.last().restart().resume()
        }
    }

    /** Destroys [controller]'s activity, paused and stopped first if it is on top (those below already are). */
    private fun close(controller: ActivityController<out Activity>) {
        if (controller === controllers.last()) controller.pause().stop()
        controller.destroy()
        controllers.remove(controller)
    }

    /** A person's touch on [view]: its nearest clickable ancestor is clicked, or the list item it is in; a disabled view takes none. */
    private fun tap(view: View) {
        // A disabled view is left alone, and its ancestors are not tried.
        if (!view.isEnabled) return println("not enabled: the touch does nothing")
        // Climbs from the view toward the root; the root's parent is not a View, which ends the
        // climb there.
        for (v in generateSequence(view) { it.parent as? View }) {
            val list = v.parent as? AdapterView<*>
            // Inside a list the row gets an item click at its position, not a plain click.
            if (list != null) {
                val position = list.getPositionForView(v)
                list.performItemClick(v, position, list.getItemIdAtPosition(position))
                return
            }
            // The root is clicked when nothing below it is clickable.
            if (v.isClickable || v.hasOnClickListeners() || v.parent !is View) {
                v.performClick()
                return
            }
        }
    }

    /** Turns [picker]'s wheel step by step, as a person's scroll does (its listeners fire), until it shows [text]. */
    private fun turn(picker: NumberPicker, text: String) {
        // the text the wheel draws for its value: its displayed values, else its formatter's (the picker's own formatNumber)
        val formatNumber = NumberPicker::class.java.getDeclaredMethod("formatNumber", Int::class.java).apply { isAccessible = true }
        // Displayed values are indexed from minValue: with minValue 1 and value 3, entry 2 is
        // shown.
        val shown = { picker.displayedValues?.get(picker.value - picker.minValue) ?: formatNumber.invoke(picker, picker.value) }
        // Tries downward first, then upward, each at most once around the range; each step scrolls
        // one pixel at a time, up to 1000, until the value changes.
        for (direction in intArrayOf(-1, 1)) repeat(picker.maxValue - picker.minValue + 1) {
            if (shown() == text) return
            val from = picker.value
            repeat(1000) { if (picker.value == from) picker.scrollBy(0, direction) }
        }
        check(shown() == text) { "the wheel has no $text" }
    }

    private fun find(idName: String): View {
        // getIdentifier returns 0 for an unknown name; the showing dialog is searched before the
        // activity.
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)
            ?: current.findViewById(id) ?: error("no view with id $idName")
    }

    private companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }

    private fun printVisibleText(view: View, depth: Int = 0) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown) return
        // runCatching covers ids with no resource entry, e.g. ones set in code, which print
        // without a #name.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val label = when (view) {
            is EditText -> "[${view.text}] hint='${view.hint ?: ""}'"
            is TextView -> if (view.text.isNullOrEmpty()) null else "'${view.text}'"
            is TextInputLayout -> "hint='${view.hint ?: ""}'"
            else -> null
        }
        if (label != null) println("  ".repeat(depth) + "${view.javaClass.simpleName}${id?.let { "#$it" } ?: ""} $label")
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisibleText(view.getChildAt(i), depth + 1)
    }
}
