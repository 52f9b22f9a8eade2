// Stand-in for Bukkit's Player: an online player of the stand-in server, who sees messages as "[name] message".
package org.bukkit.entity

import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

class Player(override val name: String, val permissions: MutableSet<String>) : CommandSender {
    lateinit var openInventory: InventoryView
    init { closeInventory() }

    fun openInventory(inventory: Inventory) { openInventory = InventoryView(inventory) }
    fun closeInventory() = openInventory(Inventory(5, "Crafting"))
    override fun hasPermission(name: String) = name in permissions
    override fun sendMessage(message: String) = message.trimEnd().lines().forEach { println("[${this.name}] $it") }
}
