// Stand-in for Reactant's PicocliCommandService: registers picocli commands with the stand-in Server under their names.
package dev.reactant.reactant.extra.command

import org.bukkit.Server
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

class PicocliCommandService(private val server: Server) {
    operator fun invoke(registering: PicocliCommandService.() -> Unit) = registering()

    /**
     * Each run takes a fresh command from factory; picocli's output and errors go to the sender.
     */
    fun command(factory: () -> ReactantCommand) {
        val name = factory().javaClass.getAnnotation(CommandLine.Command::class.java).name
        server.commands[name] = { sender, args ->
            val output = StringWriter()
            val command = factory().also { it.sender = sender }
            CommandLine(command).setOut(PrintWriter(output)).setErr(PrintWriter(output))
                .setExecutionExceptionHandler { e, commandLine, _ -> commandLine.err.println(e.message).let { 1 } }
                .execute(*args)
            output.toString().lines().filter { it.isNotBlank() }.forEach(sender::sendMessage)
        }
    }
}
