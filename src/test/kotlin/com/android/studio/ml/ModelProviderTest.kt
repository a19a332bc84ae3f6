/*
 * Tests how ModelProvider.activeModelProvider chooses a provider. It registers a test-only
 * provider that is always enabled and Ready and answers with fixed text. It then varies the
 * registry id and the enterprise system property. After each test, ProviderTestBase clears both
 * settings and disposes the per-test disposable, which also unregisters the extensions registered
 * under it.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.*
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

internal const val SECOND_ANSWER = "The second model answers."

// Registered by tests only.
internal class SecondModelProvider(override val supportsEnterpriseTier: Boolean = false) : ModelProvider {
  override val id = "test.SecondModel"
  override val model = object : Model {
    override fun generateContent(prompt: Prompt, config: GenerationConfig) = flowOf(Content.TextContent(SECOND_ANSWER))
  }
  override val completionModel = object : CompletionModel {}
  override val modelIssueFlow = MutableStateFlow<ModelIssue>(ModelIssue.None)
  override val state = ModelProvider.State.Ready
  override fun isEnabled() = true
  override fun isGeoLocked() = false

}

abstract class ProviderTestBase {
  /**
   * Referencing TestHost runs its initializer, setting the IDE paths and starting the server,
   * before any disposable is made.
   */
  protected val testDisposable = TestHost.let { Disposer.newDisposable() }

  internal fun <T : ModelProvider> register(p: T) = p.also { ApplicationManager.getApplication().registerExtension(ModelProvider.EP_NAME.name, it, testDisposable) }

  @AfterEach
  fun resetProviders() {
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
    System.clearProperty(ModelProvider.SYSPROP_USE_GEMINI_ENTERPRISE)
    Disposer.dispose(testDisposable)
  }
}

class ModelProviderTest : ProviderTestBase() {
  @Test
  fun `registry id, enterprise if asked, first registered`() {
    val second = register(SecondModelProvider(supportsEnterpriseTier = true))
    // This is the provider chosen with no registry id and no enterprise property.
    val devMode = ModelProvider.activeModelProvider()
    // Sets the registry id, then reads which provider is active.
    fun activeWith(id: String) = Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(id).let { ModelProvider.activeModelProvider() }

    // A registered id picks that provider, and an unknown id falls back to the default.
    assertSame(second, activeWith(second.id))
    assertSame(devMode, activeWith("no.such.Model"))
    // With the enterprise property set, an empty or unknown id picks the provider that supports
    // the enterprise tier.
    System.setProperty(ModelProvider.SYSPROP_USE_GEMINI_ENTERPRISE, "true")
    assertSame(second, activeWith(""))
    assertSame(second, activeWith("no.such.Model"))
    // An explicit "com.android.studio.ml.DemoModel" id still gives the default provider, even with
    // the property set.
    assertSame(devMode, activeWith("com.android.studio.ml.DemoModel"))
  }
}
