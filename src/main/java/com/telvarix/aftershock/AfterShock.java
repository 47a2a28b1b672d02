/*
 * Main screen that starts and binds MailerService, turns its five action buttons on or off, shows
 * a console of the service's log, and reacts to broadcasts from the service. The buttons come on
 * only when storage is writable, the service is not busy and validateSettings passes. The first
 * and later connections load or reload settings, create any missing directories and pull log text
 * into the console. The poll button runs pollNode on an AsyncTask, and the toss buttons call the
 * service directly. The binding is dropped in onPause and restored in onResume, and the bound flag
 * guards broadcast-driven use of mailer.
 */
package com.telvarix.aftershock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

public class AfterShock extends Activity {

    public static final String RSA_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmOzuC0nVSRxY7WEDeSBg6hTCrgmPCmi26IYpE95/U" +
            "YexBv9P+/RQ7VdfjIWaPo5f2Pzcz+HO/s5S/Mzlpd89vqxd20oEo8qlEyZMxVTUOgN/ZrZ+UmUFadw9VJ70biuwIDPvv96" +
            "2AJg/1yat7dqM9suZ2PKN+Uq/YC5OWArhADy7J8t5kcT0+fm9LygopCYxRZ+ZTDV6uAcaYDeAzAUcSxiadGOhIAl4vhQubhyNM30+ri" +
            "1ekgjsjmXiDZCoesV6uZv7vsRrSG+Iw3notya+BfvgsPpgYxJF7sspOEkll5HZ2GwHZAJmtPQQ2u+H1KOdjdbb8HHiVtez1dFbJ7FUF" +
            "wIDAQAB";
    /**
     * Action the receiver registered in onCreate filters on; the PARAM_TASK extra carries one of
     * the TASK_ codes below.
     */
    public static final String BROADCAST_ACTION = "com.telvarix.aftershock.MAILER";
    public static final String PARAM_TASK = "task";
    public static final String PARAM_MESSAGES = "messages";
    public static final String PARAM_PROGRESS = "progress";

    /**
     * onReceive acts on TASK_UPDATE_CONSOLE and TASK_COMPLETED only; any other code, including the
     * 0 read when the extra is missing, is ignored.
     */
    static final int TASK_UPDATE_CONSOLE = 1;
    static final int TASK_COMPLETED = 2;
    static final int TASK_STORAGE_RELOCATING = 3;

    private Button mailboxButton;
    private Button echoesButton;
    private Button tossInButton;
    private Button tossOutButton;
    private Button pollButton;

    private TextView consoleLog;
    private ScrollView consoleScrollView;

    /**
     * consoleText holds the retained console text, and consoleBuffer is a reusable array it is
     * copied into for the TextView, grown only when the text outgrows it.
     */
    private StringBuilder consoleText = new StringBuilder(8192);
    private char consoleBuffer[] = new char[8192];

    private FTNSettings ftnSettings = null;

	BroadcastReceiver br;
	MailerService mailer = null;
	/**
	 * Set true on connection and false on disconnect or unbind; the receiver checks it before
	 * touching mailer.
	 */
	boolean bound;
	Intent mailerIntent;
	ServiceConnection mailerConn;

    PollNodeTask pollTask;

	static final int MAX_CONSOLE_LINES = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mailboxButton = (Button) findViewById(R.id.mail);
        echoesButton = (Button) findViewById(R.id.echoes);
        tossInButton = (Button) findViewById(R.id.tossIn);
        tossOutButton = (Button) findViewById(R.id.tossOut);
        pollButton = (Button) findViewById(R.id.uplink);
        consoleLog = (TextView)findViewById(R.id.logConsole);
        consoleScrollView = (ScrollView)findViewById(R.id.consoleScrollView);

        consoleLog.setTypeface(Typeface.MONOSPACE);

