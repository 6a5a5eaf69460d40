package fleet.util.reactive

import fleet.util.lifetimes.Lifetime

/**
 * A source with a current [value]: forEach calls the handler at once with it, then on each change.
 */
interface Property<out T> : Source<T> {
    val value: T

    companion object {
        fun <T> create(value: T): Property<T> = createMutable(value)

        fun <T> createMutable(value: T): MutableProperty<T> = PropertyImpl(value)
    }
}

/**
 * A property whose value can be set; setting it tells its followers.
 */
interface MutableProperty<T> : Property<T> {
    override var value: T
}

private class PropertyImpl<T>(initial: T) : MutableProperty<T> {
    private val handlers = ArrayList<(T) -> Unit>()

    override var value: T = initial
        set(value) {
            field = value
            handlers.toList().forEach { it(value) }
        }

    override fun forEach(lifetime: Lifetime, handler: (T) -> Unit) {
        if (lifetime.isTerminated()) return
        // a handler whose lifetime ends while others are told is not told any more
        val follower: (T) -> Unit = { if (!lifetime.isTerminated()) handler(it) }
        handlers.add(follower)
        lifetime.add { handlers.remove(follower) }
        handler(value)
    }
}
