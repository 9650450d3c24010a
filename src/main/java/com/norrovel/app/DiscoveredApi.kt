/*
 * A discovered API's name, path, supported version range and optional request format.
 */
package com.norrovel.app

data class DiscoveredApi(
    val name: String, val path: String, val minVersion: Int,
    val maxVersion: Int, val requestFormat: String?,
)
