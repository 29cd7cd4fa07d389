package eu.jalvirix.cup_android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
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
 * Steps (separated by ';'): click:<id> (or its nearest clickable ancestor, e.g. a list row),
 * type:<id>=<text>, dialog:positive|negative (the shown dialog's button), back, wait:<ms> (advances
 * the clock).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<Activity>()
    private val current get() = activities.last { !it.isFinishing }

    @Test
    fun launch() {
        Backend.start()
        GatewayDevice.install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        start(intent)

        for (step in System.getProperty("app.steps", "").split(';').filter { it.isNotBlank() }) {
            val (verb, rest) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            val (idName, text) = (rest.split('=', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "click" -> generateSequence(find(idName)) { it.parent as? View }.first { it.isClickable || it.hasOnClickListeners() || it.parent !is View }.performClick()
                "type" -> find(idName).let { (it as? TextInputLayout)?.editText ?: it as EditText }.setText(text)
                "dialog" -> (ShadowDialog.getLatestDialog() ?: error("no dialog shown"))
                    .findViewById<View>(if (idName == "positive") android.R.id.button1 else android.R.id.button2).performClick()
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
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- saved ${png.absolutePath} (${root.width}x${root.height})")
    }

    private fun start(intent: Intent) {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(activityClass, intent).setup().get()
        println("started ${activityClass.simpleName}")
        settle()
    }

    /** Lets the app's work finish on the main looper and follows the activities it starts. */
    private fun settle() {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            activities.toList().forEach { a -> shadowOf(a).nextStartedActivity?.let { start(it) } }
        }
    }

    private fun find(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)
            ?: current.findViewById(id) ?: error("no view with id $idName")
    }

    private fun printVisibleText(view: View, depth: Int = 0) {
        if (!view.isShown) return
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
