/*
 * Declares one DrawableResource per PNG icon as a lazily built extension property on Res.drawable,
 * plus a collector that registers all of them by bare name into a caller's map. Each property
 * pairs an id of the form "drawable:<name>" with a single ResourceItem whose path is MD plus
 * "drawable/<name>.png". The collector reads every property, so calling it builds all 21 resources
 * at once, while reading one property directly builds only that one.
 */
@file:OptIn(InternalResourceApi::class)

package norrovel.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must stay equal to the prefix that Res.readBytes and Res.getUri prepend. That way a ResourceItem
 * path such as MD + "drawable/settings_heart.png" names the same file as
 * Res.readBytes("drawable/settings_heart.png").
 */
private const val MD: String = "composeResources/norrovel.shared.generated.resources/"

/**
 * The lazy delegate is created once at top level, so the first read builds the resource and later
 * reads return that same instance. Kotlin's default lazy mode is synchronized, so two threads
 * reading at once still build it only once. The id keeps the "drawable:" prefix, while the
 * collector's map key drops it.
 */
internal val Res.drawable.settings_app_window: DrawableResource by lazy { DrawableResource("drawable:settings_app_window", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_app_window.png", -1, -1)
    )) }

internal val Res.drawable.settings_arrow_left: DrawableResource by lazy { DrawableResource("drawable:settings_arrow_left", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_arrow_left.png", -1, -1)
    )) }

internal val Res.drawable.settings_chevron_right: DrawableResource by lazy { DrawableResource("drawable:settings_chevron_right", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_chevron_right.png", -1, -1)
    )) }

internal val Res.drawable.settings_chevrons_up_down: DrawableResource by lazy { DrawableResource("drawable:settings_chevrons_up_down", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_chevrons_up_down.png", -1, -1)
    )) }

internal val Res.drawable.settings_contact: DrawableResource by lazy { DrawableResource("drawable:settings_contact", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_contact.png", -1, -1)
    )) }

internal val Res.drawable.settings_file_lock: DrawableResource by lazy { DrawableResource("drawable:settings_file_lock", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_file_lock.png", -1, -1)
    )) }

internal val Res.drawable.settings_file_text: DrawableResource by lazy { DrawableResource("drawable:settings_file_text", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_file_text.png", -1, -1)
    )) }

internal val Res.drawable.settings_folder_x: DrawableResource by lazy { DrawableResource("drawable:settings_folder_x", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_folder_x.png", -1, -1)
    )) }

internal val Res.drawable.settings_hand: DrawableResource by lazy { DrawableResource("drawable:settings_hand", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_hand.png", -1, -1)
    )) }

internal val Res.drawable.settings_hard_drive: DrawableResource by lazy { DrawableResource("drawable:settings_hard_drive", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_hard_drive.png", -1, -1)
    )) }

internal val Res.drawable.settings_hard_drive_download: DrawableResource by lazy { DrawableResource("drawable:settings_hard_drive_download", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_hard_drive_download.png", -1, -1)
    )) }

internal val Res.drawable.settings_heart: DrawableResource by lazy { DrawableResource("drawable:settings_heart", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_heart.png", -1, -1)
    )) }

internal val Res.drawable.settings_log_out: DrawableResource by lazy { DrawableResource("drawable:settings_log_out", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_log_out.png", -1, -1)
    )) }

internal val Res.drawable.settings_mail: DrawableResource by lazy { DrawableResource("drawable:settings_mail", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_mail.png", -1, -1)
    )) }

internal val Res.drawable.settings_palette: DrawableResource by lazy { DrawableResource("drawable:settings_palette", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_palette.png", -1, -1)
    )) }

internal val Res.drawable.settings_refresh_cw: DrawableResource by lazy { DrawableResource("drawable:settings_refresh_cw", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_refresh_cw.png", -1, -1)
    )) }

internal val Res.drawable.settings_settings: DrawableResource by lazy { DrawableResource("drawable:settings_settings", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_settings.png", -1, -1)
    )) }

internal val Res.drawable.settings_trash_2: DrawableResource by lazy { DrawableResource("drawable:settings_trash_2", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_trash_2.png", -1, -1)
    )) }

internal val Res.drawable.settings_type: DrawableResource by lazy { DrawableResource("drawable:settings_type", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_type.png", -1, -1)
    )) }

internal val Res.drawable.settings_user_round: DrawableResource by lazy { DrawableResource("drawable:settings_user_round", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_user_round.png", -1, -1)
    )) }

/**
 * Adding an icon needs both a property like this one and a matching put in the collector below. A
 * property without a put is still reachable directly but is absent from Res.allDrawableResources.
 */
internal val Res.drawable.settings_wifi_off: DrawableResource by lazy { DrawableResource("drawable:settings_wifi_off", setOf(
        ResourceItem(setOf(), "${MD}drawable/settings_wifi_off.png", -1, -1)
    )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each line reads a property and forces its lazy, so this call builds all 21 resources. Given a
  // map from mutableMapOf, as the drawable collector map is, iteration follows this line order.
  map.put("settings_app_window", Res.drawable.settings_app_window)
  map.put("settings_arrow_left", Res.drawable.settings_arrow_left)
  map.put("settings_chevron_right", Res.drawable.settings_chevron_right)
  map.put("settings_chevrons_up_down", Res.drawable.settings_chevrons_up_down)
  map.put("settings_contact", Res.drawable.settings_contact)
  map.put("settings_file_lock", Res.drawable.settings_file_lock)
  map.put("settings_file_text", Res.drawable.settings_file_text)
  map.put("settings_folder_x", Res.drawable.settings_folder_x)
  map.put("settings_hand", Res.drawable.settings_hand)
  map.put("settings_hard_drive", Res.drawable.settings_hard_drive)
  map.put("settings_hard_drive_download", Res.drawable.settings_hard_drive_download)
  map.put("settings_heart", Res.drawable.settings_heart)
  map.put("settings_log_out", Res.drawable.settings_log_out)
  map.put("settings_mail", Res.drawable.settings_mail)
  map.put("settings_palette", Res.drawable.settings_palette)
  map.put("settings_refresh_cw", Res.drawable.settings_refresh_cw)
  map.put("settings_settings", Res.drawable.settings_settings)
  map.put("settings_trash_2", Res.drawable.settings_trash_2)
  map.put("settings_type", Res.drawable.settings_type)
  map.put("settings_user_round", Res.drawable.settings_user_round)
  map.put("settings_wifi_off", Res.drawable.settings_wifi_off)
}
