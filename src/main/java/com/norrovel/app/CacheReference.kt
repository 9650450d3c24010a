package com.norrovel.app

internal data class CacheReference(
    val nas: Boolean,
    val state: String,
    val cleanNote: Boolean,
    val remoteRef: String?
)
