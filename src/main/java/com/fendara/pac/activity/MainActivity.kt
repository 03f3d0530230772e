/*
 * Shows a web page only after a startup chain finishes: storage access is obtained, a validation
 * request is sent, and the response decides whether and how the page loads. Control runs onCreate
 * → requestPermission → (permission launcher, onRequestPermissionsResult, or a direct call) →
 * startXraySendRequest → the validation callback → handleValidateResponse → setupVersionUpdateUI
 * and setupWebView → setupOnBackPressedHandler. The shared state is agentWeb together with
 * homeUrl, both assigned only in setupWebView, so the navigation, back, lifecycle and destroy code
 * all check ::agentWeb.isInitialized first. Orientation changes switch immersive mode on and off,
 * and onDestroy calls RenreNo.stopXray and tears down the web view.
 */
package com.fendara.pac.activity

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.tencent.mmkv.MMKV
import com.fendara.pac.R
import com.fendara.pac.log.ShowDialog
import com.fendara.pac.model.constants.AppConstants
import com.fendara.pac.model.vo.ValidateVo
import com.fendara.pac.request.ExceptionRequest
import com.fendara.pac.request.ValidatePackage
import com.fendara.pac.service.validate.ValidatePackageService
import com.fendara.pac.service.xray.XrayService
import com.fendara.pac.utils.AppUtils
import com.fendara.pac.webview.CustomWebChromeClient
import com.fendara.pac.webview.CustomWebViewClient
import com.fendara.pac.webview.WebViewSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import renreNo.RenreNo

/**
 * agentWeb and homeUrl stay unset until validation yields a non-null result, and if it never does
 * they are never set, so nothing outside setupWebView may assume they exist.
 */
class MainActivity : AppCompatActivity() {
    lateinit var loadingIndicator: ProgressBar
    lateinit var agentWeb: AgentWeb
    lateinit var container: FrameLayout
    /**
     * Assigned in the same call as agentWeb, so the isInitialized check on agentWeb in the home
     * button also guarantees homeUrl is set.
     */
    lateinit var homeUrl: String
    lateinit var drawerLayout: DrawerLayout
    lateinit var versionTextView: TextView
    lateinit var versionUpdate: TextView
    lateinit var newVersionTextView: TextView

    /**
     * Registered in onCreate because registerForActivityResult must run before the activity
     * reaches STARTED, and because requestPermission may launch it right away.
     */
    lateinit var manageAllFilesPermissionLauncher: ActivityResultLauncher<Intent>

