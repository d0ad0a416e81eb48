/*
 * Adds helpers to a JDBC Connection that prepare a statement, let the caller bind parameters, run
 * it, and close the statement afterwards.
 */
package io.github.torletix.dbsync.module.extension

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

fun Connection.executeStatement(statement: String, action: PreparedStatement.() -> Unit = {}) {
    this.prepareStatement(statement).use {
        action.invoke(it)
        it.execute()
    }
}

fun Connection.executeQuery(
    statement: String,
    statementAction: PreparedStatement.() -> Unit = {},
    resultAction: ResultSet.() -> Unit = {}
) {
    this.prepareStatement(statement).use {
        statementAction.invoke(it)
        // Read rows only inside resultAction, because closing the statement through use also
        // closes this ResultSet.
        it.executeQuery().run {
            resultAction.invoke(this)
        }
    }
}
