package com.obsalio.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils {
	
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;	
	
    /**
     * Get the contents of an <code>URL</code> as a byte[].
     * 
     * @param url <code>URL</code> to read content from
     * @return the requested byte array
     * @throws IOException In case of an I/O error
     */
    public static byte[] toByteArray(URL url) throws IOException {
    	// The stream opened here is closed on success and on a read error.
    	InputStream is = url.openStream();
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	
    	byte[] data = new byte[DEFAULT_BUFFER_SIZE];
    	long count = 0;
    	try {
    	    for (;;) {
    	        int n = is.read(data);
    	        if (-1 == n) {
    	            // End of File
    	            break;
    	        }
    	        buffer.write(data, 0, n);
    	        count += n;
    	    }
    	} finally {
    	    is.close();
    	}
    	buffer.flush();
    	
    	// check if available byte count is bigger than Integer.MAX_VALUE(max array size in Java)
    	if (count > Integer.MAX_VALUE) {
    		return null;
    	}
    	
    	return buffer.toByteArray();
    }    
    
	/**
	 * Reads until end of stream and leaves the caller's stream open; closing it is the caller's
	 * job.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
        byte[] data = new byte[DEFAULT_BUFFER_SIZE];
        
        long count = 0;
        for (;;) {
          // A read returning zero bytes just loops again; only -1 ends the loop.
          int n = is.read(data, 0, data.length);
          if (-1 == n) {
            // End of File
            break;
          }
          buffer.write(data, 0, n);
          count += n;
        }
        buffer.flush();        
    	
    	// check if available byte count is bigger than Integer.MAX_VALUE(max array size in Java)
    	if (count > Integer.MAX_VALUE) {
    		return null;
    	}
        
        return buffer.toByteArray();	
	}
	
	/**
	 * Unlike the other overloads this one has no size check and returns the whole file.
	 */
	public static byte[] toByteArray(File file) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		byte[] data = new byte[DEFAULT_BUFFER_SIZE];
		FileInputStream fis = new FileInputStream(file);
		
		int readNum;
		
		while((readNum = fis.read(data)) != -1) {
			 buffer.write(data, 0, readNum);
		}
		
		buffer.flush();
        // close input stream
        fis.close();		

        return buffer.toByteArray();
	}
	
}
