/*
 * Tests LoginActivity under Robolectric. login must start nothing and toast "Remplissez tous les
 * champs" while a field is empty. Once both fields are filled, login must start ScanActivity with
 * the username and the trimmed password as extras. register must fire an ACTION_VIEW intent for
 * the registration page.
 */
package net.elnevan.pixticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginStartsScanActivityWithTheFilledFields() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.username)).setText("agent");
		// Only the username is filled at this point, so the password field is still empty and the
		// refusal path is taken.
		activity.login(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Remplissez tous les champs", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.loginPassword)).setText(" secret ");
		activity.login(null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("agent", started.getStringExtra("username"));
		assertEquals("secret", started.getStringExtra("password"));
	}

	@Test
	public void registerOpensTheRegistrationPage() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.register(null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://control.ticketing.example/register", started.getDataString());
	}

}
