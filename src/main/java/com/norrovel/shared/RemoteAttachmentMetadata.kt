package com.norrovel.shared

/** One attachment a NAS note lists, keyed by its file id; size -1 when the NAS gives none. */
data class RemoteAttachmentMetadata(
  val id: String,
  val name: String,
  val mime: String,
  val size: Long,
  val md5: String,
  val ref: String,
)
