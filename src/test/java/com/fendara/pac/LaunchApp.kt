package com.fendara.pac

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.fendara.pac.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric (not part of the test run): launches MainActivity, grants
 * all-files access on the settings screen that it opens, as the user would, lets the app and its
 * requests run until it has its answer, then prints what the screen shows and saves
 * target/screen.png. The app's server is stubs/server/PacServer.java (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        // The device: external storage, its id, and no all-files access for the app yet.
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.addExternalDir("/storage/emulated/0")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Refused before setup, so the app opens the settings screen while starting.
        allFilesAccess(appOps, AppOpsManager.MODE_ERRORED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The app opened the system's all-files access screen: the user allows it and goes back.
        allFilesAccess(appOps, AppOpsManager.MODE_ALLOWED)
        val settingsScreen = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(settingsScreen.intent, Activity.RESULT_OK, null)

        // The app's requests run on their own threads; the main looper runs what they post.
        val deadline = System.currentTimeMillis() + 20_000
        // Stops at the first dialog, toast or web view, or after 20 s. Nothing is asserted, so the
        // output is printed either way.
        while (System.currentTimeMillis() < deadline && !answered(activity)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // Runs what was posted after the last check.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // The web view is added after the container's first child. as? leaves null if the last
        // child is not one.
        val webView = activity.container.getChildAt(activity.container.childCount - 1) as? WebView
        println("dialog: " + (dialog?.findViewById<TextView>(android.R.id.message)?.text ?: "none"))
        println("toast: " + (ShadowToast.getTextOfLatestToast() ?: "none"))
        println("spinner turning: " + (activity.loadingIndicator.visibility == View.VISIBLE))
        println("version panel: '" + activity.versionTextView.text + "' '" + activity.newVersionTextView.text + "' '" + activity.versionUpdate.text + "'")
        println("web view: " + (webView?.let { shadowOf(it).lastLoadedUrl } ?: "none"))
        screenshot(activity, dialog)
    }

    /**
     * The package name must match the app's own, or the mode is set for another package.
     */
    private fun allFilesAccess(appOps: ShadowAppOpsManager, mode: Int) = appOps.setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.fendara.pac", mode
    )

    /**
     * More than one child means the web view has been added.
     */
    private fun answered(activity: MainActivity) = ShadowDialog.getLatestDialog() != null ||
        ShadowToast.getLatestToast() != null || activity.container.childCount > 1

    /**
     * GraphicsMode NATIVE is what makes draw produce real pixels here.
     */
    private fun screenshot(activity: Activity, dialog: Dialog?) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // The dialog has its own window, outside the activity's decor view, so it is drawn centred
        // on top. A 900-wide dialog on a 1080-wide screen is shifted by 90.
        dialog?.window?.decorView?.let {
            if (dialog.isShowing) {
                canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
                it.draw(canvas)
            }
        }
        // Relative to the working directory. The stream throws if target/ does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}
