/*
 * Loads per-player data objects from database tables after a player joins, and writes them back
 * when the player quits or the server saves. A join puts the player in `dataQueryQueue`. Each
 * `interval(5)` tick, queued players whose sync status is true have every registered table read on
 * an IO thread. Back on the main thread, each row is either built by its factory or parsed by Gson
 * into `playerDataMap`, and the sync status is then set to false. Saving serializes every
 * registered class, drops the player's map, writes the rows and sets the status back to true.
 */
package io.github.torletix.dbsync.module.service

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.extra.parser.GsonJsonParserService
import dev.reactant.reactant.service.spec.server.EventService
import dev.reactant.reactant.service.spec.server.SchedulerService
import io.github.torletix.dbsync.DBSync
import io.github.torletix.dbsync.module.event.PlayerDataFlowCompleteEvent
import io.github.torletix.dbsync.module.event.PlayerDataPrepareSaveEvent
import io.github.torletix.dbsync.module.event.PlayerDataUpdateEvent
import io.github.torletix.dbsync.module.extension.runSync
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.kotlin.toObservable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.UUID
import kotlin.reflect.KClass
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventPriority
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

@Component
class PlayerDataService(
        private val eventService: EventService,
        private val schedulerService: SchedulerService,
        private val databaseService: DatabaseService,
       internal val gsonJsonParserService: GsonJsonParserService,
       internal val playerSyncTableService: PlayerSyncTableService
) : LifeCycleHook {
    /**
     * Players waiting for a load. A loaded result is applied only while its player is still in
     * this set.
     */
    internal val dataQueryQueue = HashSet<Player>()
    /**
     * Maps each table name to the data class stored in it and a factory that builds a fresh
     * default object.
     */
    internal val registeredDataMap: HashMap<String, Pair<Class<out Any>, () -> Any>> = HashMap()
    /**
     * Loaded objects per player, keyed by class. An entry exists only after a completed load, and
     * `hasData` relies on that.
     */
    internal val playerDataMap = HashMap<UUID, HashMap<Class<out Any>, Any>>()

    override fun onEnable() {
        eventService.invoke {
            PlayerJoinEvent::class.observable()
                    .subscribe {
                        dataQueryQueue.add(it.player)
                        DBSync.debug("Started queue for " + it.player.name)
                    }

            // A player who quits before loading finishes loses the queue entry, so any result
            // still in flight is discarded by the main-thread check.
            PlayerQuitEvent::class.observable()
                    .filter { dataQueryQueue.contains(it.player) }.subscribe {
                        dataQueryQueue.remove(it.player)
                        playerDataMap.remove(it.player.uniqueId)
                        DBSync.debug("Stopped queue for " + it.player.name)
                    }

            // Saves only players that hold loaded data. Players still queued have none yet and are
            // skipped.
            PlayerQuitEvent::class.observable(false, EventPriority.HIGH)
                    .filter { hasData(it.player) }
                    .subscribe {
                        savePlayerData(it.player)
                    }
        }

        // Players whose sync status is false are filtered out but stay queued, so they are checked
        // again on every later tick.
        schedulerService.interval(5)
                .flatMap { dataQueryQueue.toObservable() }
                .observeOn(Schedulers.io())
                .filter { playerSyncTableService.querySyncStatus(it.uniqueId) }
                // Time Complexity: O(m x n), where m = registered data, n = queuing player
                .map { Pair(it, retrievePlayerData(it)) }
                .subscribe { dataPair ->
                    runSync {
                        // Test if player is still online and in queue.
                        if (dataQueryQueue.contains(dataPair.first)
                            && dataPair.first.isOnline) {
                            dataPair.second.forEach {
                                // `!!` assumes the table is still registered. Rows come only from
                                // `registeredDataMap` keys, so they match unless a table is
                                // removed mid-load.
                                val pair = registeredDataMap[it.tableName]!!
                                val map = playerDataMap.getOrPut(it.playerUUID, { HashMap() })
                                // When `shouldCreateNew` is set, the factory's default object is
                                // used; otherwise the stored JSON is parsed into the registered
                                // class.
                                map[pair.first] = run {
                                    if (it.dbObject.shouldCreateNew) {
                                        pair.second()
                                    } else {
                                        gsonJsonParserService.gson.fromJson(it.dbObject.dataString, pair.first)
                                    }
                                }
                                Bukkit.getPluginManager().callEvent(PlayerDataUpdateEvent(it.playerUUID, it.tableName, pair.first, it.dbObject.shouldCreateNew))
                            }

                            // Setting the status to false after a load marks the data as taken
                            // until the next save sets it back to true. It is written here, on the
                            // main thread, so that a quit's save always comes after it.
                            playerSyncTableService.setSyncStatus(dataPair.first.uniqueId, false)
                            // Fired once per player, after every table's update event.
                            Bukkit.getPluginManager().callEvent(PlayerDataFlowCompleteEvent(dataPair.first))
                            dataQueryQueue.remove(dataPair.first)
                            DBSync.log.info("Completed data flow for " + dataPair.first.name)
                        }
                    }
                }
    }

    /**
     * Each save removes the player's map, so afterwards `hasData` is false and `getData` returns
     * null for those players.
     */
    override fun onSave() {
        Bukkit.getOnlinePlayers().forEach {
            savePlayerData(it)
        }
    }

    private fun createNewData(player: Player) {
        if (!player.isOnline) return
        registeredDataMap.forEach {
            (tableName, pair) ->

            databaseService.saveData(tableName,
                    player.uniqueId.toString(),
                    "uuid",
                    gsonJsonParserService.gson.toJson(pair.second(), pair.first))
        }
    }

    /**
     * Makes one blocking database extract per registered table. For example, 3 tables give 3
     * queries for each queued player.
     */
    private fun retrievePlayerData(player: Player): List<ExtractedPlayerData> {
        return registeredDataMap.entries.map {
            ExtractedPlayerData(
                    it.key,
                    databaseService.extractData(it.key, "uuid", player.uniqueId.toString()),
                    player.uniqueId
            )
        }
    }

    internal fun savePlayerData(player: Player) {
        if (!hasData(player)) return
        // Fired before serialization, so listeners can still change the data that gets written.
        Bukkit.getPluginManager().callEvent(PlayerDataPrepareSaveEvent(player))
        DBSync.log.info("Saving player data for ${player.name}")

        // The JSON snapshot is taken before the map is removed. After removal, later edits are no
        // longer saved.
        val data = generateTableData(player.uniqueId)
        playerDataMap.remove(player.uniqueId)

        data.toObservable().observeOn(Schedulers.io())
                .flatMapCompletable {
                    DBSync.log.info("Saved data for ${it.playerUUID} ${it.tableName}")
                    databaseService.saveData(it.tableName,
                            it.playerUUID.toString(),
                            "uuid",
                            it.dataString)
                }.blockingAwait()

        // The runnable runs on the subscribing thread; `observeOn` only moves the completion
        // signal. The status becomes true only after all writes have finished.
        Completable.fromRunnable {
            playerSyncTableService.setSyncStatus(player.uniqueId, true)
            DBSync.log.info("Sync status turned to true ${player.name}")
        }.observeOn(Schedulers.io()).blockingAwait()
    }

    fun isFullyLoaded(player: Player): Boolean {
        val dataMap = getDataMap(player)
        // If there is no map, null never equals the size, so the result is false. With 3 tables
        // registered and 2 loaded, 2 != 3 gives false.
        return dataMap?.size == registeredDataMap.size
    }

    fun hasData(player: Player): Boolean {
        return hasData(player.uniqueId)
    }

    fun hasData(uuid: UUID): Boolean {
        return playerDataMap.containsKey(uuid)
    }

    fun getDataMap(player: Player): HashMap<Class<out Any>, Any>? {
        return getDataMap(player.uniqueId)
    }

    fun getDataMap(uuid: UUID): HashMap<Class<out Any>, Any>? {
        return playerDataMap[uuid]
    }

    /**
     * A repeated `dataId` replaces the earlier class and factory. The call then invokes
     * `databaseService` with the table name and the "uuid" key column.
     */
    fun register(dataId: String, dataClass: Class<out Any>, creating: () -> Any) {
        this.registeredDataMap[dataId] = Pair(dataClass, creating)
        databaseService(dataId, "uuid")
    }

    /**
     * The cast to T is unchecked, so a wrong T shows up as a `ClassCastException` where the caller
     * uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(uuid: UUID, clazz: KClass<out Any>): T? {
        return getDataMap(uuid)?.get(clazz.java) as T?
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(uuid: UUID, clazz: Class<out Any>): T? {
        return getDataMap(uuid)?.get(clazz) as T?
    }

    inline fun <reified T : Any> getData(player: Player): T? {
        return getData<T>(player.uniqueId, T::class)
    }

    inline fun <reified T : Any> getData(uuid: UUID): T? {
        return getData<T>(uuid, T::class)
    }

    /**
     * The lambda changes the stored object in place. `put` stores the same instance again. Nothing
     * happens when the player has no data of that class.
     */
    fun <T : Any> edit(player: Player, modifyClass: Class<T>, edit: (T) -> Unit) {
        val data = getData<T>(player.uniqueId, modifyClass)
        if (data != null) {
            edit(data)
            getDataMap(player)?.put(modifyClass, data)
        }
    }

    fun <T : Any> edit(player: Player, modifyClass: KClass<T>, edit: (T) -> Unit) {
        edit(player, modifyClass.java, edit)
    }

    inline fun <reified T : Any> edit(player: Player, noinline modify: (T) -> Unit) {
        edit(player, T::class, modify)
    }

    fun register(dataId: String, dataClass: KClass<out Any>, creating: () -> Any) {
        register(dataId, dataClass.java, creating)
    }

    inline fun <reified T : Any> invoke(dataId: String, noinline creating: () -> T) {
        register(dataId, T::class, creating)
    }

    /**
     * Returns an empty list when the player has no map. It throws if any registered class is
     * missing, for example when a table was registered after the player loaded.
     */
    private fun generateTableData(uuid: UUID): List<PlayerTableData> {
        val tableContents = registeredDataMap.mapValues { it.value.first }
        val dataMap = getDataMap(uuid) ?: return listOf()
        val tableData = tableContents.mapValues {
            val value = dataMap[it.value]
                    ?: throw IllegalStateException("Table data ${it.key} not found for uuid $uuid")
            gsonJsonParserService.gson.toJson(value, it.value)
        }
        return tableData.map {
            PlayerTableData(
                    it.key,
                    uuid,
                    it.value
            )
        }
    }

    /**
     * One serialized row for a table, keyed by the player's UUID.
     */
    data class PlayerTableData(
            val tableName: String,
            val playerUUID: UUID,
            val dataString: String
    )

    /**
     * A raw database result for one table, paired with the player it belongs to.
     */
    private data class ExtractedPlayerData(
            val tableName: String,
            val dbObject: DatabaseService.DatabaseObject,
            val playerUUID: UUID
    )

}
