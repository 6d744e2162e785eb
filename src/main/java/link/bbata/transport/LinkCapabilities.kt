/*
 * Reads the device's Bluetooth LE, Wi-Fi Aware, Wi-Fi Direct and active-network state once through
 * the factory in the companion object and freezes it as flags. All the link choices are made from
 * those flags. advertised() builds the token list sent to a peer, and negotiate() keeps only the
 * tokens the peer also lists, then picks by BulkLink entry order. Call of() again to see changed
 * conditions.
 */
package link.bbata.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager

/**
 * 이 기기가 지금 쓸 수 있는 링크. 상대와 교환해 양쪽에 공통된 가장 빠른 대용량 링크를 고른다.
 */
class LinkCapabilities private constructor(
    val bleAvailable: Boolean,
    val bleExtendedAdv: Boolean,
    val bleCodedPhy: Boolean,
    val bleOffloadedFilter: Boolean,
    val wifiAwareFeature: Boolean,
    val wifiAwareAvailableNow: Boolean,
    val wifiDirect: Boolean,
    val onWifi: Boolean,
    /** WifiManager 를 얻을 수 있으면 true. */
    val localOnlyHotspot: Boolean,
) {
    /** 이 기기에서 BLE 상태와 별개로 먼저 시도할 대용량 링크. */
    fun bestBulkLink(): BulkLink = when {
        // Aware needs both the hardware feature and current availability, so a device with Aware
        // hardware that is unavailable right now falls through to LAN.
        wifiAwareFeature && wifiAwareAvailableNow -> BulkLink.WIFI_AWARE
        onWifi -> BulkLink.LAN
        wifiDirect -> BulkLink.WIFI_DIRECT
        else -> BulkLink.BLE_ONLY
    }

    /** 광고할 링크 토큰 — LAN 을 먼저, BLE_ONLY 는 항상 포함. */
    fun advertised() = buildList {
        // LAN is listed before WIFI_AWARE here, unlike bestBulkLink, but negotiate ranks by enum
        // entry order, so this list order does not affect its choice.
        if (onWifi) add(BulkLink.LAN.name)
        if (wifiAwareFeature && wifiAwareAvailableNow) add(BulkLink.WIFI_AWARE.name)
        if (wifiDirect) add(BulkLink.WIFI_DIRECT.name)
        add(BulkLink.BLE_ONLY.name)
    }

    /** 상대 광고([peerLinks])와 ∩(공통)하고 우리 선호 순서([BulkLink] 정의 순서)로 최선을 고른다. */
    fun negotiate(peerLinks: List<String>): BulkLink {
        val mine = advertised()
        // Example: mine [LAN, BLE_ONLY] and peer [WIFI_DIRECT, BLE_ONLY] give common [BLE_ONLY].
        // Peer tokens we did not advertise are dropped.
        val common = mine.filter { it in peerLinks }
        // An empty intersection still returns BLE_ONLY.
        return BulkLink.entries.firstOrNull { it.name in common } ?: BulkLink.BLE_ONLY
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun of(ctx: Context): LinkCapabilities {
            val pm = ctx.packageManager
            val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            val aware = ctx.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The adapter and Aware queries and the onWifi probe run inside runCatching, so a call
            // that throws reads as false instead of failing construction.
            return LinkCapabilities(
                bleAvailable = adapter?.isEnabled == true,
                bleExtendedAdv = runCatching { adapter?.isLeExtendedAdvertisingSupported == true }.getOrDefault(false),
                bleCodedPhy = runCatching { adapter?.isLeCodedPhySupported == true }.getOrDefault(false),
                bleOffloadedFilter = runCatching { adapter?.isOffloadedFilteringSupported == true }.getOrDefault(false),
                wifiAwareFeature = pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE),
                wifiAwareAvailableNow = runCatching { aware?.isAvailable == true }.getOrDefault(false),
                wifiDirect = pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT),
                onWifi = runCatching {
                    // The hard cast is also covered by the runCatching around it.
                    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    // Ethernet also sets onWifi, so a wired network enables LAN.
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                }.getOrDefault(false),
                localOnlyHotspot = wifi != null,
            )
        }
    }
}
