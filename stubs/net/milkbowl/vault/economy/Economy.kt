// Stand-in for Vault's Economy API: the calls ModularBackpacks makes of the economy plug-in behind Vault.
package net.milkbowl.vault.economy

import org.bukkit.entity.Player

/**
 * withdrawPlayer returns nothing here, unlike Vault, which returns an EconomyResponse.
 */
interface Economy {
    fun getBalance(player: Player): Double
    fun withdrawPlayer(player: Player, amount: Double)
}
