/*
 * Anchors resource access: Res reads bytes or a URI for a path under one fixed resource root, and
 * its nested objects serve as receivers for per-kind extension properties.
 */
package norrovel.shared.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.MissingResourceException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/norrovel.shared.generated.resources/$path")

  @Throws(URISyntaxException::class, MissingResourceException::class)
  fun getUri(path: String): String =
      getResourceUri("composeResources/norrovel.shared.generated.resources/$path")

  public object array

  public object drawable

  public object font

  public object plurals

  public object string
}
