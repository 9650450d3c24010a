/*
 * Immutable sync status snapshot; counts and last success time default to null.
 */
package com.norrovel.app

data class SyncCenterState(
    val running: Boolean = false,
    val connected: Boolean = false,
    val notebookCount: Int? = null,
    val noteCount: Int? = null,
    val message: String = "等待同步",
    val lastSuccess: Long? = null,
)
