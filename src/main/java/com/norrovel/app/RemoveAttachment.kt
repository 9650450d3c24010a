/*
 * Removes an attachment either on the NAS or locally, then reports the resulting note to a
 * callback on the main thread.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The local branch runs under NasOperations.mutex and commits its row changes in one transaction
 * before the callback, while checkNotNull throws if the NAS branch finds no note.
 */
suspend fun removeAttachment(deleteOnNas: Boolean,context: Context,db: NorroVelDatabase,attachment: AttachmentEntity,noteId: String,onDeleted: (NoteEntity) -> Unit,remote: Boolean) { if (deleteOnNas) { NasAttachments(context, db).remove(attachment); val current = checkNotNull(db.notes().get(noteId)); withContext(Dispatchers.Main) { notifyDeleted(onDeleted, current) }; return }; NasOperations.mutex.withLock { val updated = db.withTransaction { deleteAttachmentRecord(db, noteId, remote, attachment) }; withContext(Dispatchers.Main) { notifyDeletedAfterTransaction(onDeleted, updated) }; AttachmentFiles.deleteIfUnreferenced(context, attachment.localRelativePath) } }
