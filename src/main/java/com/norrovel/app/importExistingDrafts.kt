/*
 * Hands draft import wholly to NotebookSpaces, passing the context unchanged.
 */
package com.norrovel.app

import android.content.Context

suspend fun importExistingDrafts(context: Context) {
    NotebookSpaces.importExistingDrafts(context)
}
