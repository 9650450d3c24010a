/*
 * Immutable set of Long usage totals; the last two default to zero.
 */
package com.norrovel.app

data class CacheUsage(
    val total: Long,
    val downloads: Long,
    val removable: Long,
    val orphanImports: Long = 0,
    val encrypted: Long = 0
)
