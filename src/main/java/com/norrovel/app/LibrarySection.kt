/*
 * Names three sections, matching three LibraryCount totals.
 */
package com.norrovel.app

enum class LibrarySection { ALL, FAVORITES, CHECKLISTS }
