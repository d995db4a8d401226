/*
 * Builds and configures the WebView for one web app entry, then publishes it through webRef so the
 * keyboard, voice and login actions can reach it. The entry's desktop flag picks the user agent
 * and its metadata. A JavaScript bridge passes page typing to TypedInputListener, which updates
 * typedPreview and showKb. The page and chrome clients track titles and answer media permission
 * requests. The URL load starts before webRef is set.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

class CreateWebView(
    private val targetZoom: Int,
    private val app: WebAppEntry,
    private val typedPreview: MutableState<String>,
    private val showKb: MutableState<Boolean>,
    private val pageTitle: MutableState<String?>,
    private val webRef: MutableState<WebView?>,
) : (Context) -> WebView {
    override fun invoke(c: Context): WebView = WebView(c).apply {
        setBackgroundColor(android.graphics.Color.BLACK)
        isFocusable = true
        isFocusableInTouchMode = true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.textZoom = targetZoom
        // Rewrites the WebView's default user agent string, using a desktop form for desktop
        // entries and a cleaned Chrome form for the others.
        settings.userAgentString = if (app.desktop) {
            WebLoginActivity.desktopUserAgent(settings.userAgentString)
        } else {
            WebLoginActivity.cleanChromeUserAgent(settings.userAgentString)
        }
        // Client hint metadata is set only for desktop entries, and only when the installed
        // WebView supports the feature, so it agrees with the desktop user agent.
        if (app.desktop &&
            WebViewFeature.isFeatureSupported(
                WebViewFeature.USER_AGENT_METADATA
            )
        ) {
            WebSettingsCompat.setUserAgentMetadata(
                settings,
                UserAgentMetadata.Builder()
                    .setPlatform("Windows")
                    .setPlatformVersion("15.0.0")
                    .setMobile(false)
                    .setArchitecture("x86")
                    .setBitness(64)
                    .build()
            )
        }
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Page scripts reach the bridge under the name __amniHost.
        addJavascriptInterface(AmniWebInputBridge(TypedInputListener(typedPreview, showKb)), "__amniHost")
        // Cookie setup is wrapped in runCatching so that an exception there does not stop the view
        // from being created.
        runCatching {
            val instance = CookieManager.getInstance()
            instance.setAcceptCookie(true)
            instance.setAcceptThirdPartyCookies(this@apply, true)
        }
        webViewClient = WebPageTitleClient(pageTitle)
        webChromeClient = MediaPermissionClient()
        loadUrl(app.url)
        webRef.value = this@apply
    }
}
