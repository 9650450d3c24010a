/*
 * Pairs a value of any type with its base string.
 */
package com.norrovel.app

internal data class RecoveredRoute<T>(
    val base: String,
    val value: T
)
