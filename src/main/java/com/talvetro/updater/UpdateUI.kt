/*
 * Turns an UpdateManager's state into Compose dialogs for the app-update flow. One manager is kept
 * per config. When that manager enters composition, the device is reported and an update check
 * runs; when it leaves, the manager is closed. Each UpdatePhase maps to a dialog whose buttons
 * call back into the manager, which updates its state and triggers recomposition. When state.force
 * is set, the dismiss buttons are omitted.
 */
package com.talvetro.updater

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun UpdateHost(config: UpdateConfig, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember(config) builds a new manager only when config changes, and it is given the
    // application context rather than the composing one.
    val manager = remember(config) { UpdateManager(context.applicationContext, config) }
    val state by manager.state.collectAsState()

    // Report the device, then check for updates, once per manager.
    LaunchedEffect(manager) {
        DeviceReporter.report(context.applicationContext, config)
        manager.check()
    }
    // Paired with remember: a new config yields a new manager, so the old one is closed here and
    // both effects run again for the new one.
    DisposableEffect(manager) { onDispose { manager.close() } }

    val info = state.info
    when (state.phase) {
        UpdatePhase.AVAILABLE -> {
            // With no release info, the AVAILABLE phase shows nothing.
            if (info != null) {
                AlertDialog(
                    onDismissRequest = { manager.dismiss() },
                    title = { Text(if (state.force) "需要更新" else "发现新版本") },
                    text = { Text(describe(info, state.force)) },
                    confirmButton = {
                        TextButton(onClick = { manager.download() }) { Text("立即更新") }
                    },
                    dismissButton = if (state.force) null else {
                        { TextButton(onClick = { manager.dismiss() }) { Text("稍后") } }
                    },
                )
            }
        }
        UpdatePhase.DOWNLOADING -> {
            // The empty dismiss handler and confirm slot leave the user no way to close this
            // dialog; it goes away only when the phase changes.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("正在下载更新…") },
                text = {
                    Column {
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("${state.progress}%", modifier = Modifier.padding(top = 8.dp))
                    }
                },
                confirmButton = {},
            )
        }
        UpdatePhase.DOWNLOADED -> {
            AlertDialog(
                onDismissRequest = { manager.dismiss() },
                title = { Text("下载完成") },
                text = { Text("已下载 v${info?.versionName ?: ""}，马上更新应用？") },
                confirmButton = {
                    TextButton(onClick = { manager.install() }) { Text("安装") }
                },
                dismissButton = if (state.force) null else {
                    { TextButton(onClick = { manager.dismiss() }) { Text("稍后") } }
                },
            )
        }
        UpdatePhase.ERROR -> {
            AlertDialog(
                onDismissRequest = { manager.dismiss() },
                title = { Text("更新失败") },
                text = { Text(state.error ?: "请稍后重试") },
                confirmButton = {
                    TextButton(onClick = { manager.check() }) { Text("重试") }
                },
                dismissButton = if (state.force) null else {
                    { TextButton(onClick = { manager.dismiss() }) { Text("关闭") } }
                },
            )
        }
        else -> Unit
    }
}

private fun describe(info: ReleaseInfo, force: Boolean): String {
    // Only forced updates get this leading paragraph.
    val head = if (force) "新版本才能继续使用，请更新到 v${info.versionName}。\n\n" else ""
    // Converts bytes to MiB with one decimal, e.g. 3,145,728 becomes 3.0 MB; a size of zero or
    // less omits the part.
    val size = if (info.size > 0) "（${"%.1f".format(info.size / 1_048_576.0)} MB）" else ""
    // A blank changelog falls back to a generic message.
    val log = info.changelog.ifBlank { "修复问题、优化体验。" }
    return "${head}版本：v${info.versionName}$size\n\n$log"
}
