package fleet.util.lifetimes

/**
 * Something that lives as long as its [lifetime].
 */
interface Lifetimed {
    val lifetime: Lifetime
}
