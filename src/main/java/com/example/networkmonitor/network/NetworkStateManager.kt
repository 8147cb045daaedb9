/*
 * Reads connectivity and radio state through ConnectivityManager, WifiManager and TelephonyManager
 * and turns it into display strings: a network name, a speed-test icon key, Wi-Fi mode and
 * channel, a router brand, cellular band and signal text, and an operator name. The query methods
 * ask the system services again on every call and cache nothing. The only stored field is the
 * network callback, which registerNetworkCallback sets and unregisterNetworkCallback clears. The
 * SSID, cell-detail and operator lookups catch exceptions and fall back to a default label or an
 * empty string.
 */
package com.example.networkmonitor.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale

/**
 * File-level, so the companion's cellularGeneration logs under the same tag as the instance
 * methods.
 */
private const val TAG = "NetMonCell"

class NetworkStateManager(private val context: Context) {

    /**
     * Null when nothing is registered or after unregistering.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * onNetworkChanged is invoked from ConnectivityManager's callback thread. A single network
     * coming up can trigger it more than once, because onAvailable and onCapabilitiesChanged each
     * call it.
     */
    fun registerNetworkCallback(onNetworkChanged: () -> Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder().build()
        // Each call registers another callback, so calling twice delivers every change twice;
        // unregisterNetworkCallback removes the last one. The empty request matches networks with
        // default capabilities.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { onNetworkChanged() }
            override fun onLost(network: Network) { onNetworkChanged() }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) { onNetworkChanged() }
        }
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    /** 页面销毁时调用，移除 [registerNetworkCallback] 注册的回调 */
    fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a second call returns early instead of unregistering
        // the same callback twice.
        networkCallback = null
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb)
    }

    /**
     * Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network that reports
     * both Wi-Fi and cellular is named WiFi. The WiFi and Ethernet labels are the same in both
     * languages.
     */
    fun getSimpleNetworkName(isEnglish: Boolean): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return if (isEnglish) "Not Connected" else "未连接到网络"
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return if (isEnglish) "Not Connected" else "未连接到网络"

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                var ssid = ""
                // The SSID is returned wrapped in double quotes, which are stripped, so "Home"
                // becomes WiFi (Home). The <unknown ssid> placeholder or a failure yields plain
                // WiFi.
                try {
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
                } catch (e: Exception) { /* ignore */ }
                // Append the SSID when it is known
                if (ssid.isNotEmpty() && ssid != "<unknown ssid>") "WiFi ($ssid)" else "WiFi"
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                if (isEnglish) "Cellular" else "移动数据"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                "Ethernet"
            else -> if (isEnglish) "Unknown" else "未知网络"
        }
    }

    /**
     * Returns the current network type key for the speed test icon.
     * Values: "WIFI", "WIFI6", "WIFI7", "5G", "4G", "DEFAULT"
     *
     * WiFi sub-generation uses WifiInfo.getWifiStandard():
     *   AX (WiFi 6) → WIFI6  |  BE (WiFi 7) → WIFI7  |  others → WIFI
     *
     * Cellular sub-generation comes from cellularGeneration().
     */
    fun getCurrentNetTypeForSpeedTest(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives DEFAULT without reading any Wi-Fi or
        // cell details.
        val activeNetwork = cm.activeNetwork ?: return "DEFAULT"
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return "DEFAULT"

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                var result = "WIFI"
                try {
                    val wifiManager = context.applicationContext
                        .getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // A null connectionInfo gives standard 0, which falls to plain WIFI, as do 11n
                    // and 11ac.
                    val std = wifiManager.connectionInfo?.wifiStandard ?: 0
                    result = when (std) {
                        ScanResult.WIFI_STANDARD_11BE -> "WIFI7"
                        ScanResult.WIFI_STANDARD_11AX -> "WIFI6"
                        else -> "WIFI"
                    }
                    Log.d(TAG, "[SpeedIcon] WiFi standard=$std → $result")
                } catch (e: Exception) {
                    Log.w(TAG, "[SpeedIcon] WiFi standard read failed: $e")
                }
                result
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                var result = "DEFAULT"
                try {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Passing DEFAULT as the fallback means a data type that is neither LTE nor
                    // NR, with no NR cell, keeps the DEFAULT icon. Any exception also leaves
                    // DEFAULT.
                    result = cellularGeneration(tm, "DEFAULT")
                } catch (e: Exception) {
                    Log.w(TAG, "[SpeedIcon] Cellular type read failed: $e")
                }
                result
            }
            else -> "DEFAULT"
        }
    }

    /**
     * Looks only at the default network, so a Wi-Fi link that is connected but not the default
     * network reports false.
     */
    fun isWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun getCurrentSsid(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // These early returns exit the whole function inside the try, so non-Wi-Fi, an unknown
            // SSID and any failure all give an empty string.
            val activeNetwork = cm.activeNetwork ?: return ""
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return ""
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ""
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
            if (ssid.isEmpty() || ssid == "<unknown ssid>") "" else ssid
        } catch (e: Exception) {
            ""
        }
    }

    fun getRouterBrand(bssid: String?): String {
        if (bssid.isNullOrBlank() || bssid == "02:00:00:00:00:00") return "Wi-Fi"

        // Takes the first six hex digits after removing colons and uppercases them with a fixed
        // locale, so the match does not depend on the device language; for example,
        // 28:d2:44:aa:bb:cc gives 28D244.
        val macPrefix = bssid.replace(":", "").substring(0, 6).uppercase(Locale.ENGLISH)

        // Any prefix not in the table falls back to Wi-Fi, the same label as a missing address.
        return when (macPrefix) {
            "28D244", "64644A", "D461FE" -> "Xiaomi"
            "98A942", "D842F7", "FC3FFC" -> "Tozed"
            "8C34FD", "B09575", "BC3F8F", "D80D17" -> "TP-LINK"
            "70AF6A", "E4AA5D" -> "Linksys"
            "78F124", "B0D59D", "CC32E5" -> "HUAWEI"
            "0050BA", "AC9232", "FC3497" -> "ASUS"
            "00E04C" -> "Realtek"
            else -> "Wi-Fi"
        }
    }

    fun getWifiMode(info: WifiInfo): String {
        // Below API 30 every caller gets the generic 802.11. On newer versions, standards other
        // than 11n, 11ac, 11ax and 11be give Unknown.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (info.wifiStandard) {
                ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                ScanResult.WIFI_STANDARD_11N  -> "Wi-Fi 4"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                else -> "Unknown"
            }
        } else {
            "802.11"
        }
    }

    /**
     * Integer arithmetic on the frequency in MHz: 2437 gives (2437-2412)/5+1 = 6, and 5180 gives
     * (5180-5170)/5+34 = 36. Anything outside both ranges, including values above 5825, gives 未知.
     */
    fun getChannelByFrequency(freq: Int): String = when (freq) {
        in 2412..2484 -> ((freq - 2412) / 5 + 1).toString()
        in 5170..5825 -> ((freq - 5170) / 5 + 34).toString()
        else -> "未知"
    }

    /**
     * An in-range value is printed as is, so -95 stays -95. Sentinel values and anything below
     * -300 print as -- instead of a number.
     */
    private fun sanitizeDb(value: Int): String =
        if (value == CellInfo.UNAVAILABLE || value == Int.MAX_VALUE || value < -300) "--"
        else value.toString()

    /**
     * Prints one decimal using the default locale, so 12.5 stays 12.5 but some locales print a
     * comma. NaN and values outside -50..100 print --.
     */
    private fun sanitizeSinr(value: Double): String =
        if (value.isNaN() || value.isInfinite() || value < -50.0 || value > 100.0) "--"
        else String.format("%.1f", value)

    /**
     * Builds two fragments, band and signal, each with a leading space, such as " B3" and "
     * RSRP:-95dBm SINR:12.5dB", or empty when unknown. It picks one serving cell from allCellInfo
     * and reads its band from the EARFCN or NR-ARFCN. The signal comes from that cell, or for NR
     * without RSRP from an LTE anchor and SignalStrength. If there is still no signal text, the
     * first overall dBm is used. On any exception it returns whatever was filled so far.
     */
    fun getCellularDetails(tm: TelephonyManager): Pair<String, String> {
        var bandInfo   = ""
        var signalInfo = ""
        try {
            val dataNetworkType = tm.dataNetworkType
            Log.d(TAG, "=== getCellularDetails ===")
            Log.d(TAG, "dataNetworkType=$dataNetworkType  (NR=20 LTE=13)")

            val allCells = tm.allCellInfo
            Log.d(TAG, "allCellInfo count=${allCells?.size ?: "null"}")
            allCells?.forEachIndexed { i, cell ->
                Log.d(TAG, "  cell[$i] ${cell.javaClass.simpleName} isRegistered=${cell.isRegistered}")
            }

            // With no cell list, bandInfo stays empty and only the overall dBm fallback below can
            // fill signalInfo.
            if (allCells.isNullOrEmpty()) {
                Log.w(TAG, "allCellInfo is null or empty")
            } else {
                // Start from the registered cell; prefer the first NR cell whenever one is present,
                // otherwise the first LTE cell when the data network type is LTE.
                val registered = allCells.firstOrNull { it.isRegistered }
                Log.d(TAG, "serving(isRegistered)=${registered?.javaClass?.simpleName ?: "null"}")

                val hasNrCell = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    allCells.any { it is CellInfoNr }
                // Example: the cells [LTE registered, NR unregistered] pick the NR cell. With no
                // NR cell and data type LTE, the first LTE cell in the list is used even if
                // another cell is the registered one.
                val serving = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasNrCell ->
                        allCells.firstOrNull { it is CellInfoNr } ?: registered
                    dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE ->
                        allCells.firstOrNull { it is CellInfoLte } ?: registered
                    else -> registered
                }
                Log.d(TAG, "preferred=${serving?.javaClass?.simpleName ?: "null"}  hasNrCell=$hasNrCell")

                // When no cell is registered and no preferred type matched, the first listed cell
                // is used.
                val servingCell = serving ?: allCells.first()

                when (servingCell) {
                    is CellInfoLte -> {
                        val lte  = servingCell.cellSignalStrength
                        val rsrp = lte.rsrp
                        val rssnrRaw = lte.rssnr
                        // The raw value is divided by 4, so 50 becomes 12.5. The sentinel becomes
                        // NaN, which sanitizeSinr prints as --.
                        val sinrDouble = if (rssnrRaw == CellInfo.UNAVAILABLE || rssnrRaw == Int.MAX_VALUE) Double.NaN
                                         else rssnrRaw / 4.0
                        Log.d(TAG, "LTE: rsrp=$rsrp  rssnr_raw=$rssnrRaw  sinr_dB=${if (sinrDouble.isNaN()) "UNAVAILABLE" else sinrDouble}")
                        signalInfo = " RSRP:${sanitizeDb(rsrp)}dBm SINR:${sanitizeSinr(sinrDouble)}dB"
                        val earfcn = servingCell.cellIdentity.earfcn
                        // Only a few EARFCN ranges have labels: 1300 falls in 1200..1949 and gives
                        // B3, while an unlisted value such as 40000 shows as B?(40000).
                        val band = when {
                            earfcn == Int.MAX_VALUE   -> "Band:--"
                            earfcn in 0..599          -> "B1"
                            earfcn in 1200..1949      -> "B3"
                            earfcn in 2750..3449      -> "B7"
                            earfcn in 6150..6449      -> "B20"
                            else                      -> "B?($earfcn)"
                        }
                        Log.d(TAG, "LTE: earfcn=$earfcn band=$band")
                        bandInfo = " $band"
                    }
                    is CellInfoNr -> {
                        // If this cast fails, the outer catch is reached with both the band and
                        // the signal strings still empty.
                        val nr    = servingCell.cellSignalStrength as CellSignalStrengthNr
                        val ssRsrp = nr.ssRsrp
                        val ssSinrRaw = nr.ssSinr
                        val nrSinrDouble = if (ssSinrRaw == CellInfo.UNAVAILABLE || ssSinrRaw == Int.MAX_VALUE) Double.NaN
                                          else ssSinrRaw.toDouble()
                        Log.d(TAG, "NR: ssRsrp=$ssRsrp  ssSinr_raw=$ssSinrRaw  sinr_dB=${if (nrSinrDouble.isNaN()) "UNAVAILABLE" else nrSinrDouble}")
                        // Case 1: NR RSRP valid, use it directly.
                        if (ssRsrp != CellInfo.UNAVAILABLE && ssRsrp != Int.MAX_VALUE) {
                            signalInfo = " RSRP:${sanitizeDb(ssRsrp)}dBm SINR:${sanitizeSinr(nrSinrDouble)}dB"
                        } else {
                            // Case 2: NR RSRP unavailable → use an LTE (anchor) cell from allCellInfo.
                            val ltePassive = allCells.filterIsInstance<CellInfoLte>()
                            // Prefers the first LTE cell with a reported RSRP, else any LTE cell.
                            // With no LTE cell at all, the unavailable NR RSRP is kept and SINR
                            // starts as NaN.
                            val lteWithRsrp = ltePassive.firstOrNull { it.cellSignalStrength.rsrp != CellInfo.UNAVAILABLE }
                                             ?: ltePassive.firstOrNull()
                            var ssRsrpFallback = ssRsrp
                            var ssSinrFallback = Double.NaN
                            if (lteWithRsrp != null) {
                                val lteSignal = lteWithRsrp.cellSignalStrength
                                ssRsrpFallback = lteSignal.rsrp
                                val lteSinrDb = lteSignal.rssnr
                                ssSinrFallback = if (lteSinrDb == CellInfo.UNAVAILABLE || lteSinrDb == Int.MAX_VALUE) Double.NaN
                                               else lteSinrDb / 4.0
                                Log.d(TAG, "NR→LTE anchor fallback: rsrp=$ssRsrpFallback sinr=${if (ssSinrFallback.isNaN()) "UNAVAILABLE" else ssSinrFallback}")
                            }
                            // Case 3: SINR still unknown → read SignalStrength.getCellSignalStrengths(),
                            // tried in order:
                            //   3a. CellSignalStrengthNr.getSsSinr()
                            //   3b. CellSignalStrengthLte.getRssnr()
                            // RSRP is only filled in from there when it is still unavailable.
                            var ssSinr = ssSinrFallback
                            // Skipped when the anchor already supplied SINR, so in that case an
                            // unavailable anchor RSRP is not filled in from SignalStrength either.
                            if (ssSinr.isNaN() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                val ss = tm.signalStrength
                                val allStrengths = ss?.getCellSignalStrengths()
                                // 3a: NR SINR from the CellSignalStrengthNr list
                                val nrFromStrength: CellSignalStrengthNr? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && allStrengths != null)
                                    allStrengths.filterIsInstance<CellSignalStrengthNr>().firstOrNull()
                                else null
                                if (nrFromStrength != null && nrFromStrength.ssSinr != CellInfo.UNAVAILABLE && nrFromStrength.ssSinr != Int.MAX_VALUE) {
                                    ssSinr = nrFromStrength.ssSinr.toDouble()
                                    // RSRP is taken from here only while it is still
                                    // Int.MAX_VALUE, so an RSRP found on the anchor cell takes
                                    // precedence.
                                    if (ssRsrpFallback == Int.MAX_VALUE && nrFromStrength.ssRsrp != Int.MAX_VALUE) {
                                        ssRsrpFallback = nrFromStrength.ssRsrp
                                    }
                                    Log.d(TAG, "signalStrength NR fallback: rsrp=${nrFromStrength.ssRsrp} sinr=${nrFromStrength.ssSinr}")
                                } else {
                                    // 3b: LTE SINR via CellSignalStrengthLte.rssnr (4x units)
                                    val lteFromStrength = allStrengths?.filterIsInstance<CellSignalStrengthLte>()?.firstOrNull()
                                    if (lteFromStrength != null) {
                                        val rssnr = lteFromStrength.rssnr
                                        if (rssnr != CellInfo.UNAVAILABLE && rssnr != Int.MAX_VALUE) {
                                            // For example, rssnr 40 gives 10.0 dB, the same
                                            // scaling as the serving-cell LTE branch.
                                            ssSinr = rssnr / 4.0
                                            Log.d(TAG, "signalStrength LTE SINR fallback: rssnr=$rssnr → ${ssSinr}dB")
                                        }
                                        if (ssRsrpFallback == Int.MAX_VALUE && lteFromStrength.rsrp != Int.MAX_VALUE) {
                                            ssRsrpFallback = lteFromStrength.rsrp
                                        }
                                    }
                                }
                            }
                            // Example: with NR RSRP unavailable, an anchor LTE cell with rsrp -100
                            // and rssnr 48 gives " RSRP:-100dBm SINR:12.0dB".
                            signalInfo = " RSRP:${sanitizeDb(ssRsrpFallback)}dBm SINR:${sanitizeSinr(ssSinr)}dB"
                        }
                        // If this cast fails, the signal text set above is kept but the band stays
                        // empty.
                        val nrarfcn = (servingCell.cellIdentity as CellIdentityNr).nrarfcn
                        // For example, 633000 lies in 627000..647400 and gives n78; values outside
                        // all four ranges show as n?(value).
                        val band = when {
                            nrarfcn == Int.MAX_VALUE       -> "Band:--"
                            nrarfcn in 151600..160600      -> "n1"
                            nrarfcn in 361000..376000      -> "n3"
                            nrarfcn in 499200..537999      -> "n41"
                            nrarfcn in 627000..647400      -> "n78"
                            else                           -> "n?($nrarfcn)"
                        }
                        Log.d(TAG, "NR: nrarfcn=$nrarfcn → band=$band")
                        bandInfo = " $band"
                    }
                    else -> Log.w(TAG, "Unhandled cell type: ${servingCell.javaClass.simpleName}")
                }
            }

            // Fallback: no signal info yet, use the overall signal strength
            if (signalInfo.isBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Runs only when no cell produced signal text, for example after an empty cell
                // list or an unhandled cell type. It uses the dBm of whichever entry
                // getCellSignalStrengths lists first.
                val ss = tm.signalStrength
                val sigDbm = ss?.getCellSignalStrengths()?.firstOrNull()?.dbm
                Log.d(TAG, "Fallback signalStrength dbm=$sigDbm")
                if (sigDbm != null && sigDbm != Int.MAX_VALUE) signalInfo = " dBm:$sigDbm"
            }

            Log.d(TAG, "Result: bandInfo='$bandInfo'  signalInfo='$signalInfo'")
        } catch (e: Exception) {
            // Any exception, including a SecurityException from the telephony reads, is logged,
            // and the partial result is returned.
            Log.e(TAG, "getCellularDetails exception: $e")
        }
        return Pair(bandInfo, signalInfo)
    }

    fun getCellularOperatorName(isEnglish: Boolean): String {
        val fallback = if (isEnglish) "Cellular" else "移动网络"
        return try {
            var tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Switches to the manager of the active data subscription when that id is valid, so
            // with two SIMs the name follows the one used for data.
            val subId = SubscriptionManager.getActiveDataSubscriptionId()
            if (SubscriptionManager.isValidSubscriptionId(subId)) tm = tm.createForSubscriptionId(subId)
            
            // A non-blank operator name is used as is. Otherwise the numeric operator code is
            // matched against a fixed table, and unknown codes or any exception give the localised
            // fallback.
            val carrierName = tm.networkOperatorName?.trim().orEmpty()
            if (carrierName.isNotBlank()) {
                carrierName
            } else {
                when (tm.networkOperator?.trim().orEmpty()) {
                    "46000", "46002", "46004", "46007", "46008", "46013" -> "中国移动"
                    "46001", "46006", "46009", "46010"                    -> "中国联通"
                    "46003", "46005", "46011", "46012"                    -> "中国电信"
                    else                                                   -> fallback
                }
            }
        } catch (e: Exception) { fallback }
    }

    companion object {
        /**
         * Maps the data network type and the presence of an NR cell to a generation label:
         * NR cell present or dataNetworkType==20 → "5G", dataNetworkType==13 → "4G",
         * anything else → fallback.
         */
        fun cellularGeneration(tm: TelephonyManager, fallback: String): String {
            val dataNetworkType = tm.dataNetworkType
            // Below API 29 only the data type counts. Example: data type 13 with an NR cell in the
            // list gives 5G, not 4G.
            val hasNrCell = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                tm.allCellInfo?.any { it is CellInfoNr } == true
            val gen = when {
                dataNetworkType == TelephonyManager.NETWORK_TYPE_NR || hasNrCell -> "5G"
                dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE             -> "4G"
                else                                                             -> fallback
            }
            Log.d(TAG, "[CellGen] dataNetworkType=$dataNetworkType hasNrCell=$hasNrCell → $gen")
            return gen
        }
    }
}
