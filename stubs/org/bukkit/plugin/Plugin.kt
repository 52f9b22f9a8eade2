// Stand-in for Bukkit's services manager and plugin manager: registered services, event handlers and disabling.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class RegisteredServiceProvider<T>(val provider: T)

class ServicesManager {
    private val providers = mutableMapOf<Class<*>, Any>()
    fun <T : Any> register(service: Class<T>, provider: T) { providers[service] = provider }
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getRegistration(service: Class<T>) = providers[service]?.let { RegisteredServiceProvider(it as T) }
}

class PluginManager {
    private val handlers = mutableListOf<Triple<JavaPlugin, Listener, Method>>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) =
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }.forEach { handlers += Triple(plugin, listener, it) }

    /**
     * Only clears isEnabled and the handlers, whereas Bukkit also calls onDisable and drops the
     * plug-in's services and tasks.
     */
    fun disablePlugin(plugin: JavaPlugin) {
        plugin.isEnabled = false
        handlers.removeIf { it.first == plugin }
    }

    fun callEvent(event: Any) = handlers.filter { it.third.parameterTypes[0].isInstance(event) }.forEach { it.third.invoke(it.second, event) }
}
