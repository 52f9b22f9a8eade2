/*
 * Lets players buy, open, list and delete named backpacks, each stored as a YAML file at
 * backpacks/<owner>/<name>.yml under the plugin data folder. The /backpacks command handler checks
 * permissions and passes each subcommand to a private method of the plugin. Creating a backpack
 * charges a configured price through the Vault economy that onEnable looks up. Opening one shows a
 * 27-slot inventory and records the player in openBackpacks with the owner folder and backpack
 * name. The click, drag and close listeners use that entry to write the inventory back to the same
 * file, and closing also removes the entry.
 */
package org.garravex.modularBackpacks

import java.io.File

import net.milkbowl.vault.economy.Economy

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.plugin.RegisteredServiceProvider
import org.bukkit.plugin.java.JavaPlugin

class ModularBackpacks : JavaPlugin(), Listener {

    /**
     * Set by setupEconomy; economy stays null until a Vault Economy provider is registered.
     */
    private var economyProvider: RegisteredServiceProvider<Economy>? = null
    private var economy: Economy? = null
    /**
     * Returns true only when the services manager has a registered Economy provider, and onEnable
     * disables the plugin when it returns false.
     */
    private fun setupEconomy(): Boolean {
        economyProvider = server.servicesManager.getRegistration(Economy::class.java)
        economy = economyProvider?.provider
        return economy != null
    }

    inner class CommandHandler(private val plugin: ModularBackpacks) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (args.isEmpty()) {
                sender.sendMessage("/backpacks <subcommand> [args]")
                return true
            }

