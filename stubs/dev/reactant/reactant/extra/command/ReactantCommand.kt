// Stand-in for Reactant's ReactantCommand: a picocli command run for one sender.
package dev.reactant.reactant.extra.command

import org.bukkit.command.CommandSender

abstract class ReactantCommand : Runnable {
    lateinit var sender: CommandSender

    abstract fun execute()

    override fun run() = execute()

    /**
     * Stops the command when the sender lacks permission; PicocliCommandService tells the sender the message.
     */
    fun requirePermission(permission: String) {
        if (!sender.hasPermission(permission)) throw IllegalStateException("You do not have the permission $permission")
    }
}
