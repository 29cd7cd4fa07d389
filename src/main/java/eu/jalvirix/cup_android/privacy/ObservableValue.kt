/*
 * Notifies observers with the new value on every assignment, whether or not it differs; the
 * constructor value notifies no one.
 */
package eu.jalvirix.cup_android.privacy

import java.util.Observable

open class ObservableValue<T>(value: T? = null) : Observable() {
    var value: T? = value
        set(value) {
            field = value
            this.setChanged()
            this.notifyObservers(this.value)
        }
}
