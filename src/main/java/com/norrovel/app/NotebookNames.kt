/*
 * Validates a notebook name through the shared policy, comparing it only against notebooks not
 * flagged remoteMissing.
 */
package com.norrovel.app

import com.norrovel.shared.NotebookPolicy

internal object NotebookNames {
    fun validated(value: String, books: List<NotebookEntity>, except: String? = null): String =
        NotebookPolicy.validateName(value, books.filter { !it.remoteMissing }.map { it.id to it.name }, except)
}
