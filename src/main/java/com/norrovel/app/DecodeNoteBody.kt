/*
 * Produces the plaintext used at unlock; a null latest row falls back to the in-memory document's
 * html.
 */
package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

// 用输入密码解密正文（优先使用库中最新版本的 html）；解密失败时抛异常，由调用方统一处理。
internal fun decodeNoteBody(
    latest: NoteEntity?,
    note: RichNoteDocument,
    input: String,
): String {
    return EncryptedNoteBody.decrypt(latest?.html ?: note.html, input)
}
