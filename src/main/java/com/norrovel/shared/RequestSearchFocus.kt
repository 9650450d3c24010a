/*
 * Asks the given FocusRequester to move focus to the component it is attached to.
 */
package com.norrovel.shared

import androidx.compose.ui.focus.FocusRequester

internal fun requestSearchFocus(searchFocus: FocusRequester) {
    searchFocus.requestFocus()
}
