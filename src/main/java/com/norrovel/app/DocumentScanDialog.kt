/*
 * Drives a page-by-page camera capture that ends in one PDF built from the photos taken. Each shot
 * goes into a fresh file from CaptureFiles. That file is held as the pending capture while the
 * camera activity runs, and the result callback then either adds its path to the page list or
 * deletes it. Generating passes a snapshot of the page paths to ScannedDocument.create on the IO
 * dispatcher and hands the resulting uri and path to onScanned. While generation runs, busy
 * disables every button and blocks dismissal. Leaving the composition closes any open gate token
 * and deletes the pending file and all page files.
 */
package com.norrovel.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sequential camera scanning flow. The pending capture and all taken pages are deleted
 * when the dialog leaves the composition.
 */
@Composable
fun DocumentScanDialog(
    onScanned: (Uri, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Paths of accepted photos in the order they were taken; the capture button is disabled once
    // the list holds 20.
    val pages = remember { mutableStateListOf<String>() }
    val pending = remember { mutableStateOf<PendingCapture?>(null) }
    // Taken from ExternalActivityGate.begin() just before the camera launches, and closed when the
    // camera returns, when the launch fails, or when the dialog is disposed.
    val token = remember { mutableStateOf<ExternalActivityGate.Token?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    DisposableEffect(Unit) {
        onDispose {
            token.value?.close()
            pending.value?.let { CaptureFiles.delete(context, it.path) }
            pages.forEach { CaptureFiles.delete(context, it) }
        }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        token.value?.close(); token.value = null
        val capture = pending.value
        if (capture != null) {
            // A zero-length file counts as a failed shot, so it is deleted rather than added as a
            // page.
            if (ok && File(capture.path).length() > 0) pages.add(capture.path)
            else CaptureFiles.delete(context, capture.path)
        }
        pending.value = null
        // This error shows only while no page exists yet, so an empty shot after earlier pages is
        // dropped without a message.
        if (ok && pages.isEmpty()) error = "拍摄文件为空，请重试"
    }

    BrightDialog(
        title = "扫描文档",
        icon = Icons.Outlined.DocumentScanner,
        onDismiss = { if (!busy) onDismiss() },
        dismissible = !busy,
        body = {
            Text(
                "逐页拍摄，完成后合成为 PDF 附件。已拍摄 ${pages.size} 页，最多 20 页。"
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedButton(
                onClick = {
                    error = null
                    val created = runCatching { CaptureFiles.create(context, ".jpg") }
                    if (created.isSuccess) {
                        val capture = created.getOrThrow()
                        // Set before launching so that both the result callback and the dispose
                        // cleanup can find the file.
                        pending.value = capture
                        token.value = ExternalActivityGate.begin()
                        val opened = runCatching { camera.launch(capture.uri) }
                        if (opened.isFailure) {
                            token.value?.close(); token.value = null
                            CaptureFiles.delete(context, capture.path); pending.value = null
                            error = "无法启动相机"
                        }
                    } else error = "无法创建拍摄文件"
                },
                enabled = !busy && pages.size < 20,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (pages.isEmpty()) "拍摄第一页" else "继续拍摄") }
        },
        actions = {
            OutlinedButton(onDismiss, Modifier.weight(1f), enabled = !busy) { Text("取消") }
            Button(
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            val scanned = withContext(Dispatchers.IO) {
                                // toList copies the paths, so the IO work sees a fixed list even
                                // if the state list changes.
                                ScannedDocument.create(context, pages.toList())
                            }
                            onScanned(scanned.uri, scanned.path)
                        } catch (e: Exception) {
                            error = e.message ?: "无法生成 PDF，请重试"
                        } finally {
                            // Clearing busy in finally re-enables the buttons after success or
                            // failure. While busy is true, dismissal is blocked, so disposal
                            // cannot delete the pages during the build.
                            busy = false
                        }
                    }
                },
                enabled = !busy && pages.isNotEmpty(),
                modifier = Modifier.weight(1f)
            ) { Text("生成 PDF") }
        }
    )
}
