/*
 * Turns an ACRA crash report into a URL-encoded form body and posts it to the web service over
 * HttpURLConnection. The body is built and encoded before any connection opens. Any status other
 * than 200, and any I/O failure, is raised as a ReportSenderException.
 */
package com.zalnorex.qobuz.error;

import com.zalnorex.qobuz.utils.Configuration;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts each ACRA report to the crash collector of the web service as a form:
 * "raw" holds the whole report as FIELD=value lines, and a few fields are repeated under their
 * own names.
 */
public class HockeySender implements ReportSender {

	private static final String REPORT_URL = Configuration.SERVER_URL + "/crash/report";

	/**
	 * Milliseconds, used both as the connect timeout and as the timeout for each read.
	 */
	private static final int TIMEOUT = 8000;

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		StringBuilder raw = new StringBuilder();
		for (Map.Entry<ReportField, String> entry : report.entrySet()) {
			raw.append(entry.getKey().name()).append('=').append(entry.getValue()).append('\n');
		}

		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			appendField(body, "raw", raw.toString());
			appendField(body, "report_id", report.getProperty(ReportField.REPORT_ID));
			appendField(body, "package_name", report.getProperty(ReportField.PACKAGE_NAME));
			appendField(body, "app_version_code", report.getProperty(ReportField.APP_VERSION_CODE));
			appendField(body, "app_version_name", report.getProperty(ReportField.APP_VERSION_NAME));
			appendField(body, "android_version", report.getProperty(ReportField.ANDROID_VERSION));
			appendField(body, "phone_model", report.getProperty(ReportField.PHONE_MODEL));
			appendField(body, "is_silent", report.getProperty(ReportField.IS_SILENT));
			appendField(body, "user_crash_date", report.getProperty(ReportField.USER_CRASH_DATE));
			appendField(body, "stack_trace", report.getProperty(ReportField.STACK_TRACE));
			// Encoded first so the exact byte count is known for fixed-length streaming.
			byte[] bytes = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(REPORT_URL).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a Content-Length header instead of chunking; it must be set before
			// getOutputStream is called.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();

			// Blocks until the server answers, within the read timeout.
			int status = connection.getResponseCode();
			// ACRA keeps a report whose sending failed and tries again later.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ReportSenderException("Crash report refused, HTTP " + status);
			}
		} catch (IOException e) {
			// Also catches UnsupportedEncodingException from appendField, so every failure reaches
			// ACRA as a failed send.
			throw new ReportSenderException("Crash report not sent to " + REPORT_URL, e);
		} finally {
			// Still null when the failure happened while building the body, before any connection
			// was opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A field that the report does not hold is sent empty.
	 */
	private static void appendField(StringBuilder body, String name, String value)
			throws UnsupportedEncodingException {
		// Every field after the first is preceded by '&', e.g. "raw=...&report_id=...".
		if (body.length() > 0) {
			body.append('&');
		}
		// Form encoding turns a space into '+' and a newline into "%0A", so the multi-line raw
		// report fits in a single field.
		body.append(name).append('=').append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
	}
}
