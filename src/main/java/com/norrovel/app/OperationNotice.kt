/*
 * Carries a message about an operation and whether it succeeded.
 */
package com.norrovel.app

data class OperationNotice(val message: String, val successful: Boolean)
