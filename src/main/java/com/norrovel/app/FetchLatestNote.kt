package com.norrovel.app

// 解锁时从库中读取该笔记的最新版本；没有数据库时返回 null。
internal suspend fun fetchLatestNote(
    db: NorroVelDatabase?,
    activeId: String,
): NoteEntity? = db?.notes()?.get(activeId)
