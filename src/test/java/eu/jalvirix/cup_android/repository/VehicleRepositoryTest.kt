package eu.jalvirix.cup_android.repository

import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.data_storage.Db
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.models.api.AuthInfo
import eu.jalvirix.cup_android.protocol.ThemeColor
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class VehicleRepositoryTest {
    private val dao get() = Db.database.vehicleDao()
    private fun localVins() = await { dao.getAllVehicles() }.map { it.vin }.sorted()

    private fun signInAndLoad(email: String) {
        signIn(email)
        // The signed-in user is read from the LiveData the main screen observes.
        UserRepository.loggedUserLiveData.observeForever { }
        await { UserRepository.getUserInfo() }
        waitFor { UserRepository.loggedUserLiveData.value?.email == email }
    }

    private fun fetch() {
        var done = false
        VehicleRepository.fetchFromRemote { done = true }
        waitFor { done }
    }

    @Before
    fun setUp() {
        startStandIns()
        // As in the app, where the main screen's view model reaches it first, on the main thread.
        MpmNetwork.connectedDevice
        await { dao.deleteAllVehicles() }
        signInAndLoad("tech@example.com")
    }

    @Test
    fun pairedVinsSyncIntoRoomAndAnEmptyListClearsIt() {
        fetch()
        assertEquals(listOf("VINPAIRABLE000002"), localVins())
        assertEquals("Loader 2", await { dao.getAllVehicles() }.single().name)

        Backend.addPairedVin("tech@example.com", "VINPAIRABLE000001", "Loader 1")
        fetch()
        assertEquals(listOf("VINPAIRABLE000001", "VINPAIRABLE000002"), localVins())

        Backend.addUser("empty@example.com", "Empty-pass1")
        signInAndLoad("empty@example.com")
        fetch()
        assertEquals(emptyList<String>(), localVins())
    }

    @Test
    fun addedVehicleIsUpdatedAndDeletedOnBothSides() {
        val vehicle = Vehicle("VINPAIRABLE000001", AuthInfo(Backend.GATEWAY_MAC, "PCM_X", "pw", 0))
        var added: Boolean? = null
        VehicleRepository.addVehicle(vehicle) { added = it }
        waitFor { added != null }
        assertEquals(true, added)
        assertEquals(listOf("VINPAIRABLE000001"), localVins())

        vehicle.name = "Harvester"
        vehicle.color = ThemeColor.C4
        VehicleRepository.update(vehicle, true, null)
        waitFor { await { dao.getAllVehicles() }.single().name == "Harvester" }
        val stored = Backend.pairedVins("tech@example.com").single { it["VIN"] == "VINPAIRABLE000001" }
        assertEquals(true, (stored["contextInfo"] as String).contains("\"name\":\"Harvester\",\"color\":3"))

        VehicleRepository.deleteVehicle(vehicle, null)
        waitFor { localVins().isEmpty() }
        assertEquals(listOf("VINPAIRABLE000002"), Backend.pairedVins("tech@example.com").map { it["VIN"] })
    }
}
