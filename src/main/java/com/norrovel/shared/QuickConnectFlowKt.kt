/*
 * These are lenient JSON accessors. A missing key or a wrong type yields an empty string, the
 * fallback, or an empty object or array, so lookups chain without null checks.
 */
@file:JvmName("QuickConnectFlowKt")

package com.norrovel.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal fun JsonObject.text(key: String): String = ((get(key) as? JsonPrimitive)?.contentOrNull).orEmpty()
/**
 * A value that is not an integer, such as 1.5, also returns the fallback.
 */
internal fun JsonObject.number(key: String, fallback: Int = 0): Int = ((get(key) as? JsonPrimitive)?.intOrNull) ?: fallback
internal fun JsonObject.obj(key: String): JsonObject = (get(key) as? JsonObject) ?: JsonObject(emptyMap())
internal fun JsonObject.array(key: String): JsonArray = (get(key) as? JsonArray) ?: JsonArray(emptyList())
