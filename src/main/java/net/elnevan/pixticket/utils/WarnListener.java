/*
 * Opens an alert titled "Mode offline" explaining, in French, that without Internet the checks are
 * saved on the device and sent when the connection returns, and that a ticket checked twice goes
 * undetected; OK only closes it.
 */
package net.elnevan.pixticket.utils;

import android.app.AlertDialog;
import android.view.View;

import net.elnevan.pixticket.ScanActivity;

public class WarnListener implements View.OnClickListener {

	private ScanActivity activity;

	public WarnListener(ScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		new AlertDialog.Builder(activity)
			.setTitle("Mode offline")
			.setMessage("Pas de connexion Internet : les contrôles sont enregistrés sur l'appareil et seront envoyés au retour de la connexion. Attention, un billet contrôlé deux fois n'est pas détecté.")
			.setPositiveButton("OK", null)
			.show();
	}

}