            // Every branch returns true, including unknown subcommands, so Bukkit never prints the
            // command's usage text.
            when (args[0]) {
                "create" -> {
                    if (!sender.hasPermission("modularbackpacks.create")) {
                        sender.sendMessage("You do not have permission to use this command.")
                        return true
                    }
                    if (args.size >= 2) {
                        createBackpack(
                            player = sender as Player,
                            name = args[1]
                        )
                    } else {
                        sender.sendMessage("Need a name")
                    }
                    return true
                }
                "delete" -> {
                    if (!sender.hasPermission("modularbackpacks.delete")) {
                        sender.sendMessage("You do not have permission to use this command.")
                        return true
                    }
                    if (args.size >= 2) {
                        deleteBackpack(
                            player = sender as Player,
                            name = args[1]
                        )
                    } else {
                        sender.sendMessage("Need a name")
                    }
                    return true
                }
                "open" -> {
                    if (!sender.hasPermission("modularbackpacks.open")) {
                        sender.sendMessage("You do not have permission to use this command.")
                        return true
                    }
                    if (args.size >= 2) {
                        openBackpack(
                            player = sender as Player,
                            name = args[1]
                        )
                    } else {
                        sender.sendMessage("Need a name")
                    }
                    return true
                }
                "list" -> {
                    if (!sender.hasPermission("modularbackpacks.list")) {
                        sender.sendMessage("You do not have permission to use this command.")
                        return true
                    }
                    // Lists only the sender's own folder and creates it when it is missing, so a
                    // first listing prints "No backpacks found." rather than the directory-issue
                    // message.
                    val backpackDir = File(plugin.dataFolder, "backpacks/${sender.name}")
                    if (!backpackDir.exists()) {
                        backpackDir.mkdirs()
                    }
                    sender.sendMessage("Backpacks:")
                    val backpackList = getFilesInDirectory(
                        backpackDir.toString()
                    )
                    sender.sendMessage(backpackList)
                    return true
                }
                else -> sender.sendMessage("Unknown subcommand")
            }
            return true
        }
    }

    /**
     * Builds one line per file with its extension stripped, so a folder holding a.yml and b.yml
     * gives "a\nb\n" in listFiles order. An empty folder gives "No backpacks found.", and a
     * missing path or a non-directory gives the directory-issue text.
     */
    fun getFilesInDirectory(directory: String): String {
        val dir = File(directory)
        if (dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            val fileList = StringBuilder()
            files?.forEach { file ->
                fileList.append("${file.nameWithoutExtension}\n")
            }
            return if (fileList.isEmpty()) "No backpacks found." else fileList.toString()
        }
        return "No backpacks found (directory issue)."
    }

    override fun onEnable() {
        // Register the command
        getCommand("backpacks")?.setExecutor(CommandHandler(this))

        // Save the default config
        saveDefaultConfig()

        // Register this plugin as an event listener
        server.pluginManager.registerEvents(
            this,
            this
        )

        // Runs after the command and listener are registered, and when no economy is found the
        // plugin disables itself instead of finishing enable.
        if (!setupEconomy()) {
            logger.severe("Disabled due to no Vault plugin found!")
            server.pluginManager.disablePlugin(this)
            return
        }
    }

    /**
     * Maps each player to the owner folder name and backpack name of the backpack they have open.
     * openBackpack adds or overwrites the entry, click and drag saves read it, and closing removes
     * it.
     */
    private val openBackpacks = mutableMapOf<Player, Pair<String, String>>()

    private fun openBackpack(player: Player, name: String) {
        // File(name).name equals name only when name holds no path separator, so names like "../x"
        // or "a/b" are rejected.
        if (File(name).name != name) {
            player.sendMessage("Invalid backpack name.")
            return
        }
        // Attempt to load the backpack from this player
        var backpackFile = File(dataFolder, "backpacks/${player.name}/$name.yml")

        // If that doesn't exist, look for other players with the same backpack
        if (!backpackFile.exists()) {
            // Iterate through online players
            for (onlinePlayer in Bukkit.getOnlinePlayers()) {
                // Attempt to find the backpack
                val onlineBackpackFile = File(dataFolder, "backpacks/${onlinePlayer.name}/$name.yml")
                // Reached only when the player has no backpack of this name. The first online
                // player, in iteration order, whose folder holds the name wins, and offline
                // players' folders are not searched.
                if (onlineBackpackFile.exists()) {
                    backpackFile = onlineBackpackFile
                    break
                }
            }
        }

        // If it doesn't exist due to no backpack, send that message
        if (!backpackFile.exists()) {
            player.sendMessage("Backpack '$name' does not exist.")
            return
        }

        // Load the configuration
        val config =
            YamlConfiguration.loadConfiguration(
                backpackFile
            )

        // Create the inventory and fill it from the configuration
        val inventory =
            Bukkit.createInventory(
                /* owner = */ null,
                /* size = */ 27,
                /* title = */ "Backpack: $name"
            )

        // Reads keys slot.0 to slot.26, and a missing key leaves that slot empty.
        for (i in 0 until inventory.size) {
            val item = config.getItemStack("slot.$i")
            if (item != null) {
                inventory.setItem(i, item)
            }
        }

        player.openInventory(inventory)
        // The owner comes from the folder the file was found in, so later saves go back to that
        // folder even when it belongs to another player.
        openBackpacks[player] = backpackFile.parentFile.name to name
    }

    /**
     * Writes a fresh configuration that replaces the whole file. owner defaults to the player's
     * own name, which is the case createBackpack uses.
     */
    private fun saveBackpack(player: Player, inventory: Inventory, backpackName: String, owner: String = player.name) {
        val backpackFile =
            File(
                /* parent = */ dataFolder,
                /* child = */ "backpacks/$owner/$backpackName.yml"
            )

        val config =
            YamlConfiguration()

        for (i in 0 until inventory.size) {
            val item = inventory.getItem(i)
            if (item != null) {
                config.set("slot.$i", item)
            } else {
                // Setting a path to null removes it from the configuration, so empty slots have no
                // key in the saved file.
                config.set("slot.$i", null)
            }
        }

        config.save(backpackFile)
    }

    @EventHandler
    fun onInventoryClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        // remove returns null for inventories not opened through openBackpack, so other closes are
        // ignored.
        val (owner, backpackName) = openBackpacks.remove(player) ?: return

        val inventory = event.inventory
        saveBackpack(
            player = player,
            inventory = inventory,
            backpackName = backpackName,
            owner = owner
        )

        player.sendMessage("Backpack '$backpackName' saved.")
    }

    @EventHandler
    fun onInventoryClick(event: InventoryClickEvent) {
        val title = event.view.title
        // The title prefix is a first filter, and the openBackpacks lookup inside the task decides
        // whether anything is saved.
        if (title.startsWith("Backpack: ")) {
            // Deferred to the next tick because the click event fires before the inventory
            // changes, so saving now would store the old contents.
            Bukkit.getScheduler().runTask(this) { ->
                val player = event.whoClicked as? Player ?: return@runTask
                val (owner, backpackName) = openBackpacks[player] ?: return@runTask

                val inventory = event.inventory
                saveBackpack(
                    player = player,
                    inventory = inventory,
                    backpackName = backpackName,
                    owner = owner
                )
            }
        }
    }

    @EventHandler
    fun onInventoryDrag(event: InventoryDragEvent) {
        val title = event.view.title
        if (title.startsWith("Backpack: ")) {
            // Drags are deferred for the same reason as clicks, so the saved slots include the
            // dragged items.
            Bukkit.getScheduler().runTask(this) { ->
                val player = event.whoClicked as? Player ?: return@runTask
                val (owner, backpackName) = openBackpacks[player] ?: return@runTask

                val inventory = event.inventory
                saveBackpack(
                    player = player,
                    inventory = inventory,
                    backpackName = backpackName,
                    owner = owner
                )
            }
        }
    }

    private fun deleteBackpack(player: Player, name: String) {
        if (File(name).name != name) {
            player.sendMessage("Invalid backpack name.")
            return
        }
        val backpackFile =
            File(
                /* parent = */ dataFolder,
                /* child = */ "backpacks/${player.name}/$name.yml"
            )

        // delete() returns false both when the file is missing and when deletion fails, and both
        // cases get the does-not-exist message. Only the player's own folder is touched.
        if (!backpackFile.delete()) {
            player.sendMessage("Backpack '$name' does not exist.")
            return
        }
        player.sendMessage("Backpack '$name' deleted.")
    }
    /**
     * Bukkit.getPlayer finds only online players, so an offline name or a missing economy gives
     * 0.0, and any positive price then fails.
     */
    fun getBalance(playerName: String): Double {
        val player = Bukkit.getPlayer(playerName)
        return if (player != null && economy != null) {
            economy!!.getBalance(player)
        } else {
            0.0
        }
    }
    private fun createBackpack(player: Player, name: String) {
        if (File(name).name != name) {
            player.sendMessage("Invalid backpack name.")
            return
        }
        val backpackFile = File(dataFolder, "backpacks/${player.name}/$name.yml")
        if (backpackFile.exists()) {
            player.sendMessage("Backpack '$name' already exists.")
            return
        }

        // The price is read as a string from config.yml and parsed. For example, "100" becomes
        // 100.0, so a balance of 99.5 is rejected.
        val purchaseAmount = config.getString("BackpackPrice")
        val playerBalance = getBalance(player.name)

        if (playerBalance < purchaseAmount!!.toDouble()) {
            player.sendMessage("Insufficient funds.")
            return
        }

        // Money is withdrawn before the backpack file is written.
        economy!!.withdrawPlayer(player, purchaseAmount.toDouble())
        player.sendMessage("Purchase successful.")

        // The new backpack's first contents are copied from the top inventory of the player's
        // current view, and that inventory's size sets how many slot keys are written.
        val inventory = player.openInventory.topInventory
        saveBackpack(player, inventory, name)
    }
}
