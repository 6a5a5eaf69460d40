package fleet.util.reactive

import fleet.util.lifetimes.Lifetime

/**
 * Gives lifetimes nested in [lifetime], one at a time: each [next] ends the one given before.
 */
class SequentialLifetimes(private val lifetime: Lifetime) {
    private var current: Lifetime? = null

    fun next(): Lifetime {
        current?.terminate()
        return lifetime.nested().also { current = it }
    }
}
