/*
 * Bukkit event naming a player. One static handler list is returned by both the static and
 * instance accessors that Bukkit's event system calls.
 */
package io.github.torletix.dbsync.module.event

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class PlayerDataPrepareSaveEvent(val player: Player) : Event() {

    companion object {
        private val HANDLER_LIST = HandlerList()

        @JvmStatic
        fun getHandlerList() = HANDLER_LIST
    }

    override fun getHandlers() = HANDLER_LIST
}
