package fleet.util.reactive

import fleet.util.lifetimes.Lifetime

/**
 * Notifies its handlers of values until their lifetime ends.
 */
fun interface Source<out T> {
    fun forEach(lifetime: Lifetime, handler: (T) -> Unit)
}

/**
 * The same source without its first [n] notifications to each handler.
 */
fun <T> Source<T>.skip(n: Int): Source<T> = Source { lifetime, handler ->
    var left = n
    forEach(lifetime) { if (left > 0) left-- else handler(it) }
}

/**
 * Like forEach, but each value gets its own lifetime, nested in [lifetime] and ended when the next
 * value comes.
 */
fun <T> Source<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val lifetimes = SequentialLifetimes(lifetime)
    forEach(lifetime) { handler(lifetimes.next(), it) }
}
