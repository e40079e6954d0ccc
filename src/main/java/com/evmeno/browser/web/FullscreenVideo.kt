/*
 * Shows at most one fullscreen custom view from a WebChromeClient at a time, keeping the screen on
 * and hiding the system bars while it is up. show and hide pair with the client's
 * CustomViewCallback. Picture-in-picture starts through enterPip, and the activity must report
 * mode changes to onPipChanged so inPip, the pending flag and the bars stay in step. view and
 * inPip are Compose state, so the UI redraws when they change.
 */
package com.evmeno.browser.web

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evmeno.browser.MainActivity

class FullscreenVideo(private val activity: MainActivity) {
    var view by mutableStateOf<View?>(null)
        private set
    private var callback: WebChromeClient.CustomViewCallback? = null
    val supportsPip = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    var inPip by mutableStateOf(false)
        private set
    // Set while a picture-in-picture request is pending; cleared by onPipChanged or when
    // the request fails.
    var enteringPip = false
        private set

    fun show(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second show during an active one is refused at once by telling the new callback that
        // its view is hidden.
        if (this.view != null) { callback.onCustomViewHidden(); return }
        this.callback = callback
        this.view = view
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        updateBars()
    }

    fun hide() {
        val current = view ?: return
        // The fields are cleared before the old callback fires, so a show it triggers is not
        // refused as a duplicate.
        val closingCallback = callback
        view = null
        callback = null
        (current.parent as? ViewGroup)?.removeView(current)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        closingCallback?.onCustomViewHidden()
        updateBars()
    }

    fun enterPip(): Boolean {
        // Refused when no video is showing, the device lacks picture-in-picture, or
        // picture-in-picture is already active or pending.
        if (view == null || !supportsPip || inPip || enteringPip) return false
        enteringPip = true
        val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
        // A thrown exception is treated as a refusal, which clears the pending flag.
        val entering = runCatching { activity.enterPictureInPictureMode(params) }.getOrDefault(false)
        if (!entering) enteringPip = false
        return entering
    }

    fun onPipChanged(active: Boolean) {
        enteringPip = false
        inPip = active
        updateBars()
    }

    private fun updateBars() {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Bars are hidden only while a video fills the screen outside picture-in-picture. A swipe
        // brings them back for a moment.
        if (view != null && !inPip) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
