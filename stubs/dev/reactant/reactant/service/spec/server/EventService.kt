// Stand-in for Reactant's EventService: Bukkit events as Observables, each fed by a listener in the event's HandlerList.
package dev.reactant.reactant.service.spec.server

import io.reactivex.rxjava3.core.Observable
import org.bukkit.event.Event
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

class EventService {
    private val registered = CopyOnWriteArrayList<Pair<HandlerList, HandlerList.Listener>>()

    operator fun invoke(registering: EventService.() -> Unit) = registering()

    // No event of the stand-in server can be cancelled, so ignoreCancelled filters nothing.
    fun <T : Event> on(eventClass: KClass<T>, ignoreCancelled: Boolean = false, priority: EventPriority = EventPriority.NORMAL): Observable<T> =
        Observable.create { emitter ->
            val handlers = eventClass.java.getMethod("getHandlerList").invoke(null) as HandlerList
            val listener = HandlerList.Listener(priority) { emitter.onNext(eventClass.java.cast(it)) }
            handlers.register(listener)
            registered += handlers to listener
            emitter.setCancellable { handlers.unregister(listener) }
        }

    fun <T : Event> KClass<T>.observable(ignoreCancelled: Boolean = false, priority: EventPriority = EventPriority.NORMAL) =
        on(this, ignoreCancelled, priority)

    internal fun unregisterAll() = registered.forEach { (handlers, listener) -> handlers.unregister(listener) }
}
