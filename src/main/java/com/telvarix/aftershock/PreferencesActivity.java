/*
 * Shows and edits the app's settings, all kept in the private SharedPreferences file "settings".
 * onCreate reads each value from that file into its widget and summary, and onPreferenceChange
 * writes each edit back and then calls the bound MailerService's onSettingsChange. A storage
 * change takes its own path: an optional path dialog, then a yes/no prompt, then either
 * setupNewStorage at once or a StorageRelocatingTask that asks the mailer to move the files. While
 * the files move, progress arrives by broadcast and is shown in a RelocatingProgressDialog. The
 * service is bound in onCreate and onResume and unbound in onPause and onDestroy, and edits are
 * refused while it is not bound.
 */
package com.telvarix.aftershock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the change listener for every preference on the screen and as the listener for
 * PreferencesStorageDialog's path result or cancel.
 */
public class PreferencesActivity extends PreferenceActivity implements 
        Preference.OnPreferenceChangeListener, PreferencesStorageDialog.ArbitraryPathChangeListener {
    
    /**
     * Every read and write goes through this file, and its keys do not always match the preference
     * keys: "maxMessagesNumber" is saved as "maxMsgNo", "replaceRussianN" as "replacen",
     * "newmsghead" and "replymsghead" keep their names.
     */
    private SharedPreferences settings;
    private EditTextPreference  sysopName, location, systemName, myAddr, nodelistAttrs,
                                uplinkFtnAddr, uplinkInetAddr, uplinkInetPort, uplinkPassword, 
                                newMsgHeader, replyMsgHeader, 
                                incomingInetPort, origin, tearLine, signature, defaultMessagesMaximum;
    private ListPreference      storage, msgFontSize, quotingMethod, msgTransition;
    private CheckBoxPreference  allowIncomingCalls, useFixedFont, replaceN, swingToNavigate;

    /**
     * Cached copies of the stored values. storageTypeVal and arbitraryStoragePathVal describe the
     * storage in use, while the two new* storage fields hold the pending choice until
     * setupNewStorage copies them over.
     */
    private String  sysopNameVal, locationVal, systemNameVal, myAddrVal, nodelistAttrsVal,
    				uplinkFtnAddrVal, uplinkInetAddrVal, msgFontSizeVal, signatureVal,
    				storageTypeVal, arbitraryStoragePathVal, newArbitraryStoragePathVal,
    				newStorageTypeVal, newMsgHeaderVal, replyMsgHeaderVal, originVal, tearLineVal, 
    				defaultMessagesMaximumVal;
    /**
     * The two ports fall back to FTNSettings.DEFAULT_BINKP_PORT. The quoting and transition values
     * are indexes into the name arrays below.
     */
    private int uplinkInetPortVal, incomingInetPortVal, quotingMethodVal, msgTransitionVal;
    private boolean swingToNavigateVal;
    /**
     * Display names loaded from resources and indexed by the stored int, so a stored index must
     * lie inside its array.
     */
    private String[] quotingMethods, msgTransitions;
    
    /**
     * Usable only after onServiceConnected has run, which boundToMailer records.
     */
    private MailerService mailer;
    ServiceConnection mailerConn;
    Intent mailerIntent;
    /**
     * Becomes true only in onServiceConnected. It is cleared in onServiceDisconnected, onPause and
     * onDestroy.
     */
    boolean boundToMailer = false;
    
    /**
     * Progress receiver for the current move. It is kept so it can be unregistered before the next
     * move or in onDestroy.
     */
    BroadcastReceiver br;
    /**
     * Shared by the receiver, which updates it, and by StorageRelocatingTask, which dismisses it.
     */
    private RelocatingProgressDialog rpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each findPreference below casts to the widget type declared in this layout; a key
        // missing from the layout would give null and fail on the setOnPreferenceChangeListener
        // call.
        addPreferencesFromResource(R.layout.preferences);

        PreferenceScreen prefSet = getPreferenceScreen();
        
        sysopName = (EditTextPreference) prefSet.findPreference("sysopName");
        sysopName.setOnPreferenceChangeListener(this);
        
        location = (EditTextPreference) prefSet.findPreference("location");
        location.setOnPreferenceChangeListener(this);
        
        systemName = (EditTextPreference) prefSet.findPreference("systemName");
        systemName.setOnPreferenceChangeListener(this);

        myAddr = (EditTextPreference) prefSet.findPreference("myAddr");
        myAddr.setOnPreferenceChangeListener(this);
        
        nodelistAttrs = (EditTextPreference) prefSet.findPreference("nodelistAttrs");
        nodelistAttrs.setOnPreferenceChangeListener(this);

        uplinkFtnAddr = (EditTextPreference) prefSet.findPreference("uplinkFtnAddr");
        uplinkFtnAddr.setOnPreferenceChangeListener(this);

        uplinkInetAddr = (EditTextPreference) prefSet.findPreference("uplinkInetAddr");
        uplinkInetAddr.setOnPreferenceChangeListener(this);

        uplinkInetPort = (EditTextPreference) prefSet.findPreference("uplinkInetPort");
        uplinkInetPort.setOnPreferenceChangeListener(this);

        uplinkPassword = (EditTextPreference) prefSet.findPreference("uplinkPassword");
        uplinkPassword.setOnPreferenceChangeListener(this);
        
        allowIncomingCalls = (CheckBoxPreference) prefSet.findPreference("allowIncomingCalls");
        allowIncomingCalls.setOnPreferenceChangeListener(this);

        incomingInetPort = (EditTextPreference) prefSet.findPreference("incomingInetPort");
        incomingInetPort.setOnPreferenceChangeListener(this);

        origin = (EditTextPreference) prefSet.findPreference("origin");
        origin.setOnPreferenceChangeListener(this);
        
        tearLine = (EditTextPreference) prefSet.findPreference("tearLine");
        tearLine.setOnPreferenceChangeListener(this);
        
        msgFontSize = (ListPreference) prefSet.findPreference("msgFontSize");
        msgFontSize.setOnPreferenceChangeListener(this);

        storage = (ListPreference) prefSet.findPreference("storage");
        storage.setOnPreferenceChangeListener(this);

        replaceN = (CheckBoxPreference) prefSet.findPreference("replaceRussianN");
        replaceN.setOnPreferenceChangeListener(this);

        signature = (EditTextPreference) prefSet.findPreference("signature");
        signature.setOnPreferenceChangeListener(this);
        
        newMsgHeader = (EditTextPreference) prefSet.findPreference("newmsghead");
        newMsgHeader.setOnPreferenceChangeListener(this);

        replyMsgHeader = (EditTextPreference) prefSet.findPreference("replymsghead");
        replyMsgHeader.setOnPreferenceChangeListener(this);
        
        defaultMessagesMaximum = (EditTextPreference) prefSet.findPreference("maxMessagesNumber");
        defaultMessagesMaximum.setOnPreferenceChangeListener(this);

        useFixedFont = (CheckBoxPreference) prefSet.findPreference("useFixedFont");
        useFixedFont.setOnPreferenceChangeListener(this);
        
        quotingMethod = (ListPreference) prefSet.findPreference("quotingMethod");
        quotingMethod.setOnPreferenceChangeListener(this);
        // Read once here so that onCreate and onPreferenceChange can turn a stored index into a
        // summary.
        quotingMethods = getResources().getStringArray(R.array.quotingMethodsNames);
        
        msgTransition = (ListPreference) prefSet.findPreference("msgTransition");
        msgTransition.setOnPreferenceChangeListener(this);
        msgTransitions = getResources().getStringArray(R.array.msgTransitionsNames);
        
        swingToNavigate = (CheckBoxPreference) prefSet.findPreference("swingToNavigate");
        swingToNavigate.setOnPreferenceChangeListener(this);

        // Restore current preferences
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Text values default to "", and a summary is replaced only when the value is non-empty,
        // so an empty value keeps the layout's own summary.
        sysopNameVal = settings.getString("sysopName", "");
        sysopName.setText(sysopNameVal);
        if (sysopNameVal.length() != 0)
            sysopName.setSummary(sysopNameVal);

        systemNameVal = settings.getString("systemName", "");
        systemName.setText(systemNameVal);
        if (systemNameVal.length() != 0)
            systemName.setSummary(systemNameVal);

        // The stored key is "Location" with a capital letter, unlike the preference key
        // "location"; onPreferenceChange writes to the same capitalised key.
        locationVal = settings.getString("Location", "");
        location.setText(locationVal);
        if (locationVal.length() != 0)
            location.setSummary(locationVal);
        
        myAddrVal = settings.getString("myAddr", "");
        myAddr.setText(myAddrVal);
        if (myAddrVal.length() != 0)
            myAddr.setSummary(myAddrVal);
        
        nodelistAttrsVal = settings.getString("nodelistAttrs", "");
        nodelistAttrs.setText(nodelistAttrsVal);
        if (nodelistAttrsVal.length() != 0)
            nodelistAttrs.setSummary(nodelistAttrsVal);
        
        uplinkFtnAddrVal = settings.getString("uplinkFtnAddr", "");
        uplinkFtnAddr.setText(uplinkFtnAddrVal);
        if (uplinkFtnAddrVal.length() != 0)
            uplinkFtnAddr.setSummary(uplinkFtnAddrVal);
        
        uplinkInetAddrVal = settings.getString("uplinkInetAddr", "");
        uplinkInetAddr.setText(uplinkInetAddrVal);
        if (uplinkInetAddrVal.length() != 0)
            uplinkInetAddr.setSummary(uplinkInetAddrVal);
        
        // Ports are stored as ints but edited as text, so they are converted to strings for both
        // the field text and the summary.
        uplinkInetPortVal = settings.getInt("uplinkInetPort", FTNSettings.DEFAULT_BINKP_PORT);
        uplinkInetPort.setText(String.valueOf(uplinkInetPortVal));
        uplinkInetPort.setSummary(String.valueOf(uplinkInetPortVal));
        
        // The password is put into the field but never shown as a summary.
        uplinkPassword.setText(settings.getString("uplinkPassword", ""));
        
        // Flags are stored as ints, and only 1 counts as checked.
        int allowIncomingCallsVal = settings.getInt("allowIncomingCalls", 0);
        allowIncomingCalls.setChecked(allowIncomingCallsVal == 1);
        
        incomingInetPortVal = settings.getInt("incomingInetPort", FTNSettings.DEFAULT_BINKP_PORT);
        incomingInetPort.setText(String.valueOf(incomingInetPortVal));
        incomingInetPort.setSummary(String.valueOf(incomingInetPortVal));        
        
        originVal = settings.getString("origin", "");
        origin.setText(originVal);
        if (originVal.length() != 0)
            origin.setSummary(originVal);

        tearLineVal = settings.getString("tearLine", "");
        tearLine.setText(tearLineVal);
        if (tearLineVal.length() != 0)
            tearLine.setSummary(tearLineVal);
        
        // The font size is stored as a string; "14" is used when none has been saved.
        msgFontSizeVal = settings.getString("msgFontSize", "14");
        msgFontSize.setValue(msgFontSizeVal);
        msgFontSize.setSummary(msgFontSizeVal);

        // With no saved path, this takes DEFAULT_ARBITRARY_PATH1 if its parent directory exists,
        // else DEFAULT_ARBITRARY_PATH2 on the same test, else "". The result is only held in
        // memory until setupNewStorage saves a path.
        arbitraryStoragePathVal = settings.getString("storagePath", null);
        if (arbitraryStoragePathVal == null) {
        	File chk = new File(FTNSettings.DEFAULT_ARBITRARY_PATH1);
        	if (chk.getParentFile().exists() && chk.getParentFile().isDirectory()) 
        		arbitraryStoragePathVal = FTNSettings.DEFAULT_ARBITRARY_PATH1;
        	else {
        		File chk1 = new File(FTNSettings.DEFAULT_ARBITRARY_PATH2);
                if (chk1.getParentFile().exists() && chk1.getParentFile().isDirectory()) 
                	arbitraryStoragePathVal = FTNSettings.DEFAULT_ARBITRARY_PATH2;
                else 
                	arbitraryStoragePathVal = "";
        	}
        }
        // The summary shows the external or internal label, and any other type shows the arbitrary
        // path itself.
        storageTypeVal = settings.getString("storage", FTNSettings.STORAGE_TYPE_DEFAULT);
        storage.setValue(storageTypeVal);
        if (storageTypeVal.equals(FTNSettings.STORAGE_TYPE_EXTERNAL)) {
        	storage.setSummary(getResources().getString(R.string.external_storage));
        } else {
        	if (storageTypeVal.equals(FTNSettings.STORAGE_TYPE_INTERNAL)) {
        		storage.setSummary(getResources().getString(R.string.internal_storage));
        	} else {
        		storage.setSummary(arbitraryStoragePathVal);
        	}
        }
        
        // Defaults to 1, so this box starts checked when nothing has been saved.
        int replaceNVal = settings.getInt("replacen", 1);
        replaceN.setChecked(replaceNVal == 1);
        
        // The signature and the new-message header set their summary even when empty, unlike the
        // reply header below.
        signatureVal = settings.getString("signature", "");
        signature.setText(signatureVal);
        signature.setSummary(signatureVal);

        newMsgHeaderVal = settings.getString("newmsghead", "");
        newMsgHeader.setText(newMsgHeaderVal);
        newMsgHeader.setSummary(newMsgHeaderVal);

        replyMsgHeaderVal = settings.getString("replymsghead", "");
        replyMsgHeader.setText(replyMsgHeaderVal);
        if (replyMsgHeaderVal.length() > 0) {
            replyMsgHeader.setSummary(replyMsgHeaderVal);
        }

        // The stored index picks the summary directly, for example 0 gives quotingMethods[0]; an
        // index outside the array would throw here.
        quotingMethodVal = settings.getInt("quotingMethod", FTNMessage.QUOTING_PARAGRAPH);
        quotingMethod.setValue(String.valueOf(quotingMethodVal));
        quotingMethod.setSummary(quotingMethods[quotingMethodVal]);
        
        msgTransitionVal = settings.getInt("msgTransition", FTNSettings.MSG_TRANSITION_SLIDE);
        msgTransition.setValue(String.valueOf(msgTransitionVal));
        msgTransition.setSummary(msgTransitions[msgTransitionVal]);
        
        // Stored as a string with default "300" and parsed by Integer.valueOf, so the value must
        // be empty or a decimal integer. Empty or below 1, for example "0", shows the unlimited
        // text and clears the field; "300" shows and edits as "300".
        defaultMessagesMaximumVal = settings.getString("maxMsgNo", "300");
        if (defaultMessagesMaximumVal.length() == 0 || Integer.valueOf(defaultMessagesMaximumVal) < 1) {
            defaultMessagesMaximum.setSummary(getResources().getString(R.string.area_msgs_umlimited));
            defaultMessagesMaximum.setText("");
        } else {
            defaultMessagesMaximum.setSummary(defaultMessagesMaximumVal);
            defaultMessagesMaximum.setText(defaultMessagesMaximumVal);
        }
        
        swingToNavigateVal = settings.getInt("swingToNavigate", 0) == 1;
        swingToNavigate.setChecked(swingToNavigateVal);
        useFixedFont.setChecked(settings.getInt("useFixedFont", 0) == 1);
        
        // Connecting to mailer
        mailerConn = new ServiceConnection() {
            // The binder is cast to MailerService.MailerBinder to get the service object, so this
            // works only for a binder of that class.
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mailer = ((MailerService.MailerBinder) binder).getService();
                boundToMailer = true;
            }
            public void onServiceDisconnected(ComponentName name) {
                boundToMailer = false;
            }                
        };
        // setPackage keeps the action-based intent inside this app's package.
        mailerIntent = new Intent("com.telvarix.aftershock.MailerService").setPackage(getPackageName());
        bindService (mailerIntent, mailerConn, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds after onPause has dropped the connection. onCreate made the first bind.
        if (!boundToMailer) {
	    	mailerIntent = new Intent("com.telvarix.aftershock.MailerService").setPackage(getPackageName());
	    	bindService (mailerIntent, mailerConn, Context.BIND_AUTO_CREATE);        	
        }
    }
    
    @Override
	public void onPause() {
        super.onPause();
        // The flag is cleared here because onServiceDisconnected is not called for an explicit
        // unbind.
        if (boundToMailer) {
	        unbindService(mailerConn);
	        boundToMailer = false;
        }
	}

	/**
	 * Returning true lets the framework store the new value in the widget, and returning false
	 * rejects it. Every known non-storage preference is written to settings here; the storage
	 * choice is only started here and applied later.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean res = true;
        
        // The bound flag is set only in onServiceConnected, which arrives asynchronously, so
        // mailer cannot be used until then. In that case nothing is written to settings and the
        // change is refused.
        if (!boundToMailer) {
        	showErrorAndDismiss(getResources().getString(R.string.prefchange_error), 
        			getResources().getString(R.string.mailer_not_bound));
        	res = false;
        } else {
	        // For storage, res stays true, so the list shows the new choice at once.
	        // onArbitraryPathChangeCancel and a failed move set it back to storageTypeVal.
	        if (preference == storage) {
	        	newStorageTypeVal = ((String) newValue).trim();
	            // Choosing the arbitrary type again always opens the dialog so its path can be
	            // changed, while picking the type already in use otherwise does nothing.
	            if (!newStorageTypeVal.equals(storageTypeVal) || newStorageTypeVal.equals(FTNSettings.STORAGE_TYPE_ARBITRARY)) {
	            	if (newStorageTypeVal.equals(FTNSettings.STORAGE_TYPE_ARBITRARY)) {
	            		// The dialog starts from the current path and answers through
	            		// onArbitraryPathChange or onArbitraryPathChangeCancel.
	            		PreferencesStorageDialog stDialog = new PreferencesStorageDialog(this, arbitraryStoragePathVal);
	            		stDialog.setPathChangeListener(this);
	            		stDialog.show();
	            	} else {
	            		// For external or internal storage newArbitraryStoragePathVal is not set,
	            		// so setupNewStorage saves whatever it last held as "storagePath".
	            		// getStoragePath ignores that path for these two types.
	            		askToMoveFiles();
	            	}
	            }
	        } else {
	        	// One editor serves every branch below and is committed once after them.
	        	SharedPreferences.Editor editor = settings.edit();
	        	// Records whether the preference matched a known one; only a match notifies the
	        	// mailer and accepts the change.
	        	boolean result = false;
	        	
            // Common pattern for text fields: trim, store, and show the value as summary, or a
            // resource hint when it is empty.
            if (preference == sysopName) {
                sysopNameVal = ((String) newValue).trim();
                editor.putString("sysopName", sysopNameVal);
                if (sysopNameVal.length() != 0) {
                    sysopName.setSummary(sysopNameVal);
                } else {
                    sysopName.setSummary(getResources().getString(R.string.your_name_lat));
                }
                result = true;
            }
            
            if (preference == location) {
                locationVal = ((String) newValue).trim();
                editor.putString("Location", locationVal);
                if (locationVal.length() != 0) {
                    location.setSummary(locationVal);
                } else {
                    location.setSummary(getResources().getString(R.string.system_location_sum));
                }
                result = true;
            }

            if (preference == systemName) {
                systemNameVal = ((String) newValue).trim();
                editor.putString("systemName", systemNameVal);
                if (systemNameVal.length() != 0) {
                    systemName.setSummary(systemNameVal);
                } else {
                    systemName.setSummary(getResources().getString(R.string.system_name_sum));
                }
                result = true;
            }

            if (preference == myAddr) {
                myAddrVal = ((String) newValue).trim();
                editor.putString("myAddr", myAddrVal);
                if (myAddrVal.length() != 0) {
                    myAddr.setSummary(myAddrVal);
                } else {
                    myAddr.setSummary(getResources().getString(R.string.system_address_sum));
                }
                // The address list is parsed only to check it, and the result is thrown away. A
                // malformed value is still saved and accepted, and the toast is only a warning.
                try {
                	ArrayList<FTNAddress> test = new ArrayList<FTNAddress>();
                	FTNAddress.parseList(test, ((String) newValue).trim()); 
                } catch (IllegalArgumentException e) {
                	Toast.makeText(this, 
                			getResources().getString(R.string.system_addresses_malformed), 
                			Toast.LENGTH_SHORT).show();
                }
                result = true;
            }
            
            if (preference == nodelistAttrs) {
                nodelistAttrsVal = ((String) newValue).trim();
                editor.putString("nodelistAttrs", nodelistAttrsVal);
                if (nodelistAttrsVal.length() != 0) {
                    nodelistAttrs.setSummary(nodelistAttrsVal);
                } else {
                    nodelistAttrs.setSummary(getResources().getString(R.string.nodelist_attrs_sum));
                }            	
                result = true;
            }

            if (preference == uplinkFtnAddr) {
                uplinkFtnAddrVal = ((String) newValue).trim();
                editor.putString("uplinkFtnAddr", uplinkFtnAddrVal);
                if (uplinkFtnAddrVal.length() != 0) {
                    uplinkFtnAddr.setSummary(uplinkFtnAddrVal);
                } else {
                    uplinkFtnAddr.setSummary(getResources().getString(R.string.uplink_address_sum));
                }
                // The uplink is checked as one address and, unlike the stored copy, the string is
                // parsed without trimming.
                try {
                	FTNAddress test = new FTNAddress();
                	test.parse(((String) newValue)); 
                } catch (IllegalArgumentException e) {
                	Toast.makeText(this, 
                			getResources().getString(R.string.uplink_address_malformed), 
                			Toast.LENGTH_SHORT).show();
                }
                result = true;
            }
            
            if (preference == uplinkInetAddr) {
                uplinkInetAddrVal = ((String) newValue).trim();
                editor.putString("uplinkInetAddr", uplinkInetAddrVal);
                if (uplinkInetAddrVal.length() != 0) {
                    uplinkInetAddr.setSummary(uplinkInetAddrVal);
                } else {
                    uplinkInetAddr.setSummary(getResources().getString(R.string.uplink_address_inet_sum));
                }            	
                result = true;
            }

            // Empty or non-positive input falls back to the default, for example "0" stores
            // DEFAULT_BINKP_PORT while "8080" stores 8080. Input must otherwise be an integer for
            // Integer.valueOf. The field text keeps what was typed, because the method still
            // returns true.
            if (preference == uplinkInetPort) {
            	String portVal = ((String) newValue).trim();
            	if (portVal.length() == 0)
            		uplinkInetPortVal = FTNSettings.DEFAULT_BINKP_PORT;
            	else {
            		uplinkInetPortVal = Integer.valueOf(portVal);
            		if (uplinkInetPortVal <= 0)
            			uplinkInetPortVal = FTNSettings.DEFAULT_BINKP_PORT;
            	}
                editor.putInt("uplinkInetPort", uplinkInetPortVal);
                uplinkInetPort.setSummary(String.valueOf(uplinkInetPortVal));            	
                result = true;
            }            

            // Stored trimmed and never shown as a summary.
            if (preference == uplinkPassword) {
            	editor.putString("uplinkPassword", ((String) newValue).trim());
            	result = true;
            }            

            // The Boolean from the check box is stored as 1 or 0 to match how onCreate reads it.
            if (preference == allowIncomingCalls) {
            	editor.putInt("allowIncomingCalls", ((Boolean) newValue).booleanValue() ? 1 : 0);
            	result = true;
            }            
            
            if (preference == incomingInetPort) {
            	String portVal = ((String) newValue).trim();
            	if (portVal.length() == 0)
            		incomingInetPortVal = FTNSettings.DEFAULT_BINKP_PORT;
            	else {
            		incomingInetPortVal = Integer.valueOf(portVal);
            		if (incomingInetPortVal <= 0)
            			incomingInetPortVal = FTNSettings.DEFAULT_BINKP_PORT;
            	}
                editor.putInt("incomingInetPort", incomingInetPortVal);
                incomingInetPort.setSummary(String.valueOf(incomingInetPortVal));            	
                result = true;
            }            
            
            if (preference == origin) {
                originVal = ((String) newValue).trim();
                editor.putString("origin", originVal);
                if (originVal.length() != 0) {
                    origin.setSummary(originVal);
                } else {
                    origin.setSummary(getResources().getString(R.string.origin_sum));
                }            	
                result = true;
            }

            if (preference == tearLine) {
                tearLineVal = ((String) newValue).trim();
                editor.putString("tearLine", tearLineVal);
                if (tearLineVal.length() != 0) {
                    tearLine.setSummary(tearLineVal);
                } else {
                    tearLine.setSummary(getResources().getString(R.string.tearline_sum));
                }            	
                result = true;
            }
            
            if (preference == msgFontSize) {
                msgFontSizeVal = ((String) newValue).trim();
                editor.putString("msgFontSize", msgFontSizeVal);
                msgFontSize.setSummary(msgFontSizeVal);
                result = true;
            }
            
            if (preference == replaceN) {
            	editor.putInt("replacen", ((Boolean) newValue).booleanValue() ? 1 : 0);
            	result = true;
            }

            // The signature and both headers are stored untrimmed, so leading or trailing spaces
            // and line breaks are kept.
            if (preference == signature) {
            	signatureVal = (String) newValue;
            	editor.putString("signature", signatureVal);
            	signature.setSummary(signatureVal);
            	result = true;
            }
            
            if (preference == newMsgHeader) {
            	newMsgHeaderVal = (String) newValue;
                editor.putString("newmsghead", newMsgHeaderVal);
                newMsgHeader.setSummary(newMsgHeaderVal);
                result = true;
            }

            if (preference == replyMsgHeader) {
            	replyMsgHeaderVal = (String) newValue;
                editor.putString("replymsghead", replyMsgHeaderVal);
                if (replyMsgHeaderVal.length() > 0) {
                    replyMsgHeader.setSummary(replyMsgHeaderVal);
                } else {
                    replyMsgHeader.setSummary(getResources().getString(R.string.reply_templates));
                }
                result = true;
            }
            
            // The raw text is stored, while only the summary is normalised. For example, "-5" is
            // saved as "-5" and shown as unlimited, and the next onCreate clears the field for it.
            if (preference == defaultMessagesMaximum) {
            	defaultMessagesMaximumVal = (String) newValue;
                editor.putString("maxMsgNo", defaultMessagesMaximumVal);
                if (defaultMessagesMaximumVal.length() != 0 
                		&& Integer.valueOf(defaultMessagesMaximumVal) >= 1) {
                    defaultMessagesMaximum.setSummary(defaultMessagesMaximumVal);
                } else {
                    defaultMessagesMaximum.setSummary(getResources().getString(R.string.area_msgs_umlimited));
                }            	
                result = true;
            }

            if (preference == useFixedFont) {
            	editor.putInt("useFixedFont", ((Boolean) newValue).booleanValue() ? 1 : 0);
            	result = true;
            }            
            
            // The list value is the index as a string, for example "1" stores 1 and shows
            // quotingMethods[1].
            if (preference == quotingMethod) {
                quotingMethodVal = Integer.valueOf(((String) newValue).trim());
                editor.putInt("quotingMethod", quotingMethodVal);
                quotingMethod.setSummary(quotingMethods[quotingMethodVal]);
                result = true;
            }
            
            if (preference == msgTransition) {
                msgTransitionVal = Integer.valueOf(((String) newValue).trim());
                editor.putInt("msgTransition", msgTransitionVal);
                msgTransition.setSummary(msgTransitions[msgTransitionVal]);
                result = true;
            }
            
            if (preference == swingToNavigate) {
                editor.putInt("swingToNavigate", ((Boolean) newValue).booleanValue() ? 1 : 0);
                result = true;
            }
            
            // commit writes synchronously, so the new values are saved before the mailer is told
            // about the change.
            editor.commit();
            if (result)
                mailer.onSettingsChange();
            // An unknown preference leaves result false, so the change is rejected even though the
            // empty commit ran.
            res = result;
	        } 
        }
        return res;
    }

	@Override
	public void onArbitraryPathChange(String newPath) {
		newArbitraryStoragePathVal = newPath;
        if (!storageTypeVal.equals(newStorageTypeVal) || 
        		!arbitraryStoragePathVal.equals(newArbitraryStoragePathVal)) {
        	askToMoveFiles();
        }		
	}

	@Override
	public void onArbitraryPathChangeCancel() {
		// onPreferenceChange already accepted the new type, so the list is set back to the type in
		// use.
		storage.setValue(storageTypeVal);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Same release as onPause, and the progress receiver is unregistered too so it does not
	    // outlive the activity.
	    if (boundToMailer) {
	        unbindService(mailerConn);
	        boundToMailer = false;
	    }
	    if (br != null)
	    	unregisterReceiver(br);
	}

	/**
	 * The prompt cannot be dismissed, so one of its two paths always runs. "No" switches to the
	 * new storage without moving files, and "Yes" moves them first and switches only if the move
	 * succeeds.
	 */
	private void askToMoveFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.move_storage_title));
        builder.setMessage(getResources().getString(R.string.move_storage_ask));
        builder.setCancelable(false);
        builder.setNegativeButton(
                getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setupNewStorage();
            }
        });
        builder.setPositiveButton(
                getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                moveFilesToNewLocation();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
	
    private void moveFilesToNewLocation() {
    	// Shown before the task starts, so it is on screen when the first progress broadcast
    	// arrives.
    	rpd = new RelocatingProgressDialog(this);
    	rpd.show();
    	
        // Registering broadcast receiver; one from an earlier move is released first
        IntentFilter filter = new IntentFilter(AfterShock.BROADCAST_ACTION);
        if (br != null)
        	unregisterReceiver(br);
        // Reacts only to TASK_STORAGE_RELOCATING on this action and passes its progress, 0 if
        // absent, to the dialog. Other task values are ignored.
        br = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				int task = intent.getIntExtra(AfterShock.PARAM_TASK, 0);
				switch (task) {
				case AfterShock.TASK_STORAGE_RELOCATING:
					rpd.updateProgress(intent.getIntExtra(AfterShock.PARAM_PROGRESS, 0));
					break;
				}				
			}
		};
        // Registered before the task is started, so no early progress is missed.
        this.registerReceiver(br, filter);
        
        // Both paths are resolved before setupNewStorage replaces the current values. The task
        // receives the old path as p[0] and the new path as p[1].
        new StorageRelocatingTask().execute(getStoragePath(storageTypeVal, arbitraryStoragePathVal), 
                getStoragePath(newStorageTypeVal, newArbitraryStoragePathVal));
    }
    
    /**
     * Copies the pending type and path into the current ones, saves both, refreshes the summary
     * and notifies the mailer. It runs after "No" or after a move that reported no error.
     */
    private void setupNewStorage() {
    	SharedPreferences.Editor editor = settings.edit();
    	
    	storageTypeVal = newStorageTypeVal;
        arbitraryStoragePathVal = newArbitraryStoragePathVal;
        
        editor.putString("storage", storageTypeVal);
        editor.putString("storagePath", arbitraryStoragePathVal);
        if (storageTypeVal.equals(FTNSettings.STORAGE_TYPE_EXTERNAL)) {
        	storage.setSummary(getResources().getString(R.string.external_storage));
        } else {
        	if (storageTypeVal.equals(FTNSettings.STORAGE_TYPE_INTERNAL)) {
        		storage.setSummary(getResources().getString(R.string.internal_storage));
        	} else {
        		storage.setSummary(arbitraryStoragePathVal);
        	}
        }
        editor.commit();
        
        mailer.onSettingsChange();
    }
    
    /**
     * External storage maps to the app's external files directory and internal storage to its
     * files directory. Any other type returns the arbitrary path that was passed in.
     */
    private String getStoragePath(String storageType, String arbitraryStoragePath) {
		if (storageType.equals(FTNSettings.STORAGE_TYPE_EXTERNAL)) {
			arbitraryStoragePath = getExternalFilesDir(null).toString();
		} else {
			if (storageType.equals(FTNSettings.STORAGE_TYPE_INTERNAL)) {
				arbitraryStoragePath = getFilesDir().toString();
			}
		}
		
		return arbitraryStoragePath;
    }

    /**
     * A dismiss button with no listener simply closes the dialog, so the error changes nothing
     * else.
     */
    private void showErrorAndDismiss(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.dismiss), null);
        builder.create().show();
    }
    
    /**
     * doInBackground runs the move on a worker thread, and onPostExecute handles the outcome on
     * the UI thread. The two message fields carry the result between those threads.
     */
    private class StorageRelocatingTask extends AsyncTask<String, Void, Void> {
    	
    	String errorMessage = null;
    	String warningMessage = null;
    	
    	protected Void doInBackground(String... p) {
			try {
				// A returned non-null string is a warning. A RemoteException stops the switch, and
				// its message becomes the error text.
				warningMessage = mailer.relocateStorage(p[0], p[1]);
			} catch (RemoteException e) {
				errorMessage = e.getMessage();
			}
			return null;
		}

    	protected void onPostExecute(Void unused) {
			// Dismissed first, so any following dialog is not stacked under the non-cancelable
			// progress dialog.
			rpd.dismiss();
			if (errorMessage == null) {
				// A warning does not stop the switch: the new storage is applied and the warning
				// is shown afterwards.
				setupNewStorage();
				if (warningMessage != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
			        builder.setTitle(getResources().getString(R.string.storage_relocation_warning));
			        builder.setMessage(warningMessage);
			        builder.setCancelable(false);
			        builder.setPositiveButton(
			                getResources().getString(R.string.dismiss), 
			                new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int id) {	
			                	}
			                });
			        AlertDialog alertDialog = builder.create();
			        alertDialog.show();
				}
			} else {
				// The storage is not switched, and the list is set back to the type still in use.
				storage.setValue(storageTypeVal);
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
		        builder.setTitle(getResources().getString(R.string.storage_relocation_error));
		        builder.setMessage(errorMessage);
		        builder.setCancelable(false);
		        builder.setPositiveButton(
		                getResources().getString(R.string.dismiss), 
		                new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int id) {	
		                	}
		                });
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();
			}
		}
    }

    /**
     * A non-cancelable dialog, so the user cannot leave while files are being moved. Its bar is
     * driven by the TASK_STORAGE_RELOCATING broadcasts.
     */
    private class RelocatingProgressDialog extends Dialog {
    	/**
    	 * Looked up from the dialog's layout and updated only through updateProgress.
    	 */
    	ProgressBar relocatingProgressBar;
		
    	public RelocatingProgressDialog(Context context) {
			super(context);
	        setContentView(R.layout.relocating_progress_dialog);
	        setTitle(context.getString(R.string.storage_relocation));
	        setCancelable(false);
	        relocatingProgressBar = (ProgressBar) findViewById( R.id.progressBar1 );
		}

		/**
		 * Called from the broadcast receiver with the value taken from PARAM_PROGRESS.
		 */
		public void updateProgress(int value) {
	        this.relocatingProgressBar.setProgress(value);
	    }
	}
}
