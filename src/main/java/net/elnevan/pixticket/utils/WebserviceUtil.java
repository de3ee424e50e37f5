/*
 * Provides two blocking HTTP helpers. requestWebService GETs a URL and parses the whole body as
 * one JSON object. postWebservice sends a JSON string as a UTF-8 POST body and reports success.
 * Both treat any 2xx status as success, turn every exception into null or false, and always
 * disconnect in finally.
 */
package net.elnevan.pixticket.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WebserviceUtil {

	public static JSONObject requestWebService(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Integer division maps 200–299 to 2, so 204 passes, while 304 or 404 returns null
			// before the body is read.
			if(connection.getResponseCode() / 100 != 2) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// A body that is not a JSON object makes the constructor throw, which the catch below
			// turns into null.
			return new JSONObject(body.toString("UTF-8"));
		} catch(Exception e) {
			return null;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean postWebservice(String url, String json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes(StandardCharsets.UTF_8));
			out.close();
			return connection.getResponseCode() / 100 == 2;
		} catch(Exception e) {
			return false;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

}
