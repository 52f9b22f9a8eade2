/*
 * Drives the backpack plug-in end to end through the stub server. Each test builds a Server, which
 * loads and enables the plug-in, and feeds it "<player> <input>" lines. It then checks the
 * messages players get, the balance map and the YAML files under plugins/ModularBackpacks. A
 * backpack is stored in backpacks/<player>/<name>.yml, with each slot at "slot.<n>". These files
 * stay on disk between tests, so the plugins folder is wiped before each one.
 */
package org.garravex.modularBackpacks

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

class ModularBackpacksTest {
    private val balances = mutableMapOf("steve" to 250.0, "alex" to 20.0)
    private val backpacks = File("plugins/ModularBackpacks/backpacks")

    @BeforeTest
    fun clean() { File("plugins").deleteRecursively() }

    /**
     * Collects the messages that Player.sendMessage prints to stdout while the lines run.
     * dropLast(1) removes the empty string that lines() yields after the final newline, so "[a]
     * x\n" gives one element and no output gives an empty list.
     */
    private fun Server.send(vararg lines: String): List<String> {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        try { lines.forEach(::input) } finally { System.setOut(console) }
        return out.toString().lines().dropLast(1)
    }

    private fun saved(slot: Int) = YamlConfiguration.loadConfiguration(File(backpacks, "steve/tools.yml")).getItemStack("slot.$slot")

    @Test
    fun enable() {
        // With an empty balance map no Economy is registered, and the test expects no reply at all
        // to the command.
        assertEquals(listOf(), Server(mutableMapOf()).send("steve /backpacks list"))
        Server(balances)
        assertEquals("BackpackPrice: 100\n", File("plugins/ModularBackpacks/config.yml").readText())
    }

    @Test
    fun create() {
        val server = Server(balances)
        assertEquals(listOf("[steve] Purchase successful.", "[steve] Backpack 'tools' already exists.", "[alex] Insufficient funds."),
            server.send("steve /backpacks create tools", "steve /backpacks create tools", "alex /backpacks create gear"))
        assertTrue(File(backpacks, "steve/tools.yml").exists())
        // Only the first create charges, so 250 minus the price of 100 leaves 150; alex's 20 is
        // below the price, so no file is made.
        assertEquals(150.0, balances["steve"])
        assertFalse(File(backpacks, "alex/gear.yml").exists())
    }

    @Test
    fun openAndEdit() {
        val server = Server(balances)
        server.send("steve /backpacks create tools", "steve /backpacks open tools", "steve click 0 DIAMOND 3")
        // Server.input sets the slot after firing the event and runs scheduled tasks last, so this
        // checks that the file already holds the item before any close.
        assertEquals(ItemStack("DIAMOND", 3), saved(0))
        server.send("steve drag 5 TORCH 16")
        assertEquals(ItemStack("TORCH", 16), saved(5))
        assertEquals(listOf("[steve] Backpack 'tools' saved."), server.send("steve close"))
        server.send("steve /backpacks open tools", "alex /backpacks open tools")
        // Both viewers must see the same contents, and alex's edit below must be written to
        // steve/tools.yml.
        for (name in listOf("steve", "alex")) {
            val view = server.players[name]!!.openInventory
            assertEquals("Backpack: tools", view.title)
            assertEquals(listOf(ItemStack("DIAMOND", 3), ItemStack("TORCH", 16)), listOf(0, 5).map(view.topInventory::getItem))
        }
        server.send("alex click 1 STONE 2")
        assertEquals(ItemStack("STONE", 2), saved(1))
        assertEquals(listOf("[alex] Backpack 'nope' does not exist."), server.send("alex /backpacks open nope"))
    }

    @Test
    fun list() {
        val server = Server(balances)
        assertEquals(listOf("[steve] Backpacks:", "[steve] No backpacks found."), server.send("steve /backpacks list"))
        server.send("steve /backpacks create tools", "steve /backpacks create gear")
        val lines = server.send("steve /backpacks list")
        assertEquals("[steve] Backpacks:", lines[0])
        // Compared as a set because the test does not fix the order in which backpacks are listed.
        assertEquals(setOf("[steve] tools", "[steve] gear"), lines.drop(1).toSet())
    }

    @Test
    fun delete() {
        val server = Server(balances)
        server.send("steve /backpacks create tools")
        // A name containing path separators is refused without touching steve's file, and a second
        // delete reports the backpack missing.
        assertEquals(listOf("[alex] Invalid backpack name.", "[steve] Backpack 'tools' deleted.", "[steve] Backpack 'tools' does not exist."),
            server.send("alex /backpacks delete ../steve/tools", "steve /backpacks delete tools", "steve /backpacks delete tools"))
        assertFalse(File(backpacks, "steve/tools.yml").exists())
    }

    @Test
    fun commandChecks() {
        val server = Server(balances)
        assertEquals(listOf("[alex] /backpacks <subcommand> [args]", "[alex] Need a name", "[alex] Unknown subcommand"),
            server.send("alex /backpacks", "alex /backpacks create", "alex /backpacks sell tools"))
        // Replaces the auto-created steve, who would get every plugin.yml permission whose default
        // is true, with one who holds none.
        server.players["steve"] = Player("steve", mutableSetOf())
        val denied = server.send(*listOf("create tools", "open tools", "delete tools", "list").map { "steve /backpacks $it" }.toTypedArray())
        assertEquals(List(4) { "[steve] You do not have permission to use this command." }, denied)
        // Refused commands create no folder and charge nothing.
        assertFalse(File(backpacks, "steve").exists())
        assertEquals(250.0, balances["steve"])
        assertEquals(List(2) { "[alex] Invalid backpack name." }, server.send("alex /backpacks open ../steve/tools", "alex /backpacks create ../tools"))
    }
}
