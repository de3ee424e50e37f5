/*
 * Background task that checks one ticket key against the ticket service for an event, sending the
 * device language and the stored credentials, and passes the JSON reply to a listener on the UI
 * thread; all inputs come from the constructor and execute's params are ignored.
 */
package net.elnevan.pixticket.service;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.elnevan.pixticket.utils.WebserviceUtil;

import org.json.JSONObject;

public class TicketService extends AsyncTask<String, Void, JSONObject> {

	public interface OnTaskComplete {
		void setMyTaskComplete(JSONObject result);
	}

	private OnTaskComplete				onTaskComplete;

	private static final String SERVICE_URL = "https://control.ticketing.example/rest/ticketservice/checkticket?key=";
	private String key;
	private String username;
	private String password;
	private String eventId;

	public TicketService(String key, String username, String password, String eventId) {
		this.key = key;
		this.username = username;
		this.password = password;
		this.eventId = eventId;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		// ISO language code of the default locale, such as "fr", sent without encoding; eventId is
		// also appended as given.
		String language = Locale.getDefault().getLanguage();

		// requete
		JSONObject json = null;
		try {
			json = WebserviceUtil.requestWebService(SERVICE_URL + URLEncoder.encode(this.key, "utf-8") + "&locale=" + language + "&username=" + URLEncoder.encode(this.username, "utf-8") + "&password=" + URLEncoder.encode(this.password, "utf-8") + "&eventId=" + this.eventId);
		} catch(UnsupportedEncodingException e) {

		}

		// Stays null if encoding fails.
		return json;
	}

	public void setMyTaskCompleteListener(OnTaskComplete listener) {
		onTaskComplete = listener;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskComplete.setMyTaskComplete(result);
	}

}
