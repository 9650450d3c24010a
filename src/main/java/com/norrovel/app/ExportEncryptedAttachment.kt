/*
 * Verifies an export password off the main thread. On success it clears the entered password and
 * the confirm state, then calls onExport. Any other failure clears the password and sets a fixed
 * error message, and busy is reset on every exit.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportEncryptedAttachment(
    onExport: (AttachmentEntity) -> Unit,
    item: AttachmentEntity,
    db: NorroVelDatabase,
    context: Context,
    entered: String,
    note: NoteEntity,
    exportPassword: MutableState<String>,
    exportConfirm: MutableState<AttachmentEntity?>,
    exportError: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            verifyExportedAttachment(db, item, context, entered, note)
        }
        exportPassword.value = ""
        exportConfirm.value = null
        onExport(item)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        exportPassword.value = ""
        exportError.value = "密码不正确，或附件缓存无效；没有导出文件。"
    } finally {
        busy.value = false
    }
}
