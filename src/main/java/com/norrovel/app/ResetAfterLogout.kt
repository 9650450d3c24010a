/*
 * Logs out on the IO dispatcher, and only after that returns does it reset the UI to disconnected,
 * local space and the library screen.
 */
package com.norrovel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetAfterLogout(
    context: Context,
    setConnected: (Boolean) -> Unit,
    setSpace: (NotebookSpace) -> Unit,
    setScreen: (Screen) -> Unit,
) {
    withContext(Dispatchers.IO) {
        logoutLocked(context)
    }
    setConnected(false)
    setSpace(NotebookSpace.LOCAL)
    setScreen(Screen.LIBRARY)
}
