/*
 * Finds attachment files on disk (legacy downloads, files inside 64-hex-named import folders, and
 * encrypted caches), matches them to attachment rows in every norrovel database, and asks
 * CachePolicy whether each may be removed. usage sums sizes per category, while clear,
 * clearOrphanImports and makeRoom choose eligible entries and pass them to remove. Each public
 * call rescans disk and databases through entries, so nothing is cached between calls.
 */
package com.norrovel.app

import android.content.Context
import java.io.File

class CacheManagement(private val context: Context) {
    private data class Ref(val db: NorroVelDatabase, val attachment: AttachmentEntity, val protection: CacheReference)
    private data class Entry(
        val file: File, val refs: List<Ref>, val eligible: Boolean, val size: Long, val download: Boolean,
        val encrypted: Boolean = false,
    )

    private suspend fun entries(): List<Entry> {
        val downloads = File(context.filesDir, "attachments/downloads").canonicalFile
        val encrypted = File(context.filesDir, "encrypted-attachments").canonicalFile
        val refs = mutableMapOf<String, MutableList<Ref>>()
        /**
         * Every database matching norrovel*.db is scanned, so a file shared by several databases
         * collects one Ref per attachment.
         */
        context.databaseList().filter { it.startsWith("norrovel") && it.endsWith(".db") }.forEach { name ->
            val db = NorroVelDatabase.named(context, name)
            val notes = db.notes().all().associateBy { it.id }
            db.attachments().all().forEach { attachment ->
                val file = AttachmentFiles.localFile(context, attachment.localRelativePath)
                    ?: attachment.localRelativePath?.let { EncryptedAttachments.cachedFile(context, it) } ?: return@forEach
                // Rows are keyed by canonical path, so one file shared by several rows or
                // databases gathers every Ref; cleanNote is false when the note is missing.
                refs.getOrPut(file.canonicalPath) { mutableListOf() } += Ref(db, attachment, CacheReference(
                    nas = Regex("norrovel-[a-f0-9]{64}\\.db").matches(name),
                    state = attachment.state,
                    cleanNote = notes[attachment.noteId]?.syncState == "clean",
                    remoteRef = attachment.remoteRef))
            }
        }
        // Symlinked files and directories are skipped: only entries whose absolute and canonical paths agree count.
        val hashedImports = downloads.parentFile!!.listFiles().orEmpty()
            .filter { it.name.matches(Regex("[a-f0-9]{64}")) && it.isDirectory && it.absoluteFile == it.canonicalFile }
            .flatMap { it.listFiles().orEmpty().asList() }
        val legacyDownloads = downloads.listFiles().orEmpty()
            .filter { it.isFile && it.canonicalFile.parentFile == downloads && it.absoluteFile == it.canonicalFile }
        val encryptedCaches = encrypted.listFiles().orEmpty()
            .filter { it.isFile && it.canonicalFile.parentFile == encrypted && it.absoluteFile == it.canonicalFile && it.name.startsWith("encrypted-") }
        return (legacyDownloads + hashedImports + encryptedCaches).filter { it.isFile && it.absoluteFile == it.canonicalFile }.map { file ->
            val value = refs[file.path].orEmpty()
            val isEncryptedCache = file.parentFile == encrypted
            val isDownload = file.parentFile == downloads || isEncryptedCache
            // Downloads and encrypted caches are judged with all their references; import files
            // qualify only when no row refers to them and age alone allows removal.
            val eligible = if (isDownload) CachePolicy.removable(value.map { it.protection }, file.lastModified(), System.currentTimeMillis())
            else value.isEmpty() && CachePolicy.removable(emptyList(), file.lastModified(), System.currentTimeMillis())
            Entry(file, value, eligible, file.length(), isDownload, isEncryptedCache)
        }
    }

    suspend fun usage(): CacheUsage {
        val all = entries()
        val users = File(context.filesDir, "attachments").canonicalFile
        // onEnter skips symlinked subfolders, and the walk also covers attachments/downloads, so
        // downloads count toward importStored.
        val importStored = if (users.exists()) users.walkTopDown()
            .onEnter { it == users || it.absoluteFile == it.canonicalFile }
            .filter { it.isFile && it.absoluteFile == it.canonicalFile }
            .sumOf { it.length() } else 0L
        val encryptedCache = File(context.filesDir, "encrypted-attachments").canonicalFile.listFiles().orEmpty()
            .filter { it.isFile && it.absoluteFile == it.canonicalFile }.sumOf { it.length() }
        val userStored = importStored + encryptedCache
        // stableClearable ignores eligibility and leaves out encrypted caches, while
        // clearableTotal counts only eligible entries and includes encrypted caches.
        val stableClearable = all.filter { it.download && !it.encrypted }.sumOf { it.size }
        val clearableTotal = all.filter { it.download && it.eligible }.sumOf { it.size }
        val orphanClearable = all.filter { !it.download && it.eligible }.sumOf { it.size }
        return CacheUsage(userStored, stableClearable, clearableTotal, orphanClearable, encryptedCache)
    }

    private suspend fun remove(entry: Entry): Long {
        // The file is deleted before any row changes, so a failed delete throws and leaves every
        // database as it was.
        check(entry.file.delete()) { "部分缓存文件无法清理，请重试" }
        // Encrypted-cache rows are deleted, and other rows fall back to state remote with no local
        // path, in each database that shared the file.
        entry.refs.forEach { ref -> if (entry.encrypted) ref.db.attachments().delete(ref.attachment.id) else ref.db.attachments().upsert(ref.attachment.copy(localRelativePath = null, state = "remote")) }
        return entry.size
    }

    suspend fun clear(): Long = entries().filter { it.download && it.eligible }.sumOf { remove(it) }
    suspend fun clearOrphanImports(): Long = entries().filter { !it.download && it.eligible }.sumOf { remove(it) }

    suspend fun makeRoom(incoming: Long, overhead: Long = 0L) {
        // overhead must lie from 0 to 49 bytes.
        require(overhead in 0L until 50L)
        val limitMb = context.getSharedPreferences("attachment-cache", Context.MODE_PRIVATE).getInt("limit-mb", 0)
        // A stored limit of 0 disables trimming.
        if (limitMb == 0) return
        val downloads = entries().filter { it.download }
        // The limit in MB becomes bytes, for example 100 MB gives 104,857,600; a result of 0 means
        // the new file fits.
        val required = CachePolicy.required(downloads.sumOf { it.size } + overhead, incoming, limitMb * 1024L * 1024)
        if (required == 0L) return
        var remaining = required
        downloads.filter { it.eligible }.sortedBy { it.file.lastModified() }.also {
            // The check runs before any deletion, so nothing is removed when eligible files could
            // not free enough.
            check(it.sumOf { entry -> entry.size } >= remaining) { "下载缓存额度不足，受保护附件不会被清理；请在设置中调高额度" }
        }.forEach { entry ->
            if (remaining <= 0) return@forEach
            // Removal goes oldest first and stops once remaining reaches zero or below, so it may
            // free more than required by part of the last file.
            remaining -= remove(entry)
        }
    }
}
