/*
 * Bukkit event carrying a player. Its static getHandlerList and getHandlers return the same
 * handler list, as Bukkit's listener registration requires.
 */
package io.github.torletix.dbsync.module.event

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class PlayerDataFlowCompleteEvent(val player: Player) : Event() {

    companion object {
        private val HANDLER_LIST = HandlerList()

        @JvmStatic
        fun getHandlerList() = HANDLER_LIST
    }

    override fun getHandlers() = HANDLER_LIST
}
