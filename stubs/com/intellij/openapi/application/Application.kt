// Stand-in for the host IDE (IntelliJ Platform): application, plugin.xml, paths.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.instantiate
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.w3c.dom.Element

class PluginDescriptor {
  val appServices = HashMap<String, String>()
  val projectServices = HashMap<String, String>()
  private val services = mapOf("com.intellij.applicationService" to appServices, "com.intellij.projectService" to projectServices)
  val registry = HashMap<String, String>()
  val extensions = HashMap<String, MutableList<Map<String, String>>>()
  val actions = LinkedHashMap<String, Map<String, String>>()

  init {
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) {
      val doc = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      fun all(tag: String) = doc.getElementsByTagName(tag).run { (0 until length).map { item(it) as Element } }
      fun attrs(e: Element) = e.attributes.run { (0 until length).associate { item(it).nodeName to item(it).nodeValue } }
      for (e in all("extensionPoint")) extensions.getOrPut(e.getAttribute("qualifiedName")) { mutableListOf() }
      for (ex in all("extensions")) for (i in 0 until ex.childNodes.length) {
        val e = ex.childNodes.item(i) as? Element ?: continue
        val a = attrs(e)
        val ep = ex.getAttribute("defaultExtensionNs") + "." + e.tagName
        val impl = a["serviceImplementation"] ?: ""
        if (ep in services) services.getValue(ep)[a["serviceInterface"] ?: impl] = impl
        else if (ep == "com.intellij.registryKey") registry[a.getValue("key")] = a["defaultValue"] ?: ""
        else extensions.getOrPut(ep) { mutableListOf() } += a
      }
      for (e in all("action")) actions[e.getAttribute("id")] = attrs(e)
    }
  }
}

class Application internal constructor(val plugin: PluginDescriptor) :
  ComponentManagerImpl(plugin.appServices, PathManager.getConfigDir().resolve("options")) {
  private val extensionCache = ConcurrentHashMap<String, List<Any>>()

  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"

  // Created once; beans with no implementation class are left out.
  fun extensions(extensionPoint: String): List<Any> = extensionCache.getOrPut(extensionPoint) {
    // Undeclared com.intellij points give an empty list here; IntelliJ returns the platform's
    // registered extensions and throws for any undeclared point.
    val beans = plugin.extensions[extensionPoint] ?: require(extensionPoint.startsWith("com.intellij.")) { "Extension point $extensionPoint is not declared" }.let { emptyList() }
    beans.mapNotNull { b -> b["implementation"]?.let { instantiate(it, null) } }
  }

  // Test hook: adds an extension until parent is disposed.
  fun registerExtension(extensionPoint: String, extension: Any, parent: Disposable) {
    extensionCache[extensionPoint] = extensions(extensionPoint) + extension
    Disposer.register(parent) { extensionCache[extensionPoint] = extensions(extensionPoint) - extension }
  }
}

object ApplicationManager {
  private val app by lazy { Application(PluginDescriptor()) }

  @JvmStatic fun getApplication(): Application = app
}

object PathManager {
  private fun dir(key: String, name: String): Path = Paths.get(System.getProperty(key) ?: "${System.getProperty("user.home")}/.standin-ide/$name")

  @JvmStatic fun getSystemDir() = dir("idea.system.path", "system")

  @JvmStatic fun getConfigDir() = dir("idea.config.path", "config")
}

/**
 * This is plain Dispatchers.Main, which fails unless a Main dispatcher is on the classpath;
 * IntelliJ supplies its own EDT dispatcher.
 */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Main

// No read/write lock here: reads just run.
suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()
