package com.norrovel.app

/** Saves an uploaded draft, its attachment copies and its favorite preference. */
internal suspend fun saveUploadedDraft(
    database: NorroVelDatabase,
    entity: NoteEntity,
    copies: List<AttachmentEntity>,
    favorite: NotePreference?,
) {
    database.notes().upsert(entity)
    copies.forEach { database.attachments().upsert(it) }
    // The preference is rebound to the saved note's id, so it follows the entity even if it came
    // from another id.
    favorite?.let { database.metadata().savePreference(it.copy(entity.id)) }
}
