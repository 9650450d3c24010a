package com.norrovel.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.IOException

/**
 * Joins the scanned pages (photo paths, in order) into one PDF in the capture cache, one page per
 * photo. A page that cannot be read fails the whole document, and the partial PDF is deleted.
 */
internal object ScannedDocument {
    @Throws(IOException::class)
    fun create(context: Context, pages: List<String>): PendingCapture {
        // An empty list is rejected before any capture file is created.
        require(pages.isNotEmpty())
        val capture = CaptureFiles.create(context, ".pdf")
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, path ->
                val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException()
                try {
                    // Each page is the size of its photo in pixels, and page numbers start at 1.
                    val page = document.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create())
                    page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                    document.finishPage(page)
                } finally {
                    // Each bitmap is recycled once its page is drawn, so only one page image is
                    // held at a time.
                    bitmap.recycle()
                }
            }
            File(capture.path).outputStream().use { document.writeTo(it) }
            return capture
        } catch (e: Exception) {
            CaptureFiles.delete(context, capture.path)
            throw e
        } finally {
            // Runs on success and on failure, after the partial file has been deleted.
            document.close()
        }
    }
}
