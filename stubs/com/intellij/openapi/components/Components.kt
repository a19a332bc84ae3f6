// Stand-in for the host IDE (IntelliJ Platform): services and settings storage.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface ComponentManager : Disposable {
  val messageBus: MessageBus
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

// Services (interface or class -> class) and host classes, created once when first asked for.
open class ComponentManagerImpl(private val services: Map<String, String>, private val storageDir: Path) : ComponentManager {
  override val messageBus = MessageBus()
  private val instances = HashMap<String, Any>()
  @Volatile var isDisposed = false

  override fun <T : Any> getService(serviceClass: Class<T>): T {
    // Classes outside com.intellij must be listed in plugin.xml here; IntelliJ also creates
    // classes annotated @Service without registration.
    val name = services[serviceClass.name]
      ?: serviceClass.name.takeIf { it.startsWith("com.intellij.") }
      ?: throw IllegalStateException("Service ${serviceClass.name} is not registered in plugin.xml")
    check(!isDisposed) { "$this is disposed" }
    return serviceClass.cast(synchronized(instances) { instances.getOrPut(name) { create(name) } })
  }

  private fun create(name: String) = instantiate(name, this).also { o ->
    val st = o.javaClass.getAnnotation(State::class.java)
    // Only SimplePersistentStateComponent is bound, and it is stored as Java Properties XML;
    // IntelliJ loads and saves any PersistentStateComponent through loadState in its own XML
    // format.
    if (o is SimplePersistentStateComponent<*> && st != null) o.bind(storageDir.resolve(st.storages.first().value))
  }

  override fun dispose() {
    isDisposed = true
    synchronized(instances) { instances.values.toList() }.filterIsInstance<Disposable>().forEach(Disposer::dispose)
  }
}

fun instantiate(className: String, owner: Any?): Any {
  val c = Class.forName(className, true, ComponentManagerImpl::class.java.classLoader)
  val k = c.declaredConstructors.run { firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(owner) } ?: first { it.parameterCount == 0 } }
  k.isAccessible = true
  return if (k.parameterCount == 0) k.newInstance() else k.newInstance(owner)
}

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage>)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String)

open class BaseState {
  internal val props = Properties()
  internal var save = {}

  private fun <T> prop(default: T, parse: (String) -> T) = object : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>) = props.getProperty(property.name)?.let(parse) ?: default

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (value == null) props.remove(property.name) else props.setProperty(property.name, value.toString())
      // The file is written on every property change; IntelliJ saves modified state later, in its
      // settings save.
      save()
    }
  }

  @Suppress("UNCHECKED_CAST")
  protected fun <T : Enum<*>> enum(defaultValue: T) = prop(defaultValue) { s -> defaultValue.declaringJavaClass.enumConstants.first { it.name == s } as T }

  protected fun string(defaultValue: String?) = prop(defaultValue) { it }
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  private val current = initialState
  private var file: Path? = null

  final override fun getState(): T = current

  internal fun bind(path: Path) {
    file = path
    if (Files.exists(path)) Files.newInputStream(path).use { current.props.loadFromXML(it) }
    current.save = ::save
  }

  @Synchronized private fun save() {
    val f = file ?: return
    Files.createDirectories(f.parent)
    Files.newOutputStream(f).use { current.props.storeToXML(it, null) }
  }
}
