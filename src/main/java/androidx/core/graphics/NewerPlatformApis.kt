/*
 * Most functions here wrap a single platform call: they build an object with its constructor, read
 * one property, or set one field, then return at once. They keep no shared state and need no call
 * order.
 */
package androidx.core.graphics

import android.app.Notification
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.media.ApplicationMediaCapabilities
import android.os.flagging.AconfigStorageReadException
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

fun readErrorCode(e: AconfigStorageReadException): Int {
    return e.errorCode
}

fun newProgressStyle(): Notification.ProgressStyle {
    return Notification.ProgressStyle()
}

fun newJobWorkItem(intent: Intent): JobWorkItem {
    return JobWorkItem(intent)
}

fun newShortcutInfoBuilder(context: Context, id: String): ShortcutInfo.Builder {
    return ShortcutInfo.Builder(context, id)
}

fun newApplicationMediaCapabilitiesBuilder(): ApplicationMediaCapabilities.Builder {
    return ApplicationMediaCapabilities.Builder()
}

/**
 * Reads the dialog's dispatcher through the Kotlin property form of its getter and returns it as
 * is.
 */
fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
    return dialog.onBackInvokedDispatcher
}

// Intentionally empty.
fun noOp() {
}

fun setLayoutInDisplayCutoutMode(
    params: WindowManager.LayoutParams,
    layoutInDisplayCutoutMode: Int
) {
    // Changes the caller's params object in place and passes the mode through without any range
    // check.
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}
