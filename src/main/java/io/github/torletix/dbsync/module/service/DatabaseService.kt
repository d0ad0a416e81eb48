/*
 * Keeps one JDBC connection taken from a Hikari pool built from shared config, and stores one JSON
 * string per key in registered tables. onEnable connects and onDisable closes the connection and
 * then the pool. Registering a table records its key column in tableMap and creates the table.
 * Reads and writes go through getConnection, which reconnects first when needed, and the blocking
 * calls run on the caller's thread.
 */
package io.github.torletix.dbsync.module.service

import com.zaxxer.hikari.HikariDataSource

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.core.dependency.injection.Inject
import dev.reactant.reactant.extra.config.type.SharedConfig

import io.github.torletix.dbsync.DBSync
import io.github.torletix.dbsync.module.config.ConfigDatabase
import io.github.torletix.dbsync.module.extension.executeQuery
import io.github.torletix.dbsync.module.extension.executeStatement
import io.reactivex.rxjava3.core.Completable

import java.sql.Connection
import java.sql.DriverManager
import java.util.HashMap

@Component
class DatabaseService(
    @Inject(name = "plugins/ClawRPG/database.json")
    private val dbConfig: SharedConfig<ConfigDatabase>
) : LifeCycleHook {
    /**
     * Set only inside tryConnect; onDisable and isConnected read it directly, so onEnable must
     * have connected first.
     */
    private lateinit var connection: Connection
    /**
     * Nullable so the first connect has no previous pool to close.
     */
    private var dataSource: HikariDataSource? = null
    /**
     * Keyed by table name; registering the same name again replaces its entry.
     */
    private val tableMap: HashMap<String, DatabaseTableData> = hashMapOf()

    /**
     * Result of extractData: when no row exists, dataString is "{}" and shouldCreateNew is true.
     */
    data class DatabaseObject(
        var providedPrimaryKey: String,
        var dataString: String,
        var shouldCreateNew: Boolean = false,
    )

    data class DatabaseTableData(
        var tableName: String,
        var primaryKey: String,
    )

    /**
     * Without a scheduler, fromRunnable runs createTable on this thread, and blockingAwait waits
     * for it and rethrows its error; IF NOT EXISTS keeps repeat registrations from failing on an
     * existing table.
     */
    internal operator fun invoke(tableName: String, primaryKey: String) {
        tableMap[tableName] = DatabaseTableData(tableName, primaryKey)

        Completable.fromRunnable { this.createTable(tableName, primaryKey) }.blockingAwait()
    }

    override fun onEnable() {
        tryConnect()
    }

    override fun onDisable() {
        if (!connection.isClosed) {
            connection.close()
        }
        dataSource?.close()

        DBSync.log.info("Closed database connection")
    }

    // Reconnects when the connection is missing, closed or no longer valid
    fun getConnection(): Connection {
        // isInitialized must be tested first, because reading an uninitialized lateinit property
        // throws.
        if (!::connection.isInitialized || connection.isClosed || !connection.isValid(connection.networkTimeout)) {
            tryConnect()
        }

        return connection
    }

    private fun tryConnect() {
        DBSync.log.info("Attempting to connect database")
        // blockingAwait rethrows any failure from building the pool or taking a connection to
        // whoever called tryConnect.
        Completable.fromRunnable {
            this.dataSource?.close()
            val dataSource = HikariDataSource()
            this.dataSource = dataSource

            dataSource.jdbcUrl = dbConfig.content.jdbcURL
            dataSource.username = dbConfig.content.user
            dataSource.password = dbConfig.content.password

            dbConfig.content.propertyMap.forEach {
                dataSource.addDataSourceProperty(it.key, it.value)
                DBSync.log.info("Loaded property ${it.key}: ${it.value}")
            }

            // Each attempt closes the previous data source, builds a new one from the current config
            // and keeps only a connection taken from it.
            connection = dataSource.connection
        }.doOnComplete {
            DBSync.log.info("Connected to mysql database")
        }.blockingAwait()
    }

    /**
     * getOrThrow rethrows the caught exception unchanged. Example: key "abc" with no row gives
     * DatabaseObject("abc", "{}", true).
     */
    fun extractData(tableName: String, primaryKey: String, providedPrimaryKey: String): DatabaseObject = runCatching {
        var dataString: String? = null
        var shouldCreateNew = false

        getConnection().executeQuery(
            "SELECT * from $tableName WHERE $primaryKey = ?",
            {
                setString(1, providedPrimaryKey)
            },
            {
                // If several rows matched, the last row's datajson is kept.
                while (next()) {
                    dataString = getString("datajson")
                }
            }
        )

        // No stored row yet, so the caller has to create one
        if (dataString == null) {
            shouldCreateNew = true
        }

        DatabaseObject(providedPrimaryKey, dataString ?: "{}", shouldCreateNew)
    }.getOrThrow()

    /**
     * Nothing is written until the Completable is subscribed; note that providedPrimaryKey comes
     * before primaryKey here, the reverse of the private overload.
     */
    fun saveData(
        tableName: String,
        providedPrimaryKey: String,
        primaryKey: String,
        dataString: String,
    ): Completable = Completable.create { emitter ->
        runCatching {
            saveData(
                tableName, primaryKey,
                DatabaseObject(providedPrimaryKey, dataString, false)
            )
        }.onSuccess { emitter.onComplete() }
            .onFailure { emitter.onError(it) }
    }

    fun isConnected(): Boolean = !connection.isClosed

    fun isTableRegistered(tableName: String): Boolean = tableMap.containsKey(tableName)

    fun getTableData(tableName: String): DatabaseTableData? = tableMap[tableName]

    private fun createConnectionDriverManager(): Connection = DriverManager.getConnection(
        dbConfig.content.jdbcURL,
        dbConfig.content.user,
        dbConfig.content.password
    )

    private fun createTable(tableName: String, tableContentSql: String, primaryKey: String) = getConnection().executeStatement(
        "CREATE TABLE IF NOT EXISTS $tableName ($tableContentSql, PRIMARY KEY ($primaryKey))"
    )

    /**
     * Key column is VARCHAR(100), so keys are limited to that length; datajson is the column read
     * by extractData and written by saveData.
     */
    private fun createTable(tableName: String, primaryKey: String) = createTable(
        tableName,
        "$primaryKey VARCHAR(100), datajson JSON",
        primaryKey
    )

    /**
     * REPLACE INTO overwrites a row with the same key or inserts a new one, so one call serves
     * both create and update and shouldCreateNew is not read.
     */
    private fun saveData(tableName: String, primaryKey: String, dbObject: DatabaseObject) = getConnection().executeStatement(
        "REPLACE INTO $tableName ($primaryKey, datajson) VALUES (?, ?)",
        {
            setString(1, dbObject.providedPrimaryKey)
            setString(2, dbObject.dataString)
        }
    )
}
