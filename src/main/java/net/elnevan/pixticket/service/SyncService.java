/*
 * Background task that downloads tickets for a given id and date from the ticket service and
 * inserts each serial into the local tickets table. Parameters are positional: username, password,
 * id, date and an opened TicketsDataSource. The JSON reply reaches the listener on the UI thread,
 * or null on any failure.
 */
package net.elnevan.pixticket.service;

import android.database.SQLException;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.elnevan.pixticket.dao.TicketsDataSource;
import net.elnevan.pixticket.entities.Ticket;
import net.elnevan.pixticket.utils.WebserviceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends AsyncTask<Object, Void, JSONObject> {

	public interface OnTaskComplete {
		void setMyTaskComplete(JSONObject result);
	}

	private OnTaskComplete				onTaskComplete;

	private static final String SERVICE_URL = "https://control.ticketing.example/rest/ticketservice/";

	@Override
	protected JSONObject doInBackground(Object... params) {

		JSONObject result = null;
		try {

			// id and date are appended in their toString form, without URL encoding.
			result = WebserviceUtil.requestWebService(SERVICE_URL + "gettickets?username=" + URLEncoder.encode((String) params[0], "utf-8") + "&password=" + URLEncoder.encode((String) params[1], "utf-8") + "&id=" + params[2] + "&date=" + params[3]);

			if(result == null) {
				return result;
			}

			String resultStatus = result.getString("result");
			// A missing "result" key throws JSONException and so yields null; any status other
			// than OK returns the reply without touching the database.
			if(resultStatus != null && "OK".equals(resultStatus)) {
				JSONArray array = result.getJSONArray("tickets");

				// database access
				TicketsDataSource dataSource = (TicketsDataSource) params[4];

				for(int idx = 0; idx < array.length(); idx++) {
					JSONObject ticketObj = (JSONObject) array.get(idx);
					// Each insert may throw SQLException; the catch then turns the whole result
					// into null, while rows already inserted stay in the table.
					Ticket ticket = new Ticket(ticketObj.getString("serial"));
					dataSource.createTicket(ticket);
				}

			}
		} catch(JSONException | SQLException | UnsupportedEncodingException e) {
			result = null;
		}

		return result;
	}

	public void setMyTaskCompleteListener(OnTaskComplete listener) {
		onTaskComplete = listener;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskComplete.setMyTaskComplete(result);
	}

}
