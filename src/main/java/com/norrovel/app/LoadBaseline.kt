package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

/** 读取本篇笔记当前存储的记录作为基线，不存在时为空。 */
internal suspend fun loadBaseline(db: NorroVelDatabase, saved: RichNoteDocument): NoteEntity? =
    db.notes().get(saved.id)
