package com.norrovel.shared

/** A single HTTPS request emitted by [QuickConnectFlow]. */
class QuickConnectRequest(val url: String, val body: String?, val probe: Boolean = false)
