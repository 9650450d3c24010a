/*
 * Six flags recording which checks passed; all start false, and RemoteWriteReadiness.ready needs
 * every one true.
 */
package com.norrovel.app

data class RemoteWriteEvidence(
    val readLoginVerified: Boolean = false,
    val listVerified: Boolean = false,
    val getVerified: Boolean = false,
    val disposableCreateVerified: Boolean = false,
    val disposableUpdateVerified: Boolean = false,
    val disposableDeleteVerified: Boolean = false
)
