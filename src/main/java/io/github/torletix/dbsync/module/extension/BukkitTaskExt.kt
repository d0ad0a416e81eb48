/*
 * Schedules lambdas through the Bukkit scheduler under the DBSync plugin instance.
 */
package io.github.torletix.dbsync.module.extension

import io.github.torletix.dbsync.DBSync
import org.bukkit.Bukkit

fun runAsync(action: () -> Unit) {
    Bukkit.getScheduler()
        .runTaskAsynchronously(DBSync.instance, Runnable { action.invoke() })
}

/**
 * Runs the action on the main server thread at the next tick.
 */
fun runSync(action: () -> Unit) {
    Bukkit.getScheduler()
        .runTask(DBSync.instance, Runnable { action.invoke() })
}
