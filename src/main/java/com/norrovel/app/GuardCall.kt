/*
 * Wraps an EncryptedAttachments guard check as a no-argument function.
 */
package com.norrovel.app

private class GuardCall(private val receiver: EncryptedAttachments) : () -> Unit {
    override operator fun invoke() = receiver.guard()
}
