/*
 * Shows a screen for content shared from another app and, once the user confirms, saves it as a
 * local note with an optional attachment file. The incoming intent is parsed once in onCreate. The
 * Compose UI previews the payload, and the save button starts a coroutine that builds the note,
 * copies any attachment, then writes the note and attachment rows in one Room transaction. If that
 * database write throws, the copied file is deleted before the error is rethrown, so a failed save
 * leaves no file without a row. Success opens MainActivity and closes this screen; any other
 * failure shows a message and re-enables the buttons.
 */
package com.norrovel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareReceiverActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The payload is read once per onCreate; a null result means nothing can be imported,
        // which keeps the save button disabled.
        val payload = ShareIntentParser.parse(intent)
        setContent {
            // Wrapping the load in remember reads the appearance preferences once per composition
            // instead of on every recomposition.
            val appearance = remember { AppearancePreferences(this).load() }
            CompositionLocalProvider(LocalAppearance provides appearance) {
                BrightTheme(dark = appearance.usesDarkTheme(isSystemInDarkTheme())) {
                    PrivacyEntry {
                        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            // Both flags live in the composition, so they are lost if the activity
                            // is recreated. While importing is true the save and cancel buttons
                            // stay disabled, which blocks a second tap from starting a parallel
                            // import.
                            var importing by remember { mutableStateOf(false) }
                            var error by remember { mutableStateOf<String?>(null) }
                            val scope = rememberCoroutineScope()
                            Box(
                                contentAlignment = Alignment.TopStart,
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .safeDrawingPadding()
                                        .verticalScroll(rememberScrollState())
                                        .padding(20.dp),
                                    verticalArrangement = Arrangement.spacedBy(16.dp),
                                ) {
                                    BrandTitle()
                                    Text("保存共享内容到手机本地")
                                    // The preview picks the first source that exists. Text is
                                    // shown cut to 300 characters, so a 1000-character share shows
                                    // only its first 300. If there is no text but a URI, a fixed
                                    // attachment label is shown; otherwise a nothing-to-import
                                    // message.
                                    Text(payload?.text?.take(300) ?: payload?.uri?.let { "共享附件" } ?: "没有可导入的内容")
                                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                                    Button(
                                        enabled = payload != null && !importing,
                                        modifier = Modifier.fillMaxWidth(),
                                        onClick = {
                                            importing = true
                                            scope.launch {
                                                try {
                                                    // File copying and database work run off the main
                                                    // thread. Because withContext suspends until this
                                                    // block finishes, the navigation below runs only
                                                    // when the block returns without throwing.
                                                    withContext(Dispatchers.IO) {
                                                        // Text conversion
                                                        val share = requireNotNull(payload)
                                                        // Null text counts as length 0. Text over 2,000,000
                                                        // characters makes require throw
                                                        // IllegalArgumentException, which the outer catch
                                                        // turns into the generic error message.
                                                        require((share.text?.length ?: 0) <= 2_000_000) {
                                                            "共享文本过大"
                                                        }
                                                        // Null or blank text is replaced by the attachment
                                                        // label, so an attachment-only share still gets a
                                                        // note body. The id of the returned note links the
                                                        // attachment both on disk and in the database.
                                                        val note = ShareImportRepository.toLocalNote(
                                                            SharePayload(
                                                                share.text?.takeIf(String::isNotBlank) ?: "共享附件",
                                                            ),
                                                        )
                                                        // Attachment import (optional)
                                                        val importedAttachment = share.uri?.let { incoming ->
                                                            val uri = Uri.parse(incoming)
                                                            // The file is copied before the transaction starts,
                                                            // so it already exists when its row is written. If
                                                            // this copy throws, no database write happens at
                                                            // all.
                                                            AttachmentStore(this@ShareReceiverActivity).import(uri, note.id)
                                                        }
                                                        // compensation: orphan attachment file delete on DB failure
                                                        try {
                                                            // Everything inside withTransaction commits together
                                                            // or not at all, so a failed attachment upsert also
                                                            // rolls back the note upsert.
                                                            val db = NorroVelDatabase.local(this@ShareReceiverActivity)
                                                            db.withTransaction {
                                                                db.notes().upsert(note)
                                                                importedAttachment?.let {
                                                                    // The row marks the attachment as ready with no
                                                                    // remote reference and stores the imported file's
                                                                    // localUri as its relative path.
                                                                    db.attachments().upsert(
                                                                        AttachmentEntity(
                                                                            id = it.id,
                                                                            noteId = note.id,
                                                                            name = it.fileName,
                                                                            mimeType = it.mimeType,
                                                                            size = it.size,
                                                                            localRelativePath = it.localUri,
                                                                            remoteRef = null,
                                                                            state = "ready",
                                                                        ),
                                                                    )
                                                                }
                                                            }
                                                        } catch (e: Exception) {
                                                            // Only the file copied by this import is removed. If
                                                            // localFile returns null, nothing is deleted, and
                                                            // the result of delete is ignored.
                                                            importedAttachment?.let {
                                                                AttachmentFiles
                                                                    .localFile(this@ShareReceiverActivity, it.localUri)?.delete()
                                                            }
                                                            // Rethrowing skips the navigation and lets the outer
                                                            // handler show the error message.
                                                            throw e
                                                        }
                                                    }
                                                    // This is reached only after the note and any
                                                    // attachment row are committed. It opens the main
                                                    // screen and closes this one.
                                                    startActivity(Intent(this@ShareReceiverActivity, MainActivity::class.java))
                                                    finish()
                                                } catch (failure: CancellationException) {
                                                    // This catch must come before the Exception clause,
                                                    // because CancellationException is also an
                                                    // Exception. Rethrowing it lets scope cancellation,
                                                    // such as when the composition leaves, end the
                                                    // coroutine instead of showing an import error.
                                                    throw failure
                                                } catch (failure: Exception) {
                                                    // Every other failure shows the same message,
                                                    // whether it comes from the size check, the file
                                                    // copy or the transaction.
                                                    error = "导入未完成，请检查文件大小和可用空间后重试"
                                                } finally {
                                                    // This resets the flag on success, failure and
                                                    // cancellation alike, so the buttons are enabled
                                                    // again after a failed attempt.
                                                    importing = false
                                                }
                                            }
                                        },
                                    ) { Text(if (importing) "保存中…" else "保存到本地") }
                                    // Cancel closes the screen without saving. It is disabled
                                    // during a save, so this button cannot finish the activity
                                    // partway through an import.
                                    TextButton(
                                        enabled = !importing,
                                        modifier = Modifier,
                                        onClick = { finish() },
                                        content = { Text("取消") },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
