package eu.jalvirix.cup_android.models

import com.squareup.moshi.JsonDataException
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.models.api.AuthInfo
import eu.jalvirix.cup_android.models.api.pairedVin.PairedVin
import eu.jalvirix.cup_android.models.api.user.ContextInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonModelsTest {
    private val pairedVinAdapter = ApiClient.moshi.adapter(PairedVin::class.java)

    @Test
    fun pairedVinParsesItsStringifiedParts() {
        val json = """{"VIN":"VINPAIRABLE000001","authInfo":"{\"macAddress\":\"0A:1B:2C:3D:4E:5F\",\"ssid\":\"PCM_X\",\"expirationTs\":5}","contextInfo":"{\"name\":\"Loader\",\"color\":2,\"connectionTs\":0}"}"""
        val pairedVin = pairedVinAdapter.fromJson(json)!!
        assertEquals("VINPAIRABLE000001", pairedVin.vin)
        assertEquals(AuthInfo("0A:1B:2C:3D:4E:5F", "PCM_X", null, 5), pairedVin.authInfo)
        assertEquals("Loader", pairedVin.contextInfo.name)
        assertEquals(2, pairedVin.contextInfo.color)
    }

    @Test
    fun writtenModelsReadBackAndARequiredFieldIsEnforced() {
        val authInfo = AuthInfo("0A:1B:2C:3D:4E:5F", null, "secret", 42)
        val pairedVin = PairedVin("V1", authInfo.toJson(), ContextInfo("Loader", 1, 7).toJson())
        val json = pairedVinAdapter.toJson(pairedVin)
        assertTrue(json.startsWith("{\"VIN\":\"V1\",\"authInfo\":"))
        assertEquals(pairedVin, pairedVinAdapter.fromJson(json))
        assertEquals(authInfo, pairedVinAdapter.fromJson(json)!!.authInfo)
        assertThrows(JsonDataException::class.java) { AuthInfo.getAdapter().fromJson("""{"ssid":"x","expirationTs":1}""") }
    }
}
