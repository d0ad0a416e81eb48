/*
 * Declares a lifecycle component that overrides none of its hooks.
 */
package io.github.torletix.dbsync.module.service

import dev.reactant.reactant.core.component.Component
import dev.reactant.reactant.core.component.lifecycle.LifeCycleHook

@Component
class StacktraceLoggerService : LifeCycleHook
