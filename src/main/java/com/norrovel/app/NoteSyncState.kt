/*
 * Names the sync states a note can have against the NAS.
 */
package com.norrovel.app

enum class NoteSyncState { CLEAN, PENDING_UPLOAD, CONFLICT, PENDING_DELETE }
