/*
 * Reactant component that registers the dbsetsync command with the picocli command service when it
 * is enabled, and passes the injected sync table service to the command.
 */
package io.github.torletix.dbsync.module.command

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.extra.command.PicocliCommandService
import io.github.torletix.dbsync.module.service.PlayerSyncTableService

@Component
class CommandRegistryService(
        private val commandService: PicocliCommandService,
        private val syncTableService: PlayerSyncTableService
) : LifeCycleHook {
    override fun onEnable() {
        commandService {
            command({ CommandDBSetSync(syncTableService) })
        }
    }
}
