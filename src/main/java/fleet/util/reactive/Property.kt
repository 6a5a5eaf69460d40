/*
 * Builds properties that derive their values from other properties. Each mapping helper computes
 * its first value eagerly from the sources' current values and then subscribes under the
 * receiver's lifetime to push later changes into a mutable result. Multi-source maps nest view
 * subscriptions, so inner subscriptions are re-created under a fresh inner lifetime each time an
 * outer source changes. Flat maps give each inner property its own sequential lifetime, which the
 * next outer value replaces.
 */
package fleet.util.reactive

import fleet.util.lifetimes.Lifetime
import fleet.util.lifetimes.Lifetimed
import fleet.util.logging.KLoggers

private val log = KLoggers.logger()

fun <T> property(value: T): Property<T> = Property.create(value)

fun <T> mutableProperty(value: T): MutableProperty<T> = Property.createMutable(value)

fun <T> MutableProperty<T>.setter(): (T) -> Unit =
    { value = it }

@Suppress("UNCHECKED_CAST")
fun <T> Property<T>?.wrap(): Property<T> = this ?: NULL_PROPERTY as Property<T>

/**
 * Unlike the no-argument form, each null receiver gets its own new mutable property holding
 * defaultValue.
 */
fun <T> Property<T>?.wrap(defaultValue: T) : Property<T> = this ?: mutableProperty(defaultValue)

val NULL_PROPERTY: Property<Any?> = mutableProperty(null)

fun <T, U> Lifetimed.map(p: Property<T>, calc: (T) -> U): Property<U> =
    mapMutable(p, calc)

fun <T, U> Lifetimed.mapMutable(p: Property<T>, calc: (T) -> U): MutableProperty<U> {
    val property: MutableProperty<U> = Property.createMutable(calc(p.value))
    // the current value is already computed, only follow later changes
    p.skip(1).forEach(lifetime) {
        property.value = calc(it)
    }
    return property
}

fun <T1, T2, U> Lifetimed.map(
    p1: Property<T1>,
    p2: Property<T2>,
    calc: (T1, T2) -> U
): Property<U> =
    mapMutable(p1, p2, calc)

fun <T1, T2, T3, U> Lifetimed.map(
    p1: Property<T1>,
    p2: Property<T2>,
    p3: Property<T3>,
    calc: (T1, T2, T3) -> U
): Property<U> {
    // the initial notification carries the already computed value
    var firstChange = true
    val property: MutableProperty<U> = Property.createMutable(calc(p1.value, p2.value, p3.value))
    // When p1 changes, view ends the old p2 and p3 subscriptions and re-subscribes, so calc always
    // sees the latest p1Value captured here.
    p1.view(lifetime) { lt, p1Value ->
        p2.view(lt) { p2lt, p2Value ->
            p3.forEach(p2lt) { p3Value ->
                when (firstChange) {
                    true -> firstChange = false
                    else -> property.value = calc(p1Value, p2Value, p3Value)
                }
            }
        }
    }
    return property

}

fun <T, U> Lifetimed.seqMap(p: Property<T>, calc: (Lifetimed, T) -> U): Property<U> {
    // Each new value takes the next sequential lifetime, which ends the previous one, so anything
    // calc attaches lasts only until p changes again.
    val childSequence = SequentialLifetimes(lifetime)
    return map(p) { value ->
        calc(childSequence.next(), value)
    }
}

fun <T1, T2, U> Lifetimed.mapTo(p1: Property<T1>, p2: Property<T2>, result: MutableProperty<U>, calc: (T1, T2) -> U) {
    // There is no first-change skip here, so result is written at once with the current values.
    p1.view(lifetime) { lt, p1Value ->
        p2.forEach(lt) { p2Value ->
            result.value = calc(p1Value, p2Value)
        }
    }
}

fun <T1, T2, U> Lifetimed.mapMutable(p1: Property<T1>, p2: Property<T2>, calc: (T1, T2) -> U): MutableProperty<U> {
    // the initial notification carries the already computed value
    var firstChange = true
    val property: MutableProperty<U> = Property.createMutable(calc(p1.value, p2.value))
    p1.view(lifetime) { lt, p1Value ->
        p2.forEach(lt) { p2Value ->
            when (firstChange) {
                true -> firstChange = false
                else -> property.value = calc(p1Value, p2Value)
            }
        }
    }
    return property

}

fun <T, U> Lifetimed.seqFlatMap(p: Property<T>, calc: Lifetimed.(T) -> Property<U>): Property<U> {

    // A terminated lifetime cannot hold subscriptions, so the inner property is returned as is and
    // never tracks later changes of p.
    if (lifetime.isTerminated()) {
        return calc(lifetime, p.value)
    } else {
        val subLifetimes = SequentialLifetimes(lifetime)
        var lt = subLifetimes.next()
        val first = calc(lt, p.value)
        var isFirst = true
        val property: MutableProperty<U> = Property.createMutable(first.value)
        // The first notification reuses first rather than calling calc twice. For example, when p
        // goes from a to b, calc(a) is reused, then b ends a's lifetime and calc runs with a new
        // lifetime and b.
        p.forEach(lifetime) { value ->
            val res = when (isFirst) {
                true -> {
                    isFirst = false
                    first
                }
                false -> {
                    lt = subLifetimes.next()
                    calc(lt, value)
                }
            }
            res.forEach(lt) { resValue ->
                if (!lt.isTerminated()) {
                    property.value = resValue
                }
            }
        }
        return property
    }
}

fun <T, U> Lifetimed.flatMap(p: Property<T>, calc: (T) -> Property<U>): Property<U> =
    seqFlatMap(p) { calc(it) }

fun <T> Lifetimed.flatten(p: Property<Property<T>>): Property<T> =
    flatMap(p) { it }

fun <T, U> Lifetimed.mapTo(p: Property<T>, result: MutableProperty<U>, calc: (T) -> U) {
    p.view(lifetime) { _, v ->
        result.value = calc(v)
    }
}

fun <T> Lifetimed.listMap(pList: List<Property<T>>): Property<List<T>> {
    // An empty list gives a property holding an empty list that never changes.
    val ret = Property.createMutable(pList.map { it.value })
    pList.forEach { p ->
        p.skip(1).forEach(lifetime) {
            // Any element's change rebuilds the whole list from every element's current value.
            ret.value = pList.map { it.value }
        }
    }
    return ret
}

fun <T> Source<T>.toProperty(lifetime: Lifetime, initialValue: T): Property<T> {
    // initialValue is kept until the source emits its first value.
    val p = mutableProperty(initialValue)
    forEach(lifetime) { p.value = it }
    return p
}
