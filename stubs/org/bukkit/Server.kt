// Stand-in for a Bukkit server with Vault and an economy plug-in: loads the plug-in from plugin.yml and reads "<player> <input>" lines.
package org.bukkit

import java.io.File
import net.milkbowl.vault.economy.Economy
import org.bukkit.command.Command
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

class MemoryEconomy(private val balances: MutableMap<String, Double>) : Economy {
    override fun getBalance(player: Player) = balances[player.name] ?: 0.0
    override fun withdrawPlayer(player: Player, amount: Double) { balances[player.name] = getBalance(player) - amount }
}

class BukkitScheduler {
    private val tasks = mutableListOf<() -> Unit>()
    /**
     * Queues the task until the next tick(), which this stub runs after each input line and
     * returns nothing for; Bukkit runs it on the next server tick and returns a BukkitTask.
     */
    fun runTask(plugin: JavaPlugin, task: () -> Unit) { tasks += task }
    fun tick() = tasks.toList().also { tasks.clear() }.forEach { it() }
}

@Suppress("UNCHECKED_CAST")
class Server(balances: MutableMap<String, Double>) {
    val servicesManager = ServicesManager()
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val players = mutableMapOf<String, Player>()
    private val description = Yaml().load<Map<String, Any>>(javaClass.getResource("/plugin.yml")!!.readText())
    private val permissions = (description["permissions"] as Map<String, Map<String, Any>>).filterValues { it["default"] == true }.keys
    private val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin

    init {
        Bukkit.server = this
        if (balances.isNotEmpty()) servicesManager.register(Economy::class.java, MemoryEconomy(balances))
        plugin.server = this
        plugin.dataFolder = File("plugins/${description["name"]}")
        (description["commands"] as Map<String, Any>).keys.forEach { plugin.commands[it] = Command(it) }
        plugin.onEnable()
    }

    fun input(line: String) {
        val (name, input) = line.split(" ", limit = 2)
        val player = players.getOrPut(name) { Player(name, permissions.toMutableSet()) }
        val words = input.split(" ")
        val view = player.openInventory
        when (words[0]) {
            "click", "drag" -> {
                pluginManager.callEvent(if (words[0] == "click") InventoryClickEvent(view, player) else InventoryDragEvent(view, player))
                // The slot is set after handlers run, whatever they do; in Bukkit a cancelled
                // click or drag leaves the inventory unchanged.
                view.topInventory.setItem(words[1].toInt(), ItemStack(words[2], words[3].toInt()))
            }
            "close" -> {
                pluginManager.callEvent(InventoryCloseEvent(view, player))
                player.closeInventory()
            }
            else -> plugin.getCommand(words[0].removePrefix("/"))?.takeIf { plugin.isEnabled }
                ?.let { it.executor?.onCommand(player, it, it.name, words.drop(1).toTypedArray()) }
        }
        scheduler.tick()
    }
}

fun main(args: Array<String>) {
    val server = Server(args.associate { it.substringBefore('=') to it.substringAfter('=').toDouble() }.toMutableMap())
    generateSequence(::readLine).forEach(server::input)
}
