// Stand-in for Reactant's LifeCycleHook: what the container calls on a component as it starts, saves and stops.
package dev.reactant.reactant.core.component.lifecycle

interface LifeCycleHook {
    fun onEnable() {}

    fun onSave() {}

    fun onDisable() {}
}
