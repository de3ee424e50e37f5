/*
 * Login screen that checks both credential fields are filled and hands them on to ScanActivity as
 * intent extras; a second handler opens the registration page in the browser.
 */
package net.elnevan.pixticket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {

	public static final String PREFS_NAME = "prefsFile";

	private LoginActivity					instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Kept so the Intent in login uses this activity as its context.
		instance = this;
	}

	public void register(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://control.ticketing.example/register")));
	}

	public void login(View view) {
		// Both values are trimmed, so input of only spaces counts as empty and is rejected below.
		String username = ((EditText)findViewById(R.id.username)).getText().toString().trim();
		String password = ((EditText)findViewById(R.id.loginPassword)).getText().toString().trim();
		if("".equals(username) || "".equals(password)) {
			Toast.makeText(this, "Remplissez tous les champs", Toast.LENGTH_LONG).show();
			return;
		}

		// intent
		Intent intent = new Intent(instance, ScanActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);

		startActivity(intent);
	}

}
