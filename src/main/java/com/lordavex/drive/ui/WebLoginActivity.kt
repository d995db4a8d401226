package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import com.lordavex.drive.launcher.CarMirror
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sign-in to a web app on the phone: a full-screen WebView on the same cookie store as the car's
 * web panels. Closing it flushes the cookies and pulses [syncPulse], so open panels reload with
 * the signed-in session.
 */
class WebLoginActivity : ComponentActivity() {
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        title = intent.getStringExtra(EXTRA_LABEL) ?: url
        val view = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString = cleanChromeUserAgent(settings.userAgentString ?: "")
            // The panel's WebViews read this same store, so a session made here is theirs too.
            runCatching {
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
            webViewClient = WebViewClient()
            loadUrl(url)
        }
        web = view
        setContentView(view)
        // Back walks the sign-in pages first, then closes.
        onBackPressedDispatcher.addCallback(this) {
            if (view.canGoBack()) view.goBack() else finish()
        }
    }

    override fun onDestroy() {
        runCatching { CookieManager.getInstance().flush() }
        web?.destroy()
        web = null
        // Only a real close counts as a finished sign-in; a rotation does not.
        if (isFinishing) pulse.value = pulse.value + 1
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_LABEL = "label"

        private val pulse = MutableStateFlow(0L)
        /** Rises by one each time a sign-in window closes; 0 until the first. */
        val syncPulse: StateFlow<Long> = pulse.asStateFlow()

        /** Opens the sign-in window on the phone; false when the phone is locked or it can't start. */
        fun open(ctx: Context, url: String, label: String): Boolean {
            if (CarMirror.locked(ctx)) return false
            return runCatching {
                ctx.startActivity(
                    Intent(ctx, WebLoginActivity::class.java)
                        .putExtra(EXTRA_URL, url)
                        .putExtra(EXTRA_LABEL, label)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.isSuccess
        }

        /** The desktop Chrome user agent of the same Chrome version as [ua]. */
        fun desktopUserAgent(ua: String): String {
            val chrome = Regex("Chrome/[\\d.]+").find(ua)?.value ?: "Chrome/120.0.0.0"
            return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) $chrome Safari/537.36"
        }

        /** [ua] without the WebView markers ("; wv" and "Version/4.0"), so sites treat it as Chrome. */
        fun cleanChromeUserAgent(ua: String): String =
            ua.replace("; wv)", ")").replace(Regex("Version/[\\d.]+ "), "")
    }
}
