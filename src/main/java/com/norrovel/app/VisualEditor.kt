/*
 * Hosts the rich-text editor in a WebView and keeps it in step with Compose state. The factory
 * hands the new WebView to the controller, loads the page and installs VisualEditorWebViewClient,
 * whose onPageFinished marks the controller loaded. A polling loop reads the editor content back
 * every 300 ms and reports differences through onChange. On each recomposition, the update block
 * passes html to the controller and sets contentEditable.
 */
package com.norrovel.app

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Éditeur visuel dans une WebView embarquée, sans chargement réseau ni
 * ouverture d’URL ordinaire.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VisualEditor(
    html: String,
    controller: VisualEditorController,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    sensitive: Boolean = false,
    onOpenAttachment: (String) -> Unit = {},
) {
    // rememberUpdatedState lets the long-running loop and the WebView callbacks read the newest
    // lambdas and values without restarting the effect or recreating the view.
    val currentOnChange by rememberUpdatedState(onChange)
    val openAttachment by rememberUpdatedState(onOpenAttachment)
    val latestHtml by rememberUpdatedState(html)
    val currentEnabled by rememberUpdatedState(enabled)
    val dark = LocalDarkAppearance.current
    val appearance = LocalAppearance.current

    // Relève le contenu de l’éditeur toutes les 300 ms et signale les changements.
    LaunchedEffect(controller, enabled) {
        // The effect restarts whenever controller or enabled changes, and a disabled editor is not
        // polled.
        if (!enabled) return@LaunchedEffect
        delay(300)
        while (true) {
            // The comparison with latestHtml keeps unchanged content from calling onChange, and
            // currentEnabled is checked again inside the callback.
            controller.capture { current ->
                if (currentEnabled && current != latestHtml) currentOnChange(current)
            }
            delay(300)
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).also { web ->
                controller.loaded = false
                // The controller gets this view and the initial html before the page exists;
                // onPageFinished later calls replace with controller.latest.
                controller.web = web
                controller.replace(html)
                controller.update(html)
                if (sensitive) {
                    web.isSaveEnabled = false
                    web.importantForAutofill = WebView.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                }
                web.settings.javaScriptEnabled = true
                web.settings.blockNetworkLoads = true
                web.settings.allowFileAccess = false
                web.settings.allowContentAccess = false
                web.settings.domStorageEnabled = false
                // textZoom is a percentage with 16 as the baseline, so readingSize 20 gives 125.
                web.settings.textZoom = appearance.readingSize * 100 / 16
                web.webViewClient = VisualEditorWebViewClient(
                    latestOpenAttachment = { openAttachment },
                    controller = controller,
                    inputEnabled = { currentEnabled },
                )
                // The page markup is passed inline from VisualEditorDocument.page(dark), so no URL
                // is fetched to build the document.
                web.loadDataWithBaseURL(
                    null,
                    VisualEditorDocument.page(dark),
                    "text/html",
                    "UTF-8",
                    null,
                )
            }
        },
        onRelease = {
            controller.web = null
            controller.loaded = false
            it.stopLoading()
            it.destroy()
        },
        update = {
            controller.update(html)
            it.evaluateJavascript("document.getElementById('editor').contentEditable='$enabled'", null)
        },
    )
}
