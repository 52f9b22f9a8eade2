// Stand-in for Bukkit's static entry point: answers from the stand-in server that is running.
package org.bukkit

import org.bukkit.inventory.Inventory

object Bukkit {
    lateinit var server: Server
    fun getOnlinePlayers() = server.players.values
    fun getPlayer(name: String) = server.players[name]
    /**
     * The owner is ignored and any size is accepted, unlike Bukkit, which wants a multiple of 9.
     */
    fun createInventory(owner: Any?, size: Int, title: String) = Inventory(size, title)
    fun getScheduler() = server.scheduler
}
