/*
 * Plain immutable value pairing a state string with flags and an optional remote reference.
 */
package com.norrovel.app

data class CacheReference(
    val nas: Boolean,
    val state: String,
    val cleanNote: Boolean,
    val remoteRef: String?
)
