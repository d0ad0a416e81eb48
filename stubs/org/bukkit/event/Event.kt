// Stand-in for Bukkit's Event: each event class keeps one static HandlerList.
package org.bukkit.event

abstract class Event {
    abstract fun getHandlers(): HandlerList
}
