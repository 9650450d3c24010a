package com.norrovel.app

import org.json.JSONArray
import org.json.JSONObject

/** Access to a note or notebook that the NAS reports in "perm": "owner" and "rw" may be written. */
object SharedAccess {
    /**
     * Any other named permission counts as read-only.
     */
    private val writable = setOf("owner", "rw")

    /** The permission an object names, or null when it names none. */
    fun permission(item: JSONObject): String? = item.optString("perm").takeIf { it.isNotBlank() }

    /** A note or notebook is read-only when the NAS named a permission other than "owner" or "rw"; phone notes name none. */
    fun readOnly(permission: String?): Boolean = permission != null && permission !in writable

    /** A notebook's name as lists show it, marked when it is read-only. */
    fun label(book: NotebookEntity): String = if (readOnly(book.permission)) "${book.name}（只读）" else book.name

    /** Refuses a write to an object that is read-only or whose permission is unknown. */
    fun requireWrite(item: JSONObject, notebook: Boolean = false) {
        // An object with no permission fails here, even though readOnly treats a null permission
        // as writable.
        check(permission(item) in writable) { if (notebook) "NAS 记事本为只读或权限未确认，未执行操作" else "NAS 笔记为只读或权限未确认，未执行操作" }
    }

    /** Objects without a permission whose owner is the signed-in account are its own: "owner". */
    fun withOwnerPermissions(root: JSONObject, account: String?): JSONObject {
        // Without an account name nothing is marked, and root is returned as is.
        if (account.isNullOrBlank()) return root
        fun mark(value: Any?) {
            when (value) {
                is JSONObject -> {
                    val owner = value.optJSONObject("owner")?.optString("display_name")
                    // An existing perm is never overwritten. A missing owner name gives null,
                    // which never equals a non-blank account.
                    if (permission(value) == null && owner.equals(account, ignoreCase = true)) value.put("perm", "owner")
                    // Walks every nested value and changes root in place.
                    value.keys().forEach { mark(value.opt(it)) }
                }
                is JSONArray -> for (index in 0 until value.length()) mark(value.opt(index))
            }
        }
        mark(root)
        return root
    }
}
