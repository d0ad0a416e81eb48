// Stand-in for Bukkit's CommandSender: a player or the console.
package org.bukkit.command

interface CommandSender {
    val name: String

    fun sendMessage(message: String)

    fun hasPermission(name: String): Boolean
}
