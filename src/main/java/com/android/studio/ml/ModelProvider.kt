package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.annotations.ApiStatus

/**
 * Interface to be implemented by generative AI model providers. Implementing this interface allows
 * new generative AI model integrations to be added to the IDE.
 */
interface ModelProvider {
  /** The canonical model id for this provider. */
  val id: String

  val supportsEnterpriseTier: Boolean get() = false

  /** The model system that the IDE should use. */
  val model: Model

  /** The completion model system that the IDE should use. */
  val completionModel: CompletionModel

  val transformService: TransformService get() = NotImplementedTransformService

  val citationHandler: CitationHandler get() = NoOpCitationHandler

  val errorHandler: ErrorHandler get() = NullErrorHandler

  /** A Flow of ModelIssue to notify user with banner. */
  val modelIssueFlow: Flow<ModelIssue> get() = MutableStateFlow(ModelIssue.None)

  /**
   * A PrivacyOptOutSubmitter that can be used to submit the user opt-out to the model provider
   */
  val privacyOptOutSubmitter: PrivacyOptOutSubmitter? get() = null

  /**
   * Returns true if this provider can be used in the current IDE runtime context.
   */
  fun isEnabled(): Boolean

  /** Returns true if the service is consider geo-locked. */
  fun isGeoLocked(): Boolean

  /** The current state of the provider */
  val state: State

  val completionEventListener: SmlCodeCompletionEventListener? get() = null

  val codeEditedListener: SmlCodeEditedListener? get() = null

  /**
   * Should be called by the UI when an event occurs.
   *
   * The default implementation does nothing.
   */
  fun reportClientEvent(event: ChatBotEvent) {}

  /**
   * Keeps the last dot-separated segment of the id and strips a trailing "Model", so
   * "com.android.studio.ml.DemoModel" becomes "Demo".
   */
  fun displayName(): String = id.substringAfterLast('.').removeSuffix("Model")

  /** Creates a provider for customizing the Gemini chatbot's onboarding. */
  fun createOnboardingProvider(project: Project): OnboardingProvider {
    return NoOnboardingProvider
  }

  /**
   * Returns the ConfigurableContributors for the model provider, for settings and settings banner
   * contributions.
   */
  fun configurableContributors(): List<ConfigurableContributor> {
    return emptyList()
  }

  /** Returns a MetricsReporter for logging chatbot events. */
  fun metricsReporter(): MetricsReporter = IdeaLogMetricsReporter

  /** Optional html code to overrides the standard Gemini's welcome text in the chatbot */
  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use OnboardingProvider to customize the onboarding")
  fun getWelcomeTextHtmlOverride(): String? {
    return null
  }

  /** Optional html code to overrides the standard Gemini's privacy policy text in the chatbot */
  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use OnboardingProvider to customize the onboarding")
  fun getPrivacyPolicyHtmlOverride(): String? {
    return null
  }

  sealed interface State {
    object Ready : State

    class Onboarding(val statusMessage: String? = null) : State

    class MissingRequirements(
      val shortDescription: String,
      val detailedDescription: String,
    ) : State
  }

  companion object {
    const val SYSPROP_USE_GEMINI_ENTERPRISE = "use.gemini.enterprise"

    // Please make sure to name the provider class with a Model suffix
    const val ACTIVE_MODEL_PROVIDER_REGISTRY_KEY =
      "com.android.studio.ml.activeModel"
    val EP_NAME =
      ExtensionPointName.create<ModelProvider>("com.android.sml.model")

    /**
     * Resolution order is: a registry id that matches a registered provider, then the first
     * enterprise-capable provider when the system property is set, then the first registered
     * provider.
     */
    fun activeModelProvider(): ModelProvider {
      // if Registry is active, it takes precedence.
      val registryModel = Registry.stringValue(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
      // A blank registry value, or an id with no registered provider, falls through to the other
      // rules rather than failing.
      if (registryModel.isNotBlank()) {
        val registryProvider = getProviderById(registryModel)
        if (registryProvider != null) {
          return registryProvider
        }
      }
      // Reads a JVM system property, which is true only when its value is "true", ignoring case.
      val useGeminiEnterprise = java.lang.Boolean.getBoolean(SYSPROP_USE_GEMINI_ENTERPRISE)
      if (useGeminiEnterprise) {
        EP_NAME.extensionList.firstOrNull { it.supportsEnterpriseTier }?.let {
          return it
        }
      }

      // Throws NoSuchElementException when no provider is registered under EP_NAME.
      return EP_NAME.extensionList.first()
    }

    /**
     * A null id matches no provider, because every provider's id is non-null.
     */
    fun getProviderById(id: String?): ModelProvider? {
      return EP_NAME.extensionList.firstOrNull { it.id == id }
        // DemoModel falls back to DevModeModelProvider
        ?: if (id == "com.android.studio.ml.DemoModel") {
          // A DevModeModelProvider is created here only to read its id; the registered instance is
          // what gets returned.
          getProviderById(DevModeModelProvider().id)
        } else {
          null
        }
    }

    internal fun setActiveModelProvider(model: ModelProvider) {
      // The registry is updated before listeners are notified, so activeModelProvider() already
      // returns the new provider when they react. A missing service throws after this write.
      Registry.get(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(model.id)
      val service = ActiveModelProvider::class.java
      val activeModel = ApplicationManager.getApplication().getService(service)
        ?: throw RuntimeException("Cannot find service ${service.name} (classloader=${service.classLoader}, client=${ClientId.currentOrNull})")

      (activeModel as? ActiveModelProviderChangeNotifier)?.notifyActiveModelProviderChange()
    }

    /**
     * Recomputed on every read, so it follows later registry changes.
     */
    val activeModelProviderName: String
      get() = activeModelProvider().displayName()
  }
}
