/*
 * Shows one article as a reading page. A fetch keyed by slug and a retry counter loads it on the
 * IO dispatcher and fills title, html and err state. The body then shows the HTML in a WebView, an
 * error panel or a loading row. The retry button in the error panel bumps the counter, which
 * starts the fetch again. The HTML is wrapped in a full document with inline dark CSS before the
 * WebView loads it as a string.
 */
package com.talvetro.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.talvetro.app.TalvetroApp
import com.talvetro.app.ui.components.LoadingRow
import com.talvetro.app.ui.theme.TalvetroColors
import com.talvetro.app.ui.theme.TalvetroType
import com.talvetro.app.ui.theme.Sp
import com.talvetro.app.ui.theme.MText
import com.talvetro.app.ui.theme.MText2
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TalveTro 文章详情阅读页。
 *
 * 按 slug 从仓库取页面，以 WebView 渲染 contentHtml；暗色 CSS 内联在 HtmlContent 中。
 */
@Composable
fun DocScreen(
    slug: String,
    fallbackTitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The title starts as fallbackTitle so the header has text while the fetch runs, and a failed
    // fetch keeps it.
    var title by remember { mutableStateOf(fallbackTitle) }
    var html by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // The counter's value is never read as a number. Each increment only changes the effect key
    // below and so forces a new fetch.
    var retry by remember { mutableIntStateOf(0) }

    // A change to slug or retry cancels the running block and starts it again.
    LaunchedEffect(slug, retry) {
        // Clearing both states first makes the body fall back to LoadingRow during a refetch,
        // instead of still showing the old error or the old article.
        err = null; html = null
        runCatching { withContext(Dispatchers.IO) { TalvetroApp.instance().repository.page(slug) } }
            .onSuccess {
                // A blank fetched title keeps the header readable: a page whose title is "  "
                // still shows fallbackTitle.
                title = it.title.ifBlank { fallbackTitle }
                html = it.contentHtml
            }
            .onFailure { if (it !is CancellationException) err = it.message.orEmpty() } // a left effect shows no error
    }

    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Sp.page, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, "",
                Modifier.size(22.dp).clickable(onClick = onBack), tint = TalvetroColors.text2
            )
            // The header is limited to one line so a long title does not push the page content
            // down.
            MText(title, TalvetroType.pageTitle, maxLines = 1)
        }
        when {
            // Each run clears both states and then sets at most one of them, so html and err are
            // never shown together. The !! is needed because delegated state properties cannot be
            // smart-cast after the null check.
            html != null -> HtmlContent(html!!)
            // A failure with a null message still gets here as an empty string, because orEmpty
            // keeps err non-null.
            err != null -> DocUnavailable(err!!, slug, onRetry = { retry++ })
            else -> LoadingRow()
        }
    }
}

/**
 * Shows an error panel with the failure text and two buttons: one calls back to restart the fetch,
 * the other opens the article in an outside app.
 */
@Composable
private fun DocUnavailable(message: String, slug: String, onRetry: () -> Unit) {
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        MText("内容暂时取不到", TalvetroType.body)
        MText2(message, TalvetroType.caption, maxLines = 3)
        MText2("文章内容由站点提供，稍后重试即可。", TalvetroType.caption2, maxLines = 2)
        Spacer(Modifier.size(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            TextButton(onClick = onRetry) { Text("重试") }
            // Trimming both sides leaves exactly one slash between the base and the slug, so a
            // slug of "/a/b" and one of "a/b" give the same URL. runCatching drops the failure
            // thrown when no activity can handle the view intent.
            TextButton(onClick = {
                val url = ("https://site.example/".trimEnd('/') + "/" + slug.trimStart('/'))
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }) { Text("浏览器打开") }
        }
    }
}

/**
 * Builds an HTML page from the given body HTML and the inline stylesheet, then shows it in a
 * WebView.
 */
@Composable
private fun HtmlContent(html: String) {
    // The article HTML is inserted without any change inside body, so its own tags and inline
    // styles still apply on top of this stylesheet.
    val wrapped = """
        <!DOCTYPE html><html><head>
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <style>
          :root { color-scheme: dark; }
          body {
            margin: 0; padding: 16px 16px 56px;
            background: #05070F; color: #C9D6EC;
            font: 15px/1.8 -apple-system, "PingFang SC", "Microsoft YaHei", sans-serif;
            word-break: break-word;
          }
          h1,h2,h3 { color: #E8F1FF; line-height: 1.45; margin: 1.5em 0 .6em; }
          h1 { font-size: 19px } h2 { font-size: 17px } h3 { font-size: 15.5px }
          h2:first-child, h1:first-child { margin-top: .3em }
          p { margin: .85em 0 }
          strong { color: #E8F1FF }
          a { color: #22D3EE; text-decoration: none }
          img { max-width: 100%; height: auto; border-radius: 10px; margin: .6em 0 }
          table { width: 100%; border-collapse: collapse; margin: .9em 0; font-size: 14px }
          th,td { border: 1px solid rgba(34,211,238,.18); padding: 8px 10px; text-align: left }
          th { background: #0D1120; color: #E8F1FF }
          blockquote {
            margin: .9em 0; padding: .5em 1em;
            border-left: 3px solid #22D3EE; background: #0D1120; color: #93A7C9;
          }
          code { background: #161B2E; padding: 2px 5px; border-radius: 4px; font-size: 13px }
          hr { border: 0; border-top: 1px solid rgba(34,211,238,.14); margin: 1.8em 0 }
          ul,ol { padding-left: 1.4em }
          li { margin: .35em 0 }
        </style></head><body>$html</body></html>
    """.trimIndent()
    // factory builds the WebView only once. update loads the page again whenever this composable
    // recomposes, which is how a new html value reaches the existing view.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                // #05070F，与页面 CSS 背景同色
                setBackgroundColor(TalvetroColors.bg.toArgb())
                settings.javaScriptEnabled = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // Fixing textZoom at 100 makes the pixel font sizes in the CSS render as written.
                settings.textZoom = 100
                // With a client set, a tapped link opens inside this WebView and is not handed to
                // another app.
                webViewClient = WebViewClient()
                // The page comes from a string with no base URL, so relative links and images in
                // the article do not resolve against any site.
                loadDataWithBaseURL(null, wrapped, "text/html", "UTF-8", null)
            }
        },
        update = { it.loadDataWithBaseURL(null, wrapped, "text/html", "UTF-8", null) }
    )
}
