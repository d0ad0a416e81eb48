/*
 * Plugin entry point that exposes a shared log4j logger, the enabled plugin instance, and a debug
 * logger that is switched by a compile-time flag.
 */
package io.github.torletix.dbsync

import dev.reactant.reactant.core.ReactantPlugin
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.bukkit.plugin.java.JavaPlugin

@ReactantPlugin("io.github.torletix.dbsync")
class DBSync : JavaPlugin() {

    companion object {
        @JvmStatic
        val log: Logger = LogManager.getLogger("DBSync")

        @JvmStatic
        lateinit var instance: DBSync

        const val DEBUG = false

        @JvmStatic
        fun debug(msg: Any) {
            if (DEBUG)
                log.info(msg.toString())
        }
    }

    override fun onEnable() {
        instance = this
    }

}
