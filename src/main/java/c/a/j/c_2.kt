package c.a.j

import c.a.f.d_2

// Wraps a Kotlin function as a d_2 consumer
internal class c_2<T>(private val function: (t: T) -> Any) : d_2<T> {
    /**
     * Any value the function returns is ignored after the event is passed.
     */
    override fun accept(event: T) {
        function(event)
    }
}
