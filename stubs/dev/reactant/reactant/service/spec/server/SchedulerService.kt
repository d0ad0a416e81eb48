// Stand-in for Reactant's SchedulerService: Observables that emit on the server main thread, counted in ticks.
package dev.reactant.reactant.service.spec.server

import io.reactivex.rxjava3.core.Observable
import org.bukkit.scheduler.BukkitScheduler

class SchedulerService(private val scheduler: BukkitScheduler) {
    fun interval(ticks: Long): Observable<Long> = ticks(ticks, ticks)

    /**
     * Emits once, after ticks, then completes.
     */
    fun timer(ticks: Long): Observable<Long> = ticks(ticks, 0)

    private fun ticks(delay: Long, period: Long) = Observable.create<Long> { emitter ->
        var count = 0L
        val cancel = scheduler.schedule(delay, period) {
            emitter.onNext(count++)
            if (period == 0L) emitter.onComplete()
        }
        emitter.setCancellable(cancel)
    }
}
