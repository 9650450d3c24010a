/*
 * Records which release checks have passed, with each flag defaulting to false.
 */
package com.norrovel.app

internal data class ReleaseAcceptance(
    val compiles: Boolean = false,
    val unitTestsPass: Boolean = false,
    val localPersistencePass: Boolean = false,
    val dsmLoginPass: Boolean = false,
    val noteListPass: Boolean = false,
    val noteGetPass: Boolean = false,
    val noSecretLeakPass: Boolean = false
) {
    /**
     * True only when all seven checks are true, so one unset flag keeps it false.
     */
    val firstApkReadOnlyReady: Boolean
        get() = compiles && unitTestsPass && localPersistencePass && dsmLoginPass &&
            noteListPass && noteGetPass && noSecretLeakPass
}
