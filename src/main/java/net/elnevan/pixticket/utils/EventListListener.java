/*
 * Passes the tapped list position, which is zero-based, to ScanActivity.setSelectedEvent, then
 * dismisses the activity's event dialog.
 */
package net.elnevan.pixticket.utils;

import android.content.DialogInterface;

import net.elnevan.pixticket.ScanActivity;

public class EventListListener implements DialogInterface.OnClickListener {

	private ScanActivity activity;

	public EventListListener(ScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setSelectedEvent(which);
		activity.getEventDialog().dismiss();
	}

}
