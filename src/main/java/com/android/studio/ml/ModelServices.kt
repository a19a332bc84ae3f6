/*
 * Defines the contracts a model provider plugs into: turning exceptions into model errors,
 * reporting chat and transform metrics, and user authentication, plus shared message lookup.
 * MetricsReporter.getInstance returns a reporter set by a test when there is one, and otherwise
 * the active model provider's reporter. ActiveModelProvider keeps change callbacks, each tied to a
 * Disposable that removes it. SmlBundle and StudioGeminiBundle format their messages through one
 * helper that loads the named bundle and fills MessageFormat placeholders.
 */
package com.android.studio.ml

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.awt.Image
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.TestOnly

/**
 * Returns null when the exception has no model-error form; NullErrorHandler returns null for every
 * exception.
 */
interface ErrorHandler {
  fun convertExceptionToModelError(e: Throwable): ModelError?
}

object NullErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(e: Throwable): ModelError? = null
}

interface CompletionModel
interface CitationHandler
object NoOpCitationHandler : CitationHandler
interface PrivacyOptOutSubmitter
interface SmlCodeCompletionEventListener
interface SmlCodeEditedListener
interface ConfigurableContributor

/**
 * Events handed to MetricsReporter.logChatBotEvent while the chat's query box and bot replies are
 * in use.
 */
sealed interface ChatBotEvent {
  enum class QueryBoxEventType {
    QUERY_WITH_CONTEXT_SUBMITTED, REFERENCE_ADDED, REFERENCE_DELETED, COMPLETION_STARTED, COMPLETION_DISMISSED
  }

  data class QueryBoxEventMetadata(val category: String, val attachedChipsCount: Int = 0)

  data class QueryBoxEvent(val type: QueryBoxEventType, val metadata: QueryBoxEventMetadata? = null) : ChatBotEvent

  data class BotResponseChunk(val chunk: SmlConversation.ResponseChunk, val isFirstChunk: Boolean, val metadata: SmlMetadata, val elapsed: Duration) :
    ChatBotEvent

  data class BotResponse(val metadata: SmlMetadata, val elapsed: Duration, val timeToFirstToken: Duration) : ChatBotEvent

  data class BotResponseError(val metadata: SmlMetadata, val error: Throwable) : ChatBotEvent
}

interface MetricsReporter {
  fun logChatBotEvent(event: ChatBotEvent)

  fun logTransformEvent(event: TransformEvent)

  companion object {
    // Volatile so a reporter set by a test on one thread is seen by getInstance on others; while
    // it is non-null it takes the place of the provider's reporter.
    @TestOnly @Volatile internal var testReporter: MetricsReporter? = null

    fun getInstance(): MetricsReporter = testReporter ?: ModelProvider.activeModelProvider().metricsReporter()
  }
}

/**
 * Writes each event's toString at info level to the IDE log.
 */
object IdeaLogMetricsReporter : MetricsReporter {
  private val log = Logger.getInstance(IdeaLogMetricsReporter::class.java)

  override fun logChatBotEvent(event: ChatBotEvent) = log.info("Chat event: $event")

  override fun logTransformEvent(event: TransformEvent) = log.info("Transform event: $event")
}

interface Authenticator {
  val authenticationState: StateFlow<AuthState>

  fun getOauthToken(): String?
  fun isLoggedIn(): Boolean
  suspend fun logIn(scopes: List<String>)
  suspend fun logOut()
  fun shouldShowLogOutInStatusBar(): Boolean

  sealed interface AuthState {
    object LoggedOut : AuthState

    data class Authorized(val userInfo: UserInfo) : AuthState
  }

  data class UserInfo(val email: String?, val name: String?, val picture: Image?)
}

interface ActiveModelProviderChangeNotifier {
  fun notifyActiveModelProviderChange()
}

class ActiveModelProvider : ActiveModelProviderChangeNotifier {
  /**
   * A copy-on-write list lets notify iterate over a snapshot while listeners are added or removed,
   * even from inside a callback.
   */
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  fun addListener(parent: Disposable, l: () -> Unit) {
    listeners += l
    // Removal is bound to the parent's disposal, so a listener lives as long as its parent; adding
    // the same lambda twice keeps two entries, and each disposal removes one.
    Disposer.register(parent, Disposable { listeners -= l })
  }

  /**
   * Listeners run one by one on the caller's thread in the order they were added; an exception
   * thrown by one skips the rest.
   */
  override fun notifyActiveModelProviderChange() = listeners.forEach { it() }
}

/**
 * Reads the key from the bundle for the default locale and fills the numbered placeholders, so
 * "{0} files" with 3 gives "3 files"; a missing key throws MissingResourceException.
 */
private fun bundleMessage(bundle: String, key: String, params: Array<out Any>): String =
  MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), *params)

object SmlBundle {
  fun message(key: String, vararg params: Any): String = bundleMessage("messages.SmlBundle", key, params)
}

object StudioGeminiBundle {
  fun message(key: String, vararg params: Any): String = bundleMessage("messages.StudioGeminiBundle", key, params)
}
