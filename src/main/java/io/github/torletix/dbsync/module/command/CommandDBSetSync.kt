/*
 * Picocli command run through Reactant: it checks the permission, resolves the named player as an
 * offline player, marks that UUID as synced through the table service, and echoes the name and
 * UUID to the sender.
 */
package io.github.torletix.dbsync.module.command

import dev.reactant.reactant.extra.command.ReactantCommand
import io.github.torletix.dbsync.module.service.PlayerSyncTableService
import org.bukkit.Bukkit.getOfflinePlayer
import picocli.CommandLine

@CommandLine.Command(name = "dbsetsync", mixinStandardHelpOptions = true, description = ["DBSync set sync command"])
class CommandDBSetSync(private val syncTableService: PlayerSyncTableService) : ReactantCommand() {
    @CommandLine.Parameters(index = "0", description = ["player"], paramLabel = "PLAYER")
    var playerName = "unknown"

    override fun execute() {
        requirePermission("dbsync.setsync")

        // Bukkit returns an offline profile even for names it has never seen, so a status gets set
        // for whatever UUID that lookup yields.
        getOfflinePlayer(playerName).apply {
            syncTableService.setSyncStatus(uniqueId, true)

            sender.sendMessage("Set sync for profile: $name $uniqueId")
        }
    }
}
