// Stand-in for Reactant's component container: finds the @Component classes of @ReactantPlugin plug-ins with
// ClassGraph, creates each with its constructor dependencies and JSON config, and drives their life cycle.
package dev.reactant.reactant.core

import com.google.gson.GsonBuilder
import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook
import dev.reactant.reactant.core.dependency.injection.Inject
import dev.reactant.reactant.extra.command.PicocliCommandService
import dev.reactant.reactant.extra.config.type.SharedConfig
import dev.reactant.reactant.extra.parser.GsonJsonParserService
import dev.reactant.reactant.service.spec.server.EventService
import dev.reactant.reactant.service.spec.server.SchedulerService
import io.github.classgraph.ClassGraph
import org.bukkit.Server
import java.io.File
import java.lang.reflect.ParameterizedType

class ReactantCore(private val server: Server) {
    private val eventService = EventService()
    private val gsonService = GsonJsonParserService()

    /**
     * The services and the components created so far, by class; components in the order they were created.
     */
    val instances = linkedMapOf<Class<*>, Any>(
        EventService::class.java to eventService,
        GsonJsonParserService::class.java to gsonService,
        SchedulerService::class.java to SchedulerService(server.scheduler),
        PicocliCommandService::class.java to PicocliCommandService(server),
    )
    private val hooks = mutableListOf<LifeCycleHook>()

    fun enable(plugins: List<Any>) {
        val packages = plugins.mapNotNull { it.javaClass.getAnnotation(ReactantPlugin::class.java) }.flatMap { it.servicePackages.asList() }
        val components = ClassGraph().enableAnnotationInfo().acceptPackages(*packages.toTypedArray()).scan().use {
            it.getClassesWithAnnotation(Component::class.java).loadClasses()
        }
        components.forEach { create(it, components) }
        // a component is created after its dependencies, so this enables dependencies first
        hooks.forEach { it.onEnable() }
    }

    fun disable() {
        hooks.forEach { it.onSave() }
        hooks.reversed().forEach { it.onDisable() }
        eventService.unregisterAll()
    }

    private fun create(type: Class<*>, components: List<Class<*>>): Any = instances[type] ?: run {
        require(type in components) { "No component or service of type ${type.name} to inject" }
        val constructor = type.constructors.single()
        val arguments = constructor.parameters.map {
            if (it.type == SharedConfig::class.java) {
                val contentType = (it.parameterizedType as ParameterizedType).actualTypeArguments[0] as Class<*>
                SharedConfig(readConfig(it.getAnnotation(Inject::class.java).name, contentType))
            } else create(it.type, components)
        }
        constructor.newInstance(*arguments.toTypedArray()).also {
            instances[type] = it
            if (it is LifeCycleHook) hooks += it
        }
    }

    /**
     * The JSON file at path under the server folder; when missing, it is written with the defaults of type.
     */
    private fun readConfig(path: String, type: Class<*>): Any {
        val file = File(server.folder, path)
        if (!file.exists()) {
            file.parentFile.mkdirs()
            file.writeText(GsonBuilder().setPrettyPrinting().create().toJson(type.getDeclaredConstructor().newInstance()))
        }
        return gsonService.gson.fromJson(file.readText(), type)
    }
}
