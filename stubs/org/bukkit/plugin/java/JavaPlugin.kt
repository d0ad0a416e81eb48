// Stand-in for Bukkit's JavaPlugin: the main class that a plugin.yml names.
package org.bukkit.plugin.java

abstract class JavaPlugin {
    open fun onEnable() {}

    open fun onDisable() {}
}
