/*
 * Mutable database settings with defaults: JDBC URL, credentials, extra driver properties, and a
 * periodic-save flag with its two intervals.
 */
package io.github.torletix.dbsync.module.config

class ConfigDatabase {
    var jdbcURL = "jdbc:mysql://localhost:3306/minecraft"
    var user = "root"
    var password = "changeme"
    var propertyMap: Map<String, String> = hashMapOf("useSSL" to "false", "autoReconnect" to "true")

    var intervalSave = true
    var cycleInterval = 6000L
    var taskInterval = 5L
}
