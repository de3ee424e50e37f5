/*
 * Drives ScanActivity end to end under Robolectric against a TicketingServer that each test starts
 * on port 443 from stubs/data.tsv, using the keystore named by the tls.keystore property. Helpers
 * start the activity with credentials as extras, pump the main looper until a condition holds,
 * read the local ticket table, feed codes to the camera callback and fake connectivity changes.
 * The tests cover sign-in with plain and stored credentials, event choice, ticket download,
 * online, offline and Bluetooth checks, unreadable declarations, offline upload, the torch, the
 * volume and logout.
 */
package net.elnevan.pixticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.elnevan.pixticket.dao.TicketsDataSource;
import net.elnevan.pixticket.entities.Ticket;
import net.elnevan.pixticket.utils.SecurityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TicketingServer;

/** ScanActivity's jobs, against the ticketing server's stand-in (stubs/TicketingServer.java). */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	/**
	 * This is the password hash expected for agent; returningUserSignsInWithTheStoredHash writes
	 * it to preferences so sign-in works without the plain password.
	 */
	static final String AGENT_HASH = "d89bef914a83abf393fffd0b5fc547f3cdb3d0bd";

	TicketingServer server;

	@Before
	public void setUp() throws Exception {
		// Gives every media file a 100 ms duration and no preparation delay, so the sounds the
		// activity plays end when the online-check test idles the looper for a second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		server = new TicketingServer("stubs/data.tsv");
		// A new server per test starts with empty check and unreadable counts, and tearDown stops
		// it so the next test can bind the port again.
		server.start(443, System.getProperty("tls.keystore"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Passes username and password extras the way LoginActivity sends them, then runs the activity
	 * through setup() to its resumed state.
	 */
	static ScanActivity start(String username, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
	}

	/**
	 * Polls for up to 15 seconds and runs pending main-looper tasks between checks, so results
	 * posted back from network or Bluetooth threads get handled; it fails with "timed out" once
	 * past the deadline.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * getNextStartedActivity consumes the intent, so a second call sees the next one, and the
	 * result is null when nothing more was started.
	 */
	static String startedActivity(ScanActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Lists the local ticket table in getAllTickets order, adding * to each serial that has a
	 * check date; after C3002 is checked offline this gives [C3001, C3002*].
	 */
	static List<String> checkedSerials() {
		TicketsDataSource dataSource = new TicketsDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		List<String> serials = new ArrayList<>();
		for(Ticket ticket : dataSource.getAllTickets()) {
			serials.add(ticket.getSerial() + (ticket.getCheckDate() != null ? "*" : ""));
		}
		dataSource.close();
		return serials;
	}

	/**
	 * Waits until the latest dialog is a list dialog, because the event list appears only after
	 * the asynchronous event download.
	 */
	static AlertDialog eventDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Signs the agent in (two events) and picks the first from the dialog. */
	static ScanActivity agentAtConcert() throws InterruptedException {
		ScanActivity activity = start("agent", "secret");
		shadowOf(eventDialog()).clickOnItem(0);
		return activity;
	}

	/** Hands a code over as the camera does: to the BarcodeCallback that ScanActivity gave decodeContinuous. */
	static void scan(ScanActivity activity, String code) {
		DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner);
		// callback is a private field of the library's BarcodeView, read by name through
		// reflection, so a rename in the library breaks this helper.
		BarcodeCallback camera = ReflectionHelpers.getField(barcodeView.getBarcodeView(), "callback");
		// The result carries only the text and the QR_CODE format, with no raw bytes, result
		// points or source image.
		camera.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
	}

	/**
	 * Sets the active network first so InternetUtil.isConnected agrees with the broadcast, then
	 * delivers CONNECTIVITY_CHANGE and idles the looper so the receivers have run before this
	 * returns.
	 */
	static void connect(ScanActivity activity, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inflates a fresh menu through onCreateOptionsMenu, so every call yields new items, and icon
	 * checks read whatever the activity set on the item it was handed.
	 */
	static MenuItem menuItem(ScanActivity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/**
	 * Gives the drawable resource id the icon was created from, for comparison with R.drawable
	 * constants.
	 */
	static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/**
	 * With no extras and nothing stored, the activity is expected to send the user straight to
	 * LoginActivity.
	 */
	@Test
	public void startWithNothingStoredOpensLogin() {
		ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
		assertEquals(LoginActivity.class.getName(), startedActivity(activity));
	}

	/**
	 * The stored password must be the salted SHA-1 hash rather than the plain text; a wrong
	 * password and an unknown user each get their own toast and are sent back to LoginActivity.
	 */
	@Test
	public void signInStoresTheHashAndRefusesBadCredentials() throws Exception {
		ScanActivity activity = start("agent", "secret");
		waitFor(() -> ShadowToast.showedToast("Vous êtes identifié"));
		assertEquals("agent", activity.getSharedPreferences("prefsFile", 0).getString("username", null));
		assertEquals(SecurityUtil.sha1Salted("secret", "x7Q2"), activity.getSharedPreferences("prefsFile", 0).getString("password", null));

		ScanActivity wrong = start("agent", "wrong");
		waitFor(() -> ShadowToast.showedToast("Couple identifiant / mot de passe incorrect"));
		assertEquals(LoginActivity.class.getName(), startedActivity(wrong));

		ScanActivity unknown = start("nobody", "secret");
		waitFor(() -> ShadowToast.showedToast("Erreur"));
		assertEquals(LoginActivity.class.getName(), startedActivity(unknown));
	}

	@Test
	public void returningUserSignsInWithTheStoredHash() throws Exception {
		// commit writes synchronously, so the activity created next already finds the username and
		// the hash.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0).edit()
				.putString("username", "agent").putString("password", AGENT_HASH).commit();
		Robolectric.setupActivity(ScanActivity.class);
		waitFor(() -> ShadowToast.showedToast("Vous êtes identifié"));
	}

	/**
	 * Position 1 is the second event; the dialog must close, and the action bar must show that
	 * event's name as title and its date as subtitle.
	 */
	@Test
	public void eventChosenInTheDialogSetsTheActionBar() throws Exception {
		ScanActivity activity = start("agent", "secret");
		AlertDialog dialog = eventDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertFalse(dialog.isShowing());
		assertEquals("Marché de Noël", activity.actionBar.getTitle());
		assertEquals("21/12/2026 10:00", activity.actionBar.getSubtitle());
	}

	@Test
	public void salesDownloadOfTheOnlyEventStoresItsTickets() throws Exception {
		// A user with a single event is expected to get it without picking from a dialog; waiting
		// for total to read 2 waits for the ticket download, after which both serials are stored
		// unchecked.
		ScanActivity activity = start("solo", "solo");
		TextView total = (TextView) activity.findViewById(R.id.total);
		waitFor(() -> "2".equals(total.getText().toString()));
		assertEquals("Gala du nouvel an", activity.actionBar.getTitle());
		assertEquals(List.of("C3001", "C3002"), checkedSerials());
	}

	@Test
	public void downloadedTicketsStayWhenTheEventIsChosenAgain() throws Exception {
		ScanActivity activity = agentAtConcert();
		TextView checked = (TextView) activity.findViewById(R.id.checked);
		// The checked label reading "..." marks a finished download here; it is cleared before
		// each change so the next wait sees only the new download.
		waitFor(() -> "...".equals(checked.getText().toString()));
		String[][] expected = { { "A1001", "A1002", "A1003" }, { "B2001" } };
		for(int event = 0; event < expected.length; event++) {
			checked.setText("");
			// reset drops the earlier dialogs, so eventDialog waits for the one this menu action
			// opens.
			ShadowAlertDialog.reset();
			activity.onOptionsItemSelected(menuItem(activity, R.id.action_change_event));
			shadowOf(eventDialog()).clickOnItem(event);
			waitFor(() -> "...".equals(checked.getText().toString()));
			// Each change of event must replace the local table with that event's tickets: the A
			// serials for position 0 and B2001 for position 1.
			assertEquals(List.of(expected[event]), checkedSerials());
		}
	}

	@Test
	public void scannedTicketsAreCheckedOnline() throws Exception {
		ScanActivity activity = agentAtConcert();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the activity creates, so their number and final state can be
		// checked once the scans are done.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TextView status = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getStatusView();
		ImageView image = (ImageView) activity.findViewById(R.id.resultImage);

		// The scans run in order against shared server state: A1001 twice in a row is expected to
		// read validated both times, a later A1001 already checked, A1003 refused for its dates,
		// and Z9999 not found.
		String[][] scans = {
			{ "A1001", "Ticket A1001 validé" },
			{ "A1001", "Ticket A1001 validé" },
			{ "A1002", "Ticket A1002 validé" },
			{ "A1001", "Ticket A1001 déjà contrôlé le " },
			{ "A1003", "Ticket A1003 non valable aujourd'hui" },
			{ "Z9999", "Billet non trouvé" } };
		for(String[] scan : scans) {
			scan(activity, scan[0]);
			waitFor(() -> status.getText().length() > 0);
			// Only prefixes are compared, because the already-checked message ends with a check
			// date.
			assertTrue(status.getText().toString(), status.getText().toString().startsWith(scan[1]));
			// A message ending in "validé" must show the check image, and every other message the
			// delete image.
			if(scan[1].endsWith("validé")) {
				assertEquals(R.drawable.check, shadowOf(image.getDrawable()).getCreatedFromResId());
			} else {
				assertEquals(R.drawable.delete, shadowOf(image.getDrawable()).getCreatedFromResId());
			}
		}
		// The server must count just two checks for event 1, A1001 and A1002, and info must hold
		// A1002's text from its accepted check.
		assertEquals("2", ((TextView) activity.findViewById(R.id.checked)).getText().toString());
		assertEquals("Tarif réduit", ((TextView) activity.findViewById(R.id.info)).getText().toString());
		assertEquals(2, server.checked("1"));
		// Idling one second lets each 100 ms sound finish; five players are expected for six
		// scans, and each must end released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(5, players.size());
		for(ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void unreadableTicketIsDeclared() throws Exception {
		ScanActivity activity = agentAtConcert();
		activity.findViewById(R.id.unreadable).performClick();
		waitFor(() -> ShadowToast.showedToast("Billet illisible déclaré"));
		// A declaration counts as one checked ticket for event 1 on the server.
		assertEquals(1, server.checked("1"));
	}

	@Test
	public void offlineChecksAreUploadedAfterSignIn() throws Exception {
		TicketsDataSource dataSource = new TicketsDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		// Seeds the table before sign-in with A1002, marked through updateTicket, and A1003 left
		// unmarked; after the upload the server must count one check, and only A1003 must remain
		// locally.
		dataSource.createTicket(new Ticket("A1002"));
		dataSource.createTicket(new Ticket("A1003"));
		dataSource.updateTicket("A1002");
		start("agent", "secret");
		waitFor(() -> ShadowToast.showedToast("Synchronisation des contôles effectuée"));
		assertEquals(1, server.checked("1"));
		assertEquals(List.of("A1003"), checkedSerials());
	}

	@Test
	public void storedTicketsAreCheckedOffline() throws Exception {
		ScanActivity activity = start("solo", "solo");
		waitFor(() -> checkedSerials().size() == 2);
		// With the two C tickets stored, going offline makes scans use the local table: a known
		// serial toasts "Billet valide (" and gains a check date, while an unknown one toasts
		// "Billet inconnu !" and shows the delete image.
		connect(activity, false);
		scan(activity, "C3002");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Billet valide ("));
		assertEquals(List.of("C3001", "C3002*"), checkedSerials());
		scan(activity, "Z9999");
		assertEquals("Billet inconnu !", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.delete, shadowOf(((ImageView) activity.findViewById(R.id.resultImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void connectivityChangeTogglesOfflineMode() throws Exception {
		// Started with no extras. Going offline must toast the mode change and the failed sync and
		// show the alert icon, whose click opens the "Mode offline" dialog; reconnecting must hide
		// it.
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
		ScanActivity activity = controller.get();
		ImageView alert = (ImageView) activity.findViewById(R.id.alert);
		connect(activity, false);
		assertTrue(ShadowToast.showedToast("Passage en mode offline"));
		assertTrue(ShadowToast.showedToast("Impossible de synchroniser les contrôles offline, pas de connexion Internet !"));
		assertEquals(View.VISIBLE, alert.getVisibility());
		alert.performClick();
		assertEquals("Mode offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		connect(activity, true);
		assertEquals(View.GONE, alert.getVisibility());
		controller.destroy();
		// After destroy, the connectivity and Bluetooth broadcasts below must add no toast, which
		// shows the receivers no longer react.
		int toasts = ShadowToast.shownToastCount();
		connect(activity, false);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void bluetoothScannerLinesAreChecked() throws Exception {
		ScanActivity activity = agentAtConcert();
		ImageView btscan = (ImageView) activity.findViewById(R.id.btscan);
		waitFor(() -> btscan.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.showedToast("Scanner couplé"));
		// The test relies on this call reaching the socket that BluetoothThread connected, so that
		// bytes fed here reach its reader.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:5E:00:53:01")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The newline ends the line, so the thread's readLine returns A1002 and the activity
		// checks it like a camera scan.
		shadowOf(socket).getInputStreamFeeder().write("A1002\n".getBytes());
		TextView status = ((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).getStatusView();
		waitFor(() -> status.getText().toString().equals("Ticket A1002 validé"));

		// An ACL disconnect must toast the loss of the scanner and hide btscan; the discover menu
		// item must then reconnect and show btscan again.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Perte de la connexion avec le scanner !", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, btscan.getVisibility());
		activity.onOptionsItemSelected(menuItem(activity, R.id.action_discover_bt));
		waitFor(() -> btscan.getVisibility() == View.VISIBLE);
	}

	@Test
	public void flashMenuAndVolumeKeysSwitchTheTorch() {
		ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
		List<String> torch = new ArrayList<>();
		((DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner)).setTorchListener(new DecoratedBarcodeView.TorchListener() {
			public void onTorchOn() { torch.add("on"); }
			public void onTorchOff() { torch.add("off"); }
		});
		MenuItem flash = menuItem(activity, R.id.action_flash);
		// Each tap on flash must toggle the torch and swap the icon, and the volume-up key must
		// turn the torch on again, giving on, off, on.
		activity.onOptionsItemSelected(flash);
		assertEquals(R.drawable.ic_action_flash_on, icon(flash));
		activity.onOptionsItemSelected(flash);
		assertEquals(R.drawable.ic_action_flash_off, icon(flash));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(List.of("on", "off", "on"), torch);
	}

	@Test
	public void volumeMenuMutesAndRestoresTheMusicStream() {
		ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int on = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		MenuItem volume = menuItem(activity, R.id.action_volume);
		// The first tap must mute the music stream to 0 and the second must restore the volume
		// read before muting.
		activity.onOptionsItemSelected(volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_action_volume_muted, icon(volume));
		activity.onOptionsItemSelected(volume);
		assertEquals(on, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.ic_action_volume_on, icon(volume));
	}

	@Test
	public void logoutClearsTheCredentials() throws Exception {
		ScanActivity activity = start("agent", "secret");
		waitFor(() -> ShadowToast.showedToast("Vous êtes identifié"));
		// Logout must leave prefsFile empty and start LoginActivity.
		activity.onOptionsItemSelected(menuItem(activity, R.id.action_logout));
		assertTrue(activity.getSharedPreferences("prefsFile", 0).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), startedActivity(activity));
	}

}
