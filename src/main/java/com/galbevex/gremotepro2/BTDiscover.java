/*
 * Runs on its own thread to find bonded Bluetooth computers that accept a connection to the
 * remote-control service, and reports progress to a Handler as integer codes. InitializeAdapters
 * must be called before start, because run uses the adapter it sets. run switches Bluetooth on if
 * needed. Then, for each bonded computer-class device, it posts 150 with the device name, opens an
 * RFCOMM socket to GComm.FMobServiceUUID, and posts 112 with a ServerInfo when the connection
 * succeeds. Outcomes are reported as 146 (no computer found), 147 (adapter off) or 149 (done), and
 * Bluetooth is switched off again if it was off at the start.
 */
package com.galbevex.gremotepro2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class BTDiscover extends Thread {
	
    BluetoothAdapter mBluetoothAdapter;
    Set<BluetoothDevice> pairedDevices;
    boolean mRunning = false;
    
    boolean btOk = false;
    /**
     * Records whether Bluetooth was off when run began, which decides whether run turns it off
     * again at the end.
     */
    boolean wasDissabled = false;
    Handler mHandler;
    
    BTDiscover(Handler handler) {
        mHandler = handler;
    }
    
    /**
     * Posts a bare code; obj holds the same code boxed as an Integer.
     */
    private void SendMessage(int message)
    {
    	Message msg = new Message();
    	msg.what = message;
    	msg.obj = message;
		mHandler.sendMessage(msg);
		
    }
    
    /**
     * If interrupted, the stack trace is printed and the sleep ends early instead of the interrupt
     * propagating.
     */
    @SuppressWarnings("deprecation")
	private void ownSleep(long ms)
    {
		try {
			sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public void run() {

    	wasDissabled = !mBluetoothAdapter.isEnabled();

		if (mBluetoothAdapter != null) {
		
	        if (!mBluetoothAdapter.isEnabled()) {
	        	mBluetoothAdapter.enable();
	        	SendMessage(144);
		        // Polls every 100 ms for up to 100 tries, giving enabling about ten seconds before
		        // 147 is sent.
		        for (int k=0; k<100; k++) {
		        	ownSleep(100);
		        	if (mBluetoothAdapter.isEnabled()) break;
		        }
		        if (!mBluetoothAdapter.isEnabled()) {
		        	SendMessage(147);
		        	return;
		        }
	        }
	        
			pairedDevices = mBluetoothAdapter.getBondedDevices();

			if(!pairedDevices.isEmpty())
			{
		        boolean no_paired = true;
				Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
				while(iterator.hasNext())
				{

					BluetoothDevice device = iterator.next();
					
			        BluetoothClass bc = device.getBluetoothClass();
			        if (bc == null) continue; //goes on with the remaining paired devices

					// Only computers are probed. A bonded phone or headset is ignored and does not
					// clear no_paired.
					if(bc.getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER)
			        {
						no_paired = false;
			        	Message msg = new Message();
			        	msg.what = 150;
			        	msg.obj = device.getName();
			    		mHandler.sendMessage(msg);

			    		BluetoothSocket mmSocket = null, tmp = null;

			    		// Get a BluetoothSocket for the remote control service
			            try {
			                tmp = device.createRfcommSocketToServiceRecord(GComm.FMobServiceUUID);
			            } catch (IOException e) { 
			            	continue;
			            }
			            catch(Throwable e){
			            	throw e;
			            }
			            mmSocket = tmp;
			            if(mmSocket != null){
				            try {
				                // A successful connect shows the service is listening, and the
				                // socket is closed right away because only reachability is tested.
				                // When the connect fails, mmSocket is set to null, so no 112 is
				                // posted for that device.
				                mmSocket.connect();
				                ownSleep(100);
				                mmSocket.close();
				            } catch (IOException connectException) {
				                // Unable to connect; close the socket and get out
				                try {
				                    mmSocket.close();
				                    mmSocket = null;
				                } catch (IOException closeException) {}
				            }
			            }
			    		if( mmSocket != null )
			    		{
			            	msg = new Message();
			            	msg.what = 112;
							ServerInfo si = new ServerInfo(0, device.getName(), device.getAddress(), "", "", "");
							msg.obj = si;
				    		mHandler.sendMessage(msg);
			    		}
			        }
				}

				// Because this is checked after the loop, 146 here means devices are bonded but
				// none is a computer.
				if (no_paired) {
					if (wasDissabled) {
						mBluetoothAdapter.disable();
					}
					SendMessage(146);
					return;
				}
				
				// If Bluetooth went off during probing, this reports 147 instead of finishing
				// normally.
				if(!mBluetoothAdapter.isEnabled())
				{
					SendMessage(147);
					return;					
				}
				
				if( wasDissabled )
				{
					// When run switched Bluetooth on, 149 is sent only after the disable request
					// and a one-second pause.
					SendMessage(148);
					mBluetoothAdapter.disable();
					ownSleep(1000);
				}
		
				SendMessage(149);
				
				
			}
			else
			{
				if( wasDissabled )
					mBluetoothAdapter.disable();
				SendMessage(146);
			}
		}
    }
    
    /**
     * Returns false when the device has no Bluetooth adapter; in that case the thread must not be
     * started.
     */
    public boolean InitializeAdapters()
    {
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	return mBluetoothAdapter!=null;
    }
    
    public void CancelSearch()
    {
     	mBluetoothAdapter.disable();
    	mRunning = false;
    }
}
