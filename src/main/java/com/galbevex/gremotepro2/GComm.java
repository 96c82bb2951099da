package com.galbevex.gremotepro2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Link to the remote host over Bluetooth RFCOMM or TCP/IP. The receive loop runs on this thread
 * and posts frames and error codes to OnRecive. On the wire a frame is 'f', 'U', a length byte,
 * then that many payload bytes.
 */
public class GComm extends Thread {
	
	public static final int SERVERPORT = 5656;
	/**
	 * Broadcast target for query messages; the gremote.broadcast system property overrides it.
	 */
	public static final String BROADCAST = System.getProperty("gremote.broadcast", "255.255.255.255");
	/**
	 * False when the address is "auto". The thread then listens on UDP and takes the host from the
	 * first query frame it receives.
	 */
	public boolean isTCP = false;
	
	public enum tGCommTransport {Bluetooth, TCPIP}
	
	BluetoothAdapter mBluetoothAdapter;
	
	byte[] 	RecBuff = new byte[4096];
	int RecBytes;
	DatagramSocket UDPSender,UDPSocket;
	String ServerName, ServerAddress, BTAddres;
	InetAddress IPAddress;
	Handler OnRecive;	
	Socket TCPSocket;
	InputStream TCPStream;
	boolean mIsRunning;
	boolean mPaused;
	boolean mErrorSent;
	public tGCommTransport CommType;
	private BluetoothSocket btSocket;
    private InputStream btInStream;
    private OutputStream btOutStream;
    
    static final UUID FMobServiceUUID = UUID
   		.fromString("71D47FA1-87B6-4629-AB78-52656d6f7465");
    
    // password hashing key (32 entries)
    final int[] tKey = new int[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };	    
    
    /**
     * key must hold at least 33 bytes, since bytes 1..32 are read. An empty password returns 32
     * zero bytes. k bounces across the password, e.g. for "abc" it runs 0,1,2,2,1,0,0,1,...
     */
    public byte[] GenerateHashedPass(byte[] key, String passwd) {
		byte[] res = new byte[32];
		int k = 0;
		int inc = 1;
		int len = passwd.length();

		byte[] bpasswd = passwd.getBytes();
		
		if (passwd.length() == 0) return res;

		for (int i = 0; i < 32; i++) {
			int tmp = ((key[i + 1] & 0xff) + bpasswd[k]) ^ tKey[i];
			// Java's % keeps the sign of tmp, and the product is cut to its low 8 bits.
			res[i] = (byte) ((tmp % 31) * bpasswd[k]);
			k += inc;
			if (k >= len || k < 0) {
				inc *= -1;
				k += inc; // bounce back
			}
			
		}
		return res;
	}
    
    
	public GComm(String address, String servername, Handler h) {		

		OnRecive = h;
		RecBytes = 0;
		UDPSender = null;
		
		// Any valid Bluetooth MAC selects Bluetooth. Everything else, "auto" included, is treated
		// as a TCP/IP host.
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			CommType = tGCommTransport.Bluetooth;
		} else {
			CommType = tGCommTransport.TCPIP;
		}	
    	
