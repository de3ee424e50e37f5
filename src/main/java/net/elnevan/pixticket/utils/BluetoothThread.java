/*
 * Connects, on its own thread, to the Bluetooth device at the given address over an RFCOMM socket
 * using SPP_UUID, and relays what it sends to a Handler line by line. Every report is a message
 * with what 0 and a String payload. It sends "CONNECTION FAILED" when there is no adapter or the
 * connect throws. Otherwise it sends "CONNECTED", then each non-blank line trimmed, then
 * "DISCONNECTED" when the stream ends or a read fails.
 */
package net.elnevan.pixticket.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

public class BluetoothThread extends Thread {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String address;
	private Handler handler;

	public BluetoothThread(String address, Handler handler) {
		this.address = address;
		this.handler = handler;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothSocket socket;
		try {
			if(adapter == null) {
				throw new IOException("No Bluetooth adapter");
			}
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
		} catch(IOException | SecurityException e) {
			send("CONNECTION FAILED");
			return;
		}
		send("CONNECTED");
		// A read failure jumps past close() but still reaches the DISCONNECTED report below.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for(String line; (line = reader.readLine()) != null;) {
				if(!line.trim().isEmpty()) {
					send(line.trim());
				}
			}
			socket.close();
		} catch(IOException e) {
			// reading stops
		}
		send("DISCONNECTED");
	}

	private void send(String text) {
		handler.obtainMessage(0, text).sendToTarget();
	}

}
