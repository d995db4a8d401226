/*
 * Chrome client that answers a web page's permission requests by granting the allowed subset of
 * the resources it asks for.
 */
package com.lordavex.drive.ui

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

class MediaPermissionClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request is ignored, so nothing is granted or denied.
        request ?: return
        // Only protected media and audio capture are granted; anything else is denied.
        val allowed = request.resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        }
        // For example, a request for video and audio capture is granted audio only; the request is
        // denied only when none of its resources match.
        if (allowed.isNotEmpty()) {
            request.grant(allowed.toTypedArray())
        } else {
            request.deny()
        }
    }
}
