// Stand-in for Bukkit's JavaPlugin: what the stand-in server sets up and the plug-in reads.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.configuration.file.YamlConfiguration

open class JavaPlugin {
    lateinit var server: Server
    lateinit var dataFolder: File
    var isEnabled = true
    val commands = mutableMapOf<String, Command>()
    val logger: Logger = Logger.getLogger(javaClass.simpleName)
    /**
     * Reads only the data-folder file, whereas Bukkit's getConfig also takes defaults from the
     * jar's config.yml.
     */
    val config by lazy { YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")) }

    fun getCommand(name: String) = commands[name]

    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (!file.exists()) file.apply { parentFile.mkdirs() }.writeBytes(javaClass.getResource("/config.yml")!!.readBytes())
    }

    open fun onEnable() {}
}
