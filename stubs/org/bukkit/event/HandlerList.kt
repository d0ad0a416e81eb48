// Stand-in for Bukkit's HandlerList: the listeners of one event class, called in order of priority.
package org.bukkit.event

import java.util.concurrent.CopyOnWriteArrayList

class HandlerList {
    class Listener(val priority: EventPriority, val handle: (Event) -> Unit)

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun register(listener: Listener) = listeners.add(listener)

    fun unregister(listener: Listener) = listeners.remove(listener)

    // sortedBy is stable: listeners of one priority run in the order they registered
    internal fun call(event: Event) = listeners.sortedBy { it.priority }.forEach { it.handle(event) }
}
