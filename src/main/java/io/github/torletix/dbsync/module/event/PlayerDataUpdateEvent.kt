/*
 * Bukkit event reporting a data change by player UUID, table name, data class, and whether a new
 * record was created. A single static handler list serves Bukkit's listener registration.
 */
package io.github.torletix.dbsync.module.event

import org.bukkit.event.Event
import org.bukkit.event.HandlerList
import java.util.UUID

class PlayerDataUpdateEvent(val uuid: UUID,
                            val tableName: String,
                            val dataClass: Class<out Any>,
                            val isCreatedNew: Boolean) : Event() {

    companion object {
        private val HANDLER_LIST = HandlerList()

        @JvmStatic
        fun getHandlerList() = HANDLER_LIST
    }

    override fun getHandlers() = HANDLER_LIST
}
