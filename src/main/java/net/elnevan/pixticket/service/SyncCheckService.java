/*
 * Background task that posts params[0] as the body to the ticket service's synctickets endpoint
 * and delivers the Boolean from postWebservice to a listener on the UI thread; the listener must
 * be set before the task finishes.
 */
package net.elnevan.pixticket.service;

import android.os.AsyncTask;

import net.elnevan.pixticket.utils.WebserviceUtil;

public class SyncCheckService extends AsyncTask<String, Void, Boolean> {

	public interface OnTaskComplete {
		void setMyTaskComplete(Boolean result);
	}

	private OnTaskComplete				onTaskComplete;

	private static final String SERVICE_URL = "https://control.ticketing.example/rest/ticketservice/";

	@Override
	protected Boolean doInBackground(String... params) {
		return WebserviceUtil.postWebservice(SERVICE_URL + "synctickets", params[0]);
	}

	public void setMyTaskCompleteListener(OnTaskComplete listener) {
		onTaskComplete = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onTaskComplete.setMyTaskComplete(result);
	}

}
