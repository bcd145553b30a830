/*
 * Suspends until the deferred decision completes and returns its boolean.
 */
package emu.x360mobile.controller

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitLocalDecision(decision: CompletableDeferred<Boolean>): Boolean = decision.await()
