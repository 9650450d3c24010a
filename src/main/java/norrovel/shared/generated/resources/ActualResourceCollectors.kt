/*
 * Exposes one name-keyed lookup map per resource kind as extension properties on Res, each backed
 * by a private Lazy, so a map is built only on its first read. Only the drawable map receives
 * entries, via the drawable collector; the other four stay empty.
 */
package norrovel.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi 
private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // The collector fills this fresh map. Kotlin's default lazy mode is synchronized, so
    // concurrent first reads still run it once.
    _collectCommonMainDrawable0Resources(map)
    map
}

@InternalResourceApi 
private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
    // No collector is called here, so this map, like the two below it, has no entries and every
    // name lookup returns null.
    val map = mutableMapOf<String, StringResource>()
    map
}

@InternalResourceApi 
private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

@InternalResourceApi 
private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}

@InternalResourceApi 
private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}

/**
 * Every read goes through the same top-level Lazy, so all callers share one map instance.
 */
@InternalResourceApi internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

@InternalResourceApi internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

@InternalResourceApi internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

@InternalResourceApi internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

@InternalResourceApi internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
