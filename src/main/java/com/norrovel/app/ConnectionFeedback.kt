/*
 * Turns a connection exception into a Chinese user-facing message, chosen by the exception's type.
 */
package com.norrovel.app

import com.norrovel.shared.QuickConnectException
import com.norrovel.shared.RemoteSyncPolicy
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun connectionFailureMessage(error: Exception): String = when (error) {
    is QuickConnectException -> "QuickConnect 暂时无法连接，请检查 ID、NAS 是否在线，以及 DSM 的 QuickConnect 和中继服务是否启用"
    is SocketTimeoutException -> "连接超时，请检查手机网络、NAS 地址和 HTTPS 端口后重试"
    is UnknownHostException -> "无法解析 NAS 地址，请检查域名和手机网络"
    is ConnectException -> ""
    is SSLException -> ""
    is DsmApiException -> error.safeCode?.let { RemoteSyncPolicy.setupFailure(it) } ?: ""
    else -> ""
}
