// Stand-in for Reactant's @Inject: names what a constructor parameter gets, here the path of a SharedConfig file.
package dev.reactant.reactant.core.dependency.injection

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class Inject(val name: String = "")
