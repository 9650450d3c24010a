/*
 * A Compose screen that collects the view model's state and stage and renders
 * SharedConnectionScreen. When the state becomes Ready, it acknowledges this to the view model and
 * then calls onReady.
 */
package com.norrovel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrovel.shared.SharedConnectionScreen

@Composable
fun ConnectionScreen(
  onReady: () -> Unit,
  vm: ConnectionViewModel = viewModel(),
  onOffline: () -> Unit = {},
) {
  val state by vm.state.collectAsStateWithLifecycle()
  val stage by vm.stage.collectAsStateWithLifecycle()
  // Keyed on state, so this runs once for each distinct state value, and acknowledgeReady always
  // runs before onReady.
  LaunchedEffect(state) {
    if (state is ConnectionState.Ready) {
      vm.acknowledgeReady()
      onReady()
    }
  }

  SharedConnectionScreen(
    lastAddress = vm.lastAddress,
    lastAccount = vm.lastAccount,
    isConnecting = state is ConnectionState.Connecting,
    stage = stage,
    failure = (state as? ConnectionState.Failed)?.safeMessage,
    addressLabel = if (vm.lastAddress.startsWith("https://")) "群晖 HTTPS 地址" else "QuickConnect ID",
    addressHint = if (vm.lastAddress.startsWith("https://")) "例如 https://nas.example.com:5001" else "例如 my-nas",
    onConnect = remember(vm) { vm::connect },
    onOffline = onOffline,
  )
}
