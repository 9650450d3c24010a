/*
 * One page of remote notes, its starting offset and whether more follow.
 */
package com.norrovel.app

data class NotePage(val notes: List<RemoteNote>, val offset: Int, val hasMore: Boolean)
