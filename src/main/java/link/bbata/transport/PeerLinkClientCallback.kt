/*
 * Drives the client side of an outbound link through a fixed chain of callbacks: connect, then MTU
 * request, then service discovery, then enabling TX notifications through its CCC descriptor, then
 * the hello. Each step is started from the previous step's callback, so the order is fixed by the
 * chain. Write completions go to link.onWriteComplete, and incoming notifications go to
 * link.onChunk. A disconnect, a missing service or a missing TX characteristic drops the link
 * through the transport.
 */
package link.bbata.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import link.bbata.protocol.BBATA_RX_UUID
import link.bbata.protocol.BBATA_SERVICE_UUID
import link.bbata.protocol.BBATA_TX_UUID
import link.bbata.protocol.CCC_DESCRIPTOR_UUID

/** 아웃바운드 링크용: GATT 서버 폰의 GATT 클라이언트 콜백. */
class PeerLinkClientCallback(
    private val transport: BleTransport,
    private val link: BleTransport.PeerLink,
) : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                transport.update(link.address) { it.copy(state = PeerState.HANDSHAKING) }
                // Service discovery starts only from onMtuChanged, so this request is what moves
                // the handshake forward.
                g.requestMtu(517)
            }
            BluetoothProfile.STATE_DISCONNECTED -> transport.dropLink(link.address)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
        // The reported MTU is stored whatever the status is.
        link.mtu = m
        g.discoverServices()
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        val svc = g.getService(BBATA_SERVICE_UUID) ?: run {
            transport.emit(TransportEvent.Log("상대에게 BBata 서비스가 없음"))
            transport.dropLink(link.address); return
        }
        // A missing RX characteristic is stored as null and does not drop the link.
        link.clientRxChar = svc.getCharacteristic(BBATA_RX_UUID)
        val tx = svc.getCharacteristic(BBATA_TX_UUID)
        if (tx == null) { transport.dropLink(link.address); return }
        g.setCharacteristicNotification(tx, true)
        val d = tx.getDescriptor(CCC_DESCRIPTOR_UUID)
        if (d != null) {
            // On API 33 and up the overload that takes the value is used; older versions set
            // d.value first and then write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION") d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION") g.writeDescriptor(d)
            }
        } else {
            link.sendHello()
        }
    }

    /**
     * The hello goes out only after this write, whatever its status, so the subscription request
     * is issued before the hello.
     */
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        link.sendHello()
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        link.onWriteComplete()
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
        // The SDK check keeps each notification going to onChunk once, through the overload
        // matching the platform version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) link.onChunk(c.value ?: return)
    }

    override fun onCharacteristicChanged(
        g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray,
    ) {
        link.onChunk(value)  // Android 13+
    }
}
