// Stand-in for Bukkit's Player: one who joined the stand-in Server; players hold no permission.
package org.bukkit.entity

import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.command.CommandSender

class Player internal constructor(name: String, private val server: Server) : OfflinePlayer(name), CommandSender {
    override var isOnline = true
        internal set

    override fun sendMessage(message: String) = server.print("[$name] $message")

    override fun hasPermission(name: String) = false

    fun kickPlayer(message: String) {
        sendMessage(message)
        server.quit(this)
    }
}
