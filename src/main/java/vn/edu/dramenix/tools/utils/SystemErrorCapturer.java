package vn.edu.dramenix.tools.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Class for capturing @System.err
 * This is a singleton in principle, one cannot use instance in threads as the effect of a thread interfering
 * another might happen. 
 *
 */
public class SystemErrorCapturer {
	 private static SystemErrorCapturer instance;
	 /**
	  * Taken once when the class loads, so the stream is restored to the one current at that
	  * moment.
	  */
	 private static PrintStream defSysError = System.err;
	 
	 private ByteArrayOutputStream byteOut;
	 private PrintStream ps;
	 private String encoding;
	
	 private SystemErrorCapturer(String encoding) {
	     this.encoding = encoding;
	 }
	
	 /**
	  * Get the single-instance. The default encoding is used in this case.
	  */
	 public static SystemErrorCapturer getInstance() {
	     return getInstance(null);
	 }

	
	 /**
	  * Get the single-instance, and explicitly provides an encoding method.
	  */
	 public static SystemErrorCapturer getInstance(String encoding) {
	     if (instance == null) {
	         // Lazy creation is not synchronized; concurrent first calls can create two instances.
	         instance = new SystemErrorCapturer(encoding);
	     } else {
	         // A later call overwrites the encoding of the shared instance, which only takes
	         // effect on the next startCapture.
	         instance.encoding = encoding;
	     }
	
	     return instance;
	 }
	
	 /**
	  * Start redirecting stderr to a buffer. 
	  */
	 public void startCapture() {
	     // Each capture starts with a new buffer, dropping anything from an earlier unfinished
	     // capture.
	     byteOut = new ByteArrayOutputStream();
	     
	     boolean autoFlush = false;
	
	     if (encoding != null) {
	         try {
	             ps = new PrintStream(byteOut, autoFlush, encoding);
	         } catch (UnsupportedEncodingException e1) {
	             // An unknown encoding name falls back to the platform default instead of failing.
	             ps = new PrintStream(byteOut, autoFlush);
	         }
	     } else {
	         ps = new PrintStream(byteOut, autoFlush);
	     }
	
	     // Replaces the global stderr, so output from any thread is captured until endCapture.
	     System.setErr(ps);
	 }
	
	 /**
	  * End redirection. Captured content is returned, or null is returned if there is no content.
	  */
	 public String endCapture() {
	     String content;
	 
	     // The buffer is read before it is released below; an empty capture yields null, not an
	     // empty string.
	     if (!isBufferEmpty()) {
	         content = getBufferAsString();
	     } else {
	    	content = null;
	     }
	
	     // Only restores stderr if a capture is active, so a second call does nothing.
	     if (ps != null) {
	         System.setErr(defSysError);
	         ps.close();
	         ps = null;
	         byteOut = null;
	     }
	     
	     return content;
	 }
	
	 private String getBufferAsString() {
	     // Decodes with the encoding used for writing; an unknown one fell back to the default there.
	     try {
	         return (encoding != null) ? byteOut.toString(encoding) : byteOut.toString();
	     } catch (UnsupportedEncodingException e) {
	         return byteOut.toString();
	     }
	 }
	
	 private boolean isBufferEmpty() {
	     return byteOut == null || byteOut.size() <= 0;
	 }
	}
