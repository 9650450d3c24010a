/*
 * Decides readiness from RemoteWriteEvidence, returning true only when all six flags are set, so a
 * default instance gives false.
 */
package com.norrovel.app

object RemoteWriteReadiness {
    fun ready(evidence: RemoteWriteEvidence): Boolean =
        evidence.readLoginVerified &&
            evidence.listVerified &&
            evidence.getVerified &&
            evidence.disposableCreateVerified &&
            evidence.disposableUpdateVerified &&
            evidence.disposableDeleteVerified
}
