// Stand-in for Bukkit's EventPriority: listeners are called from LOWEST to MONITOR.
package org.bukkit.event

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