		// Setting the package keeps this implicit action resolving only inside this app; starting
		// the service before binding keeps it running after the activity unbinds.
		mailerIntent = new Intent("com.telvarix.aftershock.MailerService").setPackage(getPackageName());
		startService(mailerIntent);
		mailerConn = new ServiceConnection() {
		    public void onServiceConnected(ComponentName name, IBinder binder) {
		        bound = true;
		        mailer = ((MailerService.MailerBinder) binder).getService();

                // Settings are created on the first connection and reloaded on later ones, so
                // edits made in the preferences screen take effect after returning.
                if (ftnSettings == null) {
                    ftnSettings = new FTNSettings(AfterShock.this);
                } else {
                    ftnSettings.retrieveSettings();
                }

		    	logStorageProblems();
                consoleLog.setTextSize(ftnSettings.msgFontSize);
		    	// Directories are created only in the enabled branch, so a read-only store or a
		    	// running job skips recheckDirectories.
		    	if (!ftnSettings.storageWriteable || mailer.isBusy())
		    		switchButtons(false);
		    	else {
                    switchButtons(true);
                    recheckDirectories();
                }
		    	// Runs after the storage check so invalid settings can turn the buttons back off;
		    	// it also logs the first failing rule to the console.
		    	if (!validateSettings())
                    switchButtons(false);
                updateNotificators();

                if (0 == consoleText.length()) {
                    // Log is totally unexposed, just get it
                    mailer.setLogUnexposed();
                }
                // With the console emptied first, this call receives the service's whole log;
                // otherwise only lines not yet shown here.
                updateConsole(mailer.getUnexposedLog());
            }
		    public void onServiceDisconnected(ComponentName arg0) {
		        bound = false;
		    }
		};

        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
		br = new BroadcastReceiver() {
			// Called when the BroadcastReceiver gets an Intent it's registered to receive
			public void onReceive(Context context, Intent intent) {
                int task = intent.getIntExtra(PARAM_TASK, 0);
				switch (task) {
                    case TASK_COMPLETED:
                        // As on connection: the buttons come back only with writable storage and
                        // settings that pass.
                        ftnSettings.retrieveSettings();
                        switchButtons(ftnSettings.storageWriteable && validateSettings());
                        updateNotificators();
                        break;
                    case TASK_UPDATE_CONSOLE:
                        // The receiver stays registered from onCreate to onDestroy while the
                        // binding is dropped in onPause, so this check skips updates while
                        // unbound.
                        if (bound) updateConsole(mailer.getUnexposedLog());
                        break;
				}
			}
		};
		registerReceiver(br, filter);

        bindService(mailerIntent, mailerConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ftnSettings stays null until the first service connection.
        if (ftnSettings != null) updateNotificators();
		// Buttons stay off while rebinding; onServiceConnected decides whether they come back.
		if (!bound) {
			switchButtons(false);
			mailerIntent = new Intent("com.telvarix.aftershock.MailerService").setPackage(getPackageName());
	        bindService(mailerIntent, mailerConn, Context.BIND_AUTO_CREATE);
		}
	}
	@Override
    public void onPause() {
		super.onPause();
		if (bound) {
			unbindService(mailerConn);
			bound = false;
		}
    }

