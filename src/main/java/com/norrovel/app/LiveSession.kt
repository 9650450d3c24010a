package com.norrovel.app

/** Session id and optional SYNO token. */
data class LiveSession(val sid: String, val synoToken: String?)
