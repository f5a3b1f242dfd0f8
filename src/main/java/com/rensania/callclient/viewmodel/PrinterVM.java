/*
 * Connects to a bonded Bluetooth device on a background thread and prints text to it. Outcomes are
 * reported as integers on one LiveData. initPrinter starts connect on its own thread. connect
 * publishes the open socket through the volatile field, blocks reading until the link ends, then
 * clears the field. funcPrintText and onCleared read the field once into a local, so a concurrent
 * clear cannot cause a null dereference. Values posted in quick succession may reach observers
 * only as the last one.
 */
package com.rensania.callclient.viewmodel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * 打印机: the paired Bluetooth printer, reached over RFCOMM (serial port profile).
 * Connect state: 0 connected, -1 no socket to the printer, -2 connecting failed,
 * then DISCONNECT, NOCONNECT, TOAST_CODE (printing failed), TOAST_SHOW_CODE (nothing to print).
 */
public class PrinterVM extends ViewModel {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final int DISCONNECT = 1;
    private final int NOCONNECT = 2;
    private final int TOAST_CODE = 3;
    private final int TOAST_SHOW_CODE = 4;

    private final MutableLiveData<Integer> printerConnectStateLD = new MutableLiveData<>();
    /**
     * Written only in connect, on the printer thread, and read from other threads, hence volatile;
     * it is non-null only while the link is up.
     */
    private volatile BluetoothSocket socket;

    public LiveData<Integer> getPrinterConnectStateLD() {
        return printerConnectStateLD;
    }

    public int getDISCONNECT() {
        return DISCONNECT;
    }

    public int getNOCONNECT() {
        return NOCONNECT;
    }

    public int getTOAST_CODE() {
        return TOAST_CODE;
    }

    public int getTOAST_SHOW_CODE() {
        return TOAST_SHOW_CODE;
    }

    public void initPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
        if (paired == null || paired.isEmpty()) {
            // setValue, unlike postValue, needs the main thread, so initPrinter must be called
            // there.
            printerConnectStateLD.setValue(NOCONNECT);
            return;
        }
        // Takes whichever bonded device the set yields first.
        BluetoothDevice printer = paired.iterator().next();
        // connect blocks for the whole life of the link, so it gets a thread of its own.
        new Thread(() -> connect(printer), "printer").start();
    }

    private void connect(BluetoothDevice printer) {
        BluetoothSocket connecting;
        try {
            connecting = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            printerConnectStateLD.postValue(-1);
            return;
        }
        try {
            connecting.connect();
        } catch (IOException e) {
            printerConnectStateLD.postValue(-2);
            return;
        }
        // Published before 0 is posted, so an observer reacting to 0 finds the socket set.
        socket = connecting;
        printerConnectStateLD.postValue(0);
        // the printer sends only status bytes: reading them until the end tells when the link drops
        try {
            InputStream in = connecting.getInputStream();
            while (in.read() != -1) ;
        } catch (IOException ignored) {
        }
        // Cleared before closing and posting DISCONNECT, so funcPrintText reports NOCONNECT from
        // then on; onCleared closing the socket also ends the read and arrives here.
        socket = null;
        close(connecting);
        printerConnectStateLD.postValue(DISCONNECT);
    }

    @Override
    protected void onCleared() {
        BluetoothSocket printer = socket;
        if (printer != null) close(printer);
    }

    private static void close(BluetoothSocket printer) {
        try {
            printer.close();
        } catch (IOException ignored) {
        }
    }

    public void funcPrintText(String str) {
        BluetoothSocket printer = socket;
        if (printer == null) {
            printerConnectStateLD.postValue(NOCONNECT);
        } else if (str == null || str.isEmpty()) {
            printerConnectStateLD.postValue(TOAST_SHOW_CODE);
        } else {
            try {
                OutputStream out = printer.getOutputStream();
                // GBK gives two bytes per Chinese character, so "取件号 42" plus the newline becomes
                // 10 bytes.
                out.write((str + "\n").getBytes(Charset.forName("GBK")));
                out.flush();
            } catch (IOException e) {
                // A failed write only reports TOAST_CODE; the socket stays published until the
                // reader sees the link end.
                printerConnectStateLD.postValue(TOAST_CODE);
            }
        }
    }
}
