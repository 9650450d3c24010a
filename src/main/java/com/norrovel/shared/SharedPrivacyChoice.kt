/*
 * Shows the first-run privacy screen and turns it into one of two answers: onChoice(true) allows
 * the network, and onChoice(false) keeps the app on the phone. The screen holds no state. nasSync
 * adds the paragraph about NAS sync, and documents adds three links reported by key through
 * onOpen. dismissible lets system back call onDismiss without making a choice.
 */
package com.norrovel.shared

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * First-run consent: opens a document by its key ("policy", "dataPractices", "terms") and reports
 * whether the network may be used.
 */
@Composable
fun SharedPrivacyChoice(
    nasSync: Boolean,
    documents: Boolean,
    dismissible: Boolean,
    onOpen: (String) -> Unit,
    onChoice: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Back is intercepted only when dismissible; otherwise this screen leaves back to whatever
    // handles it further up.
    if (dismissible) BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The caller's modifier goes on the inner column rather than on the Surface, so it shapes
        // the content while the background still fills the screen.
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BrandTitle()
            Eyebrow("隐私与联网")
            Text("笔记保存在这台手机上。", style = MaterialTheme.typography.bodyLarge)
            if (nasSync) Text(
                "同意联网后，应用只连接你自己的群晖 NAS，用于登录与同步笔记和附件；不同意也可以只在本机使用，以后可在设置中更改。",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (documents) {
                // Each link reports only its key; opening the document is left to onOpen.
                TextButton({ onOpen("policy") }) { Text("隐私政策") }
                TextButton({ onOpen("dataPractices") }) { Text("个人信息与权限清单") }
                TextButton({ onOpen("terms") }) { Text("使用说明与服务条款") }
            }
            // Both answers are always offered, whatever nasSync and documents are.
            Button({ onChoice(true) }, Modifier.fillMaxWidth()) { Text("同意并允许联网") }
            OutlinedButton({ onChoice(false) }, Modifier.fillMaxWidth()) { Text("仅在本机使用") }
        }
    }
}
