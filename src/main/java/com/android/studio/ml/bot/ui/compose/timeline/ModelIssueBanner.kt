/*
 * Shows the active model provider's issue as a banner above the chat, plus a log-in or log-out
 * link used by the empty timeline. A licensing issue shows its description and an optional link. A
 * privacy notice is reduced from HTML to plain text, and its anchors, actions and dismiss choices
 * become clickable links. Each link is sent as an ACTIVATED HyperlinkEvent to the listener it
 * belongs to.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.BrowserHyperlinkListener
import java.net.URI
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener
import kotlinx.coroutines.launch

/**
 * Group 1 is the href and group 2 is the link text. The lazy .*? keeps two anchors on one line
 * from merging into one match. The href must come first and be double-quoted.
 */
private val HTML_LINK = Regex("<a\\s+href=\"([^\"]*)\"[^>]*>(.*?)</a>")

@Composable
private fun Link(text: String, onClick: () -> Unit) = BasicText(text, Modifier.clickable(onClick = onClick).padding(4.dp), color = { Color.Blue })

/**
 * An href that does not parse as a URL gives a null URL, but the raw string still travels as the
 * event description.
 */
private fun open(listener: HyperlinkListener, href: String) =
  listener.hyperlinkUpdate(HyperlinkEvent(listener, HyperlinkEvent.EventType.ACTIVATED, runCatching { URI(href).toURL() }.getOrNull(), href))

// The active provider's issue, above the chat.
@Composable
internal fun ModelIssueBanner(controller: ComposeTimelineController) {
  val issue by controller.modelIssue.collectAsState()
  // None renders nothing, not even the padded container.
  if (issue == ModelIssue.None) return
  Column(Modifier.fillMaxWidth().background(Color(0xFFFFF4CE)).padding(8.dp)) {
    when (val i = issue) {
      is ModelIssue.LicensingIssue -> {
        BasicText(i.description, color = { if (i.severity == ModelError.Severity.ERROR) Color.Red else Color.Black })
        i.link?.let { Link(it.title) { open(BrowserHyperlinkListener.INSTANCE, it.url) } }
      }
      is ModelIssue.PrivacyNotice -> {
        // For example, 'See <a href="u">terms</a>.' displays "See terms.", and the anchor is
        // offered again as a link in the row below.
        BasicText(i.text.replace(HTML_LINK, "$2").replace(Regex("<[^>]*>"), ""))
        Row {
          HTML_LINK.findAll(i.text).forEach { m -> Link(m.groupValues[2]) { open(i.customHyperlinkListener, m.groupValues[1]) } }
          (i.actions + i.onDismiss).forEach { a ->
            Link(a.templatePresentation.text ?: "OK") {
              // Every action gets an event carrying the controller's project. Only the onDismiss
              // action also clears the banner.
              a.actionPerformed(AnActionEvent({ null }, controller.project))
              if (a === i.onDismiss) controller.dismissModelIssue()
            }
          }
          // The "×" link appears only when a soft-dismiss callback exists. It runs that callback
          // and then clears the banner.
          i.onSoftDismiss?.let { soft -> Link("×") { soft(); controller.dismissModelIssue() } }
        }
      }
      ModelIssue.None -> {}
    }
  }
}

@Composable
internal fun LogInOrOut(authState: Authenticator.AuthState) {
  val loggedIn = authState is Authenticator.AuthState.Authorized
  Link(if (loggedIn) "Log out" else "Log in") {
    // Runs on applicationScope, outside the composition. A failure of log-in or log-out is logged
    // and not rethrown.
    applicationScope.launch {
      runCatching { service<Authenticator>().run { if (loggedIn) logOut() else logIn(emptyList()) } }
        .onFailure { Logger.getInstance(Authenticator::class.java).warn("Sign-in failed", it) }
    }
  }
}
