/*
 * Renders one page of diagnostic rows for a single DiagnosticInfoType. The type comes from the
 * arguments written by newInstance and must be assigned in onCreateView before the lazy fields
 * list is first read. For each row, the view builds a label column and a value column and records
 * the row-to-value view mapping in valueViews. The observer on the parent's infoLiveData then
 * picks the sub-object matching the type, reads each row through its accessor, and writes the
 * result into the mapped view. A missing object or value shows as "---".
 */
package eu.jalvirix.cup_android.ui.vei.info

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.channels.DiagnosticInfoType
import eu.jalvirix.cup_android.channels.VeiInfoRow
import eu.jalvirix.cup_android.models.vei.Info
import eu.jalvirix.cup_android.privacy.LocaleHelper
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.isInPortrait
import eu.jalvirix.cup_android.ui.BaseFragment
import eu.jalvirix.cup_android.view_model.VEIViewModel

/**
 * Fragment for showing the VEI information.
 */
class InfoFragment : BaseFragment() {

    companion object {
        private const val ARG_VEI_TYPE = "vei.InfoFragment.ARG_VEI_TYPE"

        /**
         * The type goes into the arguments Bundle as a Serializable, so it is still available when
         * the fragment manager recreates the fragment.
         */
        fun newInstance(type: DiagnosticInfoType) = InfoFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_VEI_TYPE, type)
            }
        }
    }

    /* The type of information */
    private lateinit var type: DiagnosticInfoType

    /* XML root view */
    private lateinit var rootView: View
    private lateinit var labelsView: LinearLayout
    private lateinit var valuesView: LinearLayout

    /**
     * Entries are filled in onCreateView and read by the observer. A row with no entry is skipped
     * by the safe call, and a recreated view overwrites the old entry for the same row key.
     */
    private val valueViews = HashMap<VeiInfoRow, TextView>()

    /**
     * The ViewModel is scoped to the parent fragment, so it is the same instance
     * VehicleInfoSectionFragment creates with ViewModelProvider(this). requireParentFragment
     * throws if this fragment is not hosted inside another fragment.
     */
    private val viewModel: VEIViewModel by lazy {
        ViewModelProvider(requireParentFragment()).get(VEIViewModel::class.java)
    }
    /**
     * Array order is display order, top to bottom. Each branch's element type must match the cast
     * used for the same type in the observer, otherwise a ClassCastException is thrown. The first
     * read happens in onCreateView after type is set, and the result is then cached.
     */
    private val fields: Array<out VeiInfoRow> by lazy {
        when (type) {
            DiagnosticInfoType.PCM_INFO -> arrayOf<VeiInfoRow.PcmRow>(
                    VeiInfoRow.PcmRow.PcmSerialRow,
                    VeiInfoRow.PcmRow.PcmPartNumberRow,
                    VeiInfoRow.PcmRow.PcmVinRow,
                    VeiInfoRow.PcmRow.PcmBundleRow
            )
            DiagnosticInfoType.GPS_INFO -> arrayOf<VeiInfoRow.GpsRow>(
                    VeiInfoRow.GpsRow.GpsAntennaStatusRow,
                    VeiInfoRow.GpsRow.GpsLatitudeRow,
                    VeiInfoRow.GpsRow.GpsLongitudeRow,
                    VeiInfoRow.GpsRow.GpsAltitudeRow,
                    VeiInfoRow.GpsRow.GpsSpeedRow,
                    VeiInfoRow.GpsRow.GpsDirectionRow,
                    VeiInfoRow.GpsRow.GpsFixTypeRow,
                    VeiInfoRow.GpsRow.GpsSatellitesRow,
                    VeiInfoRow.GpsRow.GpsTimestampRow
            )
            DiagnosticInfoType.MODEM_INFO -> arrayOf<VeiInfoRow.ModemRow>(
                    VeiInfoRow.ModemRow.ModemAntennaStatusRow,
                    VeiInfoRow.ModemRow.ModemOperatorRow,
                    VeiInfoRow.ModemRow.ModemConnectionStatusRow,
                    VeiInfoRow.ModemRow.ModemSignalStrengthRow
            )
            DiagnosticInfoType.BLUETOOTH_INFO -> arrayOf<VeiInfoRow.BluetoothRow>(
                    VeiInfoRow.BluetoothRow.BluetoothAntennaStatusRow,
                    VeiInfoRow.BluetoothRow.BluetoothMacAddressRow,
                    VeiInfoRow.BluetoothRow.BluetoothAliasRow,
                    VeiInfoRow.BluetoothRow.BluetoothConnectionStatusRow,
                    VeiInfoRow.BluetoothRow.BluetoothConnectedDevicesRow
            )
            DiagnosticInfoType.WIFI_INFO -> arrayOf<VeiInfoRow.WifiRow>(
                    VeiInfoRow.WifiRow.WifiAntennaStatusRow,
                    VeiInfoRow.WifiRow.WifiSsidRow
            )
            DiagnosticInfoType.FOTA_INFO -> arrayOf<VeiInfoRow.FotaRow>(
                    VeiInfoRow.FotaRow.FotaStatusRow,
                    VeiInfoRow.FotaRow.FotaLastUpdatedRow
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.infoLiveData.observe(this, object : Observer<Info?> {
            override fun onChanged(info: Info?) {
                // A null Info leaves whatever text is already shown.
                if (info == null) return

                for (field in fields) {
                    // Every branch yields null when its sub-object is absent; for example, a null
                    // antennaInfo gives null for GPS, modem, Bluetooth and WiFi alike. That null
                    // then becomes "---".
                    val string: String? = when (type) {
                        DiagnosticInfoType.PCM_INFO -> info.pcmInfo?.let { (field as VeiInfoRow.PcmRow).accessor.get(it) }
                        DiagnosticInfoType.GPS_INFO -> info.antennaInfo?.gpsInfo?.let { (field as VeiInfoRow.GpsRow).accessor.get(it) }
                        DiagnosticInfoType.MODEM_INFO -> info.antennaInfo?.modemInfo?.let { (field as VeiInfoRow.ModemRow).accessor.get(it) }
                        DiagnosticInfoType.BLUETOOTH_INFO -> info.antennaInfo?.bluetoothInfo?.let { (field as VeiInfoRow.BluetoothRow).accessor.get(it) }
                        DiagnosticInfoType.WIFI_INFO -> info.antennaInfo?.wifiInfo?.let { (field as VeiInfoRow.WifiRow).accessor.get(it) }
                        DiagnosticInfoType.FOTA_INFO -> info.fotaInfo?.let { (field as VeiInfoRow.FotaRow).accessor.get(it) }
                    }
                    valueViews[field]?.text = string ?: "---"
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The first enum constant is the fallback when the argument is missing or is not a
        // DiagnosticInfoType.
        type = arguments?.getSerializable(ARG_VEI_TYPE) as? DiagnosticInfoType ?: DiagnosticInfoType.values()[0]

        rootView = inflater.inflate(R.layout.fragment_vei_info, container, false)
        this.labelsView = rootView.findViewById(ViewIds.labels)
        this.valuesView = rootView.findViewById(ViewIds.values)

        /* Generate views for all fields */
        fields.forEach {
            labelsView.addView(createLabelView(it))

            // The placeholder matches the observer's fallback text until the first Info arrives.
            val valueView = createValueView("---")
            valueViews[it] = valueView
            valuesView.addView(valueView)
        }

        // If the fragment has no context, context? yields null and the title text is cleared.
        rootView.findViewById<TextView>(ViewIds.page_title).text = context?.getString(when (type) {
            DiagnosticInfoType.PCM_INFO -> R.string.vei_section_pcm_info
            DiagnosticInfoType.GPS_INFO -> R.string.vei_section_gps_info
            DiagnosticInfoType.MODEM_INFO -> R.string.vei_section_modem_info
            DiagnosticInfoType.BLUETOOTH_INFO -> R.string.vei_section_bt_info
            DiagnosticInfoType.WIFI_INFO -> R.string.vei_section_wifi_info
            DiagnosticInfoType.FOTA_INFO -> R.string.vei_section_fota
        })

        /* Set the icon */
        rootView.findViewById<ImageView>(ViewIds.img).setImageResource(when (type) {
            DiagnosticInfoType.PCM_INFO -> R.drawable.vei_tb
            DiagnosticInfoType.GPS_INFO -> R.drawable.vei_gps
            DiagnosticInfoType.MODEM_INFO -> R.drawable.vei_modem
            DiagnosticInfoType.BLUETOOTH_INFO -> R.drawable.vei_bt
            DiagnosticInfoType.WIFI_INFO -> R.drawable.vei_wifi
            DiagnosticInfoType.FOTA_INFO -> R.drawable.vei_fota
        })

        return rootView
    }

    /**
     * Lint is silenced because the label is built by concatenation: the translated string followed
     * by a colon.
     */
    @SuppressLint("SetTextI18n")
    private fun createLabelView(row: VeiInfoRow): TextView = TextView(context).apply {
        /* Set the label */
        text = "${getAppString(row.resId)}:"

        setTextColor(ContextCompat.getColor(context, R.color.grey))
        gravity = Gravity.END

        /* Add padding */
        val padding = LocaleHelper.dpToPx(if (context.isInPortrait()) 8f else 4f).toInt()
        setPadding(0, padding, padding, 0)

        maxLines = 1
        setSingleLine(true)

        // Labels stay on one line and are cut with an ellipsis at the end.
        ellipsize = TextUtils.TruncateAt.END

        // getDimension already returns pixels, hence COMPLEX_UNIT_PX. Labels and values use the
        // same dimension, so both columns share one text size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.vei_value_size))
    }

    private fun createValueView(value: String): TextView = TextView(context).apply {
        text = value
        setTextColor(ContextCompat.getColor(context, R.color.black))

        /* Add padding */
        val padding = LocaleHelper.dpToPx(if (context.isInPortrait()) 8f else 4f).toInt()

        // A repeat limit of -1 loops the marquee indefinitely. The marquee only scrolls while the
        // view is selected, which is why isSelected is set to true.
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        setHorizontallyScrolling(true)

        isSelected = true
        setSingleLine(true)

        // Full width gives the marquee the whole column to scroll within.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Here the padding goes on the left and top, the mirror of the label's right padding, so
        // the two columns are spaced apart.
        setPadding(padding, padding, 0, 0)

        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.vei_value_size))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