    /**
     * Reloads the unread flags, then puts the unread icon on the right of the echoes button and on
     * the left of the mailbox button, or clears each icon when its flag is off.
     */
    private void updateNotificators() {
        Drawable img = this.getResources().getDrawable( R.drawable.unread );

        ftnSettings.retrieveNotificators();
        if (ftnSettings.echoAlarm) // unread echoes
	       echoesButton.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        else
		   echoesButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (ftnSettings.mailAlarm) // unread messages
           mailboxButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        else
           mailboxButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

	private void runSettings() {
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

	/**
	 * pollNode runs on a background thread; the buttons stay off until onPostExecute re-checks
	 * storage and settings.
	 */
	public void onClickPollNode(View view) {
		switchButtons(false);
        pollTask = new PollNodeTask();
        pollTask.setFinishCallback(this);
        pollTask.execute();
	}

    /**
     * Checks settings in a fixed order, logs only the first failing rule through mailer, and
     * returns true only when all pass, so mailer must already be bound. For example, an empty
     * sysop name logs empty_your_name and returns false without looking at the system name. Limits
     * are the username maximum from FTNMessage, 64 for system name and tear line, 72 for location
     * and 56 for origin.
     */
    private boolean validateSettings() {
        boolean rc = false;
    	if (ftnSettings.sysopName.length() == 0) {
            mailer.outputLineToLog(getResources().getString(R.string.empty_your_name));
        } else
            if (!FTNUtils.validateUserName(ftnSettings.sysopName)) {
            mailer.outputLineToLog(getResources().getString(R.string.bad_your_name));
        } else
            if (ftnSettings.sysopName.length() > FTNMessage.USERNAME_MAX_LENGTH) {
            mailer.outputLineToLog(getResources().getString(R.string.your_name_toolong));
        } else
            if (ftnSettings.systemName.length() == 0) {
            mailer.outputLineToLog(getResources().getString(R.string.system_name_empty));
        } else
            if (ftnSettings.systemName.length() > 64) {
            mailer.outputLineToLog(getResources().getString(R.string.system_name_toolong));
        } else
            if (ftnSettings.Location.length() == 0) {
            mailer.outputLineToLog(getResources().getString(R.string.system_location_empty));
        } else
            if (!FTNUtils.validateUserName(ftnSettings.Location)) {
            mailer.outputLineToLog(getResources().getString(R.string.bad_system_location));
        } else
            if (ftnSettings.Location.length() > 72) {
            mailer.outputLineToLog(getResources().getString(R.string.system_location_toolong));
        } else
            if (ftnSettings.systemAddresses.size() == 0) {
                if (ftnSettings.systemAddressesText.length() == 0)
                    mailer.outputLineToLog(getResources().getString(R.string.system_addresses_empty));
                else
            	    mailer.outputLineToLog(getResources().getString(R.string.system_addresses_malformed));
        } else
            if (ftnSettings.nodelistAttrs.length() != 0 && !(FTNUtils.validateAsciiNoSpace(ftnSettings.nodelistAttrs))) {
            mailer.outputLineToLog(getResources().getString(R.string.nodelist_attrs_bad));
        } else
            if (ftnSettings.uplinkAddressBad) {
                if (ftnSettings.uplinkAddressText.length() == 0)
            	    mailer.outputLineToLog(getResources().getString(R.string.uplink_address_empty));
                else
            	    mailer.outputLineToLog(getResources().getString(R.string.uplink_address_malformed));
        } else
            if (ftnSettings.uplinkInetAddress.length() == 0) {
            mailer.outputLineToLog(getResources().getString(R.string.empty_node_inet));
        } else
            if (!FTNUtils.validateNoSpace(ftnSettings.uplinkInetAddress)) {
            mailer.outputLineToLog(getResources().getString(R.string.uplink_inet_bad));
        } else
        if (ftnSettings.origin.length() > 56) {
            mailer.outputLineToLog(getResources().getString(R.string.origin_toolong));
        } else
        if (ftnSettings.tearLine.length() > 64) {
            mailer.outputLineToLog(getResources().getString(R.string.tearline_toolong));
        } else {
            rc = true;
        }

        return rc;
    }

	private void switchButtons(Boolean enabled) {
		mailboxButton.setEnabled(enabled);
        echoesButton.setEnabled(enabled);
        tossInButton.setEnabled(enabled);
        tossOutButton.setEnabled(enabled);
        pollButton.setEnabled(enabled);
    }

    public void onClickEchoAreas(View view) {
		Intent echoareasIntent = new Intent(this, EchoAreasActivity.class);
		startActivity(echoareasIntent);
	}

    public void onMailClick(View view) {
		Intent mailIntent = new Intent(this, MailActivity.class);
		startActivity(mailIntent);
	}

    /**
     * The buttons turn off at once; if the service is busy no job starts, and the buttons come
     * back only when a TASK_COMPLETED broadcast arrives.
     */
    public void onClickTossIn(View view) {
		switchButtons(false);
		if (!mailer.isBusy())
			mailer.tossIn();
	}


    public void onClickTossOut(View view) {
		switchButtons(false);
		if (!mailer.isBusy())
			mailer.tossOut();
	}

    /**
     * Appends new lines, then walks back from the end counting newlines to keep only the last
     * MAX_CONSOLE_LINES lines. linesCount starts at -1, so for text ending in a newline the cut
     * falls at the newline before the kept lines. With a limit of 2, "a\nb\nc\n" counts 0, 1, 2 at
     * the three newlines and cuts after "a\n", keeping "b\nc\n".
     */
    private void updateConsole(String newLines) {
        int linesCount = -1;
        int tearOffset = 0;

        consoleText.append(newLines);
        for (int i= consoleText.length()-1; i >= 0; i--) {
            if ('\n' == consoleText.charAt(i)) {
                linesCount++;
                if (linesCount >= MAX_CONSOLE_LINES) {
                    tearOffset = i+1;
                    break;
                }
            }
        }

        // tearOffset is at least 1 when a cut is found, so 0 safely means no cut.
        if (tearOffset != 0) consoleText.delete(0, tearOffset);
        // The extra 1024 chars let several later appends reuse the array before it grows again.
        if (consoleBuffer.length < consoleText.length()) consoleBuffer = new char[consoleText.length()+1024];
        consoleText.getChars(0, consoleText.length(), consoleBuffer, 0);
        consoleLog.setText(consoleBuffer, 0, consoleText.length());
        // Scrolls to the bottom so the newest lines are visible.
        consoleScrollView.fullScroll(View.FOCUS_DOWN);

    }
    /**
     * Logs storage trouble only for external storage that is not writable, telling a missing card
     * (with a hint about internal storage) apart from a read-only one.
     */
    private Boolean logStorageProblems() {
        if (ftnSettings.storageType.equals(FTNSettings.STORAGE_TYPE_EXTERNAL) && !ftnSettings.storageWriteable) {
            if (!(ftnSettings.externalStorageAvailable)) {
                mailer.outputLineToLog(getResources().getString(R.string.no_ext_storage));
                mailer.outputLineToLog(getResources().getString(R.string.int_storage_hint));
            } else {
                mailer.outputLineToLog(getResources().getString(R.string.ext_storage_ro));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                runSettings();
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }
        return rc;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollTask != null) {
            pollTask.setFinishCallback(null); // to avoid processing of results in dead object
        }
        // Matches the registration in onCreate.
        unregisterReceiver(br);
        if (bound) {
            unbindService(mailerConn);
            bound = false;
        }
    }

    /**
     * Holds the activity as a callback that onDestroy clears; doInBackground uses the outer mailer
     * field.
     */
    private class PollNodeTask extends AsyncTask<Void, Void, Void> {
        private AfterShock callbackHandler;

        public void setFinishCallback(AfterShock handler) {
            callbackHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mailer.pollNode();
            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // Only re-enabling the buttons depends on the callback, and they come back as after a
            // task. updateNotificators runs either way.
            if (callbackHandler != null) {
                ftnSettings.retrieveSettings();
                switchButtons(ftnSettings.storageWriteable && validateSettings());
            }
            updateNotificators();
        }

    }

    /**
     * Creates each configured message, mail, bundle, inbound, outbound and database directory that
     * is not already a directory; mkdirs also creates missing parent directories.
     */
    private void recheckDirectories() {
        File msgData = new File(ftnSettings.msgPath);

        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.netmailPath);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.badmailPath);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.dupemailPath);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.bundlesPath);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.outbound);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.inbound);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File(ftnSettings.inboundSecure);
        if (!msgData.isDirectory())
            msgData.mkdirs();

        msgData = new File (ftnSettings.dbPath);
        if (!msgData.isDirectory())
            msgData.mkdirs();
    }

}
