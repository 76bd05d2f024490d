/*
 * Installs a process-wide uncaught-exception handler that turns each exception into an
 * "nm:AppExceptionEvent" analytics event, then passes the exception on to the handler installed
 * before it. sendExceptionReport lets app code report caught exceptions the same way. register
 * wraps the current default handler in the inner Handler, which holds a link back to its reporter.
 * getInstance finds the reporter by casting the current default handler, so sendExceptionReport
 * relies on register having run and on nothing having replaced the handler since.
 */
package com.obsalio.mobile;

import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;

import com.obsalio.mobile.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObsalioExceptionReporter {
	
	private static final String LOG_TAG_NAME = "Obsalio Analytics";
	
	private Handler outerHandler;
	
	private static ObsalioExceptionReporter getInstance() {
		Handler excHandler = (Handler)Thread.getDefaultUncaughtExceptionHandler();
		return excHandler.exceptionReporter;
	}
	
	static void register() {
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();	
		
		// Skipping when ours is already installed stops repeated register calls from wrapping our
		// own handler, which would report each crash twice.
		if( !(handler instanceof Handler)) {
			ObsalioExceptionReporter reporter = new ObsalioExceptionReporter(handler);
			Thread.setDefaultUncaughtExceptionHandler(reporter.outerHandler);
		}					
	}	
	
	private ObsalioExceptionReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.outerHandler = new Handler(defaultHandler);
	}		
	
	public static void sendExceptionReport(Thread thread, Throwable exception) {
		getInstance().sendExceptionReport(thread, exception, true);
	}		
	
	private void sendExceptionReport(Thread thread, Throwable ex, boolean manual) {
		// Only uncaught exceptions make AppLifeCycleTracker kill the app; manual reports leave it
		// running.
		if( !manual) 
			AppLifeCycleTracker.getInstance().killApp();

		final Writer writer = new StringWriter();
		final PrintWriter pWriter = new PrintWriter(writer);
		ex.printStackTrace(pWriter);
		String stackTrace = writer.toString();
		String date = DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString();

		JSONObject exceptionDetails = new JSONObject();

		try {
			String cause = null;
			if(ex.getCause()!=null)
				cause = ex.getCause().getClass().getName();
			
			// "exn" is the cause's class name when there is one, otherwise the exception's own.
			// Example: a RuntimeException wrapping an IOException gives "java.io.IOException".
			exceptionDetails.putOpt("exn", StringUtils.isNotBlank(cause) ? cause : ex.getClass().getName());
			exceptionDetails.putOpt("date", date);
			exceptionDetails.putOpt("threadName", thread.getName());
			exceptionDetails.putOpt("st", stackTrace);
			exceptionDetails.putOpt("em", StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getName());
			exceptionDetails.putOpt("availableMemory", getAvailableInternalMemorySize());
			exceptionDetails.putOpt("totalMemory", getTotalInternalMemorySize());
			// "ih" is true for reports made through sendExceptionReport and false for uncaught
			// exceptions.
			exceptionDetails.putOpt("ih", manual);
		} catch (JSONException e) {
			Logging.error(LOG_TAG_NAME, "Creating exception report is failed. JSON error.");
		}

		try {
			Logging.info(LOG_TAG_NAME, "Exception report is sending now.." );
			// sendEvent only queues a background post, so this returns before the report reaches
			// the server.
			ObsalioEvent.sendEvent("nm:AppExceptionEvent", exceptionDetails);
		} catch (ObsalioException e) {
			Logging.error(LOG_TAG_NAME, "Sending exception report is failed.", e);
		}
	}
	
	private long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		// Free bytes are available blocks times block size, computed in long arithmetic.
		return availableBlocks * blockSize;
	}

	private long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		return totalBlocks * blockSize;
	}
	
	private class Handler implements Thread.UncaughtExceptionHandler {
		
		private Thread.UncaughtExceptionHandler previousHandler;
		private ObsalioExceptionReporter exceptionReporter;
		
		private Handler(Thread.UncaughtExceptionHandler previousHandler) {
			this.previousHandler = previousHandler;
			// The link back lets getInstance reach the reporter through the installed default
			// handler.
			this.exceptionReporter = ObsalioExceptionReporter.this;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ObsalioExceptionReporter.this.sendExceptionReport(thread, ex, false);
			// The previous handler runs after the report is queued, so the normal crash handling
			// still follows.
			previousHandler.uncaughtException(thread, ex);
		}

	}

}
