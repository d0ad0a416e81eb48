package io.github.torletix.dbsync

import com.google.gson.Gson
import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.service.spec.server.EventService
import io.github.torletix.dbsync.module.event.PlayerDataFlowCompleteEvent
import io.github.torletix.dbsync.module.event.PlayerDataPrepareSaveEvent
import io.github.torletix.dbsync.module.event.PlayerDataUpdateEvent
import io.github.torletix.dbsync.module.service.DatabaseService
import io.github.torletix.dbsync.module.service.PlayerDataService
import io.github.torletix.dbsync.module.service.PlayerSyncTableService
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.entity.Player
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Gson stores an instance of this as {"value":N}, which the quit and stop tests compare against.
 */
class Counter {
    var value = 0
}

/**
 * The caller's part: found by DBSync's own package scan, it registers one data class and records DBSync's events.
 */
@Component
class TestDataComponent(
    private val playerDataService: PlayerDataService,
    private val playerSyncTableService: PlayerSyncTableService,
    private val eventService: EventService
) : LifeCycleHook {
    /**
     * Written by whichever thread fires the event and read by the test thread, so it needs a
     * thread-safe list.
     */
    val events = CopyOnWriteArrayList<String>()

    override fun onEnable() {
        playerDataService.register("dbsync_test_counter", Counter::class) { Counter() }
        eventService {
            PlayerDataUpdateEvent::class.observable().subscribe { events += "update ${it.tableName} new=${it.isCreatedNew}" }
            // the flag must be given up before the flow completes, so that a quit's save comes after it
            PlayerDataFlowCompleteEvent::class.observable().subscribe {
                // joinLoaded waits for exactly "complete NAME", so a join where this suffix
                // appears times out there.
                events += "complete ${it.player.name}" + if (playerSyncTableService.querySyncStatus(it.player.uniqueId)) " still synced" else ""
            }
            PlayerDataPrepareSaveEvent::class.observable().subscribe { events += "save ${it.player.name}" }
        }
    }
}

class DBSyncTest {
    // the database of this machine unless -Ddbsync.test.url, .user or .password say otherwise
    private val url = System.getProperty("dbsync.test.url", "jdbc:mysql://127.0.0.1:3306/dbsync_test")
    private val user = System.getProperty("dbsync.test.user", "root")
    private val password = System.getProperty("dbsync.test.password", "")
    /**
     * Used both for the test's own connection and for the plugin's config, so both reach the
     * database the same way; createDatabaseIfNotExist lets the default URL work on an empty
     * server.
     */
    private val properties = mapOf("useSSL" to "false", "createDatabaseIfNotExist" to "true")

    /**
     * A fresh server folder per test, so each run starts without config files from an earlier run.
     */
    @TempDir
    lateinit var folder: File
    private lateinit var sql: Connection
    private lateinit var server: Server
    /**
     * Each line starts with the tick at which it was printed; the watchdog test reads that number.
     */
    private val output = CopyOnWriteArrayList<String>()

    /**
     * Fails with a cast error if the container created no instance of T.
     */
    private inline fun <reified T> component() = server.reactant.instances[T::class.java] as T
    /**
     * Getters rather than fields, because each test builds a new server.
     */
    private val data get() = component<PlayerDataService>()
    private val events get() = component<TestDataComponent>().events

    @BeforeEach
    fun start() {
        sql = DriverManager.getConnection(url, Properties().apply { putAll(properties + ("user" to user) + ("password" to password)) })
        // Both tables are dropped so that every test starts with no rows, and the plugin creates
        // them again on start.
        sql.createStatement().execute("DROP TABLE IF EXISTS dbsync_players, dbsync_test_counter")
        // Written before start, because the stub container writes defaults only where a config
        // file is missing.
        File(folder, "plugins/ClawRPG/database.json").apply { parentFile.mkdirs() }.writeText(Gson().toJson(
            mapOf("jdbcURL" to url, "user" to user, "password" to password, "propertyMap" to properties)))
        // At 5 ms per tick, 200 ticks take about 1 s. The lambda reads server only when it prints,
        // which is after the assignment.
        server = Server(folder, 5) { output += "${server.scheduler.currentTick} $it" }
        server.start()
    }

