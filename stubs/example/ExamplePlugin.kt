// Example caller plug-in for the stand-in server's console, not part of DBSync nor of its jar: it keeps a join
// counter per player through PlayerDataService, so that loading, editing and saving can be seen.
package example

import dev.reactant.reactant.core.ReactantPlugin
import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.service.spec.server.EventService
import io.github.torletix.dbsync.module.event.PlayerDataFlowCompleteEvent
import io.github.torletix.dbsync.module.service.PlayerDataService
import org.bukkit.plugin.java.JavaPlugin

@ReactantPlugin("example")
class ExamplePlugin : JavaPlugin()

class JoinCount {
    var joins = 0
}

@Component
class JoinCounter(private val playerDataService: PlayerDataService, private val eventService: EventService) : LifeCycleHook {
    override fun onEnable() {
        playerDataService.register("example_joins", JoinCount::class) { JoinCount() }
        eventService {
            PlayerDataFlowCompleteEvent::class.observable().subscribe { event ->
                playerDataService.edit<JoinCount>(event.player) {
                    it.joins++
                    event.player.sendMessage("You have joined ${it.joins} time(s)")
                }
            }
        }
    }
}
