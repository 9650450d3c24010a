/*
 * Saves an encrypted draft to a NAS note through the injected `read`, `write`, `copy` and
 * `replace` functions. It first decrypts the draft and checks the remote note's identity,
 * permission and version. If the note is already flagged encrypted and the password is unchanged,
 * it overwrites the note in place. Otherwise it creates an encrypted copy and hands the original
 * and the copy to `replace`. After writing, it re-reads the note up to six times, 500 ms apart,
 * until the title, the parent and the decrypted body match the draft.
 */
package com.norrovel.app

import org.json.JSONObject

class EncryptedNoteRemote(
    private val read: (String) -> RemoteNote,
    private val write: (Map<String, Any?>) -> JSONObject,
    private val copy: ((Map<String, Any?>) -> JSONObject)? = null,
    private val replace: ((RemoteNote, RemoteNote) -> Unit)? = null,
) {
    /**
     * Rewraps `DsmApiException` as `IllegalStateException` with the step name and the safe code,
     * keeping the original as the cause; other exceptions pass through unchanged.
     */
    private fun <T> nasStep(name: String, block: () -> T): T {
        try {
            return block()
        } catch (error: DsmApiException) {
            throw IllegalStateException("NAS $name 返回错误码 ${error.safeCode ?: "未知"}；加密草稿已保留", error)
        }
    }

    fun save(
        draft: NoteEntity,
        password: String,
        targetParent: String? = null,
        previousPassword: String? = null,
    ): RemoteNote {
        // Accepts only the NAS-compatible ciphertext; the app's own "NorroVelEncrypted:1:"
        // format is refused even though it counts as encrypted.
        require(!draft.html.startsWith("NorroVelEncrypted:1:") && EncryptedNoteBody.isEncrypted(draft.html)) {
            "不是群晖兼容加密格式"
        }
        // This plaintext, decrypted with the new password, is the reference that every later body
        // comparison uses.
        val plain = EncryptedNoteBody.decrypt(draft.html, password)
        val remote = read(draft.id)
        check(remote.id == draft.id && !remote.recycled) {
            "NAS 原文已变化，请同步核对"
        }
        check(!SharedAccess.readOnly(remote.permission)) {
            "此笔记没有编辑权限"
        }
        // When the NAS gives no encryption flag, the body's own format decides.
        val markedEncrypted = remote.encrypted ?: EncryptedNoteBody.isEncrypted(remote.html)
        val remoteEncrypted = EncryptedNoteBody.isEncrypted(remote.html)
        // A note flagged encrypted whose body is not ciphertext is refused; an unflagged note with
        // a ciphertext body is allowed.
        check(!markedEncrypted || remoteEncrypted) {
            "NAS 标记为加密，但正文不是可识别密文；加密草稿已保留"
        }
        // On a password change the remote body must be opened with the old password; otherwise the
        // new one is used.
        val previous = previousPassword ?: password
        val remotePlain = if (remoteEncrypted) EncryptedNoteBody.decrypt(remote.html, previous) else remote.html
        // Nothing to write: same password, already encrypted, same title, body and parent, so the
        // remote note is returned as it is.
        if (previousPassword == null &&
            markedEncrypted &&
            remote.title == draft.title &&
            remotePlain == plain &&
            (targetParent == null || remote.parentId == targetParent)
        ) return remote
        // The remote already holds this draft as ciphertext but is not flagged encrypted; this
        // lets a version mismatch pass the check below.
        val versionAdvanced = !markedEncrypted &&
            remoteEncrypted &&
            remote.title == draft.title &&
            remotePlain == plain &&
            (targetParent == null || remote.parentId == targetParent)
        // The draft must carry a known remote version, and it must equal the remote version unless
        // `versionAdvanced` holds.
        check(draft.remoteVersion != null && (draft.remoteVersion == remote.version || versionAdvanced)) {
            "NAS 已有其他修改，加密草稿已保留，请先核对冲突"
        }
        // Already encrypted on the NAS with the same password: overwrite in place and wait for it to settle.
        if (markedEncrypted && previousPassword == null) {
            val payload = buildMap<String, Any?> {
                // `parent_id` is sent only when the note is being moved.
                targetParent?.let { put("parent_id", it) }
                putAll(
                    mapOf(
                        "object_id" to draft.id,
                        "ver" to checkNotNull(remote.version),
                        "title" to draft.title,
                        "content" to draft.html,
                        "encrypt" to true,
                        "commit_msg" to JSONObject().put("device", "Bright Note"),
                    ),
                )
            }
            nasStep("提交加密笔记（Note/set v1）") { NoteStationWriteRepository.validate(write(payload)) }
            // Attempts run from 0 to 5; the sixth failed read throws with a diagnostic instead of
            // sleeping.
            repeat(6) { attempt ->
                val saved = read(draft.id)
                val savedEncrypted = EncryptedNoteBody.isEncrypted(saved.html)
                val bodyMatches = savedEncrypted &&
                    runCatching {
                        EncryptedNoteBody.decrypt(saved.html, password) == plain
                    }.getOrDefault(false)
                // A null `encrypted` flag is accepted here; only an explicit false blocks success.
                if (saved.id == draft.id &&
                    !saved.recycled &&
                    saved.title == draft.title &&
                    (targetParent == null || saved.parentId == targetParent) &&
                    bodyMatches &&
                    saved.encrypted != false
                ) return saved
                if (attempt >= 5) {
                    // Branch order decides which single cause is reported; for example, a recycled
                    // note reports unavailability even if its title also differs.
                    val diagnostic = when {
                        saved.id != draft.id || saved.recycled -> "笔记不可用"
                        saved.encrypted == false && bodyMatches -> "正文已更新，但 NAS 加密标记未切换"
                        saved.encrypted == false -> "NAS 加密标记仍为未加密"
                        saved.title != draft.title -> "标题未更新"
                        targetParent != null && saved.parentId != targetParent -> "记事本未更新"
                        !savedEncrypted -> "NAS 未返回加密正文"
                        !bodyMatches -> "正文未更新或与本地不同"
                        else -> "NAS 返回结果不完整"
                    }
                    error("NAS 保存结果待核对（$diagnostic），加密草稿已保留")
                }
                Thread.sleep(500)
            }
            error("NAS 保存结果待核对，加密草稿已保留")
        }
        // Otherwise create an encrypted copy and let the caller swap it in for the original.
        val parent = targetParent ?: remote.parentId
        // The copy needs a parent: either the requested target or the original's parent.
        check(!parent.isNullOrBlank()) { "NAS 未返回原记事本，无法创建加密副本" }
        val payload = buildMap<String, Any?> {
            put("object_id", draft.id)
            put("parent_id", parent)
            put("title", draft.title)
            put("ver", checkNotNull(remote.version))
            put("content", draft.html)
            put("brief", "")
            put("encrypt", true)
            put("new_password", password)
            put("commit_msg", JSONObject().put("device", "Bright Note"))
            // `old_password` is sent only on a password change.
            previousPassword?.let { put("old_password", it) }
        }
        val result = nasStep("创建加密副本（Note/copy v3）") {
            val create = checkNotNull(copy) { "NAS 加密副本接口不可用，草稿已保留" }
            create(payload)
        }.also { NoteStationWriteRepository.validate(it) }
        // A blank ID, or one equal to the original, counts as no copy being created.
        val finalId = result.optString("object_id")
            .takeUnless { it.isBlank() || it == draft.id }
            ?: throw IllegalStateException("NAS 未返回加密副本 ID，请先在 NAS 核对，勿重复创建")
        repeat(6) { attempt ->
            val saved = read(finalId)
            // This check is stricter than the in-place path: `encrypted` must be exactly true and
            // the parent must equal `parent`.
            if (saved.id == finalId &&
                !saved.recycled &&
                saved.parentId == parent &&
                saved.title == draft.title &&
                saved.encrypted == true &&
                EncryptedNoteBody.isEncrypted(saved.html) &&
                runCatching {
                    EncryptedNoteBody.decrypt(saved.html, password) == plain
                }.getOrDefault(false)
            ) {
                // `replace` runs only after the copy is verified; if it throws, the copy is not
                // returned.
                val verify = checkNotNull(replace) { "加密替换核验不可用，原笔记保留" }
                verify(remote, saved)
                return saved
            }
            // No sleep follows the last read before the error.
            if (attempt < 5) Thread.sleep(500)
        }
        error("NAS 加密副本结果待核对，请先在 NAS 检查，勿重复创建")
    }
}
