/*
 * Notebook values; noteCount is nullable, while permission and owner default to null.
 */
package com.norrovel.app

data class RemoteNotebook(
    val id: String,
    val name: String,
    val noteCount: Int?,
    val permission: String? = null,
    val owner: String? = null
)
