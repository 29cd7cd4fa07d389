/*
 * Reads and writes Info as a JSON object of three nested sections, handing each section to the
 * adapter Moshi returns for its type. Reading walks the keys once, skips unknown ones and builds
 * Info after the closing brace. Writing emits pcmInfo, antennaInfo and fotaInfo in that order. The
 * option indices 0 to 2 must line up with the when branches.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InfoJsonAdapter(moshi: Moshi) : JsonAdapter<Info>() {

    private val options: JsonReader.Options = JsonReader.Options.of("pcmInfo", "antennaInfo", "fotaInfo")
    /**
     * These lookups run once per adapter instance, so every decode reuses the same nested
     * adapters.
     */
    private val nullablePcmInfoAdapter: JsonAdapter<PcmInfo?> = moshi.adapter(PcmInfo::class.java, emptySet(), "pcmInfo")
    private val nullableAntennaInfoAdapter: JsonAdapter<AntennaInfo?> = moshi.adapter(AntennaInfo::class.java, emptySet(), "antennaInfo")
    private val nullableFotaInfoAdapter: JsonAdapter<FotaInfo?> = moshi.adapter(FotaInfo::class.java, emptySet(), "fotaInfo")

    /**
     * 26 is the length of "GeneratedJsonAdapter(Info)": 21 + 4 + 1.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Info").append(')')
    }

    override fun fromJson(reader: JsonReader): Info {
        reader.beginObject()
        var pcmInfo: PcmInfo? = null
        var antennaInfo: AntennaInfo? = null
        var fotaInfo: FotaInfo? = null
        // A section missing from the input stays null. The when needs no else, because selectName
        // returns only -1 or an index from 0 to 2 here.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> pcmInfo = nullablePcmInfoAdapter.fromJson(reader)
                1 -> antennaInfo = nullableAntennaInfoAdapter.fromJson(reader)
                2 -> fotaInfo = nullableFotaInfoAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return Info(
            pcmInfo = pcmInfo,
            antennaInfo = antennaInfo,
            fotaInfo = fotaInfo
        )
    }

    override fun toJson(writer: JsonWriter, info: Info?) {
        if (info == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pcmInfo")
        nullablePcmInfoAdapter.toJson(writer, info.pcmInfo)
        writer.name("antennaInfo")
        nullableAntennaInfoAdapter.toJson(writer, info.antennaInfo)
        writer.name("fotaInfo")
        nullableFotaInfoAdapter.toJson(writer, info.fotaInfo)
        writer.endObject()
    }
}
