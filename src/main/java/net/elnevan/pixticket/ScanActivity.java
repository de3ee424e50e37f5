/*
 * Drives a ticket-checking screen that authenticates against remote services, lets the user pick
 * an event, then validates each barcode read by the camera or by a Bluetooth scanner.
 * Authentication is a chain of callbacks: launchView picks a starting point from the stored
 * credentials, loadSalt fetches a salt, login checks the hashed password, then selectEvent fetches
 * events and setSelectedEvent records the choice and starts synchronisation. scanTicket checks a
 * code through TicketService when connected; otherwise it marks the ticket in the local
 * TicketsDataSource, and sync later uploads those local checks and deletes them. The callbacks
 * share state through fields such as username, sha1SaltedPassword, selectedEvent and
 * barcodeResult, and datasource is opened and closed with the activity lifecycle.
 */
package net.elnevan.pixticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.elnevan.pixticket.dao.TicketsDataSource;
import net.elnevan.pixticket.entities.Event;
import net.elnevan.pixticket.entities.Ticket;
import net.elnevan.pixticket.service.EventsService;
import net.elnevan.pixticket.service.LoginService;
import net.elnevan.pixticket.service.SaltService;
import net.elnevan.pixticket.service.SyncCheckService;
import net.elnevan.pixticket.service.SyncService;
import net.elnevan.pixticket.service.TicketService;
import net.elnevan.pixticket.utils.BluetoothThread;
import net.elnevan.pixticket.utils.EventListListener;
import net.elnevan.pixticket.utils.InternetUtil;
import net.elnevan.pixticket.utils.SecurityUtil;
import net.elnevan.pixticket.utils.UnreadableListener;
import net.elnevan.pixticket.utils.WarnListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends ActionBarActivity {

	private static final String TAG = "[PIXTICKET] ";
	
	/**
	 * Filled by selectEvent in server order; setSelectedEvent indexes into it with the position
	 * chosen in the event dialog.
	 */
	private List<Event> events;
	private ProgressDialog progessDialog;
	private Activity instance;
	/**
	 * Null until an event is chosen; the camera callback drops every scan while it is null.
	 */
	private Event selectedEvent;
	private DecoratedBarcodeView barcodeView;
	private BeepManager beepManager;
	private TicketsDataSource datasource;
	/**
	 * Last accepted code; scanTicket ignores a scan equal to it, so continuous decoding of the
	 * same barcode is checked only once.
	 */
	private String barcodeResult;
	protected ActionBar actionBar;
	private ImageView resultImage;
	/**
	 * Time of the last successful sales download, sent to SyncService as milliseconds; null asks
	 * for a full download, and setSelectedEvent resets it to null when the event changes.
	 */
	private Date lastSyncSalesDate;
	
	/* Bluetooth stuff */
	
	private BluetoothThread btt;
	
	// Create a BroadcastReceiver for Bluetooth device events
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // Only a disconnect changes the UI, by hiding the scanner icon; the device extra is not
        // compared, so a disconnect from any Bluetooth device triggers it.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // disconnect
            	Toast.makeText(ScanActivity.this,
            			"Perte de la connexion avec le scanner !", Toast.LENGTH_LONG)
            			.show();
            	((ImageView)findViewById(R.id.btscan)).setVisibility(View.GONE);
            }
        }
    };
	
	/* Wifi stuff */
	
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent intent) {
            // Receives the connectivity broadcasts registered in initWifiReceiver and reads the
            // network state from the intent extras.
            NetworkInfo networkInfo = intent.getExtras().getParcelable(WifiManager.EXTRA_NETWORK_INFO);
 
            NetworkInfo.State connectInfoState = networkInfo.getState();
            // Every state other than CONNECTED, including a connection still in progress, shows
            // the offline alert icon.
            if (connectInfoState != NetworkInfo.State.CONNECTED) {
            	Toast.makeText(ScanActivity.this, "Passage en mode offline", Toast.LENGTH_LONG).show();
        		ImageView alert = (ImageView) findViewById(R.id.alert);
            	alert.setVisibility(View.VISIBLE);
            	alert.setOnClickListener(new WarnListener(ScanActivity.this));
            	
            	// sync checks connectivity itself, so while the network is down this only shows
            	// its offline toast.
            	ScanActivity.this.sync();
            } else {
            	((ImageView) findViewById(R.id.alert)).setVisibility(View.GONE);
            }
        }
    };
	
    /**
     * Preference file holding the username and hashed password; initPreferences reads it and
     * logout clears it.
     */
    public static final String PREFS_NAME = "prefsFile";
    
    private String username;
   	/**
   	 * Holds the plain password from the login screen's extras until login succeeds, after which it
   	 * holds the same hashed value as sha1SaltedPassword.
   	 */
   	private String password;
	
	/**
	 * Hashed password sent to the services; restored from the "password" preference on a later
	 * launch.
	 */
	private String sha1SaltedPassword;
	private String salt;
	/**
	 * Per-scan dialog created in the online branch of scanTicket and dismissed only by its
	 * callback.
	 */
	private ProgressDialog progress;
	
	private SharedPreferences settings;
	
	AudioManager audioManager;
	
	/**
	 * volumeMuted and flashOn mirror the menu toggles; both start false, matching the volume set
	 * in initAudio and a torch that starts off.
	 */
	private boolean volumeMuted = false;
	private boolean flashOn = false;
	/**
	 * Null until selectEvent builds a choice dialog for more than one event; reachable through
	 * getEventDialog.
	 */
	private AlertDialog eventDialog = null;
	/**
	 * Each result sound gets its own MediaPlayer, which frees itself when playback ends so no
	 * field needs to keep it.
	 */
	private final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initProgressDialog, which reads its strings through instance.
        instance = this;
        
        initProgressDialog();
        
        initWifiReceiver();
        
        initAudio();
       
        initDatabase();
        
        // Fills username and either password or sha1SaltedPassword, which launchView reads to
        // choose the first network step.
        initPreferences();
        
        // Must run before launchView because the later callbacks use actionBar, barcodeView and
        // views from this layout.
        initView();
        
        launchView();
        
        // Register the BroadcastReceiver for Bluetooth disconnection and discovery
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // Unregistered in onDestroy together with the connectivity receiver.
        registerReceiver(bluetoothReceiver, filter);
        
        // connect to the scanner
        discoverBt();
    }
    
    /**
     * Starts a BluetoothThread for a fixed device address. The Handler is created on the thread
     * that calls this, which is the main thread for onCreate and the menu, so handleMessage can
     * update views. Each message carries a String: three status texts drive the scanner icon, and
     * any other text is treated as a scanned code and passed to scanTicket.
     */
    private void discoverBt() {
    	Toast.makeText(ScanActivity.this, "Recherche du scanner...", Toast.LENGTH_LONG).show();
	    btt = new BluetoothThread("00:00:5E:00:53:01", new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            String string = (String)msg.obj;

	            Toast.makeText(ScanActivity.this, "Scan", Toast.LENGTH_LONG);

	            if (string.equals("CONNECTED")) {
	            	((ImageView)findViewById(R.id.btscan)).setVisibility(View.VISIBLE);
	            	Toast.makeText(ScanActivity.this, "Scanner couplé", Toast.LENGTH_LONG).show();
	            } else if (string.equals("DISCONNECTED")) {
	            	((ImageView)findViewById(R.id.btscan)).setVisibility(View.GONE);
	            } else if (string.equals("CONNECTION FAILED")) {
	            	// Connection failures are ignored
	            } else {
	            	// Any other message is a scanned barcode
	            	ScanActivity.this.scanTicket(string);
	            }
	        }
	    });
	    // A menu tap on discover starts another thread and the field then refers only to the
	    // newest one.
	    btt.start();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	/**
	 * Reopens the database that onPause closed and restarts the camera preview.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		datasource.open();
		if (barcodeView != null) {
			barcodeView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closed while paused; the database is opened again in onResume.
		datasource.close();
		if (barcodeView != null) {
			barcodeView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(wifiReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The barcode view is offered each key first; default activity handling runs only when it
		// returns false.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	public AlertDialog getEventDialog() {
		return eventDialog;
	}
	
	/**
	 * Asks SyncService for the selected event's tickets, passing the credentials, the event id,
	 * the last sync time or null, and the datasource. On "OK" it shows the returned total, resets
	 * the checked count to "..." and records the sync time; any other result code is ignored
	 * without a message.
	 */
	private void syncSales() {
		SyncService syncService = new SyncService();
		syncService.execute(username, sha1SaltedPassword, selectedEvent.getId(), lastSyncSalesDate != null ? String.valueOf(lastSyncSalesDate.getTime()) : null, datasource);
		syncService.setMyTaskCompleteListener(new SyncService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject result) {
				try {
					if (result != null) {
						String resultCode = result.getString("result");
						if (resultCode != null) {
							if ("OK".equals(resultCode)) {
								final TextView total = (TextView) findViewById(R.id.total);
								total.setText(result.getString("total"));
								final TextView checked = (TextView) findViewById(R.id.checked);
								checked.setText("...");

								// Recorded on the device when the response arrives, then sent as
								// the starting point of the next download.
								lastSyncSalesDate = new Date();
							} 
						}
					} else {
						Toast.makeText(ScanActivity.this, "Une erreur est survenue durant la récupération des billets !", Toast.LENGTH_LONG).show();
					}
				} catch (SQLException | JSONException e) {
					Toast.makeText(ScanActivity.this, "Une erreur est survenue durant la récupération des billets !", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Uploads offline checks: every local ticket with a check date becomes {"serial","date"} in a
	 * JSON array sent with the credentials to SyncCheckService. Example: with three stored tickets
	 * of which one has a check date, the array holds one object; on a true result the table is
	 * read again and that ticket is deleted, leaving two unchecked tickets for further offline
	 * checks.
	 */
	private void sync() {
		if (InternetUtil.isConnected(this)) {
			try {
				List<Ticket> tickets = datasource.getAllTickets();
				SyncCheckService syncCheckService = new SyncCheckService();
				JSONObject params = new JSONObject();
				params.put("username", username);
				params.put("password", sha1SaltedPassword);
				
				JSONArray ticketsArray = new JSONArray();
				boolean hasCheckedTickets = false;
				for (Ticket ticket : tickets) {
					JSONObject ticketObject = new JSONObject();
					if (ticket.getCheckDate() != null) {
						ticketObject.put("serial", ticket.getSerial());
						ticketObject.put("date", ticket.getCheckDate());
						ticketsArray.put(ticketObject);
						hasCheckedTickets = true;
					}
				}
				
				// With nothing checked there is nothing to upload, so the method returns without
				// calling the service.
				if (!hasCheckedTickets) {
					Iterator<Ticket> iterator = tickets.iterator();
					while (iterator.hasNext()) {
						Ticket ticket = iterator.next();
						if (ticket.getCheckDate() != null) {
							datasource.deleteTicket(ticket);
						}
					}
					return;
				}
				
				// Payload shape: {"username":…, "password":<hashed>, "tickets":[{"serial":…,
				// "date":…}]}.
				params.put("tickets",  ticketsArray);
				
				syncCheckService.execute(params.toString());
				syncCheckService.setMyTaskCompleteListener(new SyncCheckService.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(Boolean result) {
						try {
							// A null result fails on unboxing and ends in the catch below with the
							// error toast.
							if (result) {
								// The table is read again rather than reusing the earlier list,
								// and every ticket with a check date at that moment is deleted.
								List<Ticket> tickets = datasource.getAllTickets();
								Iterator<Ticket> iterator = tickets.iterator();
								while (iterator.hasNext()) {
									Ticket ticket = iterator.next();
									if (ticket.getCheckDate() != null) {
										datasource.deleteTicket(ticket);
									}
								}
								Toast.makeText(ScanActivity.this, "Synchronisation des contôles effectuée", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ScanActivity.this, "Une erreur est survenue durant la synchornisation des contrôles !", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(ScanActivity.this, "Une erreur est survenue durant la récupération des billets !", Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (JSONException e) {
				Toast.makeText(ScanActivity.this, "Une erreur est survenue durant la synchornisation des contrôles !", Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(this, "Impossible de synchroniser les contrôles offline, pas de connexion Internet !", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks one code. Null and a repeat of barcodeResult are ignored. Offline, updateTicket
	 * reports whether the code is known locally, and only a known code is remembered, so an
	 * unknown code can be tried again. Online, the code is remembered before the request, so
	 * scanning it again is ignored whatever the answer. The server answer is handled by result
	 * code: "OK", "ALREADY_CHECKED", "DATES_FORBIDDEN", and anything else as not found.
	 */
	private void scanTicket(String result) {
		if (result == null || result.equals(barcodeResult)) {
			// Ignore empty results and repeated scans of the same code
		} else {
			beepManager.playBeepSoundAndVibrate();
			
			if (!InternetUtil.isConnected(this)) {
				
				final boolean scanOk = datasource.updateTicket(result);
				if (scanOk) {
					Toast.makeText(ScanActivity.this,
							"Billet valide (attention, contrôle multiple non pris en charge)", Toast.LENGTH_LONG).show();
					resultImage = (ImageView) findViewById(R.id.resultImage);
					resultImage.setImageResource(android.R.color.transparent);
					resultImage.setImageResource(R.drawable.check);
					barcodeResult = result;
				} else {
					Toast.makeText(ScanActivity.this, "Billet inconnu !", Toast.LENGTH_LONG).show();
					resultImage = (ImageView) findViewById(R.id.resultImage);
					resultImage.setImageResource(android.R.color.transparent);
					resultImage.setImageResource(R.drawable.delete);
				}
				
				final TextView clientKey = (TextView) findViewById(R.id.clientKey);
				final TextView price = (TextView) findViewById(R.id.price);
				
				// Offline there is no server data, so status, client key and price are cleared.
				barcodeView.setStatusText("");
				clientKey.setText("");
				price.setText("");
				
			} else {
			
				// A new dialog for each online scan; it cannot be cancelled by the user and is
				// closed only when the response arrives.
				progress = new ProgressDialog(this);
				progress.setTitle(instance.getText(R.string.load_check));
				progress.setMessage(instance.getText(R.string.loading_check));
				progress.setCancelable(false);
				resultImage = (ImageView) findViewById(R.id.resultImage);
				resultImage.setImageResource(android.R.color.transparent);
				
				barcodeResult = result;
	            
				barcodeView.setStatusText("");
				
				// After a successful login the password field holds the hashed value, so the hash
				// is what is sent here.
				TicketService ticketService = new TicketService(result, username, password, selectedEvent.getId());
				progress.show();
	            ticketService.execute();
	            ticketService.setMyTaskCompleteListener(new TicketService.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(JSONObject result) {
						// Dismissed first so that every outcome, including a parse error, closes
						// the dialog.
						progress.dismiss();
						try {
							final TextView clientKey = (TextView) findViewById(R.id.clientKey);
							final TextView price = (TextView) findViewById(R.id.price);
							final TextView checked = (TextView) findViewById(R.id.checked);
							final TextView total = (TextView) findViewById(R.id.total);
							final TextView info = (TextView) findViewById(R.id.info);
							if (result != null) {
								String resultCode = result.getString("result");
								if ("OK".equals(resultCode)) {
									// Play beep sound
									MediaPlayer mPlayer = MediaPlayer.create(ScanActivity.this, R.raw.ok);
									mPlayer.setOnCompletionListener(releasePlayer);
									mPlayer.start();
									
									// In the "OK" answer every field is optional and a missing one
									// shows as empty text.
									if (result.has("key")) {
										barcodeView.setStatusText("Ticket " + result.getString("key")
												+ " validé");
									}
									clientKey.setText(result.has("key") ? result.getString("key") : "");
									price.setText(result.has("price") ? result.getString("price") : "");
									checked.setText(result.has("checked") ? result.getString("checked") : "");
									total.setText(result.has("total") ? result.getString("total") : "");
									info.setText(result.has("info") ? result.getString("info") : "");
									
									resultImage.setImageResource(R.drawable.check);
								} else if ("ALREADY_CHECKED".equals(result.getString("result"))) {
									// Play beep sound
									MediaPlayer mPlayer = MediaPlayer.create(ScanActivity.this, R.raw.ko);
									mPlayer.setOnCompletionListener(releasePlayer);
									mPlayer.start();
									
									// This branch requires "key", "price" and "date"; if one is
									// missing, getString throws and the generic error toast is
									// shown.
									barcodeView.setStatusText(
											String.format(instance.getText(R.string.ticket).toString() + " "
													+ result.getString("key") + " "
													+ instance.getText(R.string.ticket_already_checked)
													+ " " + result.getString("date")));
									clientKey.setText(result.getString("key"));
									price.setText(result.getString("price"));
									resultImage.setImageResource(R.drawable.delete);
								} else if ("DATES_FORBIDDEN".equals(result.getString("result"))) {
									// Play beep sound
									MediaPlayer mPlayer = MediaPlayer.create(ScanActivity.this, R.raw.ko);
									mPlayer.setOnCompletionListener(releasePlayer);
									mPlayer.start();
									
									barcodeView.setStatusText(instance.getText(R.string.ticket).toString() + " "
											+ result.getString("key") + " "
											+ instance.getText(R.string.ticket_dates_forbidden));
									clientKey.setText(result.getString("key"));
									price.setText(result.getString("price"));
									resultImage.setImageResource(R.drawable.delete);
								} else {
									// Play beep sound
									MediaPlayer mPlayer = MediaPlayer.create(ScanActivity.this, R.raw.not_found);
									mPlayer.setOnCompletionListener(releasePlayer);
									mPlayer.start();
									
									barcodeView.setStatusText("Billet non trouvé");
									clientKey.setText("");
									price.setText("");
									resultImage.setImageResource(R.drawable.delete);
								}
							} else {
								Toast.makeText(ScanActivity.this,
										"Une erreur est survenue durant le contrôle du billet !", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(ScanActivity.this,
									"Une erreur est survenue durant le contrôle du billet !", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Fetches the user's events and builds Event objects plus a parallel array of names. With
	 * several events a non-cancellable single-choice dialog asks for one; with exactly one it is
	 * selected directly; with none a toast reports it. progessDialog is shown while waiting and
	 * dismissed in finally whatever the outcome.
	 */
	private void selectEvent(final String username, final String password) {
		EventsService eventsService = new EventsService();
		eventsService.execute(username, password);
		progessDialog.show();
		eventsService.setMyTaskCompleteListener(new EventsService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject result) {
				try {
					if (result != null) {
						String resultCode = result.getString("result");
						if (resultCode != null) {
							if ("OK".equals(resultCode)) {
								JSONArray eventsJSON = result.getJSONArray("events");
								events = new ArrayList<Event>();
								// Same index as events, so the position chosen in the dialog maps
								// straight to setSelectedEvent.
								String[] listItems = new String[eventsJSON.length()];
								for (int i = 0; i < eventsJSON.length(); i++) {
									JSONObject eventJSON = (JSONObject) eventsJSON
											.get(i);
									Event event = new Event(eventJSON.get("id")
											.toString(), eventJSON.get("name")
											.toString(), eventJSON.get("date")
											.toString(), eventJSON.get("place")
											.toString());
									
									listItems[i] = eventJSON.get("name").toString();
									events.add(event);
								}
								// If more than one, ask user to choose, otherwise, no
								if (events.size() > 1) {
									AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
									builder.setTitle("Selectionnez l'évènement du jour");
									// -1 starts the dialog with no item selected.
									builder.setSingleChoiceItems(listItems, -1, new EventListListener(ScanActivity.this));
									eventDialog = builder.create();
									eventDialog.setCancelable(false);
									eventDialog.show();
								} else if (events.size() == 1) {
									ScanActivity.this.setSelectedEvent(0);
									} else {
										Toast.makeText(ScanActivity.this,"Aucun évènement actif", Toast.LENGTH_LONG).show();
									}
							} 
						} 
					} else {
						Toast.makeText(ScanActivity.this,
								"Une erreur est survenue durant la récupération des évènements !", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(ScanActivity.this,
							"Une erreur est survenue durant la récupération des évènements !", Toast.LENGTH_LONG).show();
				} finally {
					progessDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Selects events[i], shows its name and formatted date in the action bar, then uploads checks
	 * and downloads tickets. If the date fails to parse, both synchronisations are skipped but the
	 * event stays selected and the unreadable-ticket button is still set up.
	 */
	public void setSelectedEvent(int i) {
		SimpleDateFormat jsonFormat =  new SimpleDateFormat(
				ScanActivity.this.getText(R.string.json_date_time_format).toString());
		SimpleDateFormat displayFormat =  new SimpleDateFormat(
				ScanActivity.this.getText(R.string.date_time_format).toString(), Locale.getDefault());
		// Only a change to a different event id clears data; the first selection and a reselection
		// of the same event keep the local tickets and lastSyncSalesDate.
		if (selectedEvent != null && !selectedEvent.getId().equals(events.get(i).getId())) {
			// Another event: the unchecked tickets of the previous one go, and the new one's are all downloaded
			for (Ticket ticket : datasource.getAllTickets()) {
				// Checked tickets are kept so sync can still upload them.
				if (ticket.getCheckDate() == null) {
					datasource.deleteTicket(ticket);
				}
			}
			// Forces the next syncSales to download every ticket of the new event.
			lastSyncSalesDate = null;
		}
		 selectedEvent = events.get(i);
		actionBar.setTitle(selectedEvent.getName());
		Date d;
		try {
			// The date is read with the JSON format and shown with the display format in the
			// default locale.
			d = jsonFormat.parse(selectedEvent.getDate());
			actionBar.setSubtitle(displayFormat.format(d));
			
			// Sync tickets
			ScanActivity.this.sync();
			
			// Sync last sale
			if (InternetUtil.isConnected(ScanActivity.this)) {
				ScanActivity.this.syncSales();
			} else {
				Toast.makeText(ScanActivity.this, "Impossible de synchroniser les billets pour contrôle offline, pas de connexion Internet !", Toast.LENGTH_LONG).show();
			}
			
		} catch (ParseException e) {
			// Invalid event date: subtitle and synchronisation are skipped
		}
		
		// Init declare ticket button
		ImageView unreadableTicket = (ImageView) findViewById(R.id.unreadable);
		// Receives the password field, which holds the hashed value after login.
		unreadableTicket.setOnClickListener(new UnreadableListener(ScanActivity.this, username, password, selectedEvent.getId()));
	}
	
	/**
	 * Sends the username and an already hashed password to LoginService. On "OK" both are saved in
	 * preferences, so the stored "password" is the hash that initPreferences later restores into
	 * sha1SaltedPassword, then events are fetched and pending checks uploaded. A rejected or null
	 * answer clears the credentials and opens LoginActivity.
	 */
	private void login(final String _username, final String _password) {
		LoginService loginService = new LoginService();
		loginService.execute(_username, _password);
		progessDialog.show();
		loginService.setMyTaskCompleteListener(new LoginService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject result) {
				try {
					if (result != null) {
						String resultCode = result.getString("result");
						if (resultCode != null) {
							if ("OK".equals(resultCode)) {
								Toast.makeText(ScanActivity.this, "Vous êtes identifié", Toast.LENGTH_LONG).show();
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("username", _username);
								editor.putString("password", _password);
								editor.commit();
								sha1SaltedPassword = _password;
								// Overwrites the plain password so later calls that read password,
								// such as TicketService and UnreadableListener, send the hash.
								password = sha1SaltedPassword;
								ScanActivity.this.selectEvent(_username, _password);
								ScanActivity.this.sync();
							} else {
								Toast.makeText(ScanActivity.this, "Couple identifiant / mot de passe incorrect", Toast.LENGTH_LONG).show();
								username = null;
								sha1SaltedPassword = null;
								password = null;
								Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
								ScanActivity.this.startActivity(intent);
							}
						} else {
							Toast.makeText(ScanActivity.this, "Erreur", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
							ScanActivity.this.startActivity(intent);
						}
					} else {
						Toast.makeText(ScanActivity.this, "Couple identifiant / mot de passe incorrect", Toast.LENGTH_LONG).show();
						username = null;
						sha1SaltedPassword = null;
						password = null;
						Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
						ScanActivity.this.startActivity(intent);
					}
				} catch (JSONException e) {
					Toast.makeText(ScanActivity.this,
							"Une erreur est survenue durant l'authentification !", Toast.LENGTH_LONG).show();
				} finally {
					progessDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Requests the salt for username; on "OK" it stores it and, when username and plain password
	 * are both present, logs in with sha1Salted(password, salt). A failed or null answer opens
	 * LoginActivity.
	 */
	private void loadSalt() { 
		SaltService saltService = new SaltService();
        saltService.execute(username);
        saltService.setMyTaskCompleteListener(new SaltService.OnTaskComplete() {
			@Override
			public void setMyTaskComplete(JSONObject result) {
				try {
					if (result != null) {
						String resultCode = result.getString("result");
						if ("OK".equals(resultCode)) {
							salt = result.getString("salt");
							if (username != null && password != null && salt != null) {
								login(username, SecurityUtil.sha1Salted(password, salt));
							}
						} else {
							Toast.makeText(ScanActivity.this, "Erreur", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
							ScanActivity.this.startActivity(intent);
						}
					} else {
						Toast.makeText(ScanActivity.this, "Impossible de vous identifier", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
						ScanActivity.this.startActivity(intent);
					}
				} catch (JSONException e) {
					Toast.makeText(ScanActivity.this,
							"Une erreur est survenue durant l'authentification !", Toast.LENGTH_LONG).show();
				} finally {
					progessDialog.dismiss();
				}	
			}
		});
	}
	
	/**
	 * Clears every stored preference and the username and password fields, then starts
	 * LoginActivity; this activity is not finished here.
	 */
	private void logout() {
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		// Commit the edits!
		editor.commit();
		username = null;
		password = null;
		Intent intent = new Intent(ScanActivity.this, LoginActivity.class);
		ScanActivity.this.startActivity(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_discover_bt:
            	this.discoverBt();
            	return true;
            case R.id.action_flash:
            	toggleFlash(item);
            	return true;
            case R.id.action_change_event:
            	// Fetches the events again; picking a different one triggers the ticket cleanup in
            	// setSelectedEvent.
            	selectEvent(username, sha1SaltedPassword);
                return true;
            case R.id.action_logout:
                logout();
				return true;
			case R.id.action_volume:
				toggleVolume(item);
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * flashOn tracks the torch state; the icon shows the new state after each tap.
	 */
	private void toggleFlash(MenuItem item) {
		if (flashOn == false) {
			 item.setIcon(R.drawable.ic_action_flash_on);
			 flashOn = true;
			 barcodeView.setTorchOn();
		} else {
			 item.setIcon(R.drawable.ic_action_flash_off);
			 flashOn = false;
			 barcodeView.setTorchOff();
		}
	}
	
	private void toggleVolume(MenuItem item) {
		if (volumeMuted == true) {
			 item.setIcon(R.drawable.ic_action_volume_on);
			 // Restores the music stream to 20, the level initAudio sets at start; flag 0 changes
			 // it without showing the system volume UI.
			 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
			 volumeMuted = false;
		} else {
			 item.setIcon(R.drawable.ic_action_volume_muted);
			 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,0);
			 volumeMuted = true;
		}
	}
	
	/**
	 * Picks the first network step from the credentials. A username without hash or salt (plain
	 * password from extras) goes through loadSalt. A username, plain password and salt without
	 * hash are hashed here and sent to login. A hash restored from preferences with no event
	 * selected is sent to login directly. Anything else, such as an empty preference file after
	 * logout, opens LoginActivity.
	 */
	private void launchView() {
		if (username != null && sha1SaltedPassword == null && salt == null) {
			loadSalt();
		} else if (username != null && password != null && salt != null && sha1SaltedPassword == null) {
			login(username, SecurityUtil.sha1Salted(password, salt));
		} else if (sha1SaltedPassword != null && username != null && selectedEvent == null) {
			login(username, sha1SaltedPassword);
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	private void initProgressDialog() {
		// One dialog shared by selectEvent, login and loadSalt.
		this.progessDialog = new ProgressDialog(this);
		this.progessDialog.setTitle(instance.getText(R.string.load));
		this.progessDialog.setMessage(instance.getText(R.string.loading));
		this.progessDialog.setCancelable(false);
	}
	
	private void initWifiReceiver() {
		 IntentFilter intentFilter = new IntentFilter();
	     // Connectivity changes, not only Wi-Fi ones, reach wifiReceiver through this action.
	     intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	     this.registerReceiver(this.wifiReceiver, intentFilter);
	}
	
	private void initPreferences() {
		if (settings == null) {
			settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		// Extras from the login screen take priority and give the plain password; without them the
		// stored hash is used, so only one of password and sha1SaltedPassword is filled at start.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			username = extras.getString("username");
			password = extras.getString("password");
		} else {
			if (settings != null) {
				username = settings.getString("username", null);
				sha1SaltedPassword = settings.getString("password", null);
			}
		}
	}
	
	private void initAudio() {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Sets the music stream to 20 at start, matching the unmuted state assumed by
			// volumeMuted.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
		}
		if (beepManager == null) {
			beepManager = new BeepManager(this);
			beepManager.setVibrateEnabled(true);
			beepManager.setBeepEnabled(true);
			beepManager.updatePrefs();
		}
	}
	
	private void initDatabase() {
		// Opened here and again in every onResume.
		datasource = new TicketsDataSource(this);
        datasource.open();
	}
	
	
	private void initView() {
		setContentView(R.layout.continuous_scan);
		// Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
		// Decoding runs continuously and calls callback for each decoded frame; repeats are
		// filtered in scanTicket.
		barcodeView.decodeContinuous(this.callback);
		barcodeView.setStatusText("");
		
		actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0218a")));
        //show action bar title, hidden by default
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
	}
	
	/**
	 * Camera results are dropped until an event is selected; possible result points are ignored.
	 */
	private BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			if (selectedEvent != null) {
				ScanActivity.this.scanTicket(result.getText());
			} 
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};
    
    
}
