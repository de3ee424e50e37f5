/*
 * Background task that sends a username and password to the user web service's login endpoint and
 * passes the JSON reply to a listener on the UI thread.
 */
package net.elnevan.pixticket.service;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.elnevan.pixticket.utils.WebserviceUtil;

import org.json.JSONObject;

public class LoginService extends AsyncTask<String, Void, JSONObject> {

	public interface OnTaskComplete {
		void setMyTaskComplete(JSONObject result);
	}

	private OnTaskComplete				onTaskComplete;

	private static final String SERVICE_URL = "https://control.ticketing.example/rest/userservice/";

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			return WebserviceUtil.requestWebService(SERVICE_URL + "login?username=" + URLEncoder.encode(params[0], "utf-8") + "&password=" + URLEncoder.encode(params[1], "utf-8"));
		} catch(UnsupportedEncodingException e) {
			return null;
		}
	}

	public void setMyTaskCompleteListener(OnTaskComplete listener) {
		onTaskComplete = listener;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// The listener must be set before execute, or this throws NullPointerException when the
		// task finishes, including for a null result.
		onTaskComplete.setMyTaskComplete(result);
	}

}
