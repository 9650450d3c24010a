/*
 * Gives each privacy page a display title and a text file name.
 */
package com.norrovel.app

enum class PrivacyPage(val title: String, val file: String) {
    POLICY("隐私政策", "privacy.txt"),
    DATA("个人信息与权限清单", "data-practices.txt"),
    TERMS("使用说明与服务条款", "terms.txt")
}
