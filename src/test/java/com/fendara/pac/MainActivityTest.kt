/*
 * Drives MainActivity under Robolectric on AppTest's device, with the local ApiServer as the app's
 * only address. Most tests skip the network: validated() hands a ValidateVo straight to
 * handleValidateResponse, and the test then checks the web view, version panel, drawer, back
 * handling, rotation and lifecycle. Tests that go through the real request wait for the server's
 * queue or use idleUntil, which runs what the app's threads post. A test that ends on a refusal
 * calls awaitValidationEnd, so none of its requests runs into the next test.
 */
package com.fendara.pac

import android.Manifest.permission
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.InsetsController
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import com.fendara.pac.activity.MainActivity
import com.fendara.pac.model.constants.AppConstants
import com.fendara.pac.model.vo.ExceptionInfo
import com.fendara.pac.model.vo.PhoneAppInfo
import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.utils.ActiveDateUtils
import com.fendara.pac.utils.KvUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.liulishuo.okdownload.OkDownloadProvider
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    /** The app past its licence check: the server's answer handed to handleValidateResponse. */
    private fun validated(validateVo: ValidateVo = validateVo()): ActivityController<MainActivity> {
        // launch leaves the all-files access screen unanswered, so no validation request is sent
        // and the server sees nothing.
        val controller = launch()
        controller.get().handleValidateResponse(validateVo)
        // Runs whatever handleValidateResponse posted to the main looper before the test looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /**
     * The web view is expected as the container's second child once validation succeeded. Before
     * that, getChildAt(1) is null and the cast throws.
     */
    private fun webView(activity: MainActivity) = activity.container.getChildAt(1) as WebView

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    private fun proxyPort() = AppConstants.PROXY_ADDRESS.substringAfter(':').toInt()

    @Test
    fun startScreenShowsItsBarsAndAsksForAllFilesAccess() {
        // Deleting the MMKV folder makes the next assertion prove that launching creates it again.
        File(app.filesDir, "mmkv").deleteRecursively()
        val activity = launch().get()
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertEquals(4, menu.size())
        for (id in listOf(R.id.navigation_home, R.id.navigation_back, R.id.navigation_refresh, R.id.navigation_setting)) {
            assertNotNull(menu.findItem(id).icon)
        }
        // The spinner stays on while the app waits for access and validation.
        assertEquals(View.VISIBLE, activity.loadingIndicator.visibility)
        val settingsScreen = shadowOf(activity).nextStartedActivityForResult.intent
        // The app opens the system screen for its own package rather than asking with a runtime
        // prompt.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settingsScreen.action)
        assertEquals("package:com.fendara.pac", settingsScreen.dataString)
    }

    @Test
    fun refusedAccessShowsItsToastAndValidatesNothing() {
        val activity = launch().get()
        answerSettingsScreen(activity, granted = false)
        assertEquals("权限未授予", ShadowToast.getTextOfLatestToast())
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // 100 is the request code the activity is expected to use for the storage permission. A
        // denial there gets its own toast.
        activity.onRequestPermissionsResult(100, arrayOf(permission.WRITE_EXTERNAL_STORAGE), denied)
        assertEquals("存储权限被拒绝", ShadowToast.getTextOfLatestToast())
        // Neither refusal may lead to a validation request.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun grantedAccessValidatesThePackageAndShowsTheRefusal() {
        answerSettingsScreen(launch().get(), granted = true)
        val request = server.next()!!
        assertEquals("/api/phoneApp/pac/validate/validatePackage", request.path)
        // The deviceNum header carries the ANDROID_ID that device() set.
        assertEquals("test-device", request.headers.getFirst("deviceNum"))
        val phoneAppInfo = Gson().fromJson(request.body, PhoneAppInfo::class.java)
        // appId 1 and deviceType 1, firstInstall true from the isFirstInstall flag device()
        // stored, and isActiveDate true because device() called setActiveDate(false), which leaves
        // the day counting as new.
        assertEquals(PhoneAppInfo(1, "test-device", true, true, 1), phoneAppInfo)
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // The server's default answer is {"success": false, "message": "refused"}, and its message
        // text becomes the dialog.
        assertEquals("refused", message(ShadowDialog.getLatestDialog()))
        awaitValidationEnd()
    }

    @Test
    fun savedCrashLogIsSentOnceOnStart() {
        val log = File(app.filesDir, "crash_logInfo/app-crash.log")
        log.parentFile!!.mkdirs()
        // The log is 26 + 100 × 6 = 626 characters, long enough that shortLog must be cut.
        log.writeText("java.io.IOException: boom\n" + "\tat x\n".repeat(100))
        answerSettingsScreen(launch().get(), granted = true)
        // next skips the validation request, which arrives on the same server.
        val report = server.next("/addErrorInfo")!!
        val info = Gson().fromJson(report.body, ExceptionInfo::class.java)
        assertEquals(1, info.appId)
        assertEquals("java.io.IOException: boom\n" + "\tat x\n".repeat(100), info.log)
        assertEquals(info.log.substring(0, 300), info.shortLog)
        // After it is sent, the log is deleted, so a later start does not report it again.
        assertFalse(log.exists())
        awaitValidationEnd()
    }

    @Test
    fun everyAddressFailingRetriesThroughTheProxyThenShowsTheFailureToast() {
        // Every request fails with 500, and the only address is the server.
        server.status = 500
        answerSettingsScreen(launch().get(), granted = true)
        idleUntil { ShadowToast.getTextOfLatestToast() == "请求失败，请稍后再试" }
        // Exactly two requests reach the server: the direct try, then one retry through the proxy.
        assertEquals(2, server.requests.size)
        Socket("127.0.0.1", 10808).close()
    }

    @Test
    fun validationOutcomeMarksTheDayWarnsOfExpiryAndStartsXray() {
        // 3 × 24 + 1 = 73 hours left counts as 3 whole days. An SSL time one hour in the past
        // counts as expired, so both warnings appear.
        validated(validateVo(expirationAt = utc(hours = 3 * 24 + 1), sslExpirationAt = utc(hours = -1)))
        assertEquals(false, KvUtils.getBoolean("isFirstInstall"))
        assertFalse(ActiveDateUtils.isActiveDate())
        val warnings = ShadowDialog.getShownDialogs().map { message(it) }
        assertTrue(warnings.any { it.startsWith("您的SSL证书已过期，过期时间:") })
        assertTrue(warnings.any { it.startsWith("您的套餐还有 3 天到期，到期时间:") })
        // Every warning must be closed after 5 s of main-looper time, so each one was shown with a
        // self-closing delay no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // Xray must be listening on the port written into PROXY_ADDRESS.
        Socket("127.0.0.1", proxyPort()).close()
    }

    @Test
    fun versionPanelOffersTheDownloadInTheAppOrTheBrowser() {
        // Sets up OkDownloadProvider under this authority before the in-app download path runs.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.fendara.pac.com.liulishuo.okdownload")
        // The maximum version 2.0.0 is above the installed 1.0.0, so the panel offers the
        // download.
        val activity = validated(validateVo(appMaxVersion = "2.0.0", appVersion = "1.5.0")).get()
        assertEquals("当前版本: 1.0.0", activity.versionTextView.text.toString())
        assertEquals("最新版本: 2.0.0", activity.newVersionTextView.text.toString())
        assertEquals(View.VISIBLE, activity.newVersionTextView.visibility)
        val link = activity.versionUpdate
        assertEquals("点击下载最新版本", link.text.toString())
        // The link text has 8 characters, and one UnderlineSpan covers them.
        assertEquals(1, (link.text as Spanned).getSpans(0, 8, UnderlineSpan::class.java).size)

        link.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser gets downloadUrl (/app.apk), not appUrl (/home).
        assertEquals(Uri.parse("${server.url}/app.apk"), browser.data)

        link.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertNotNull(server.next("/app.apk"))
        // The download succeeds, and the toast that follows says the download folder could not be
        // opened on this device.
        idleUntil { ShadowToast.showedToast("无法打开下载目录") }

        // A download that fails is told as failed, not as done.
        server.status = 404
        // With 404 the download must end on the failure toast.
        link.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertNotNull(server.next("/app.apk"))
        idleUntil { ShadowToast.showedToast("下载失败") }
    }

    @Test
    fun webViewShowsTheServersSite() {
        val activity = validated().get()
        val webView = webView(activity)
        assertEquals("${server.url}/home", shadowOf(webView).lastLoadedUrl)
        // The spinner is hidden once the site is loaded.
        assertEquals(View.GONE, activity.loadingIndicator.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun bottomBarAndActionBarDriveTheWebViewAndTheDrawer() {
        val activity = validated().get()
        val webView = shadowOf(webView(activity))
        // Loading another page first makes the home button's reload of /home observable.
        webView(activity).loadUrl("${server.url}/other")
        activity.findViewById<View>(R.id.navigation_home).performClick()
        assertEquals("${server.url}/home", webView.lastLoadedUrl)
        activity.findViewById<View>(R.id.navigation_refresh).performClick()
        // Refresh reloads the current page once.
        assertEquals(1, webView.reloadInvocations)
        // Back only goes back when the web view reports it can.
        webView.setCanGoBack(true)
        activity.findViewById<View>(R.id.navigation_back).performClick()
        assertEquals(1, webView.goBackInvocations)
        // The drawer slides a step on each drawn frame (computeScroll); nothing draws here.
        val drawerMoved = {
            repeat(50) {
                // 50 steps of 20 ms each give the drawer about 1 s of animation.
                activity.drawerLayout.computeScroll()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
        // The settings button opens the drawer from the start edge.
        activity.findViewById<View>(R.id.navigation_setting).performClick()
        drawerMoved()
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START))

        // The action bar's home item toggles the drawer: first closed, then open again.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        drawerMoved()
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START))
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        drawerMoved()
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun backKeyGoesBackInTheWebViewElseFinishes() {
        // Stands in for the manifest's android:enableOnBackInvokedCallback, which aapt can't compile.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        val activity = validated().get()
        val webView = shadowOf(webView(activity))
        // The dispatcher's top callback is the one a system back gesture invokes.
        val back = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher
        webView.setCanGoBack(true)
        // While the web view can go back, back navigates the page and keeps the activity.
        back.topCallback.onBackInvoked()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        // With no page history left, back finishes the activity.
        back.topCallback.onBackInvoked()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationHidesTheSystemBarsInLandscapeAndShowsThemInPortrait() {
        val activity = launch().get()
        // One copy of the configuration is reused. apply sets the orientation before each call.
        val config = Configuration(activity.resources.configuration)
        val insets = activity.window.insetsController as InsetsController
        // Landscape hides the status bar and lets the window extend past its limits. Portrait
        // undoes both.
        activity.onConfigurationChanged(config.apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.statusBars())
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        activity.onConfigurationChanged(config.apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertNotEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.statusBars())
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    @Test
    fun lifecycleReachesTheWebViewAndDestroyStopsXray() {
        val controller = validated()
        val webView = webView(controller.get())
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // The port is read before destroy so the check below targets the port Xray listened on.
        val port = proxyPort()
        // Destroy clears the web view's cache, destroys it, detaches it from its parent and stops
        // Xray, so the port then refuses connections.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(webView.parent)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port) }
    }
}
