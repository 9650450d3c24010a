package com.norrovel.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLConnection

class VisualEditorWebViewClient(
    private val latestOpenAttachment: () -> (String) -> Unit,
    private val controller: VisualEditorController,
    private val inputEnabled: () -> Boolean,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        if (uri?.scheme == "norrovel" && uri.host == "attachment") {
            uri.lastPathSegment?.let(latestOpenAttachment())
        }
        // Returning true cancels every navigation, the attachment link included.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        controller.loaded = true
        // Now that loaded is true, the controller's latest content is applied and the editable
        // state is read through inputEnabled.
        controller.replace(controller.latest)
        view.evaluateJavascript(
            "document.getElementById('editor').contentEditable='${inputEnabled()}'",
            null,
        )
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val uri = request?.url
        if (uri?.scheme == "norrovel-media") {
            val file = uri.lastPathSegment?.let { controller.mediaFiles[it] }
            if (file?.isFile == true) {
                // Names with no known extension fall back to audio/mp4.
                val mime = URLConnection.guessContentTypeFromName(file.name) ?: "audio/mp4"
                val range = request?.requestHeaders?.get("Range")
                val parts = range?.removePrefix("bytes=")?.split("-", limit = 2)
                val start = parts?.firstOrNull()?.toLongOrNull()
                // A missing, unparsable or out-of-file start sends the whole file as a plain 200
                // response; for example, 'bytes=500-' on a 400-byte file.
                if (start == null || start < 0 || start >= file.length()) {
                    return WebResourceResponse(mime, null, file.inputStream())
                }
                // An open end such as 'bytes=100-', or an end past the file, is clamped to the
                // last byte: 999 on a 1000-byte file.
                val end = parts?.getOrNull(1)?.toLongOrNull()
                    ?.coerceAtMost(file.length() - 1)
                    ?: (file.length() - 1)
                if (end < start) {
                    return WebResourceResponse(
                        "text/plain", "UTF-8",
                        java.io.ByteArrayInputStream(ByteArray(0)),
                    )
                }
                // Seeking the channel moves the stream to start, and LimitedInputStream then stops
                // after end - start + 1 bytes, matching Content-Length.
                val stream = file.inputStream().apply { channel.position(start) }
                return WebResourceResponse(
                    mime,
                    null,
                    206,
                    "Partial Content",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to (end - start + 1).toString(),
                        "Content-Range" to "bytes $start-$end/${file.length()}",
                    ),
                    LimitedInputStream(end, start, stream),
                )
            }
            // Media names that are not in the map, or not regular files, get an empty body.
            return WebResourceResponse(
                "text/plain", "UTF-8",
                java.io.ByteArrayInputStream(ByteArray(0)),
            )
        }
        val scheme = request?.url?.scheme
        if (scheme == "http" || scheme == "https" || scheme == "file" || scheme == "content") {
            return WebResourceResponse(
                "text/plain", "UTF-8", java.io.ByteArrayInputStream(ByteArray(0)),
            )
        }
        // Other schemes fall through to the WebView's default handling.
        return null
    }
}
