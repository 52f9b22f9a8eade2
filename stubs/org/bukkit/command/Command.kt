// Stand-in for Bukkit's command API: a command that plugin.yml declares, its executor and who sends it.
package org.bukkit.command

interface CommandSender {
    val name: String
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

/**
 * This stub never checks a permission before the executor runs, unlike Bukkit's PluginCommand.
 */
class Command(val name: String) {
    var executor: CommandExecutor? = null
        private set
    fun setExecutor(executor: CommandExecutor) { this.executor = executor }
}
