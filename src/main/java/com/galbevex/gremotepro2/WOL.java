package com.galbevex.gremotepro2;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A Thread can start only once, so each instance sends at most one packet.
 */
public class WOL extends Thread {

	public static final int WOLPORT = 9;
	String mAddress;
	String mMac;

	public WOL(String address, String mac) {
		mAddress = address;
		mMac = mac;
	}

	/** Sends the magic packet off the UI thread */
	public void SendMagic() {
		start();
	}

	@Override
	public void run() {
		// MAC as 12 hex digits, with or without ':' or '-' between pairs
		String hex = mMac.replaceAll("[:\\-]", "");
		// Six 0xff bytes, then the MAC 16 times: 6 + 96 = 102 bytes.
		byte[] data = new byte[6 + 16 * 6];
		try {
			for (int i = 0; i < 6; i++) {
				data[i] = (byte) 0xff;
				// Fewer than 12 hex digits, or a non-hex digit, throws here. The error is logged
				// and nothing is sent.
				data[6 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			// Copies the first MAC copy into the remaining 15 slots.
			for (int i = 12; i < data.length; i += 6)
				System.arraycopy(data, 6, data, i, 6);
			// "auto" sends to GComm.BROADCAST, which needs the broadcast flag set below.
			InetAddress address = InetAddress.getByName(mAddress.equals("auto") ? GComm.BROADCAST : mAddress);
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setBroadcast(true);
				socket.send(new DatagramPacket(data, data.length, address, WOLPORT));
			}
		} catch (Exception e) {
			Log.d("GRemote", "WOL error: " + e.getMessage());
		}
	}
}
