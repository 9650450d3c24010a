/*
 * On process start, runs a one-time first-install check and deletes the "nas-certificate-pins"
 * preference file. It then runs startup cleanup for encrypted attachments.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context

class NorroVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initializeInstallSession()
        deleteSharedPreferences("nas-certificate-pins")
        EncryptedAttachments.startupCleanup(this)
    }

    private fun initializeInstallSession() {
        val preferences = getSharedPreferences("norrovel.install",
            Context.MODE_PRIVATE)
        // The flag is set once, so later starts skip this check.
        if (preferences.getBoolean("initialized", false)) return
        // On first start, drop a leftover live connection when no saved connection exists.
        if (SessionVault(this).loadConnection() == null) LiveConnection.clear()
        // commit writes synchronously, so the flag is stored before onCreate continues.
        preferences.edit().putBoolean("initialized", true).commit()
    }
}
