package com.norrovel.shared

/**
 * One entry of a Note Station note's "attachment" object: id is the file_id key, ref the image
 * reference ("" when none), size -1 and md5 "" when the NAS gave none.
 */
data class RemoteAttachmentMetadata(
  val id: String,
  val name: String,
  val mime: String,
  val size: Long,
  val md5: String,
  val ref: String,
)
