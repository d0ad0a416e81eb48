// Stand-in for a Bukkit server, with no game: it loads the plug-ins that plugin.yml names, hands them to the stand-in
// Reactant container, and handles joins, quits and commands on its ticking main thread.
package org.bukkit

import dev.reactant.reactant.core.ReactantCore
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

class Server(val folder: File, tickMillis: Long = 50, val print: (String) -> Unit = ::println) {
    val scheduler = BukkitScheduler(tickMillis)
    val pluginManager = PluginManager()
    val players = ConcurrentHashMap<String, Player>()
    val commands = HashMap<String, (CommandSender, Array<String>) -> Unit>()
    val reactant = ReactantCore(this)

    val console = object : CommandSender {
        override val name = "CONSOLE"

        override fun sendMessage(message: String) = print("[$name] $message")

        override fun hasPermission(name: String) = true
    }

    init {
        // DBSync.log writes INFO lines; the default configuration of log4j-core shows only errors
        System.setProperty("log4j2.level", "INFO")
    }

    /**
     * Runs action on the main thread and waits for it; its exception is thrown here.
     */
    fun <T> onMain(action: () -> T): T = try {
        scheduler.main.submit(Callable { action() }).get()
    } catch (e: ExecutionException) {
        throw e.cause!!
    }

    fun start(vararg extraPlugins: JavaPlugin) = onMain {
        Bukkit.server = this
        val fromPluginYml = javaClass.classLoader.getResources("plugin.yml").toList().map { url ->
            val main = url.readText().lines().first { it.startsWith("main:") }.substringAfter(":").trim()
            Class.forName(main).getDeclaredConstructor().newInstance() as JavaPlugin
        }
        (fromPluginYml + extraPlugins).forEach {
            pluginManager.plugins += it
            it.onEnable()
        }
        reactant.enable(pluginManager.plugins)
    }

    fun stop() = onMain {
        scheduler.cancelAll()
        reactant.disable()
        pluginManager.plugins.reversed().forEach { it.onDisable() }
        scheduler.shutdown()
    }

    fun join(name: String): Player = onMain {
        players[name] ?: Player(name, this).also {
            players[name] = it
            pluginManager.callEvent(PlayerJoinEvent(it))
        }
    }

    fun quit(player: Player) {
        if (!players.remove(player.name, player)) return
        pluginManager.callEvent(PlayerQuitEvent(player))
        player.isOnline = false
    }

    fun quit(name: String) = onMain { players[name]?.let(::quit) }

    fun dispatch(sender: CommandSender, line: String) = onMain {
        val words = line.removePrefix("/").split(" ").filter { it.isNotEmpty() }
        val command = commands[words.first().lowercase()]
        if (command == null) sender.sendMessage("Unknown command: ${words.first()}")
        else command(sender, words.drop(1).toTypedArray())
    }
}
