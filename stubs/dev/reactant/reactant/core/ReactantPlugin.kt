// Stand-in for Reactant's @ReactantPlugin: the packages in which the container looks for @Component classes.
package dev.reactant.reactant.core

@Target(AnnotationTarget.CLASS)
annotation class ReactantPlugin(vararg val servicePackages: String)
