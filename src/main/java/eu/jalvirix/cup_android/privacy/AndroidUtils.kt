/*
 * Small top-level helpers used across the app. They cover view visibility, input validation,
 * number sign, Bluetooth device identity, moving between screens, and compatibility branches for
 * older Android versions. goTo maps each Screen value to its activity class and starts it,
 * optionally passing params, clearing the task or waiting for a result. The resource helpers read
 * through CupApp.instance rather than a caller's Context, so they work from code that holds none.
 */
package eu.jalvirix.cup_android.privacy

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.Patterns
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.ui.AboutActivity
import eu.jalvirix.cup_android.ui.MainActivity
import eu.jalvirix.cup_android.ui.PrivacyNoteOrTcActivity
import eu.jalvirix.cup_android.ui.RegistrationActivity
import eu.jalvirix.cup_android.ui.SplashActivity
import eu.jalvirix.cup_android.ui.WelcomeActivity
import eu.jalvirix.cup_android.ui.WizardActivity
import timber.log.Timber
import java.util.IllegalFormatException
import java.util.Locale

/**
 * Only ORIENTATION_PORTRAIT counts; landscape and an undefined orientation both give false.
 */
fun Context.isInPortrait(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
fun View.visible() { visibility = View.VISIBLE }
/**
 * matches() requires the whole value to fit the pattern, not just a part of it.
 */
fun isNumeric(value: String?) = ValidationPatterns.numericPattern.matcher(value).matches()
fun isPhoneNumber(value: String?) = ValidationPatterns.phonePattern.matcher(value).matches()

/**
 * Hiding defaults to GONE, which frees the layout space; with keepSpace = true it uses INVISIBLE
 * instead. For example, show(false, true) leaves an empty gap where the view was.
 */
fun View.show(visible: Boolean, keepSpace: Boolean = false) {
    if (visible) this.visible() else {
        if (keepSpace) invisible() else gone()
    }
}

/**
 * Zero yields true, so isNegative on zero is false. Number types not listed are logged and yield
 * false.
 */
fun Number?.isPositive(): Boolean = when (this) {
    is Int -> this >= 0
    is Long -> this >= 0
    is Float -> this >= 0
    is Double -> this >= 0
    // A null number is only reachable here; isNegative takes a non-null receiver, so it never sees
    // this branch.
    null -> false
    else -> { Timber.w("Number.isPositive(): MISSING WHEN/ELSE BRANCH!!! $this"); false }
}

/**
 * gone(false) makes the view visible again, so one call can toggle the view either way.
 */
fun View.gone(gone: Boolean = true) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Always false when either the receiver or otherDevice is null, because isDifferentDevice returns
 * true for that case.
 */
fun BluetoothDevice?.isSameDevice(otherDevice: Pair<String, String?>?): Boolean =
        !isDifferentDevice(otherDevice)

/**
 * Null on either side counts as different, so isSameDevice is then false. Address and name must
 * both match, so a device whose name changed is treated as different.
 */
fun BluetoothDevice?.isDifferentDevice(otherDevice: Pair<String, String?>?): Boolean =
        if (this == null || otherDevice == null) {
            true
        } else {
            (this.address != otherDevice.first) or (this.name != otherDevice.second)
        }

/**
 * The name may be null; the result has the same shape as the Pair that isSameDevice and
 * isDifferentDevice compare against.
 */
fun BluetoothDevice.toPair() = Pair(address, name)

fun String?.isValidEmail(): Boolean =
    this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * LiveData rejects the same observer under a different owner, and removing it first avoids a
 * duplicate registration. Calling this repeatedly is therefore safe.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    this.removeObserver(observer)
    this.observe(owner, observer)
}

/**
 * Returns the opposite of isPositive: -1 gives true, while 0 and 2 give false.
 */
fun Number.isNegative() = !isPositive()

/**
 * Convenience method to verify if we have a given permission
 */
