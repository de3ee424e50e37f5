package net.elnevan.pixticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TicketingServer;

/** The jobs that need the ticketing server, run against its stand-in (stubs/TicketingServer.java). */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	static final String AGENT_HASH = "d89bef914a83abf393fffd0b5fc547f3cdb3d0bd";

	TicketingServer server;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		server = new TicketingServer("stubs/data.tsv");
		server.start(443, System.getProperty("tls.keystore"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static ScanActivity start(String username, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static String startedActivity(ScanActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static List<String> checkedSerials() {
		TicketsDataSource dataSource = new TicketsDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		List<String> serials = new ArrayList<>();
		for(Ticket ticket : dataSource.getAllTickets()) {
			serials.add(ticket.getSerial() + (ticket.getCheckDate() != null ? "*" : ""));
		}
		return serials;
	}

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
		RuntimeEnvironment.getApplication().getSharedPreferences("prefsFile", 0).edit()
				.putString("username", "agent").putString("password", AGENT_HASH).commit();
		Robolectric.setupActivity(ScanActivity.class);
		waitFor(() -> ShadowToast.showedToast("Vous êtes identifié"));
	}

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
		ScanActivity activity = start("solo", "solo");
		TextView total = (TextView) activity.findViewById(R.id.total);
		waitFor(() -> "2".equals(total.getText().toString()));
		assertEquals("Gala du nouvel an", activity.actionBar.getTitle());
		assertEquals(List.of("C3001", "C3002"), checkedSerials());
	}

	@Test
	public void scannedTicketsAreCheckedOnline() throws Exception {
		ScanActivity activity = agentAtConcert();
		DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) activity.findViewById(R.id.barcode_scanner);
		BarcodeCallback camera = ReflectionHelpers.getField(barcodeView.getBarcodeView(), "callback");
		TextView status = barcodeView.getStatusView();
		ImageView image = (ImageView) activity.findViewById(R.id.resultImage);

		String[][] scans = {
			{ "A1001", "Ticket A1001 validé" },
			{ "A1001", "Ticket A1001 validé" },
			{ "A1002", "Ticket A1002 validé" },
			{ "A1001", "Ticket A1001 déjà contrôlé le " },
			{ "A1003", "Ticket A1003 non valable aujourd'hui" },
			{ "Z9999", "Billet non trouvé" } };
		for(String[] scan : scans) {
			camera.barcodeResult(new BarcodeResult(new Result(scan[0], null, null, BarcodeFormat.QR_CODE), null));
			waitFor(() -> status.getText().length() > 0);
			assertTrue(status.getText().toString(), status.getText().toString().startsWith(scan[1]));
			if(scan[1].endsWith("validé")) {
				assertEquals(R.drawable.check, shadowOf(image.getDrawable()).getCreatedFromResId());
			} else {
				assertEquals(R.drawable.delete, shadowOf(image.getDrawable()).getCreatedFromResId());
			}
		}
		assertEquals("2", ((TextView) activity.findViewById(R.id.checked)).getText().toString());
		assertEquals("Tarif réduit", ((TextView) activity.findViewById(R.id.info)).getText().toString());
		assertEquals(2, server.checked("1"));
	}

	@Test
	public void unreadableTicketIsDeclared() throws Exception {
		ScanActivity activity = agentAtConcert();
		activity.findViewById(R.id.unreadable).performClick();
		waitFor(() -> ShadowToast.showedToast("Billet illisible déclaré"));
		assertEquals(1, server.checked("1"));
	}

	@Test
	public void offlineChecksAreUploadedAfterSignIn() throws Exception {
		TicketsDataSource dataSource = new TicketsDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		dataSource.createTicket(new Ticket("A1002"));
		dataSource.createTicket(new Ticket("A1003"));
		dataSource.updateTicket("A1002");
		start("agent", "secret");
		waitFor(() -> ShadowToast.showedToast("Synchronisation des contôles effectuée"));
		assertEquals(1, server.checked("1"));
		assertEquals(List.of(), checkedSerials());
	}

}
