// Stand-in for Reactant's @Component: a class the container creates once and injects where it is asked for.
package dev.reactant.reactant.core.component

@Target(AnnotationTarget.CLASS)
annotation class Component
