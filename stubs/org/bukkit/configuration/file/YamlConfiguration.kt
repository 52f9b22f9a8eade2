// Stand-in for Bukkit's YamlConfiguration: dotted paths over nested maps, read and written with SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.inventory.ItemStack
import org.yaml.snakeyaml.Yaml

@Suppress("UNCHECKED_CAST")
class YamlConfiguration {
    private val root: MutableMap<String, Any?> = linkedMapOf()

    private fun get(path: String) = path.split('.').fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    fun getString(path: String) = get(path)?.toString()
    fun getItemStack(path: String) = (get(path) as? Map<*, *>)?.let { ItemStack(it["type"] as String, it["amount"] as Int) }

    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        val map = keys.dropLast(1).fold(root) { node, key -> node.getOrPut(key) { linkedMapOf<String, Any?>() } as MutableMap<String, Any?> }
        if (value == null) map.remove(keys.last())
        else map[keys.last()] = if (value is ItemStack) mapOf("type" to value.type, "amount" to value.amount) else value
    }

    fun save(file: File) {
        file.parentFile.mkdirs()
        file.writeText(Yaml().dumpAsMap(root))
    }

    companion object {
        /**
         * Malformed YAML throws from SnakeYAML here, whereas Bukkit logs the error and returns an
         * empty configuration.
         */
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            if (file.exists()) Yaml().load<Map<String, Any?>>(file.readText())?.let { root.putAll(it) }
        }
    }
}
