package c.a.j

import io.reactivex.functions.Consumer

// Wraps a Kotlin function as a Consumer
internal class c_2<T>(private val function: (t: T) -> Any) : Consumer<T> {
    /**
     * Any value the function returns is ignored after the event is passed.
     */
    override fun accept(event: T) {
        function(event)
    }
}
