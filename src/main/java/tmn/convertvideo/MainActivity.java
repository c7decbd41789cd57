/*
 * Drives an app that turns a chosen video file into an MP3 through ConverterBackend, swapping the
 * home, settings and conversion views inside one FrameLayout. A file comes from a file browser
 * result or from the launching intent. runencoding builds the output path from the saved directory
 * and starts a worker thread. The backend's progress callback is posted to MessageHandler, which
 * updates the bar, the percentage and an averaged time-remaining text. The worker reports the
 * backend's return code in a dialog and sends CONVFINISH to bring back the home view, while
 * onStart and onStop pair the invite client connection with the deep link receiver.
 */
package tmn.convertvideo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import notification.privacy.com.privacynotification.Privacy;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks {

	/**
	 * One backend instance serves every conversion; its update handler is set once in onCreate,
	 * and abort requests from the back key, the abort button and onDestroy all go through it.
	 */
	private ConverterBackend conv = new ConverterBackend();

	/**
	 * Running sums of per-sample remaining seconds and minutes; the handler averages them over 16
	 * samples and then clears them.
	 */
	private long total_sec = 0;

	private long total_min = 0;

	/**
	 * Start time of the current measuring pair; zero means the next progress message only records
	 * the time.
	 */
	private long milli = 0;

	/**
	 * Counts samples since the last average; when it reaches 15 the current sample is the
	 * sixteenth.
	 */
	private long times_avg = 0;

	/**
	 * Progress value of the previous message, used to get the progress made between two messages.
	 */
	private float t_progress = 0;

	private boolean init_str = false;

	/**
	 * Smallest minute count shown so far in this run; an average with more minutes is skipped so
	 * the shown minutes do not go back up.
	 */
	private long lmin;

	private boolean lmin_set;

	private InterstitialAd mInterstitialAd;

	private boolean adShowing;

	private FrameLayout frame;

	private View home;

	private View settings;

	private View convdisplay;

	private ImageButton homebtn;

	private ImageButton setting_btn;

	private ImageButton appinvitebtn;

	/**
	 * The six time formats, read from resources on the first average and picked by whether minutes
	 * and seconds are above one.
	 */
	private String[] timeformats = new String[6];

	/**
	 * Makes sure the percentage text is recolored only once per run when progress passes half.
	 */
	private boolean set_color = false;

	private String settings_file;

	private String directory_select;

	private String file_select;

	private String file_conv;

	private String last_file_dir;

	/**
	 * Set when the directory picker is opened from settings, so that onActivityResult stores the
	 * result as the save directory.
	 */
	private boolean is_settings;

	private final int REQUEST_CODE_PICK_DIR = 1;
	private final int REQUEST_CODE_PICK_FILE = 2;

	/**
	 * Worker running the current conversion; the abort button and onDestroy check whether it is
	 * alive.
	 */
	private Thread threadconv;

	/**
	 * Message codes for MessageHandler; the worker thread sends them so that view changes happen
	 * on the handler's thread.
	 */
	private static final int PROGRESSMESSAGE = 3;

	protected static final int CONVFINISH = 5;

	protected static final int NOTIFICATIONUSER = 8;

	protected static final int DISPLAYDRIMMINGON = 10;

	protected static final int DISPLAYDRIMMINGOFF = 15;

	final Activity activityForButton = this;

	private GoogleApiClient mGoogleApiClient;
	
	private final int REQUEST_INVITE = 3;

	/**
	 * Built with no looper argument while the activity is being constructed, so it is bound to
	 * that thread's looper and its messages are handled there rather than on the converting
	 * thread.
	 */
	private Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int proc;
			if (msg.what == PROGRESSMESSAGE) {
				ProgressMessage pm = (ProgressMessage) msg.obj;
				TextView perc = (TextView) convdisplay
						.findViewById(R.id.percview);
				ProgressBar pb = (ProgressBar) convdisplay
						.findViewById(R.id.progconv);
				TextView textview = (TextView) convdisplay
						.findViewById(R.id.timeremaining);
				// Samples are taken in pairs: one message stores the time, and the next one
				// measures the interval since that stored time.
				if (milli == 0) {
					milli = System.currentTimeMillis();
				} else {

					long milli2 = System.currentTimeMillis();
					
					// Reciprocal of the interval in seconds, so time_sec times diff_progress is
					// the progress made per second.
					float time_sec = 1000.0f/((int)(milli2 - milli));
					
					float diff_progress = pm.progress - t_progress;
					float remaining = 1-pm.progress;
					// Example: a 500 ms interval gives time_sec 2; going from 0.40 to 0.41 gives
					// diff 0.01 and remaining 0.59, so 0.59/(2*0.01) is about 29.5, which rounds
					// to 30 seconds, that is 30 sec and 0 min.
					float time_remaining = remaining/(time_sec*diff_progress);

						int time = Math.round(time_remaining);

						int sec = (time % 60);
						int min = (time / 60);

						total_sec = total_sec + sec;
						total_min = total_min + min;

						// Sixteen samples are in the sums at this point (fifteen earlier ones plus
						// this one), hence the division by 16; minutes and seconds are averaged
						// separately.
						if (times_avg == 15) {

							if (!init_str) {
								init_str = true;
								timeformats[0] = getString(R.string.formatminssecs);
								timeformats[1] = getString(R.string.formatminsecs);
								timeformats[2] = getString(R.string.formatminssec);
								timeformats[3] = getString(R.string.formatminsec);
								timeformats[4] = getString(R.string.formatsecs);
								timeformats[5] = getString(R.string.formatsec);
							}
							int tsec = (int) (total_sec / 16);
							int tmin = (int) (total_min / 16);
							// A result is shown only when its minutes do not exceed lmin, and lmin
							// then takes that value. Since lmin starts at zero each run, the first
							// average with minutes only records lmin below and shows nothing.
							if (tmin <= lmin) {
								lmin = tmin;
								if (tmin == 0) {
									int num_str;
									// With zero minutes, formats 4 and 5 take the seconds alone,
									// chosen by whether tsec is above one.
									if (tsec > 1) {
										num_str = 4;
									} else {
										num_str = 5;
									}
									textview.setText(String.format(
											timeformats[num_str], tsec));
								} else {
									int num_str;
									// Formats 0 to 3 take minutes then seconds; the index depends
									// on whether each count is above one, for example 2 min 1 sec
									// picks 2.
									if (tmin > 1) {
										if (tsec > 1) {
											num_str = 0;
										} else {
											num_str = 2;
										}
									} else {
										if (tsec > 1) {
											num_str = 1;
										} else {
											num_str = 3;
										}
									}
									textview.setText(String.format(
											timeformats[num_str], tmin, tsec));
								}
							} else {
								if (!lmin_set && lmin == 0) {
									lmin = tmin;
									lmin_set = true;
								}
							}
							times_avg = 0;
							total_sec = 0;
							total_min = 0;
						} else {
							times_avg++;
						}
						// Clearing milli makes the next message start a new pair instead of
						// measuring from this one.
						milli = 0;
					
				}

				// Stored on every message, so diff_progress spans exactly the two messages of a
				// pair.
				t_progress = pm.progress;

				proc = ((int) (pm.progress * 100));

				// Past 50 percent the text is switched to dark once, and set_color prevents
				// repeating it on later messages.
				if (proc >= 50 && !set_color) {
					((TextView) convdisplay.findViewById(R.id.percview))
							.setTextColor(Color.rgb(20, 20, 20));
					set_color = true;
				}

				pb.setProgress((int) (pm.progress * 100));

				perc.setText(String.format("%d%%", ((int) (pm.progress * 100))));

			} else if (msg.what == CONVFINISH) {
				// Returning home re-enables settings, which were disabled while converting.
				setting_btn.setEnabled(true);
				frame.removeAllViews();
				frame.addView(home);
			} else if (msg.what == DISPLAYDRIMMINGOFF) {
				// DISPLAYDRIMMINGOFF keeps the screen on during conversion, and DISPLAYDRIMMINGON
				// clears that flag again.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if (msg.what == DISPLAYDRIMMINGON) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	/**
	 * Caches one tracker per name so getTracker builds each at most once.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	Tracker t;

	@Override
	public void onConnected(Bundle connectionHint) {
		// Already connected
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// ignore
	}

	@Override
	public void onBackPressed() {
		// While converting, leaving requires confirmation; confirming aborts the backend before
		// finishing, and cancel keeps the activity.
		if (conv.isConvertingProgress()) {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);

			dialogbuilder.setTitle(R.string.quit);
			dialogbuilder.setMessage(R.string.doyouwantquit);
			dialogbuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							conv.doAbort();
							finish();
						}

					});
			dialogbuilder.setNegativeButton(android.R.string.cancel, null);
			AlertDialog dialog = dialogbuilder.create();
			dialog.show();
		} else {
			finish();
		}
	}

    /**
     * Receives the deep link broadcast while the activity is started, and hands on only intents
     * that carry a referral.
     */
    BroadcastReceiver mDeepLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract invite
            if (AppInviteReferral.hasReferral(intent)) {
                processReferralIntent(intent);
            }
        }
    };

    /**
     * Both methods use LocalBroadcastManager, so only broadcasts from inside this app are
     * received; onStart registers and onStop unregisters, keeping them paired.
     */
    private void unregisterDeepLinkReceiver() {
        if (mDeepLinkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mDeepLinkReceiver);
        }
    }

    private void registerDeepLinkReceiver() {
        IntentFilter intentFilter = new IntentFilter("tmn.convertvideo.DEEP_LINK_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mDeepLinkReceiver, intentFilter);
    }

	/**
	 * Does nothing until mGoogleApiClient is connected, because the invite API calls below need a
	 * connected client.
	 */
	private void processReferralIntent(Intent intent) {
	    // Extract referral information from the intent
	    if(AppInviteReferral.hasReferral(intent) && mGoogleApiClient.isConnected()) {
	        updateInvitationStatus(intent);
	    }
	}

	/**
	 * The install update is sent only when the referral came through the Play Store, and the
	 * invitation is marked converted in both cases.
	 */
	private void updateInvitationStatus(Intent intent) {
	    String invitationId = AppInviteReferral.getInvitationId(intent);

	    // Handle the conversion event in this deep link
	    if (AppInviteReferral.isOpenedFromPlayStore(intent)) {
	        // Call Update API for updating the invitation's status
	        AppInvite.AppInviteApi.updateInvitationOnInstall(mGoogleApiClient, invitationId);
	    }

	    AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);

		t = getTracker(TrackerName.GLOBAL_TRACKER);

        t.enableAdvertisingIdCollection(true);

		// Google Ads
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// The interstitial starts loading here; adShow shows it only once isLoaded reports true.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());

		// Load settings
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// All three screens are inflated once and kept; the click handlers and the message handler
		// swap them in and out of frame instead of starting new activities.
		home = getLayoutInflater().inflate(R.layout.activity_home, null);
		settings = getLayoutInflater().inflate(R.layout.settings_layout, null);
		convdisplay = getLayoutInflater()
				.inflate(R.layout.activity_convert, null);
		frame = (FrameLayout) findViewById(R.id.frame);
		
		frame.removeAllViews();
		
		frame.addView(home);
		
		homebtn = (ImageButton) findViewById(R.id.homebtn);
		
		homebtn.setVisibility(View.GONE);

		((TextView) convdisplay.findViewById(R.id.timeremaining_t))
				.getBackground().setAlpha(160);

		is_settings = false;
		file_conv = null;
		last_file_dir = null;

		// The save directory defaults to the Music folder on external storage until the settings
		// picker stores a different one.
		settings_file = prefs.getString("savedirectory", new File(
				Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_MUSIC).getPath());
		((EditText) settings.findViewById(R.id.outdir))
				.setText(prefs
						.getString(
								"savedirectory",
								new File(
										Environment.getExternalStorageDirectory(),
										Environment.DIRECTORY_MUSIC).getPath()));

		Button btn = (Button) home.findViewById(R.id.selectbtn);
		btn.setOnClickListener(clicklistener);

		Button btn_conv = (Button) home.findViewById(R.id.convbtn);
		btn_conv.setOnClickListener(clicklistener);

		Button btn1 = (Button) settings.findViewById(R.id.stnselectbtn);
		btn1.setOnClickListener(clicklistener);
		homebtn.setOnClickListener(clicklistener);
		((EditText) home.findViewById(R.id.fileconvfield)).setKeyListener(null);
		((EditText) home.findViewById(R.id.fileconvfield))
				.setOnClickListener(clicklistener);

		Button btn2 =(Button) convdisplay.findViewById(R.id.abortbtn);
		btn2.setOnClickListener(clicklistener);

		setting_btn = (ImageButton) findViewById(R.id.settingsbtn);

		
		setting_btn.setOnClickListener(clicklistener);

        appinvitebtn = (ImageButton) findViewById(R.id.appinvitebtn);
        appinvitebtn.setOnClickListener(clicklistener);

			Spinner spin = (Spinner) settings.findViewById(R.id.spinner1);

			String[] items = new String[] { "Copy", "64 Kbit/s", "128 Kbit/s",
					"256 Kbit/s" };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.spinner_layout, items);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Builds the text for the stored bitrate, for example "128" becomes "128 Kbit/s",
			// while the stored "0" is shown as Copy.
			String kbityet = String
					.format("%s Kbit/s", prefs.getString("kbit", "0"));

			if (kbityet.equals("0 Kbit/s")) {
				kbityet = "Copy";
			}

			spin.setAdapter(new NothingSelectedSpinnerAdapter(adapter,
					R.layout.nothingsetlayout,
					R.layout.nothingsetlayoutdropdown,
					kbityet, getApplicationContext()));

			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is the "nothing selected" entry
					if (position == 1) {
						// Positions 1 to 4 map to "0", "64", "128" and "256"; runencoding parses
						// this value as the bitrate, with 0 standing for the Copy entry.
						prefs.edit().putString("kbit", "0").commit();
					} else if (position == 2) {
						prefs.edit().putString("kbit", "64").commit();
					} else if (position == 3) {
						prefs.edit().putString("kbit", "128").commit();
					} else if (position == 4) {
						prefs.edit().putString("kbit", "256").commit();
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

		// The backend reports progress as a float; each report is wrapped in a ProgressMessage and
		// posted, so the view updates run on the handler's thread and not on the caller's.
		conv.setUpdateHandler(new ConverterBackend.updatehandle() {

			@Override
			public void progress(float progress) {

				Message m = Message.obtain(MessageHandler, PROGRESSMESSAGE);

				ProgressMessage pm = new ProgressMessage();

				pm.progress = progress;

				m.obj = pm;

				MessageHandler.sendMessage(m);

			}

		});

        Intent receivedIntent = getIntent();

        if (receivedIntent != null) {
            String receivedType = receivedIntent.getType();

            // A launching intent with a type is treated as a file to convert; its data path is
            // taken like a picker result.
            if (receivedType != null && receivedType.length() > 0) {

                String receivedText = receivedIntent.getData().getPath();

                Log.e("e", "Revied Text: " + receivedText);

                if (receivedText != null && receivedText.length() > 0) {

                    file_select = receivedText;

                    file_conv = file_select;

                    int pos = file_select.lastIndexOf('/');

                    if (pos != -1) {

                        EditText txt = (EditText) findViewById(R.id.fileconvfield);
                        txt.setText(file_select.substring(pos + 1));

                        last_file_dir = file_select.substring(0, pos);
                    }

                    // Simulates pressing convert so that a shared file starts converting at once;
                    // this works because home, which holds the button, is already in the frame.
                    clicklistener.onClick(findViewById(R.id.convbtn));

                }

            }
        }

        t.setScreenName("HomeActivity");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        Privacy.init(this, R.string.app_name, 1);

        // Only built here; onStart, which runs after onCreate, does the connecting.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(AppInvite.API)
                .build();

	}

	/**
	 * Every tracker name uses the same global_tracker configuration; the map only ensures one
	 * instance per name, and synchronized guards its check-then-put.
	 */
	private synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			Tracker t;
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			t = analytics.newTracker(R.xml.global_tracker);

			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * One listener serves every button and dispatches by view id. The final branch catches the two
	 * views not named, selectbtn and fileconvfield, and opens the file browser for them.
	 */
	View.OnClickListener clicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.homebtn) {

				frame.removeAllViews();
				frame.addView(home);

				homebtn.setVisibility(View.GONE);
				setting_btn.setEnabled(true);

				// Every return home is a chance to show the interstitial, subject to the checks in
				// adShow.
				adShow();

			} else if (v.getId() == R.id.stnselectbtn) {

				t.setScreenName("FileBrowserActivityDirectory");
				t.send(new HitBuilders.ScreenViewBuilder().build());

				EditText txt = (EditText) settings.findViewById(R.id.outdir);

				Intent browse = new Intent(
						"ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
						null, activityForButton, FileBrowserActivity.class);
				// The browser opens at the directory currently shown in the settings field.
				browse.putExtra(
						"ua.com.vassiliev.androidfilebrowser.directoryPath",
						txt.getText().toString());

				startActivityForResult(browse, REQUEST_CODE_PICK_DIR);

				is_settings = true;

			} else if (v.getId() == R.id.settingsbtn) {

				t.setScreenName("SettingsActivity");
				t.send(new HitBuilders.ScreenViewBuilder().build());

				frame.removeAllViews();
				frame.addView(settings);

				homebtn.setVisibility(View.VISIBLE);
				setting_btn.setEnabled(false);

				adShow();

			} else if (v.getId() == R.id.appinvitebtn) {
			    try {
			        Intent intent = new AppInviteInvitation
			                .IntentBuilder(getString(R.string.invitation_title))
			                .setMessage(getString(R.string.invitation_message))
			                .build();
			        startActivityForResult(intent, REQUEST_INVITE);
			    } catch (ActivityNotFoundException e) {
			        Toast.makeText(MainActivity.this,
			                R.string.cant_send_invite, Toast.LENGTH_LONG)
			                .show();
			    }
            } else if (v.getId() == R.id.abortbtn) {

				// Abort waits 150 ms after asking the backend to stop and then drops the thread
				// reference. CONVFINISH is sent even when no worker is alive, so the home view
				// always comes back.
				if (threadconv != null && threadconv.isAlive()) {

					conv.doAbort();

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
					}

					threadconv = null;

				}

				MessageHandler.sendEmptyMessage(CONVFINISH);

			} else if (v.getId() == R.id.convbtn) {

				t.send(new HitBuilders.EventBuilder("Button", "Convert").build());

				// Sleeping 80 ms on the UI thread shows the pressed state briefly, which also
				// gives visible feedback when onCreate triggers this click in code.
				v.setPressed(true);

				try {

					Thread.sleep(80);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				v.setPressed(false);

				if (file_conv != null && file_conv.length() != 0) {
					// A path that no longer exists leaves the screen unchanged and shows no
					// message; only an empty or null selection shows the toast.
					if ((new File(file_conv)).exists()) {

						frame.removeAllViews();
						frame.addView(convdisplay);

						((TextView) convdisplay.findViewById(R.id.timeremaining))
								.setText(R.string.unknown);

						((TextView) convdisplay.findViewById(R.id.timeremaining))
								.getBackground().setAlpha(160);

						((ProgressBar) convdisplay.findViewById(R.id.progconv))
								.setProgress(0);
						((Button) convdisplay.findViewById(R.id.abortbtn))
						.setEnabled(true);

						((TextView) convdisplay.findViewById(R.id.percview))
								.setText("0%");

						((TextView) convdisplay.findViewById(R.id.percview))
								.setTextColor(Color.WHITE);

						// The conversion view is reused, so its time text, bar, abort button,
						// percentage and color are reset before each run.
						set_color = false;

						runencoding();
						
						setting_btn.setEnabled(false);

						adShow();
					}
				} else {
					Toast.makeText(MainActivity.this, "No file selected",
							Toast.LENGTH_LONG).show();
				}

			} else {

                t.setScreenName("FileBrowserActivity");
                t.send(new HitBuilders.ScreenViewBuilder().build());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                Intent browse = new Intent(
						"ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
						null, activityForButton, FileBrowserActivity.class);
				// Browsing starts in the folder of the last chosen file, falling back to the saved
				// directory or, without one, the storage root.
				browse.putExtra(
						"ua.com.vassiliev.androidfilebrowser.directoryPath",
						last_file_dir == null ? prefs.getString("savedirectory", Environment.getExternalStorageDirectory()
								.getPath()) : last_file_dir);

				startActivityForResult(browse, REQUEST_CODE_PICK_FILE);

			}

		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CODE_PICK_DIR) {
			// Both picker results show the interstitial, even when the user cancelled.
			adShow();
			if (resultCode == RESULT_OK) {
				String newDir = data
						.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet");

				if (is_settings) {
					settings_file = newDir;

					EditText txt = (EditText) settings.findViewById(R.id.outdir);
					txt.setText(settings_file);

					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);

					prefs.edit().putString("savedirectory", settings_file)
							.commit();

				} else {
					directory_select = newDir;
				}

			}
		}
		if (requestCode == REQUEST_CODE_PICK_FILE) {
			adShow();
			if (resultCode == RESULT_OK) {

				String newFile = data
						.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");

				file_select = newFile;
				file_conv = file_select;

				// Splits the chosen path into the displayed file name and the folder for the next
				// browse; a path without a slash keeps file_conv but updates neither.
				int pos = file_select.lastIndexOf('/');

				if (pos != -1) {
					EditText txt = (EditText) findViewById(R.id.fileconvfield);
					txt.setText(file_select.substring(pos + 1));

					last_file_dir = file_select.substring(0, pos);
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		Privacy.destroy();
		super.onDestroy();
		// A conversion still running when the activity is destroyed is told to abort.
		if (threadconv != null && threadconv.isAlive()) {
			conv.doAbort();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * adShowing is set only to true, so the interstitial is shown at most once per activity
	 * instance, and only when loaded and the app's process is in the foreground.
	 */
	private void adShow() {

		Log.e(null, "ad touch");

		if (!adShowing && mInterstitialAd.isLoaded() && isAppOnForeground(this)) {

			adShowing = true;

			mInterstitialAd.show();

		}

	}

	/**
	 * Returns true only when a running process named like this package has foreground importance;
	 * a null process list counts as not in the foreground.
	 */
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public void runencoding() {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);


		// The last dot and the last slash locate the base name of the input file.
		int pos = file_conv.lastIndexOf('.');
		int pos2 = file_conv.lastIndexOf('/');

		String dir = prefs.getString("savedirectory", new File(
				Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_MUSIC).getPath());

        File test = new File(dir);

        // A saved directory that no longer exists falls back to the root of external storage.
        if (!test.exists()) {
            dir = Environment.getExternalStorageDirectory().getPath();
        }

		if (!dir.endsWith("/")) {
			dir = dir + "/";
		}

		String f_str = "";

		// Example: "/sdcard/Movies/clip.mp4" has its slash at 14 and its dot at 19, giving "clip".
		// A dot only in a folder name, as in "/a.b/clip", fails pos2 < pos, and ".hidden" leaves
		// an empty name, so both keep the whole name.
		if (pos2 < pos && pos != -1 && pos2 != -1
				&& file_conv.substring(pos2 + 1, pos) != null
				&& file_conv.substring(pos2 + 1, pos).length() > 0) {

			f_str = dir + file_conv.substring(pos2 + 1, pos);

		} else {

			// A name without an extension is kept whole.
			f_str = dir + file_conv.substring(pos2 + 1);

		}
		final String target_str = f_str;

		// The estimation state is cleared before the worker starts, so averages and lmin from an
		// earlier run cannot affect this one.
		total_sec = 0;

		total_min = 0;

		milli = 0;

		times_avg = 0;

		t_progress = 0;

		lmin = 0;

		lmin_set = false;

		threadconv = new Thread(new Runnable() {

			@Override
			public void run() {

				MessageHandler.sendEmptyMessage(DISPLAYDRIMMINGOFF);

                PowerManager.WakeLock wl = null;

				// On older releases a screen wake lock is also held for the duration of the
				// conversion, and it is released under the same version check afterwards.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

	                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoToMp3WakeLock");
	                wl.acquire();

	            }
				
				// Blocks this worker until the backend finishes; the stored bitrate string is
				// parsed, with "0" selecting the Copy entry.
				int ret = conv.convert(
						file_conv,
						target_str + ".mp3",
						Integer.parseInt(prefs.getString("kbit", "0")));

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

		            wl.release();

				}
				
				Log.e("e", "ret code: " + Integer.toString(ret));

				String message;

				// Negative codes from -1 to -13 and 0 produce a dialog message. -14 and any
				// unlisted code return to home without a dialog, still clearing keep-screen-on.
				switch (ret) {
				case -1:
					message = String.format(
							getString(R.string.cantopenfile), file_conv);
					break;
				case -2:
					message = getString(R.string.cantreadstreaminfo);
					break;
				case -3:
					message = getString(R.string.erroropendecoder);
					break;
				case -4:
					message = getString(R.string.cantfindcodectofile);
					break;
				case -5:
					message = getString(R.string.cantopenencodercodec);
					break;
				case -6:
					message = getString(R.string.cantcreatestream);
					break;
				case -7:
					message = getString(R.string.cantopenoutfile);
					break;
				case -8:
					message = getString(R.string.cantfinddecoder);
					break;
				case -9:
					message = getString(R.string.cantfindaudiostream);
					break;
				case -10:
					message = getString(R.string.cantfindencoder);
					break;
				case -11:
					message = getString(R.string.cantcreatebuffer);
					break;
				case -12:
					message = getString(R.string.errorwriteframe);
					break;
				case -13:
					message = getString(R.string.errorencodeaudio);
					break;
				case -14:
					MessageHandler.sendEmptyMessage(CONVFINISH);
					MessageHandler.sendEmptyMessage(DISPLAYDRIMMINGON);
					return;
				case 0:
					message = String.format(
							getString(R.string.convsuccess),
							target_str + ".mp3");
					break;
				default:
					MessageHandler.sendEmptyMessage(CONVFINISH);
					MessageHandler.sendEmptyMessage(DISPLAYDRIMMINGON);

					return;
				}

				final String message_t = message;

				// The dialog must be built on the UI thread; CONVFINISH is sent from there once it
				// is shown, so home appears behind the dialog.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
								MainActivity.this);
						dialogbuilder
								.setMessage(message_t)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}

										});
						AlertDialog dialogmessage = dialogbuilder.create();
						dialogmessage.setCanceledOnTouchOutside(false);
						dialogmessage.show();

						MessageHandler.sendEmptyMessage(CONVFINISH);

					}

				});

				// Sent from the worker after posting the dialog, so keep-screen-on is cleared for
				// every dialog outcome.
				MessageHandler.sendEmptyMessage(DISPLAYDRIMMINGON);

			}

		});

		threadconv.start();

		// Runs right after start on the calling thread and shows the output path on the conversion
		// screen while the worker runs.
		TextView v = ((TextView) convdisplay.findViewById(R.id.savetoview));
		v.setText(String.format(getString(R.string.savetodummy), target_str
				+ ".mp3"));
		v.getBackground().setAlpha(160);

	}

	/**
	 * Carrier for one progress value passed from the backend callback to MessageHandler.
	 */
	private class ProgressMessage {

		public float progress;

	}

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop matches the receiver's lifetime, so
        // referrals arrive only while the client can be connected.
        mGoogleApiClient.connect();
        registerDeepLinkReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
        unregisterDeepLinkReceiver();
    }
}
