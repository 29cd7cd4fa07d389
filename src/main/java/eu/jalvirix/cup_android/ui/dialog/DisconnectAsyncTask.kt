/*
 * Stateless function object passed to Anko's doAsync; it ignores its receiver and only calls
 * MpmNetwork.disconnect.
 */
package eu.jalvirix.cup_android.ui.dialog

import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.ui.widgets.CupButton
import org.jetbrains.anko.AnkoAsyncContext

// Disconnects from the vehicle in the background.
object DisconnectAsyncTask : (AnkoAsyncContext<CupButton>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<CupButton>) {
        MpmNetwork.disconnect()
    }
}
