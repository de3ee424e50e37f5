/*
 * Declares an unreadable ticket for one event on each click. Each click builds a new
 * UnreadableService from the stored credentials and event id, registers a callback, and executes
 * the service. The callback shows the success toast only when the JSON "result" field is "OK"; a
 * null result or any other value gives the error toast.
 */
package net.elnevan.pixticket.utils;

import android.view.View;
import android.widget.Toast;

import net.elnevan.pixticket.ScanActivity;
import net.elnevan.pixticket.service.UnreadableService;

import org.json.JSONObject;

public class UnreadableListener implements View.OnClickListener {

	private ScanActivity activity;
	private String username;
	private String password;
	private String eventId;

	public UnreadableListener(ScanActivity activity, String username, String password, String eventId) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.eventId = eventId;
	}

	@Override
	public void onClick(View view) {
		UnreadableService unreadableService = new UnreadableService(username, password, eventId);
		unreadableService.setMyTaskCompleteListener(new UnreadableService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject result) {
				// optString gives a non-null default for a missing key, so equals cannot throw,
				// and such a reply falls to the error branch.
				if(result != null && "OK".equals(result.optString("result"))) {
					Toast.makeText(activity, "Billet illisible déclaré", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, "Une erreur est survenue durant la déclaration du billet illisible !", Toast.LENGTH_LONG).show();
				}
			}
		});
		unreadableService.execute();
	}

}
