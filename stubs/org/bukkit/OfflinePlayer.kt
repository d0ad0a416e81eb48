// Stand-in for Bukkit's OfflinePlayer: a player known by name, with the offline-mode UUID of that name.
package org.bukkit

import java.util.UUID

open class OfflinePlayer(val name: String) {
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    open val isOnline: Boolean
        get() = false
}