		if (CommType==tGCommTransport.TCPIP) {
	    	ServerName = servername;
	    	ServerAddress = address;
	    	if (address.equals("auto")) {
	    		isTCP = false;
	    	} else {
	    		isTCP = true;
	    	}
		} else {
        	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();    	
        	BTAddres = address;			
		}
	}
	
	public void Paused(boolean paused) {		
		mPaused = paused;		
	}
	
	@Override
	public void run() {
		
		
		Log.d("GRemote", "I'm in gcomm thread...");	
		
		// Bluetooth connects once and has no retry loop. TCP/IP below retries every second until
		// StopServer.
		if (CommType!=tGCommTransport.TCPIP) {
	    	if (mBluetoothAdapter == null) {
	    		SendErrorFrame(151);
	    		return;
	    	}
	    	if (!BluetoothAdapter.checkBluetoothAddress(BTAddres)) {
	    		SendErrorFrame(152);
	    		return;
	    	}		
	    	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(BTAddres);
	    	BluetoothSocket tmp = null;
	    	
	    	try {
	            tmp = device.createRfcommSocketToServiceRecord(FMobServiceUUID);	  	    		
	        } catch (IOException e) {
	        	SendErrorFrame(116);
	        	Log.d("GRemote","BT createRfcommSocketToServiceRecord:" + e.getMessage());
	        	return;
	        } finally {
	        	btSocket = tmp;
	        }
	    	mIsRunning = true;
	    	
	    	if (btSocket!=null) {			
		    	try {
		    		Log.d("GRemote","Connecting over BT...");	
		    		btSocket.connect();
		    		Log.d("GRemote","BT: Connected.");	
					
		    	} catch (IOException connectException) {
		    		try {
		    			btSocket.close();
		    			btSocket = null;		    			
		    		} catch (IOException closeException) { }
		    		btSocket = null;
		    		SendErrorFrame(117);
	        		Log.d("GRemote","BT connection filed:" + connectException.getMessage());	    							
		    		return;
		        }
	    	}
	        
	 		InputStream tmpIn = null;
	        OutputStream tmpOut = null;
	        
	        try {
	            tmpIn = btSocket.getInputStream();
	            tmpOut = btSocket.getOutputStream();
	        } catch (IOException e) {
	        	Log.d("GRemote","BT stream problem:" + e.getMessage());	    							
	        	return;
	        }
	        btInStream = tmpIn;
	        btOutStream = tmpOut;
	        
	        // Blocks until the link is lost or StopServer closes the socket.
	        BTIdle();	                
		} else {		
			
	    	mIsRunning = true;
	    	while (mIsRunning){
				try {
					if (isTCP)
							TCPIdle();
					else {
						// A fresh socket binds SERVERPORT on each attempt. The 500 ms timeout lets
						// UDPIdle recheck mIsRunning twice a second.
						UDPSocket = new DatagramSocket(SERVERPORT);
						UDPSocket.setSoTimeout(500);   
						UDPIdle(UDPSocket);
					}
				} catch (Exception e) {
					String msg = e.getMessage();					
					Log.d("GRemote","TCPIdle error :" + msg);
					// Errors after StopServer are not reported. Messages containing "unreachable"
					// past their first character are also skipped.
					if (mIsRunning)
						if (msg == null || msg.indexOf("unreachable")<=0)
							SendErrorFrame(117);
					// Frees SERVERPORT so the next attempt can bind it again.
					if (UDPSocket != null) UDPSocket.close();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}	    	
		}
		
        if (TCPSocket!=null)
        	if (TCPSocket.isConnected())
        		try {
        			TCPSocket.close();
        		} catch (Exception e) { }
        
        Log.d("GRemote","GComm closed");	        
        
    }
	
	/**
	 * Nothing here clears mErrorSent, so at most one error is posted. Errors raised while paused
	 * are dropped without setting it.
	 */
	void SendErrorFrame(int f) {
		
		if ((OnRecive!=null) && !mErrorSent && !mPaused) {
            Message m=new Message();
            m.what=f;
            m.obj = 0;
            OnRecive.sendMessage(m);	
            mErrorSent = true; // only the first error is reported
		}
	}
	
	private void UDPIdle(DatagramSocket socket) throws IOException {

		byte[] buf = new byte[1024];		

		SendEchoPing();
		
        while(mIsRunning){
        	try {
        		DatagramPacket packet = new DatagramPacket(buf, buf.length);
	        	socket.receive(packet);
	        	if (packet.getLength()>0)
	    			OnMediaRecive(packet);
	    	   
        	} catch (java.net.SocketTimeoutException e) {
        		// A receive timeout discards any partial frame gathered so far.
        		RecBytes = 0;
        	} 
        	
       	}
        try {
        	UDPSocket.close(); 
        }
        catch (Exception e) { }	        
	}
	
	/**
	 * Receives over TCP from ServerAddress:SERVERPORT. Send uses UDP through UDPSender to the same
	 * address and port.
	 */
	private void TCPIdle() throws IOException {

		byte[] buf = new byte[1024];		

		if (TCPSocket!=null) {
			TCPSocket.close();
			Log.d("GRemote","Closing old TCP connection...");
		}

		TCPStream=null;
		IPAddress = null;
		UDPSender = null;
		
        while(mIsRunning){
	        
			// While paused, sends the 0x11 frame, which Send lets through even when paused, then
			// drops the connection and idles until resumed.
			if (mPaused) {
				if (TCPStream!=null) {
					final byte[] frame = new byte[3];
					frame[0] = 0x11; // close socket
					Send(frame,1);
					Log.d("GRemote","TCP disconnecting...");
					TCPSocket.close();
					TCPSocket=null;
					TCPStream=null;
				}
				
				try {
				 Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
    	   
	        if (UDPSender == null) {
	        	Log.d("GRemote","Creating UDPSender...");	
	            try {
	        		UDPSender = new DatagramSocket();	               
	            } catch (SocketException e) {
	        		SendErrorFrame(116);
	            }	            
	    	}

	        if (IPAddress == null) {
	          	try {
	        		Log.d("GRemote","Resolving host "+ServerAddress+"...");
					IPAddress = InetAddress.getByName(ServerAddress);
	           	} catch (UnknownHostException e) {
	           		SendErrorFrame(120);					
	        		Log.d("GRemote","GComm host error:" + e.getMessage());	    							
	           	}	            
		    }
        	
	        // 1.5 s connect timeout. The 1 s read timeout keeps the loop rechecking mPaused and
	        // mIsRunning. Only a timeout is caught; other connect errors leave the method and
	        // run() retries.
	        if ((TCPStream==null) && (IPAddress != null)) {
	        	Log.d("GRemote","TCP connecting...");
	        	SocketAddress sockaddr = new InetSocketAddress(IPAddress,SERVERPORT);
	        	TCPSocket = new Socket();
	        	try {
					TCPSocket.connect(sockaddr, 1500);
					TCPSocket.setSoTimeout(1000);
					TCPStream = TCPSocket.getInputStream();
					Log.d("GRemote","TCP: OK");	   	 					
					SendEchoPing();
				} catch (SocketTimeoutException e) {
					TCPSocket = null;
					Log.d("GRemote","TCP connection timeout...");
				} 
	        }        
        	
        	if (TCPStream==null) {
				try {
					 Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else { 
	        	try {
	        		int res = TCPStream.read(buf, 0, buf.length);
	        		DatagramPacket packet = new DatagramPacket(buf, res);	
		        	if (packet.getLength()>0)
		    			OnMediaRecive(packet);
					 
		        } catch (java.net.SocketTimeoutException e) {
	        		RecBytes = 0;
	        	}
	        	
	        	try {
					 Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
       }	        
	}

	/**
	 * Stops on the first IOException; StopServer closes btSocket to break the blocking read.
	 */
	private void BTIdle() {
        byte[] buffer = new byte[1024];		
        int bytes;
        
		SendEchoPing();
		
        while(mIsRunning){        	        
	    	try{
	    		bytes = btInStream.read(buffer,0,buffer.length);	            
	    		DatagramPacket packet = new DatagramPacket(buffer, bytes);	
	        	if (packet.getLength()>0)
	    			OnMediaRecive(packet);
	    	}catch(IOException e){
	    		// the link is lost
	    		if (mIsRunning)
	    			SendErrorFrame(117);
	    		mIsRunning = false;
	        }
       }	       
        try {
        	btSocket.close();
        	Log.d("GRemote","BTIdle: closing BT connection");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Goes out as 'f','U',1,5 and clears any partial receive data.
	 */
	public void SendEchoPing() {
		byte[] frame = new byte[5];
		frame[0] = 5; // EchoRequest
		Send(frame, 1);
		RecBytes = 0;
	}

	/**
	 * One broadcast with no 'f','U' header: byte 38 then the ServerName bytes, e.g. "PC" gives
	 * [38,'P','C'].
	 */
	public void SendQueryMessage() {
		
		DatagramSocket s; 
		try {
			s = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;	
		}
		
		try {
				
			s.setBroadcast(true);
			s.setSoTimeout(1000);   
			// The leading space reserves byte 0, which is then overwritten with 38.
			byte [] data = (" " + this.ServerName).getBytes();
			data[0] = 38;
			DatagramPacket p = new DatagramPacket(data, this.ServerName.length()+1,
				InetAddress.getByName(BROADCAST), SERVERPORT);
			
			s.send(p);			
		}
		catch (Exception e){ } 
		finally {		
			s.close();
		}
	}
	
	public void StopServer() {
		if (mIsRunning) {
			if (CommType==tGCommTransport.Bluetooth)
				try {
					if (btSocket!=null)	btSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			Log.d("GRemote","Stopping comm...");
			mIsRunning = false;
		}
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
    /**
     * Wraps buff[0..len) as 'f','U',len,payload, so len must be at most 252. Frames are dropped
     * while stopped or paused, except the 0x11 close frame. On TCP/IP with no UDPSender yet, a
     * query broadcast goes out instead and the frame is lost.
     */
    public void Send(byte[]buff, int len)
    {
    	final byte[] OutBuff = new byte[255];
    	if ((!mIsRunning || mPaused) &&	
    		(buff[0]!=0x11)) return;
    	if ((UDPSender==null) && (CommType==tGCommTransport.TCPIP))
    		SendQueryMessage();
    	else {
	    	OutBuff[0] = 'f';
	    	OutBuff[1] = 'U';
	    	OutBuff[2] = (byte)len;    	
	    	System.arraycopy(buff,0,OutBuff,3,len);

        	if (CommType==tGCommTransport.TCPIP) {
		    	DatagramPacket packet = new DatagramPacket(OutBuff, (len+3), IPAddress, SERVERPORT);
		        try {
		        	UDPSender.send(packet); 
				} catch (Exception e) {
					Log.d("GRemote","IP Send problem:" + e.getMessage());
				}
        	} else {
        		if (btOutStream!=null) {
		        	try{
		        		btOutStream.write(OutBuff, 0, len+3);
		        	} catch (IOException e) {
	        			Log.d("GRemote","BT Send problem:" + e.getMessage());	    							
		        	}
        		}
        	}    
    	}
    }
    
    /**
     * Appends the packet to RecBuff and posts each complete frame's payload as what 105, skipping
     * bytes before a header. Example: "x f U 2 a b" skips x, posts "ab" and leaves RecBytes 0.
     */
    private void OnMediaRecive(DatagramPacket e) {
    	
    	System.arraycopy(e.getData(),0,RecBuff,RecBytes,e.getLength());
   		RecBytes += e.getLength();
    	
    	int StartIdx=0;
    	
    	// Four bytes must remain at StartIdx because the type byte at +3 is read.
    	while (StartIdx<(RecBytes-3)) {
    		if (RecBuff[StartIdx]=='f'){
	    		if (RecBuff[StartIdx+1]=='U') {
	    			if (RecBytes<4) break;
	    	    	if ((RecBytes-StartIdx)<((RecBuff[StartIdx+2]&0xff)+3)) break;
	    	    	// Message detected 
	    	    	if (RecBuff[StartIdx+3]==38) {
	    			    // this a query message.
	    				IPAddress = e.getAddress();
	    				// A query frame makes its sender the reply address. A new UDPSender is
	    				// opened so later Send calls go back to that host.
	    				try {
	    					UDPSender = new DatagramSocket();
					    	
					    } catch (SocketException f) { }
	    				StartIdx += ((RecBuff[StartIdx+2]&0xff)+3);
   	    	    	} else {
   	    	    		int len = RecBuff[StartIdx+2]&0xff;
   	    	   			byte[] OutBuff = new byte[len+5];
	    	    		System.arraycopy(RecBuff,StartIdx+3,OutBuff,0,len);
	    	    		Message msg = new Message();
	    	    		msg.what = 105;
						DatagramPacket p = new DatagramPacket(OutBuff , len);
	    				msg.obj = p;	    	    	

	    	    		OnRecive.sendMessage(msg);
	    	    		StartIdx += (len+3);
	    	    	}
	    	    	continue; // do not go to next byte
	    		}
    		}
    		StartIdx++;
    	}
    
    	// The unparsed tail moves to the front. The tail plus the next packet must fit the
    	// 4096-byte RecBuff.
    	for (int i=0; i<(RecBytes-StartIdx);i++) RecBuff[i] = RecBuff[i+StartIdx];
    	RecBytes -= StartIdx;
    	if (RecBytes<0) RecBytes = 0;
    }
    
    public void Reset() {
    	RecBytes = 0;
    }

    
}
