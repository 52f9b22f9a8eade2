// Stand-in for Bukkit's inventories, the view of an open one, and item stacks.
package org.bukkit.inventory

data class ItemStack(val type: String, val amount: Int)

class Inventory(val size: Int, val title: String) {
    private val items = arrayOfNulls<ItemStack>(size)
    fun getItem(index: Int) = items[index]
    fun setItem(index: Int, item: ItemStack?) { items[index] = item }
}

class InventoryView(val topInventory: Inventory) {
    val title get() = topInventory.title
}
