package com.norrovel.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri

internal class NoteLinkWebViewClient(
    private val latestOpenNote: () -> ((String) -> Unit),
    private val latestOpenAttachment: () -> ((String) -> Unit),
    private val find: NoteFindState?,
) : WebViewClient() {
    fun open(url: String?): Boolean {
        val target = runCatching { url?.toUri() }.getOrNull()
        when {
            target?.scheme == "norrovel" && target.host == "note" ->
                target.lastPathSegment?.let { latestOpenNote()(it) }
            target?.scheme == "norrovel" && target.host == "attachment" ->
                target.lastPathSegment?.let { latestOpenAttachment()(it) }
        }
        // Returning true for every URL means the WebView never navigates by itself, even for other
        // schemes or a URL that fails to parse.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = open(url)

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        open(request?.url?.toString())

    override fun onPageFinished(view: WebView, url: String?) {
        find?.loaded(view)
    }
}
