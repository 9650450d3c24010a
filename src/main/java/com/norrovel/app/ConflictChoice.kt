/*
 * Three ways to settle a local-versus-remote conflict, consumed by ConflictResolver.
 */
package com.norrovel.app

enum class ConflictChoice {
    KEEP_LOCAL,
    KEEP_REMOTE,
    DUPLICATE_BOTH
}
