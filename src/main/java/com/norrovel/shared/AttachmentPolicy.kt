/*
 * Turns remote attachment metadata JSON into RemoteAttachmentMetadata values, decides which files
 * may be imported, and picks the MIME type and image reference to send on upload. It also matches
 * an upload back to remote metadata by name, size, md5 and reference, and maps transfer directions
 * to queue and run state strings. Further helpers format audio duration and size for display. The
 * object holds no mutable state.
 */
package com.norrovel.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object AttachmentPolicy {
  /**
   * After these states an upload may or may not exist remotely, so they block automatic retry and
   * require verification first.
   */
  private val uncertainUploadStates = setOf("uploading", "uploadUnknown")

  const val MAX_FILE_BYTES = 50L * 1024L * 1024L
  /**
   * Expects an "attachment" object keyed by id. A missing or null key gives an empty list, and any
   * non-object throws. A missing size becomes -1 (unknown), and a missing md5 or ref becomes
   * empty.
   */
  fun parseRemoteAttachments(rawJson: String): List<RemoteAttachmentMetadata> {
    val attachment = Json.parseToJsonElement(rawJson).jsonObject["attachment"]
    if (attachment == null || attachment is JsonNull) return emptyList()
    val files = attachment as? JsonObject
      ?: throw IllegalArgumentException("Invalid Note Station attachment metadata")
    return files.map { (id, element) ->
      val meta = element as? JsonObject
        ?: throw IllegalArgumentException("Invalid Note Station attachment metadata")
      RemoteAttachmentMetadata(
        id = id,
        name = (meta["name"] as? JsonPrimitive)?.contentOrNull ?: "Attachment",
        mime = (meta["type"] as? JsonPrimitive)?.contentOrNull ?: "application/octet-stream",
        size = (meta["size"] as? JsonPrimitive)?.longOrNull ?: -1,
        md5 = (meta["md5"] as? JsonPrimitive)?.contentOrNull ?: "",
        ref = (meta["ref"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      )
    }
  }

  /**
   * A negative (unknown) size passes. 52428800 bytes passes, while 52428801 is rejected.
   */
  fun canImport(size: Long): Boolean = size < 0L || size <= MAX_FILE_BYTES
  fun uploadMimeType(mime: String, name: String): String {
    // 扩展名为 .m4a 却标为 audio/mpeg 的文件按 audio/mp4 上传。
    val normalized = mime.trim().lowercase()
    // Order matters: a well-formed declared type wins over the extension, and octet-stream or a
    // malformed type falls through to extension guesses. For example, "photo.PNG" with
    // "application/octet-stream" gives "image/png".
    return when {
      name.endsWith(".m4a", true) && normalized == "audio/mpeg" -> "audio/mp4"
      normalized != "application/octet-stream" &&
      normalized.matches(Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")) -> normalized
      name.substringAfterLast('.', "").lowercase() == "heic" -> "image/heic"
      name.substringAfterLast('.', "").lowercase() == "heif" -> "image/heif"
      name.substringAfterLast('.', "").lowercase() == "webp" -> "image/webp"
      name.substringAfterLast('.', "").lowercase() == "gif" -> "image/gif"
      name.substringAfterLast('.', "").lowercase() == "png" -> "image/png"
      name.endsWith(".m4a", true) -> "audio/mp4"
      name.substringAfterLast('.', "").lowercase().let { it == "jpg" || it == "jpeg" } -> "image/jpeg"
      else -> "application/octet-stream"
    }
  }

  /**
   * Returns the id only for an image the HTML already points at, otherwise null.
   */
  fun uploadReference(html: String, id: String, mime: String, name: String): String? =
    id.takeIf { isImage(mime, name) && referencesLocalAttachment(html, it) }

  /**
   * Mirrors uploadReference: an image must carry its own id as remote ref, and a non-image must
   * carry none.
   */
  fun validUploadReference(id: String, mime: String, name: String, remoteRef: String): Boolean =
    if (isImage(mime, name)) remoteRef == id else remoteRef.isEmpty()

  fun matchingUpload(
    files: List<RemoteAttachmentMetadata>,
    name: String,
    size: Long,
    md5: String,
    reference: String?,
  ): RemoteAttachmentMetadata? = files.filter {
    // A null reference is compared as empty. singleOrNull gives null for zero candidates and also
    // for ambiguous duplicates.
    it.id.isNotBlank() &&
      validIntegrity(it.size, it.md5) &&
      it.name == name &&
      it.size == size &&
      it.md5.equals(md5, true) &&
      it.ref == reference.orEmpty()
  }.singleOrNull()
  fun isUncertainUpload(state: String): Boolean = state in uncertainUploadStates

  /**
   * Requires exactly 32 hex characters in either case, so entries with unknown size -1 or an empty
   * md5 never pass.
   */
  fun validIntegrity(size: Long, md5: String): Boolean =
    size >= 0L && md5.length == 32 && md5.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }

  fun isImage(mime: String, name: String): Boolean {
    return mime.startsWith("image/", ignoreCase = true) ||
      name.substringAfterLast('.', "").lowercase() in
      setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")
  }

  /**
   * An empty id never matches anything.
   */
  fun referencesLocalAttachment(html: String, id: String): Boolean {
    if (id.isEmpty()) return false
    // The id is escaped for the regexes, and the backreference \1 requires the closing quote to
    // match the opening one.
    val escaped = Regex.escape(id)
    return html.contains("href=\"norrovel://attachment/$id\"") ||
      html.contains("href='norrovel://attachment/$id'") ||
      Regex("<p\\b[^>]*\\bdata-norrovel-attachment\\s*=\\s*(['\"])$escaped\\1", RegexOption.IGNORE_CASE)
        .containsMatchIn(html) ||
      Regex("<img\\b[^>]*\\bref\\s*=\\s*(['\"])$escaped\\1", RegexOption.IGNORE_CASE)
        .containsMatchIn(html)
  }

  fun referencesLocalImage(html: String, id: String): Boolean = referencesLocalAttachment(html, id)
  fun isAudio(mime: String, name: String): Boolean {
    return mime.startsWith("audio/", ignoreCase = true) ||
      name.substringAfterLast('.', "").lowercase() in
      setOf("m4a", "mp3", "wav", "aac", "ogg", "flac")
  }

  fun audioTime(milliseconds: Long): String {
    // For example, 3725000 ms gives total 3725, hours "01", minutes 62%60=2 and seconds 5, so
    // "01:02:05". A negative input gives "00:00".
    val total = milliseconds.coerceAtLeast(0) / 1000
    val minutes = (total / 60 % 60).toString().padStart(2, '0')
    val seconds = (total % 60).toString().padStart(2, '0')
    val hours = if (total >= 3600) "${(total / 3600).toString().padStart(2, '0')}:" else ""
    return "$hours$minutes:$seconds"
  }

  fun audioSize(bytes: Long): String {
    if (bytes < 0) return "大小未知"
    // Rounds to hundredths of a MiB by adding half a MiB before dividing the remainder. For
    // example, 1572864 bytes gives 100 + 52953088/1048576 = 150, so "1.50MB".
    val centiMegabytes = bytes / (1024 * 1024) * 100 + (bytes % (1024 * 1024) * 100 + 512 * 1024) / (1024 * 1024)
    return "${centiMegabytes / 100}.${(centiMegabytes % 100).toString().padStart(2, '0')}MB"
  }

  /**
   * Only queued states start without user action. Running or uncertain states do not.
   */
  fun canAutomaticallyRun(state: String): Boolean = state == "queuedUpload" || state == "queuedDownload"
  fun mustVerifyBeforeRetry(state: String): Boolean = isUncertainUpload(state)
  fun queuedState(direction: String): String = when (direction) {
    "upload" -> "queuedUpload"
    "download" -> "queuedDownload"
    else -> throw IllegalArgumentException("Unknown attachment transfer direction")
  }
  fun runningState(direction: String): String = when (direction) {
    "upload" -> "uploading"
    "download" -> "downloading"
    else -> throw IllegalArgumentException("Unknown attachment transfer direction")
  }
  /**
   * A null state is not in the uncertain set, so it does not block retry.
   */
  fun retryable(networkFailure: Boolean, securityFailure: Boolean, state: String?): Boolean =
    networkFailure && !securityFailure && state !in uncertainUploadStates
  fun replacementAttachmentsMatch(
    source: List<RemoteAttachmentMetadata>,
    copy: List<RemoteAttachmentMetadata>,
  ): Boolean {
    if (!attachmentsValid(source) || !attachmentsValid(copy)) return false
    fun key(meta: RemoteAttachmentMetadata): List<String> = listOf(
      meta.name,
      meta.mime.lowercase(),
      meta.size.toString(),
      meta.md5.lowercase(),
      meta.ref,
    )
    // Ids are ignored, and lists are compared as multisets, so duplicate counts must agree and
    // order does not matter.
    return source.groupingBy { key(it) }.eachCount() == copy.groupingBy { key(it) }.eachCount()
  }

  /**
   * Ids must be unique and non-blank, with valid integrity and size within the limit.
   */
  private fun attachmentsValid(files: List<RemoteAttachmentMetadata>): Boolean =
    files.map { it.id }.distinct().size == files.size &&
      files.all { it.id.isNotBlank() && validIntegrity(it.size, it.md5) && it.size <= MAX_FILE_BYTES }
}
