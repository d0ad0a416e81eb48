/*
 * Watches each joining player until PlayerDataService reports their data fully loaded, first
 * sending a coloured warning and later kicking them if loading still has not finished. Both
 * delayed checks for a player share one CompositeDisposable, kept in checkerMap under the player's
 * UUID. The handler is cleared in one of two ways: the later check removes it after running, or
 * quitting disposes it before either check fires. All subscriptions are made once in onEnable.
 */
package io.github.torletix.dbsync.module.service

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.extensions.translateChatColor
import dev.reactant.reactant.service.spec.server.EventService
import dev.reactant.reactant.service.spec.server.SchedulerService
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.bukkit.event.EventPriority
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.Date
import java.util.UUID

@Component
class PlayerDataVerifyService(
        private val playerDataService: PlayerDataService,
        private val eventService: EventService,
        private val schedulerService: SchedulerService
) : LifeCycleHook {

    /**
     * Holds at most one pending-check handler per UUID. It is filled on join and emptied on quit
     * or by the kick check.
     */
    private val checkerMap = HashMap<UUID, CompositeDisposable>()

    override fun onEnable() {
        eventService.invoke {
            eventService.on(PlayerJoinEvent::class, false, EventPriority.NORMAL).subscribe { joinEvent ->
                val checkerHandler = CompositeDisposable()

                // Warn after 200 ticks if the data is still not loaded
                checkerHandler.add(schedulerService.timer(200L).subscribe {
                    // The warning goes out only if loading is still incomplete and the player is
                    // still connected.
                    if (!playerDataService.isFullyLoaded(joinEvent.player) && joinEvent.player.isOnline) {
                        joinEvent.player.sendMessage(("&b[數據警示]" +
                                " &c&l很遺憾的，由於你的資料可能過於肥大，現在超過10秒都沒同步完成，我估計需要稍後你被踢的時候要叫管理員來處理!").translateChatColor())
                    }
                })

                // Kick after 400 ticks if the data is still not loaded
                checkerHandler.add(schedulerService.timer(400L).subscribe {
                    if (!playerDataService.isFullyLoaded(joinEvent.player)) {
                        if (joinEvent.player.isOnline) {
                            println("DETECTED DATA FAILURE!")

                            val playerDataMap = playerDataService.getDataMap(joinEvent.player)
                            // Lists the loaded data classes for the log. If there is no data map
                            // the template prints "null" instead.
                            val loadedDataClassNames = playerDataMap?.keys?.joinToString(", ") { it.canonicalName }
                            println("DATA: $loadedDataClassNames")

                            joinEvent.player.kickPlayer(listOf(
                                    "&c資料未成功載入，請將此畫面截圖回報管理員 &f;)",
                                    "&e目前時間: ${Date()}"
                            ).joinToString("\n").translateChatColor())
                        }
                    }
                    // Runs whether or not a kick happened, so the map never keeps an entry after
                    // the final check.
                    checkerMap.remove(joinEvent.player.uniqueId)
                })

                // Stored only after both timers are added, so a later quit disposes both of them.
                checkerMap[joinEvent.player.uniqueId] = checkerHandler
            }
            // The filter lets only players with pending checks through, which keeps the !! below
            // from meeting a missing entry.
            eventService.on(PlayerQuitEvent::class, false, EventPriority.NORMAL)
                    .filter { checkerMap.containsKey(it.player.uniqueId) }
                    .subscribe { quitEvent ->
                        checkerMap[quitEvent.player.uniqueId]!!.dispose()
                        checkerMap.remove(quitEvent.player.uniqueId)
                    }
        }


    }
}
