// The stand-in server's console: starts the Server with DBSync and the example plug-in, then reads lines.
package org.bukkit

import example.ExamplePlugin
import java.io.File

/**
 * Reads console lines until stop or end of input; a failing line only prints its stack trace.
 */
fun main() {
    val server = Server(File(System.getProperty("server.folder", "server")), System.getProperty("server.tick", "50").toLong())
    server.start(ExamplePlugin())
    server.console.sendMessage("Lines: join NAME, quit NAME, as NAME COMMAND, COMMAND, stop")
    while (true) {
        val line = readlnOrNull()?.trim() ?: "stop"
        val words = line.split(" ").filter { it.isNotEmpty() }
        runCatching {
            when {
                words.isEmpty() -> {}
                line == "stop" -> return server.stop()
                words[0] == "join" && words.size == 2 -> server.join(words[1])
                words[0] == "quit" && words.size == 2 -> server.quit(words[1])
                words[0] == "as" && words.size > 2 ->
                    server.players[words[1]]?.let { server.dispatch(it, words.drop(2).joinToString(" ")) }
                        ?: server.console.sendMessage("${words[1]} is not online")
                else -> server.dispatch(server.console, line)
            }
        }.onFailure { it.printStackTrace() }
    }
}