fun Context.isPermissionGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Activity.goTo(
        activity: Screen,
        closeCurrent: Boolean = false,
        params: Bundle? = null,
        clearTask: Boolean = false,
        requestCode: Int? = null
) {
    // Used as an expression, this when must cover every Screen, so a new Screen value will not
    // compile until it is mapped here.
    val activityClass = when (activity) {
        Screen.SPLASH -> SplashActivity::class.java
        Screen.MAIN -> MainActivity::class.java
        Screen.WIZARD -> WizardActivity::class.java
        Screen.WELCOME -> WelcomeActivity::class.java
        Screen.REGISTRATION -> RegistrationActivity::class.java
        Screen.ABOUT -> AboutActivity::class.java
        Screen.PRIVACY_NOTE_OR_TC -> PrivacyNoteOrTcActivity::class.java
    }
    // The Intent is built from the calling activity, so the new screen opens in this activity's
    // task unless clearTask adds NEW_TASK.
    val intent = Intent(this, activityClass)
    params?.let {
        // The target activity must read its params under the same "ACTIVITY_PARAMS" key.
        intent.putExtra("ACTIVITY_PARAMS", params)
    }
    if (clearTask) {
        // set flags to restart stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
    // With a requestCode, the answer comes back to this activity's onActivityResult under that
    // code.
    if (requestCode != null) startActivityForResult(intent, requestCode) else startActivity(intent)
    // With clearTask, CLEAR_TASK already removes the current activity, so closeCurrent is only
    // applied without it.
    if (!clearTask && closeCurrent) {
        finish()
    }
}

/**
 * Extension properties for readability; isNotNull is the negation of isNull.
 */
inline val <T : Any> T?.isNull: Boolean get() = this == null
inline val <T : Any> T?.isNotNull: Boolean get() = !isNull

inline fun getAppColor(@ColorRes res: Int): Int =
        ContextCompat.getColor(CupApp.instance.context, res)

inline fun getAppString(@StringRes res: Int, vararg params: String): String {
    // Without params, getString returns the raw text and format specifiers stay unprocessed.
    return if (params.isEmpty()) {
        CupApp.instance.getResources().getString(res)
    } else {
        CupApp.instance.getResources().getString(res, *params)
    }
}

/**
 * to check quickly if we're on UI thread or not
 */
fun isOnMainThread(): Boolean {
    val mainLooper = Looper.getMainLooper()
    // Looper.isCurrentThread exists only from API 23.
    return if (SDK_INT >= Build.VERSION_CODES.M) {
        mainLooper.isCurrentThread
    } else {
        mainLooper.thread == Thread.currentThread()
    }
}

/**
 * Returns whatever func returns, not the receiver. For example, 3.applyFunction { it * 2 } gives
 * 6.
 */
fun <T> T.applyFunction(func: (T) -> T): T {
    return func(this)
}

@Suppress("app")
@SuppressLint("ObsoleteSdkInt")
fun fromHtml(htmlText: String?): Spanned =
        if (SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the parsing behaviour of the older single-argument call.
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(htmlText)
        }

/**
 * Fetches the current Locale from something basically called "configuration", thanks to the
 * android protocol... The only exception is Android 6 or below, which lacks the 'Locales'
 */
@SuppressLint("ObsoleteSdkInt")
fun Configuration.getLocaleCompat(): Locale =
        if (SDK_INT >= Build.VERSION_CODES.N) {
            // locales[0] is the user's top-priority locale.
            this.locales[0]
        } else {
            // If the user is still using an old android version, the latest supported one
            @Suppress("DEPRECATION") this.locale
        }

fun Context.getStringOrDefault(@StringRes resId: Int, vararg formatArgs: Any): String =
    try {
        // For example, a string with a %d specifier given a String argument throws
        // IllegalFormatConversionException, which the catch handles. Other exceptions, such as a
        // missing resource, still propagate.
        getString(resId, *formatArgs)
    } catch (e: IllegalFormatException) {
        // If the args don't fit the format string, the unformatted string is returned instead of
        // throwing.
        getString(resId)
    }
