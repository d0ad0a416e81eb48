// Stand-in for Reactant's SharedConfig: a config file's content, as the container read it.
package dev.reactant.reactant.extra.config.type

class SharedConfig<T>(val content: T)
