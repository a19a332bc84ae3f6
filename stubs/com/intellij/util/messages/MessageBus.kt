// Stand-in for the host IDE (IntelliJ Platform): message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  internal val subscriptions = CopyOnWriteArrayList<Triple<MessageBusConnection, Topic<*>, Any>>()

  fun connect() = MessageBusConnection(this)

  fun connect(parent: Disposable) = connect().also { Disposer.register(parent, it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { p, m, args ->
      if (m.declaringClass == Any::class.java) {
        return@newProxyInstance when (m.name) { "equals" -> p === args!![0]; "hashCode" -> System.identityHashCode(p); else -> topic.displayName }
      }
      // A message published inside a handler is delivered at once, before the outer one reaches
      // its remaining subscribers; the platform queues nested messages to keep the sending order.
      for (s in subscriptions) if (s.second === topic) {
        try { m.invoke(s.third, *args.orEmpty()) } catch (e: InvocationTargetException) {
          Logger.getInstance(MessageBus::class.java).error("${topic.displayName} handler failed", e.targetException)
        }
      }
      null
    })
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    bus.subscriptions += Triple(this, topic, handler)
  }

  fun disconnect() {
    bus.subscriptions.removeIf { it.first === this }
  }

  override fun dispose() = disconnect()
}
