// Stand-in for Bukkit's inventory events: the stand-in server fires them before the inventory changes.
package org.bukkit.event.inventory

import org.bukkit.entity.Player
import org.bukkit.inventory.InventoryView

open class InventoryEvent(val view: InventoryView) {
    val inventory get() = view.topInventory
}

/**
 * These events cannot be cancelled here, unlike Bukkit's.
 */
class InventoryClickEvent(view: InventoryView, val whoClicked: Player) : InventoryEvent(view)
class InventoryDragEvent(view: InventoryView, val whoClicked: Player) : InventoryEvent(view)
class InventoryCloseEvent(view: InventoryView, val player: Player) : InventoryEvent(view)
