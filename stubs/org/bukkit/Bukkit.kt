// Stand-in for Bukkit's static access to the running server (org.bukkit.Bukkit); it forwards to the stand-in Server.
package org.bukkit

import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    lateinit var server: Server

    @JvmStatic
    fun getScheduler(): BukkitScheduler = server.scheduler

    @JvmStatic
    fun getPluginManager(): PluginManager = server.pluginManager

    @JvmStatic
    fun getOnlinePlayers(): Collection<Player> = server.players.values.toList()

    /**
     * The online player of that name, else an offline one with the offline-mode UUID.
     */
    @JvmStatic
    fun getOfflinePlayer(name: String): OfflinePlayer = server.players[name] ?: OfflinePlayer(name)
}
