package com.norrovel.app

/** What another app shared: its text, and the one stream it sent as a Uri string. */
data class SharePayload(val text: String?, val uri: String? = null)
