/*
 * Shows and edits the settings of one echo area, which the "path" and "name" intent extras
 * identify. onCreate reads the area once through BackendHelper: it opens the area, reads its info,
 * closes it and closes the database helper. It then fills the preference screen from the EchoArea.
 * If the index is broken, an IndexRepairTask repairs it first and the screen is filled from its
 * callback. Each later preference change reopens the backend, writes that one setting, closes it
 * again and updates the preference's summary. setupScreen must run only after the area info is
 * read, since it takes every shown value from echoArea.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.telvarix.aftershock.msgtools.IndexRepairTask;
import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AreaSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Filled by backend.readInfo; setupScreen and changePreference take the shown values from it
	 * rather than from the typed input.
	 */
	private EchoArea echoArea;
	String path;
	String name;

	FTNSettings ftnSettings;
	private Squish worker;
	private BackendHelper backend;

	private EditTextPreference maxMessagesNumber;
	private EditTextPreference areaDescription;
	private ListPreference uplink;
	/**
	 * Parallel two-slot arrays for the uplink list: slot 0 is the configured uplink with value
	 * "0", slot 1 is "no uplink" with value "-"; changePreference uses the value as the index into
	 * uplinksEntries and uplinksAddresses.
	 */
	private CharSequence[] uplinksEntries = new CharSequence[2];
	private CharSequence[] uplinksValues = new CharSequence[2];

	private FTNAddress[] uplinksAddresses = new FTNAddress[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.echoarea_settings);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss the dialog while the index repair runs.
		progressDialog.setCancelable(false);

		path = getIntent().getStringExtra("path");
		name = getIntent().getStringExtra("name");
		setTitle(name);
		// Without both extras the activity closes at once and shows nothing.
		if (path == null || name == null) {
			this.finish();
			return;
		}

		ftnSettings = new FTNSettings(this);
		worker = new Squish(ftnSettings);
		try {
			backend = new BackendHelper(worker, ftnSettings, this);
		} catch (IOException e) {
			Toast.makeText(this,
				getResources().getString(R.string.area_open_err) + ": " + e.getMessage(),
				Toast.LENGTH_SHORT).show();
			// On this return no listener is attached and no action bar is set up, so the screen
			// stays unfilled and no edit reaches the backend.
			return;
		}

		// get and set area information
		echoArea = new EchoArea(name,path);
		try {
			// readInfo opens the database because it is not yet open, closeArea stores any changed
			// unread count, and finish closes the helper again, so every later edit must reopen
			// first.
			backend.openArea(echoArea);
			backend.readInfo();
			backend.closeArea();
			backend.finish();
			setupScreen();
	    }
		catch (BrokenIndexException e) {
			// The repair runs in the background, so onCreate goes on to the action bar before the
			// screen is filled; the callback dismisses the dialog and then either fills the screen
			// or shows the error.
			rebuildIndex(new IndexRepairTask.RepairCompletedCallback() {
				@Override
				public void onSuccess() {
					progressDialog.dismiss();
					setupScreen();
				}

				@Override
				public void onFailure(Exception e) {
					progressDialog.dismiss();
					AlertHelper.showErrorAndDismiss(AreaSettingsActivity.this,
							AreaSettingsActivity.this.getResources().getString(R.string.index_error),
							String.format(AreaSettingsActivity.this.getResources().getString(R.string.index_repair_error),
									name) + ": " + e.getMessage(), true);
				}
			});
		}
		catch (FileNotFoundException e) {
			Log.e("IO", "Unable to open area " + path + ": " + e.getMessage());
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
			return ;
		}
		catch (IOException e) {
			Log.e("IO", "Unable to open area " + path + ": " + e.getMessage());
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
			return ;
		}

		// The action bar API exists only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setupActionBar();
	}

	private ProgressDialog progressDialog;
	private IndexRepairTask irTask;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// finish closed the database helper after the last read or edit, so reopen gets it
			// again and rereads the area before the value is written; changePreference closes it
			// afterwards.
			backend.reopen();
			return changePreference(preference, newValue);
		}
		catch (BrokenIndexException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_setting_err), 
				e.getMessage(), 
				false);
		} catch (IOException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_setting_err),
					e.getMessage(),
					false);
		}
		// Returning false makes the preference keep its old value.
		return false;
	}

	private boolean
	changePreference(Preference preference, Object newValue) {
		try {
		 if (preference == maxMessagesNumber) {
			String maxNumberStr = ((String)newValue).trim();
			// Blank input becomes 0, which the summary shows as unlimited, as it does for any
			// value below 1.
			int maxNumberVal = 0;
			if (maxNumberStr.length() > 0)
				maxNumberVal = Integer.valueOf(maxNumberStr);
			backend.setMaxMessages(maxNumberVal);
			if (echoArea.getMaxMessages() < 1) {
				maxMessagesNumber.setSummary(
					getResources().getString(R.string.area_msgs_umlimited));
			} else {
				maxMessagesNumber.setSummary(String.valueOf(echoArea.getMaxMessages()));
			}
		}

		if (preference == areaDescription) {
			String descriptionVal = ((String)newValue).trim();
			backend.setAreaDescription(descriptionVal);
			if (echoArea.getDescription().length() > 0) {
				areaDescription.setSummary(echoArea.getDescription());
			} else {
				areaDescription.setSummary(
					getResources().getString(R.string.area_descr_missing));
			}
		}

		// Value "-" clears the uplink; any other value is an index, for example "0" picks
		// uplinksEntries[0] and the configured uplink address.
		if (preference == uplink) {
			int uplinkIndex;
			String uplinkVal = ((String)newValue).trim();
			if (uplinkVal.equals("-")) {
				uplink.setSummary(getResources().getString(R.string.area_no_uplink));
				backend.switchAreaUplink(null);
			} else {
				uplinkIndex =  Integer.valueOf(uplinkVal);
				uplink.setSummary(uplinksEntries[uplinkIndex].toString());
				backend.switchAreaUplink(uplinksAddresses[uplinkIndex]);
			}
		}

		// Reached after whichever branch matched, so each successful change ends with the area
		// closed and the helper closed.
		backend.closeArea();
		backend.finish();
		} catch (IOException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_setting_err),
				e.getMessage(),
				false);
			return false;
		}

		return true;
	}

	private void rebuildIndex(IndexRepairTask.RepairCompletedCallback callback) {
		// The message is formatted with the area name; the task works on this activity's backend
		// and reports through the given callback.
		progressDialog.setMessage(String.format(getResources().getString(R.string.index_repair), name));
		progressDialog.show();

		irTask = new IndexRepairTask();
		irTask.setBackend(backend);
		irTask.setCallback(callback);
		irTask.execute();
	}

	private void setupScreen() {
		// The keys looked up here must match those in the echoarea_settings resource.
		PreferenceScreen prefSet = getPreferenceScreen();

		maxMessagesNumber = (EditTextPreference)prefSet.findPreference("maxMessagesNumber");
		maxMessagesNumber.setOnPreferenceChangeListener(this);

		areaDescription = (EditTextPreference)prefSet.findPreference("areaDescription");
		areaDescription.setOnPreferenceChangeListener(this);

		uplink = (ListPreference)prefSet.findPreference("areaUplink");
		uplink.setOnPreferenceChangeListener(this);

		uplinksEntries[0] = ftnSettings.uplinkAddress.toString();
		uplinksEntries[1] = getResources().getString(R.string.area_no_uplink);
		uplinksValues[0] = "0";
		uplinksValues[1] = "-";
		uplinksAddresses[0] = ftnSettings.uplinkAddress;
		uplinksAddresses[1] = null;
		uplink.setEntries(uplinksEntries);
		uplink.setEntryValues(uplinksValues);
		// Entry 0 is selected only when the area's uplink equals the configured one; an area with
		// any other uplink shows "-" selected while the summary below still shows its real
		// address.
		if (echoArea.getUplink() != null && echoArea.getUplink().isEqualTo(ftnSettings.uplinkAddress)) {
			uplink.setValue(uplinksValues[0].toString());
		} else {
			uplink.setValue(uplinksValues[1].toString());
		}

		// Unlimited is kept as empty text, so saving the field blank maps back to 0.
		if (echoArea.getMaxMessages() < 1) {
			maxMessagesNumber.setSummary(getResources().getString(R.string.area_msgs_umlimited));
			maxMessagesNumber.setText("");
		} else {
			maxMessagesNumber.setSummary(String.valueOf(echoArea.getMaxMessages()));
			maxMessagesNumber.setText(String.valueOf(echoArea.getMaxMessages()));
		}

		if (echoArea.getDescription().length() > 0) {
			areaDescription.setSummary(echoArea.getDescription());
			areaDescription.setText(echoArea.getDescription());
		} else {
			areaDescription.setSummary(getResources().getString(R.string.area_descr_missing));
			areaDescription.setText("");
		}

		if (echoArea.getUplink() == null) {
			uplink.setSummary(getResources().getString(R.string.area_no_uplink));
		} else {
			uplink.setSummary(echoArea.getUplink().toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, AfterShock.class);
			// CLEAR_TOP brings back an existing AfterShock activity and finishes the activities
			// above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return false;
	}
}
