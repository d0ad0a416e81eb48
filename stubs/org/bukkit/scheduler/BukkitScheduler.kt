// Stand-in for Bukkit's scheduler: one server main thread that ticks every tickMillis, and a pool off it.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BukkitScheduler internal constructor(tickMillis: Long) {
    private class Task(var due: Long, val period: Long, val action: () -> Unit) {
        @Volatile
        var cancelled = false
    }

    private val tasks = ConcurrentLinkedQueue<Task>()
    private val async = Executors.newCachedThreadPool { Thread(it, "Server async").apply { isDaemon = true } }
    internal val main = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread").apply { isDaemon = true } }

    @Volatile
    var currentTick = 0L
        private set

    init {
        main.scheduleAtFixedRate(::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        currentTick++
        for (task in tasks) {
            if (task.cancelled || task.due > currentTick) continue
            runCatching(task.action).onFailure { it.printStackTrace() }
            if (task.period > 0) task.due += task.period else task.cancelled = true
        }
        tasks.removeIf { it.cancelled }
    }

    /**
     * Runs action on the main thread after delay ticks, then every period ticks when period is above 0;
     * the result cancels it.
     */
    internal fun schedule(delay: Long, period: Long, action: () -> Unit): () -> Unit {
        val task = Task(currentTick + delay, period, action)
        tasks += task
        return { task.cancelled = true }
    }

    internal fun cancelAll() = tasks.forEach { it.cancelled = true }

    internal fun shutdown() {
        main.shutdown()
        async.shutdown()
    }

    fun runTask(plugin: JavaPlugin, task: Runnable) {
        schedule(1, 0, task::run)
    }

    fun runTaskAsynchronously(plugin: JavaPlugin, task: Runnable) = async.execute(task)
}
