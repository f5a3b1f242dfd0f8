/*
 * Tests PrinterVM against Robolectric's shadow Bluetooth device. Each test gets its own
 * ViewModelStore, so store.clear() runs onCleared. The observer added before every test records
 * each state value delivered on the main thread. Because connect runs on its own thread, tests
 * wait with idleUntil for the state list they expect.
 */
package com.rensania.callclient

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.briletro.print.utils.BluetoothUtils
import com.rensania.callclient.viewmodel.PrinterVM
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.DataInputStream
import java.nio.charset.Charset
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    private val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    /** Robolectric hands out one socket for every RFCOMM connection. */
    private val socket get() = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
    private val store = ViewModelStore()
    private val printerVM = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[PrinterVM::class.java]
    private val states = mutableListOf<Int>()

    @Before
    fun observe() {
        printerVM.getPrinterConnectStateLD().observeForever { states += it }
    }

    /** Pairs the printers with this device, then sets PrinterVM going as CommonWebActivity does. */
    private fun initPrinter(vararg paired: BluetoothDevice) {
        // Bonded devices come from the shadow adapter; with none, initPrinter sets NOCONNECT right
        // away.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired.toSet())
        printerVM.initPrinter()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun printsOnThePairedPrinterUntilTheLinkDrops() {
        initPrinter(printer)
        idleUntil { states == listOf(0) }
        printerVM.funcPrintText("取件号 42")
        val printed = "取件号 42\n".toByteArray(Charset.forName("GBK"))
        // Reads exactly the GBK bytes of the text plus a newline, 10 bytes here, from what the
        // socket sent.
        assertArrayEquals(printed, ByteArray(printed.size).also { DataInputStream(shadowOf(socket).outputStreamSink).readFully(it) })

        // Ending the input stream ends connect's read loop, which closes the socket and posts
        // DISCONNECT.
        shadowOf(socket).inputStreamFeeder.close()
        idleUntil { states == listOf(0, printerVM.getDISCONNECT()) }
        assertFalse(socket.isConnected)
        printerVM.funcPrintText("取件号 43")
        // With the link gone the field is unset, so printing reports NOCONNECT.
        idleUntil { states.last() == printerVM.getNOCONNECT() }
    }

    @Test
    fun linkIsClosedWhenTheScreenGoes() {
        initPrinter(printer)
        idleUntil { states == listOf(0) }
        // Clearing the store runs onCleared, which closes the open socket.
        store.clear()
        assertFalse(socket.isConnected)
        shadowOf(socket).inputStreamFeeder.close() // lets the reader end
    }

    @Test
    fun reportsWhenThereIsNoPrinterOrItCannotBeReached() {
        initPrinter()
        // setValue is synchronous, so no waiting is needed.
        assertEquals(listOf(printerVM.getNOCONNECT()), states)
        socket.close() // the printer went away
        initPrinter(printer)
        // With the shared socket closed, connect fails and posts -2.
        idleUntil { states.last() == -2 }
    }

    @Test
    fun pairingHelpersBondAndLogWhatTheDeviceLacks() {
        shadowOf(printer).setCreatedBond(true)
        assertTrue(BluetoothUtils.createBond(printer))
        assertFalse(BluetoothUtils.cancelPairingUserInput(printer))
        // The helper's failure shows in the log under Logger's tag.
        assertTrue(ShadowLog.getLogsForTag("BriletroPrint").any { "cancelPairingUserInput" in it.msg })
    }
}
