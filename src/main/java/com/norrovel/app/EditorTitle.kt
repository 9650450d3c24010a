/*
 * Trims a title, caps it at 200 characters, and uses a fixed placeholder when blank.
 */
package com.norrovel.app

object EditorTitle { fun normalize(value: String) = value.trim().take(200).ifBlank { "无标题" } }
