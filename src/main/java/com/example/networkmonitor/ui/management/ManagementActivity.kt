/*
 * Shows a router's admin page in a WebView, loading the URL passed in the GATEWAY_URL extra;
 * without that extra nothing loads. The WebViewClient keeps navigation inside the view. Its
 * onPageStarted shows the progress bar, the WebChromeClient feeds the bar its percentage, and
 * onPageFinished hides both the bar and the cover. Back first steps through the page history. The
 * navigation bar marks this screen as tab 2, and tabs 0 and 1 bring the main and speed-test
 * screens to the front.
 */
package com.example.networkmonitor.ui.management

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import com.example.networkmonitor.ui.BaseActivity
import com.example.networkmonitor.ui.main.MainActivity
import com.example.networkmonitor.ui.speedtest.SpeedTestActivity
import com.example.networkmonitor.ui.view.GlassNavigationBar
import com.jalnono.networkmonitor.android.R

/**
 * 路由器管理：在 WebView 中打开网关的管理页（GATEWAY_URL，如 http://192.168.1.1）。
 */
class ManagementActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_management)

        webView = findViewById(R.id.webViewManagement)
        val progress = findViewById<ProgressBar>(R.id.pbPageLoad)
        val cover = findViewById<View>(R.id.viewWebCover)

        // Lets the admin page run scripts and use DOM storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // 链接留在 WebView 内打开；页面加载完成前遮住白屏
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the link itself instead of passing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                // The cover hides on the first finished page and nothing shows it again, so later
                // loads show only the progress bar.
                cover.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }
        }
        intent.getStringExtra("GATEWAY_URL")?.let { webView.loadUrl(it) }

        // 返回键先在网页内后退，无可后退页面时关闭本页
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Once the WebView has no history left, back closes the screen.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        val navBar = findViewById<GlassNavigationBar>(R.id.glassNavBar)
        // The navigation bar lookup is null-safe, so a layout without the bar still works.
        navBar?.setCurrentTab(2)
        navBar?.setTabSelectedListener { index ->
            val target = when (index) {
                0 -> MainActivity::class.java
                1 -> SpeedTestActivity::class.java
                else -> return@setTabSelectedListener
            }
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one,
            // and the zero transitions make the switch look like a tab change.
            startActivity(Intent(this, target).apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT })
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Marks tab 2 again whenever this screen comes back, for example after another tab reorders it
     * to the front.
     */
    override fun onResume() {
        super.onResume()
        findViewById<GlassNavigationBar>(R.id.glassNavBar)?.setCurrentTab(2)
    }
}
