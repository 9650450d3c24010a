/*
 * Polls a NAS background task until its status reports `finish`, validating each status. A
 * finished task yields a data object as it is, wraps an array under `data`, and falls back to the
 * status itself when data is missing. The result is validated and passed to `onFinished`; failures
 * of `stop` are swallowed.
 */
package com.norrovel.app

import org.json.JSONArray
import org.json.JSONObject

object EncryptedPolling {
    fun await(
        task: String,
        read: () -> JSONObject,
        stop: () -> Unit,
        pause: () -> Unit = { Thread.sleep(1_000) },
        attempts: Int = 60,
        onFinished: (JSONObject) -> Unit = {},
    ): JSONObject {
        require(task.isNotBlank() && attempts > 0)
        repeat(attempts) { attempt ->
            val status = read()
            NoteStationWriteRepository.validate(status)
            check(status.has("finish")) { "NAS 未返回任务状态，请核对结果" }
            if (status.getBoolean("finish")) {
                val result = when (val data = status.opt("data")) {
                    is JSONObject -> data
                    is JSONArray -> JSONObject().put("data", data)
                    null, JSONObject.NULL -> status
                    else -> error("NAS 未返回任务结果，请核对")
                }
                NoteStationWriteRepository.validate(result)
                onFinished(result)
                runCatching { stop() }
                return result
            }
            // No pause follows the final attempt.
            if (attempt < attempts - 1) pause()
        }
        error("NAS 仍在处理，请稍后核对结果，未重复提交")
    }
}
