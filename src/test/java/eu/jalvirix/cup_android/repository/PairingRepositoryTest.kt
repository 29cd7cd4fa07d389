package eu.jalvirix.cup_android.repository

import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.protocol.pairing.PairingStatus
import eu.jalvirix.cup_android.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

@RunWith(RobolectricTestRunner::class)
class PairingRepositoryTest {
    @Before
    fun setUp() = startStandIns()

    @Test
    fun operationRunsFromCheckToCompletionAndStops() {
        val vin = "VINPAIRABLE000001"
        assertEquals(204, await { PairingRepository.cancelOperation(vin) }.code())
        val operationId = await { PairingRepository.createOperation(vin) }.body()!!.operationId
        val statuses = (1..3).map { await { PairingRepository.startPairing(vin, operationId) }.body()!!.status }
        assertEquals(listOf(PairingStatus.SENT_TO_DEVICE, PairingStatus.DEVICE_READY_TO_PAIR, PairingStatus.COMPLETED), statuses)
        assertEquals(Backend.GATEWAY_MAC, await { PairingRepository.startPairing(vin, operationId) }.body()!!.authInfo!!
            .let { Regex("macAddress\\W+([0-9A-F:]+)").find(it)!!.groupValues[1] })

        await { PairingRepository.stopPairing(vin, operationId) }
        assertNull(Backend.operationStatus(operationId))
    }

    @Test
    fun checkOnlineTellsOfflineAndUnknownVehicles() {
        assertEquals(406, await { PairingRepository.cancelOperation("VINOFFLINE0000001") }.code())
        assertEquals(409, await { PairingRepository.cancelOperation("NOTAVIN0000000000") }.code())
    }
}
