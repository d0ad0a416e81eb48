/*
 * Keeps one row per player UUID with a flag saying whether their sync completed. onEnable creates
 * the table if it is absent, querySyncStatus reads the flag, and setSyncStatus writes it.
 */
package io.github.torletix.dbsync.module.service

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import io.github.torletix.dbsync.module.extension.executeQuery
import io.github.torletix.dbsync.module.extension.executeStatement
import java.util.UUID

@Component
class PlayerSyncTableService(private val databaseService: DatabaseService) : LifeCycleHook {
    companion object {
        const val TABLE_NAME = "dbsync_players"
        const val PRIMARY_KEY = "playerUUID"
    }

    override fun onEnable() {
        // VARCHAR(36) fits a UUID's standard string form, 32 hex digits plus 4 hyphens.
        databaseService.getConnection().executeStatement(
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($PRIMARY_KEY VARCHAR(36), syncComplete BOOLEAN, PRIMARY KEY ($PRIMARY_KEY))")
    }

    /**
     * Players without a row count as synced. The primary key allows at most one row, and the loop
     * keeps the last one read.
     */
    fun querySyncStatus(uuid: UUID): Boolean {
        var playerUUIDRetrieved: String? = null
        var status = false
        databaseService.getConnection().executeQuery(
                "SELECT * from $TABLE_NAME where $PRIMARY_KEY=?",
                { setString(1, uuid.toString()) },
                {
                    while (next()) {
                        playerUUIDRetrieved = getString(PRIMARY_KEY)
                        status = getBoolean("syncComplete")
                    }
                }
        )

        // No record for this player: treat as synced
        if (playerUUIDRetrieved == null) return true

        return status
    }

    /**
     * REPLACE overwrites any row with the same UUID, so repeated calls leave exactly one row.
     */
    fun setSyncStatus(uuid: UUID, status: Boolean) {
        databaseService.getConnection().executeStatement(
                "REPLACE INTO $TABLE_NAME ($PRIMARY_KEY, syncComplete) VALUES (?, ?)") {
            setString(1, uuid.toString())
            setBoolean(2, status)
        }
    }
}
