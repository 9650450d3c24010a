/*
 * Compile-time feature switches; as const vals, each flag is inlined into callers as a constant.
 */
package com.norrovel.app

object FeaturePolicy {
    const val REMOTE_MUTATIONS = false
    const val LOCAL_BACKUP = false
    const val TABLET_LAYOUT = false
    const val TAGS = false
    const val ATTACHMENTS = true
    const val SEARCH = true
    const val BIOMETRIC_LOCK = true
    const val CONFLICT_UI = true
    const val CHECKLISTS = true
    const val TABLES = true
    const val NOTEBOOKS = true
    const val FAVORITES = true
    const val DARK_MODE = true
    const val SHARE_TARGET = true
    const val OFFLINE_CACHE = true
}
