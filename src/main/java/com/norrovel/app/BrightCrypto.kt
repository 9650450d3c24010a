package com.norrovel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Password checks against a stored encrypted note body. */
internal object BrightCrypto {
    /** True when [password] opens [encryptedBody]; key derivation runs off the main thread. */
    suspend fun verifyStored(password: String, encryptedBody: String): Boolean = withContext(Dispatchers.Default) {
        // Any exception from decrypt counts as a failed check, not only a wrong password.
        runCatching { EncryptedNoteBody.decrypt(encryptedBody, password) }.isSuccess
    }
}
