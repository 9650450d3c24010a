package com.norrovel.app

import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.EditorInsert

object EditorInsertMarkup {
    // Thin Android adapter over the editor-owned internal attachment grammar.
    fun attachment(item: AttachmentEntity, insert: EditorInsert? = null): String =
        EditorAttachmentMarkup.make(item.id, item.name, item.mimeType, insert)
}
