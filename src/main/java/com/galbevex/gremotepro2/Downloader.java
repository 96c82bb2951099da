package com.galbevex.gremotepro2;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads mSrc over HTTP into mDest under external storage on its own thread. Each report
 * reaches mHandler with an FDowloadRes code as msg.what and its value as arg1.
 */
public class Downloader extends Thread{

	/**
	 * FileSize and FilePos are progress reports sent before the final code. Exactly one of
	 * Success, FileCorupted, WriteError, ConnectError or OpenError ends a run, except when it is
	 * cancelled.
	 */
	public class FDowloadRes {
		public final static byte Success = 0;				// download ok		
		public final static byte ConnectError=1;  			// error when connecting to url source
		public final static byte WriteError=2;				// error while reading from the source
		public final static byte FileCorupted=3;			// downloaded size differs from the reported size
		public final static byte FileSize=4;				// remote file size information
		public final static byte FilePos=5;					// current position in file
		public final static byte OpenError=6;				// cannot open destination file
	}

	String mSrc, mDest;
	Handler mHandler;
	/**
	 * CancelDownload clears this from another thread. The read loop tests it only after each read
	 * returns.
	 */
	boolean mRunning=true;
	int file_size=0;
	
	public Downloader(		
			String src, String dest,
			Handler downloaderHandler) {	
		mSrc = src;
		mDest= dest;
		mHandler = downloaderHandler;
	}
	
	/**
	 * Returns the body stream only on HTTP 200; any other status returns null. file_size is set as
	 * a side effect.
	 */
	public InputStream OpenHttpConnection(String urlString)   
			throws IOException  
			{  
			    InputStream in = null;  
			    int response = -1;  
			                   
			    URL url = new URL(urlString);   
			    URLConnection conn = url.openConnection();  
			                 
			    if (!(conn instanceof HttpURLConnection))                      
			        throw new IOException("Not an HTTP connection");  
			      
			    try{  
			        HttpURLConnection httpConn = (HttpURLConnection) conn;         
				    httpConn.setAllowUserInteraction(false);  
				    httpConn.setInstanceFollowRedirects(true);  
				    httpConn.setRequestMethod("GET");  
				    httpConn.connect();   
				    response = httpConn.getResponseCode();                  
				    if (response == HttpURLConnection.HTTP_OK) {  
				        in = httpConn.getInputStream();                               
				    }   
				    // Recorded even when the status was not 200.
				    file_size = conn.getContentLength(); // -1 when the server sends no length
				    
			    }  
			    catch (Exception ex)  {  
			        // Any failure inside the try loses its cause and becomes this one message.
			        throw new IOException("Error connecting");               
			    } 
			           
			    return in;      
			}     		
	private void DownloadFile() throws IOException {
		
	    InputStream in = null;
	    File f;
	    int dataRead=0;
	    int sumRead=0;  
	    byte buf[] = new byte[10240];
	    // mDest is relative to the external storage root, e.g. "dl/a.bin" becomes <root>/dl/a.bin.
	    f = new File(Environment.getExternalStorageDirectory()+"/"+mDest);	
	    
	    try {  
	        in = OpenHttpConnection(mSrc);			
		} catch (IOException e) {
			Log.d("GRemote",	"Downloader connect error (src:" + mSrc + ")");
			SendMessage(FDowloadRes.ConnectError,0);
			return;
		}  
	    
	    if (in==null) {
			Log.d("GRemote",	"Downloader read error (src:"+mSrc+")");
			SendMessage(FDowloadRes.WriteError, 0);	    	
	    }
	    else {
	    	// Sent before the file is opened, so FileSize can precede OpenError. The value is -1
	    	// when the length is unknown.
	    	SendMessage(FDowloadRes.FileSize, file_size);
		    FileOutputStream outFile=null;
		    try {
		    	outFile = new FileOutputStream(f);
		    
			} catch (IOException e) {
				Log.d("GRemote",	"Downloader write error (dest:"+mDest+")");
				SendMessage(FDowloadRes.OpenError, 0);
				return;
			}
		    
		    
		    try {
		    	// read runs before mRunning is tested, so on cancel the chunk just read is
		    	// dropped, not written. Ends when read returns -1 or 0.
		    	while(((dataRead=in.read(buf))>0)&&mRunning) {
		    		outFile.write(buf, 0, dataRead);
		    		sumRead += dataRead;
			    	// One report per chunk of up to 10240 bytes. arg1 is the running total, e.g.
			    	// 30720 after three full chunks.
			    	SendMessage(FDowloadRes.FilePos, sumRead);		    		
		    	}
			} catch (IOException e) {
				Log.d("GRemote",	"Downloader read error (src:"+mSrc+")");
				SendMessage(FDowloadRes.WriteError, 0);
				// Clearing the flag skips the Success/FileCorupted verdict below, so only
				// WriteError is reported.
				mRunning = false;
			} finally {
		    	outFile.close();
		    	in.close();		    
			}
		    
		    // A cancelled download sends no final code at all.
		    if (mRunning) {
			    // With no reported length file_size is -1, which never equals sumRead, so such a
			    // download always ends as FileCorupted.
			    if (sumRead==file_size) {
		    		SendMessage(FDowloadRes.Success, 0);
			    } else {
		    		SendMessage(FDowloadRes.FileCorupted, 0);
			    }
		    }		    
		    mRunning = false;		     		    		    	
	    }
	}

	@Override
	public void run() {
		mRunning = true;
		// Exceptions that reach here come from closing the streams and are only printed.
		try {
			DownloadFile();
		} catch (IOException e) {

			e.printStackTrace();
		}
		
	}
	
	public void CancelDownload() {
		mRunning = false;
	}
	
	private void SendMessage(byte res, int param) {
        Message msg = new Message();

        msg.what = res;
        msg.arg1 = param;

        mHandler.sendMessage(msg);
	}
	
}
