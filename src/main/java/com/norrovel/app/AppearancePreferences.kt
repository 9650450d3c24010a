/*
 * Stores reading appearance settings in a private SharedPreferences file and converts them to and
 * from AppearanceSettings.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences
import com.norrovel.shared.AppearanceSettings

class AppearancePreferences(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "norrovel.appearance",
        Context.MODE_PRIVATE,
    )

    /**
     * Absent keys reach decode as a null theme, size 19 and revision 0.
     */
    fun load(): AppearanceSettings = AppearanceSettings.decode(
        theme = preferences.getString("theme", null),
        size = preferences.getInt("readingSize", 19),
        revision = preferences.getInt("typographyRevision", 0),
    )

    /**
     * Always writes typography revision 2, whatever revision was loaded; apply commits the edit
     * asynchronously.
     */
    fun save(value: AppearanceSettings) {
        preferences.edit()
            .putString("theme", value.theme.name)
            .putInt("readingSize", value.readingSize)
            .putInt("typographyRevision", 2)
            .apply()
    }
}
