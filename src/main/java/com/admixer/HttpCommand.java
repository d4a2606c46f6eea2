package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET on a background thread, reported on the main thread. The error code is 0 on success, the
 * HTTP status for a status that is not a success, and ERROR_CONNECTION for a failed connection.
 */
public class HttpCommand extends Command {

	public static final int ERROR_CONNECTION = -1;

	String url;
	byte[] data;
	protected int errorCode;
	protected String errorMsg;

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void execute() {
		// Each execute starts its own thread.
		new Thread(new Runnable() {
			public void run() {
				request();
				// Runs after errors too, so the listener always hears unless the command was
				// cancelled.
				complete(0);
			}
		}).start();
	}

	/** Runs on the background thread; subclasses read the received data here. */
	protected void request() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int status = conn.getResponseCode();
			// Only 2xx counts as success; any other status becomes the error code.
			if (status < 200 || status >= 300) {
				errorCode = status;
				errorMsg = "HTTP " + status;
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			// data stays null on every error path.
			data = out.toByteArray();
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			errorMsg = "Connection failed : " + e.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public byte[] getData() {
		return data;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
