/*
 * Broadcasts a discovery query on GComm.SERVERPORT and reports the servers that reply to a
 * handler. run binds a broadcast socket with a one-second receive timeout, calls StartSearching,
 * and then closes the socket. It afterwards posts 118 if CancelSearch was called, otherwise 113,
 * or 115 if setup or searching threw. Each reply whose first byte is 9 or 0x27 is posted as a
 * ServerInfo with what = 112.
 */
package com.galbevex.gremotepro2;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDPReciver extends Thread {

	public static final int SERVERPORT = GComm.SERVERPORT;
	Handler mHandler;
	volatile boolean mRunning = false;
	volatile boolean searchCanceled = false;

	UDPReciver(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Sends only the first two bytes of the five-byte buffer, as a broadcast to the port the
	 * socket listens on; a SocketException is swallowed, while other IOExceptions reach run's
	 * catch.
	 */
	void SendUDPQuery(DatagramSocket socket) throws IOException {
		byte sendData[] = new byte[5];
		sendData[0] = 8;
		sendData[1] = 2;

		try {
			DatagramPacket sendPacket = new DatagramPacket(sendData, 2,
					InetAddress.getByName(GComm.BROADCAST), SERVERPORT);
			socket.send(sendPacket);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void run() {

		DatagramSocket socket = null;
		try {
			// If binding the port fails, the thread exits without posting any message.
			socket = new DatagramSocket(SERVERPORT);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}
		try {

			mRunning = true;

			socket.setBroadcast(true);

			socket.setSoTimeout(1000);

			StartSearching(socket);

		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 115;
			msg.obj = (byte) 115;
			mHandler.sendMessage(msg);
			mRunning = false;
			return;
		} finally {
			socket.close();
		}
		
		Message msg = new Message();
		if (searchCanceled) {
			msg.what = 118;
			msg.obj = (byte) 118;
		} else {
			msg.what = 113;
			msg.obj = (byte) 113;
		}
		mHandler.sendMessage(msg);

		mRunning = false;
	}

	private void StartSearching(DatagramSocket socket) throws IOException {
		
		int timeout = 4;
		SendUDPQuery(socket);

		// The loop ends after four receive timeouts in total, each of which resends the query, or
		// when CancelSearch clears the flags; replies do not reset the count.
		while (mRunning && !searchCanceled && timeout > 0) {

			byte buf[] = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);

			try {
				socket.receive(packet);

				// The text after the first byte is split at the first '!': "srv!AA" gives name
				// "srv" and mac "AA", while a '!' at index 0 or no '!' leaves the whole text as
				// the name and an empty mac.
				String s = new String(packet.getData(), 1, packet.getLength() - 1);

				InetAddress recAddr = ((InetSocketAddress) packet
						.getSocketAddress()).getAddress();

				if (buf[0] == 9) {

					Message msg = new Message();
					msg.what = 112;
					int pos = s.indexOf('!');
					String mac;
					if (pos > 0) {
						mac = s.substring(pos+1, s.length());
						s = s.substring(0, pos);
					} else
						mac = "";
					ServerInfo si = new ServerInfo(0L, s, recAddr
							.getHostAddress(), mac, "", "");
					msg.obj = si;
					mHandler.sendMessage(msg);
				}

				// A 0x27 reply reports "auto" as the host instead of the sender's address.
				if (buf[0] == 0x27) {

					Message msg = new Message();
					msg.what = 112;
					int pos = s.indexOf('!');
					String mac;
					if (pos > 0) {
						mac = s.substring(pos + 1, s.length());
						s = s.substring(0, pos);
					} else
						mac = "";
					ServerInfo si = new ServerInfo(0L, s, "auto", mac, "", "");
					msg.obj = si;
					mHandler.sendMessage(msg);
				}

			} catch (SocketTimeoutException e) {
				// If socket timeout, retry search
				SendUDPQuery(socket);
				timeout--;
			}
		}
	}

	/**
	 * Sets both flags; the loop sees them within one receive timeout, and run then posts 118.
	 */
	public void CancelSearch() {
		mRunning = false;
		searchCanceled = true;
	}
}
