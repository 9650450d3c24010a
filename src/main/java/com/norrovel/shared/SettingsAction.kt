/*
 * Maps each settings action to the string value sent for it; cache-limit actions also carry a size
 * in megabytes, where 0 means unlimited.
 */
package com.norrovel.shared

/** Platform-independent settings dispatch. */
enum class SettingsAction(val wireValue: String, val cacheLimitMb: Int? = null) {
    CONNECT("connect"),
    RECONNECT("reconnect"),
    LOGOUT("logout"),
    CLEAR_ENCRYPTED_ON("clearEncrypted:true"),
    CLEAR_ENCRYPTED_OFF("clearEncrypted:false"),
    CACHE_LIMIT_UNLIMITED("cacheLimit:0", 0),
    CACHE_LIMIT_200("cacheLimit:200", 200),
    CACHE_LIMIT_500("cacheLimit:500", 500),
    CACHE_LIMIT_1024("cacheLimit:1024", 1024),
    REFRESH_CACHE("refreshCache"),
    CLEAR_CACHE("clearCache"),
    CLEAR_ORPHANS("clearOrphans"),
    PRIVACY_POLICY("privacyPolicy"),
    DATA_PRACTICES("dataPractices"),
    TERMS("terms"),
    SYSTEM_PERMISSIONS("systemPermissions"),
    WITHDRAW_NETWORK("withdrawNetwork"),
    ERASE_DATA("eraseData"),
    FEEDBACK("feedback"),
    DONATE("donate");

    companion object {
        /**
         * The four entries with a megabyte size, in declaration order.
         */
        val cacheLimits: List<SettingsAction> =
            entries.filter { it.cacheLimitMb != null }
        /**
         * Picks one of two actions from a flag, e.g. toggle(true, CLEAR_ENCRYPTED_ON,
         * CLEAR_ENCRYPTED_OFF) returns CLEAR_ENCRYPTED_ON.
         */
        fun toggle(enabled: Boolean, on: SettingsAction, off: SettingsAction) =
            if (enabled) on else off
    }
}
