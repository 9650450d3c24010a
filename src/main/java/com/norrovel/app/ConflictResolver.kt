/*
 * Maps a ConflictChoice to the surviving versions: one for either keep choice, or both, local
 * first.
 */
package com.norrovel.app

object ConflictResolver {
    fun resolve(local: ConflictVersion, remote: ConflictVersion, choice: ConflictChoice): List<ConflictVersion> =
        when (choice) {
            ConflictChoice.KEEP_LOCAL -> listOf(local)
            ConflictChoice.KEEP_REMOTE -> listOf(remote)
            ConflictChoice.DUPLICATE_BOTH -> listOf(local, remote)
        }
}