    @AfterEach
    fun stop() {
        // Several tests already stop the server, and a second onMain on a shut-down executor
        // throws, so failures are ignored here.
        runCatching { server.stop() }
        sql.close()
    }

    /**
     * Polls every 10 ms for about 5 s (500 tries) before failing.
     */
    private fun eventually(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
        }
        fail<Unit>("timed out")
    }

    /**
     * Returns the first column of the first row, or null when there is no row; the UUID is the
     * offline-mode one that a joined Player of that name also has.
     */
    private fun value(query: String, name: String) = sql.prepareStatement(query).use {
        it.setString(1, OfflinePlayer(name).uniqueId.toString())
        it.executeQuery().use { row -> if (row.next()) row.getString(1) else null }
    }

    /**
     * Returns "0" or "1" as text, or null when the player has no row.
     */
    private fun flag(name: String) = value("SELECT syncComplete FROM dbsync_players WHERE playerUUID = ?", name)

    private fun json(name: String) = value("SELECT datajson FROM dbsync_test_counter WHERE uuid = ?", name)

    private fun columns(table: String) = sql.prepareStatement("SELECT COLUMN_NAME, COLUMN_KEY FROM information_schema.COLUMNS " +
            "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION").use {
        it.setString(1, table)
        // The trim turns a column with no key into "syncComplete" instead of "syncComplete ".
        it.executeQuery().use { row -> generateSequence { if (row.next()) "${row.getString(1)} ${row.getString(2)}".trim() else null }.toList() }
    }

    private fun connections() = sql.createStatement().use {
        // The count includes the test's own connection, so tests compare it with an earlier count
        // and not with a fixed number.
        it.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()").use { row -> row.next(); row.getInt(1) }
    }

    /**
     * Sets the flag to 0, as it would be while another server holds the player.
     */
    private fun hold(name: String) = component<PlayerSyncTableService>().setSyncStatus(OfflinePlayer(name).uniqueId, false)

    private fun joinLoaded(name: String): Player {
        val player = server.join(name)
        eventually { "complete $name" in events }
        assertEquals("0", flag(name))
        return player
    }

    @Test
    fun `start connects and creates the sync table, stop closes the connection`() {
        val database = component<DatabaseService>()
        assertTrue(database.isConnected())
        assertEquals(listOf("playerUUID PRI", "syncComplete"), columns("dbsync_players"))
        val open = connections()
        server.stop()
        assertFalse(database.isConnected())
        // the pool goes with its connection
        eventually { connections() == open - 1 }
    }

    @Test
    fun `register creates the data table keyed by uuid`() {
        assertEquals(listOf("uuid PRI", "datajson"), columns("dbsync_test_counter"))
    }

    @Test
    fun `first join takes new data from the factory and the flag`() {
        // no row in dbsync_players counts as synced
        assertNull(flag("Steve"))
        val steve = joinLoaded("Steve")
        // The list must match exactly: one update marked new, then the completion, and no save
        // yet.
        assertEquals(listOf("update dbsync_test_counter new=true", "complete Steve"), events)
        assertTrue(server.onMain { data.isFullyLoaded(steve) })
        assertEquals(0, data.getData<Counter>(steve)!!.value)
    }

    @Test
    fun `quit saves the edited data and gives the flag back, and a rejoin loads it`() {
        val steve = joinLoaded("Steve")
        server.onMain { data.edit<Counter>(steve) { it.value = 7 } }
        // No eventually follows, so the save and the flag write must be done before quit returns
        // from the main thread.
        server.quit("Steve")
        assertTrue("save Steve" in events)
        assertEquals("""{"value":7}""", json("Steve"))
        assertEquals("1", flag("Steve"))
        // Cleared so that first() below is the update from the rejoin.
        events.clear()
        val again = joinLoaded("Steve")
        assertEquals("update dbsync_test_counter new=false", events.first())
        assertEquals(7, data.getData<Counter>(again)!!.value)
    }

    @Test
    fun `a player held by another server stays queued, and his quit saves nothing`() {
        hold("Steve")
        val steve = server.join("Steve")
        // Gives the server about 40 ticks to try loading; no eventually is used, because nothing
        // should change.
        Thread.sleep(200)
        server.onMain {
            assertTrue(steve in data.dataQueryQueue)
            assertFalse(data.hasData(steve))
        }
        server.quit("Steve")
        // The list is empty, which means not even an update event fired for a held player.
        assertEquals(listOf<String>(), events)
        assertNull(json("Steve"))
        assertEquals("0", flag("Steve"))
    }

    @Test
    fun `dbsetsync sets the flag for the console only, and asks for a player`() {
        hold("Alex")
        val alex = server.join("Alex")
        // Players in the stub hold no permissions, so Bob is refused; dispatch strips the leading
        // slash.
        server.dispatch(server.join("Bob"), "/dbsetsync Alex")
        assertTrue(output.last().endsWith("[Bob] You do not have the permission dbsync.setsync"))
        assertEquals("0", flag("Alex"))
        server.dispatch(server.console, "dbsetsync Alex")
        assertTrue(output.last().endsWith("[CONSOLE] Set sync for profile: Alex ${alex.uniqueId}"))
        // Once the console sets the flag, the queued Alex goes on to load.
        eventually { "complete Alex" in events }
        output.clear()
        server.dispatch(server.console, "dbsetsync")
        assertTrue(output.first().endsWith("[CONSOLE] Missing required parameter: 'PLAYER'"))
    }

    @Test
    fun `watchdog warns after 200 ticks and kicks after 400 a player whose data does not load`() {
        hold("Steve")
        hold("Alex")
        val joined = server.scheduler.currentTick
        val steve = server.join("Steve")
        server.join("Alex")
        // Alex joins and quits while held, so a player who left must get neither message; only
        // Steve's two are expected.
        server.quit("Alex")
        val bob = joinLoaded("Bob")
        eventually { !steve.isOnline }
        Thread.sleep(200)
        // Lines containing " [" are messages to a sender. Each becomes (ticks since the join,
        // first 10 characters); "[Steve] " is 8 characters and the colour code is 2 more.
        val sent = output.filter { " [" in it }.map { it.substringBefore(" ").toLong() - joined to it.substringAfter(" ").take(10) }
        assertEquals(2, sent.size)
        assertTrue(sent[0].first >= 200 && sent[0].second == "[Steve] \u00a7b")
        assertTrue(sent[1].first >= 400 && sent[1].second == "[Steve] \u00a7c")
        assertTrue(bob.isOnline)
        assertTrue(server.onMain { steve !in data.dataQueryQueue })
    }

    @Test
    fun `stop saves an online player's data before the connection closes`() {
        val steve = joinLoaded("Steve")
        server.onMain { data.edit<Counter>(steve) { it.value = 3 } }
        // Stop runs every component's onSave before any onDisable, so the save comes before the
        // connection closes.
        server.stop()
        assertEquals("""{"value":3}""", json("Steve"))
        assertEquals("1", flag("Steve"))
        assertFalse(component<DatabaseService>().isConnected())
    }

    @Test
    fun `after the connection was closed, a quit's save reconnects in a new pool and the old pool is closed`() {
        val database = component<DatabaseService>()
        val steve = joinLoaded("Steve")
        val open = connections()
        // Closing the plugin's connection directly makes the next save reconnect.
        database.getConnection().close()
        assertFalse(database.isConnected())
        server.onMain { data.edit<Counter>(steve) { it.value = 2 } }
        server.quit("Steve")
        assertEquals("""{"value":2}""", json("Steve"))
        assertEquals("1", flag("Steve"))
        assertTrue(database.isConnected())
        // The count returns to what it was, because the new pool's connection replaces that of the
        // closed pool.
        eventually { connections() == open }
    }

    @Test
    fun `a player saved by onSave is not saved again on quit`() {
        val steve = joinLoaded("Steve")
        // Calls onSave as the container would at a save; the edit after it is then not stored, so
        // the JSON still holds 0.
        server.onMain { data.onSave() }
        server.onMain { data.edit<Counter>(steve) { it.value = 5 } }
        server.quit("Steve")
        assertEquals(1, events.count { it == "save Steve" })
        assertEquals("""{"value":0}""", json("Steve"))
    }
}