    /**
     * 检查权限
     */
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized first, ahead of every step below that can start the validation chain.
        MMKV.initialize(this)
        setContentView(R.layout.activity_main)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        container = findViewById(R.id.container)
        drawerLayout = findViewById(R.id.drawer_layout)
        // The three TextViews are looked up inside the NavigationView's own view hierarchy rather
        // than from the activity root.
        versionTextView =
            findViewById<NavigationView>(R.id.navigation_view).findViewById<TextView>(R.id.version_textview)
        versionUpdate =
            findViewById<NavigationView>(R.id.navigation_view).findViewById<TextView>(R.id.version_update)
        newVersionTextView =
            findViewById<NavigationView>(R.id.navigation_view).findViewById<TextView>(R.id.new_version_update)


        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)

        bottomNavigationView.menu.findItem(R.id.navigation_home)
            .setIcon(R.drawable.home)
        bottomNavigationView.menu.findItem(R.id.navigation_back)
            .setIcon(R.drawable.back)
        bottomNavigationView.menu.findItem(R.id.navigation_refresh)
            .setIcon(R.drawable.refresh)
        bottomNavigationView.menu.findItem(R.id.navigation_setting)
            .setIcon(R.drawable.setting)
        // The listener is attached long before agentWeb exists, which is why each branch in
        // setBottomListener guards on isInitialized.
        setBottomListener(bottomNavigationView)

        // 注册权限申请结果回调启动器
        manageAllFilesPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The result code is ignored and the grant is read back from Environment. On denial
            // only a toast is shown, so nothing loads until requestPermission runs again.
            if (Environment.isExternalStorageManager()) {
                startXraySendRequest()
            } else {
                Toast.makeText(this, "权限未授予", Toast.LENGTH_SHORT).show()
            }
        }

        // 在需要申请权限的地方，例如某个Activity的onCreate方法中调用此方法
        requestPermission()
    }

    /**
     * 屏幕旋转的回调
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientations other than landscape and portrait match neither branch and leave the bars
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 屏幕方法为横屏时隐藏系统UI
            hideSystemUI()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 屏幕方法为竖屏时显示系统UI
            showSystemUI()
        }
    }

    /**
     * 隐藏系统UI
     */
    @Suppress("DEPRECATION")
    fun hideSystemUI() {
        // API 30+ uses WindowInsetsController; older versions fall back to the deprecated
        // systemUiVisibility flags, which is why DEPRECATION is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // The bars stay hidden, and a swipe only reveals them temporarily.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
        }
        // FLAG_LAYOUT_NO_LIMITS is set here and cleared again by showSystemUI.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }


    /**
     * 显示系统UI
     */
    @Suppress("DEPRECATION")
    fun showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true)
            val insetsController = window.insetsController
            insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            // Older versions clear all the immersive flags at once by resetting
            // systemUiVisibility.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }


    /**
     * 启动xray客户端
     */
    fun startXraySendRequest() {

        // 异常请求发送
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on IO alongside the validation request, with no ordering between the two.
            ExceptionRequest.exceptionRequest(this@MainActivity)
        }

        // 请求验证
        ValidatePackage.validatePackageRequest(this) { validateVo ->
            if (validateVo == null) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this, "请求失败，请稍后再试", Toast.LENGTH_LONG).show()
                }
            } else {
                handleValidateResponse(validateVo)
            }
        }
    }

    /**
     * 处理验证响应
     */
    fun handleValidateResponse(validateVo: ValidateVo) {
        // Dispatchers.Main is needed because everything below touches views and dialogs.
        lifecycleScope.launch(Dispatchers.Main) {
            val nowVersion = AppUtils.getAppVersion(this@MainActivity)
            val newVersion = validateVo.appMaxVersion
            val message = validateVo.message

            // 显示消息（如果有）
            if (!message.isNullOrBlank() && message != "null") {
                ShowDialog.showAlertDialog(this@MainActivity, message)
            }

            // 验证消息并启动XrayCore
            val isSuccess = ValidatePackageService().validateMessage(validateVo, this@MainActivity)

            // 设置版本更新UI
            setupVersionUpdateUI(nowVersion, newVersion)

            // 启动WebView（如果验证成功）
            if (isSuccess != null) {
                setupWebView(validateVo.appUrl, isSuccess)
            }
        }
    }

    /**
     * 设置版本更新UI
     */
    @SuppressLint("SetTextI18n")
    fun setupVersionUpdateUI(nowVersion: String, newVersion: String) {
        // 清除防截屏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // 设置版本文本
        versionTextView.text = AppConstants.versionText

        // 如果有新版本，显示新版本信息
        if (AppUtils.compareVersion(nowVersion, newVersion) != 0) {
            newVersionTextView.visibility = View.VISIBLE
            newVersionTextView.text = "最新版本: $newVersion"
        } else {
            newVersionTextView.visibility = View.GONE
        }

        // 设置下载按钮点击
        if (AppConstants.downloadTextIsVisible) {
            versionUpdate.visibility = View.VISIBLE
            val content = SpannableString("点击下载最新版本")
            // The underline covers the whole text, from 0 to its length.
            content.setSpan(UnderlineSpan(), 0, content.length, 0)
            versionUpdate.text = content

            versionUpdate.setOnClickListener {
                // Below API 29 the click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ShowDialog.showDownloadChoiceDialog(this,AppConstants.downloadAppUrl)
                }
            }
        }
    }

    /**
     * 设置WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(appUrl: String, isSuccess: Boolean) {
        // 隐藏加载指示器
        loadingIndicator.visibility = View.GONE

        // 存储首页url
        homeUrl = appUrl

        // 初始化WebView设置
        val webViewSettings = WebViewSettings()

        // 使用AgentWeb加载网页
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(container, -1, FrameLayout.LayoutParams(-1, -1))
            .useDefaultIndicator(-1, 3)
            .setAgentWebWebSettings(webViewSettings.iAgentWebSettings(this))
            .setWebViewClient(CustomWebViewClient())
            .setWebChromeClient(CustomWebChromeClient())
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .setAgentWebUIController(webViewSettings.getAgentWebUiController())
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .go(appUrl)

        // WebView设置
        webViewSettings.setting(agentWeb, this)

        // 如果验证成功，设置XrayCore代理
        if (isSuccess) {
            // The proxy is set only on a true validation result.
            XrayService.setWebViewProxy()
        }

        // 设置返回键处理
        setupOnBackPressedHandler()
    }

    /**
     * 处理顶部的导航事件
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle the item clicks here based on the item ID
        if (item.itemId == android.R.id.home) {
            // Handle the click on the action bar item
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START) // Close the drawer if it's open
            } else {
                drawerLayout.openDrawer(GravityCompat.START) // Open the drawer if it's closed
            }
            return true // Indicate that we've handled the event
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 处理底部的导航点击事件
     */
    fun setBottomListener(bottomNavigationView: BottomNavigationView) {
        // 菜单监听

        try {
            // The try covers only attaching the listener. Exceptions thrown inside the lambda when
            // an item is clicked are not caught by it.
            bottomNavigationView.setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.navigation_home -> {
                        // 回到首页
                        if (::agentWeb.isInitialized) {
                            agentWeb.urlLoader.loadUrl(homeUrl)
                        }
                        // Returning true marks the tapped item as selected in the bottom bar.
                        true
                    }

                    R.id.navigation_back -> {
                        // 后退一步
                        if (::agentWeb.isInitialized) {
                            agentWeb.back()
                        }
                        true
                    }

                    R.id.navigation_refresh -> {
                        // 刷新网页
                        if (::agentWeb.isInitialized) {
                            agentWeb.urlLoader.reload()
                        }
                        true
                    }

                    R.id.navigation_setting -> {
                        // This item only opens the drawer and never closes it.
                        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.openDrawer(GravityCompat.START) // 打开菜单
                        }
                        true
                    }

                    else -> false
                }
            }
        } catch (e: Exception) {
            // 处理异常
            Log.i("MainActivity", "点击agentweb异常" + e.message)
        }

    }

    // 处理返回上一个url
    fun setupOnBackPressedHandler() {
        // API 33+ registers with OnBackInvokedDispatcher. Older versions use the AndroidX
        // dispatcher, whose callback is bound to this activity's lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 对于Android 13及以上版本，使用新的返回键处理机制
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                handleBackPress()
            }
        } else {
            // 对于低于Android 13的版本，使用OnBackPressedDispatcher
            onBackPressedDispatcher.addCallback(
                this, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        handleBackPress()
                    }
                })
        }
    }

    /**
     * agentWeb.back() returns true when it consumed the press, for example by stepping back in the
     * page history. Otherwise, or before the web view exists, the activity finishes.
     */
    fun handleBackPress() {
        if (::agentWeb.isInitialized) {
            if (agentWeb.back()) {
                return
            }
        }
        finish()
    }

    fun requestPermission() {
        // API 30+ needs all-files access granted on a settings screen. Older versions use runtime
        // permissions with request code 100, matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 检查是否已获得权限
            if (!Environment.isExternalStorageManager()) {
                // 申请权限
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + packageName)
                )
                // 使用新的ActivityResultLauncher
                manageAllFilesPermissionLauncher.launch(intent)
            } else {
                // 已授予权限，执行文件操作
                startXraySendRequest()
            }
        } else {
            // 低于Android 11的操作
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    permission.WRITE_EXTERNAL_STORAGE,
                    permission.READ_EXTERNAL_STORAGE
                ), 100
            )
        }
    }


    /**
     * Forwards resume to the web view only when it exists, and before super.
     */
    override fun onResume() {
        if (::agentWeb.isInitialized) {
            agentWeb.webLifeCycle.onResume()
        }
        super.onResume()
    }

    /**
     * Pauses the web view, if one exists, before super.onPause.
     */
    override fun onPause() {
        if (::agentWeb.isInitialized) {
            agentWeb.webLifeCycle.onPause()
        }
        super.onPause()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE from the requested
            // array. An empty array, as when the request is cancelled, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，执行文件读写操作
                Toast.makeText(this, "存储权限已授予", Toast.LENGTH_SHORT).show()
                //开始xray
                startXraySendRequest()
            } else {
                // 权限被拒绝
                Toast.makeText(this, "存储权限被拒绝", Toast.LENGTH_SHORT).show()

            }
        }
    }

    override fun onDestroy() {
        // Called on every destroy, whether or not validation ever reached the point of starting
        // anything.
        RenreNo.stopXray()
        if (::agentWeb.isInitialized) {
            // The cache is cleared before destroy, while the AgentWeb instance can still be used.
            agentWeb.clearWebCache()
            agentWeb.destroy()
        }
        super.onDestroy()
    }

}
