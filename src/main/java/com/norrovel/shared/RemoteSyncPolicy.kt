package com.norrovel.shared

/** Rules for what the NAS answers while logging in, syncing and saving. */
object RemoteSyncPolicy {
    /** What a DSM error code during login or setup means to the user, or null for a code with no message of its own. */
    fun setupFailure(code: Int): String? = when (code) {
        // Any code not listed returns null, which leaves the wording to the caller.
        102 -> "NAS 未提供 Note Station 接口，请确认已安装并启用 Note Station"
        400 -> "账号或密码错误"
        401 -> "该群晖账号已停用"
        402 -> "该群晖账号没有登录权限"
        // These three codes share the two-step verification message.
        403, 404, 406 -> "该账号需要两步验证，应用暂不支持，请改用未启用两步验证的账号"
        407 -> "此设备的地址已被 NAS 封锁，请稍后重试或联系管理员"
        // These three codes share the expired password message.
        408, 409, 410 -> "群晖密码已过期，请先在 DSM 中修改密码"
        else -> null
    }

    /**
     * A read that failed with [code] means the note is gone from the NAS: it is in the recycle bin
     * (1049), missing (1054), or unreadable (1033) and no longer [listed].
     */
    fun isRemovedRead(code: Int, listed: Boolean): Boolean = code == 1049 || code == 1054 || (code == 1033 && !listed)

    /**
     * The NAS copy is still the one the local note was last synced from: the same version, or,
     * where either side has none, the same modification time.
     */
    fun baselineMatches(localVersion: String?, localModified: Long?, remoteVersion: String?, remoteModified: Long?): Boolean =
        if (localVersion != null && remoteVersion != null) localVersion == remoteVersion
        else localModified != null && localModified == remoteModified
}
