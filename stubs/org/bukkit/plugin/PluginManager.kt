// Stand-in for Bukkit's PluginManager: the enabled plug-ins, and event dispatch.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    val plugins = mutableListOf<JavaPlugin>()

    fun callEvent(event: Event) = event.getHandlers().call(event)
}
