/*
 * Lists the echo areas found in the message folder and lets the user open one or create a new one.
 * onCreate clears the echo alarm flag, attaches an EchoAreasManager adapter to the list and fills
 * it by scanning the folder; onResume re-reads each listed area's counts whenever the activity
 * comes back to the front. A tap on a row takes the path and name that the adapter stored in that
 * row's ViewHolder tag and passes them to MessagesActivity. The new-area menu item opens
 * CreateAreaDialog, whose callback creates the area through BackendHelper, rescans the list and
 * opens AreaSettingsActivity for the new area.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public class EchoAreasActivity extends Activity implements AdapterView.OnItemClickListener
{
	private ListView areasList;
	private FTNSettings ftnSettings;
	private EchoAreasManager eam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.echoareas);
	
		ftnSettings = new FTNSettings(this);
		// Opening the area list resets the echo alarm, and setEchoAlarm is called only when the
		// flag is actually set.
		if (ftnSettings.echoAlarm)
		{
			ftnSettings.setEchoAlarm(false);
		}
		
		areasList = (ListView)findViewById(R.id.areaslist);
		areasList.setOnItemClickListener(this);	
		
		try
		{
			// If the constructor throws, eam stays null, which onResume checks; if the folder scan
			// throws instead, the adapter is already attached and the list may show no rows, with
			// the toast giving the reason.
			eam = new EchoAreasManager(this, R.layout.areaslistitem, ftnSettings);
			areasList.requestFocus(0);
			areasList.setAdapter(eam);
			eam.getAreasList();		
		}
		catch (IOException e)
		{
			Toast.makeText(this, this.getResources().getString(R.string.area_open_err) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// getActionBar is only available from Honeycomb on, so older systems get no Up button.
			setupActionBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_echoareas, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status = true;
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing AfterShock instance forward and
				// finishes the activities above it, instead of stacking a new copy on top of this
				// one.
				Intent upIntent = new Intent(this, AfterShock.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				break;
			case R.id.menu_new_area:
				startNewAreaDialog();
				break;
			default:
				status = super.onOptionsItemSelected(item);
				break;
		}
		return status;
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// eam is null when the manager could not be built in onCreate.
		if (eam != null)
		{
			eam.rereadAreas();
		}
	}	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// bindRow sets this tag and refills path and name on every bind, so a recycled row still
		// reports the area it currently shows.
		EchoAreasManager.ViewHolder holder = (EchoAreasManager.ViewHolder)view.getTag();
		
		Intent messagesActivity = new Intent(this, MessagesActivity.class);
		
		messagesActivity.putExtra("path", holder.path);
		messagesActivity.putExtra("name", holder.name);
		
		startActivity(messagesActivity);
	}
	
	private void startNewAreaDialog()
	{
		CreateAreaDialog caDialog = new CreateAreaDialog(this, new CreateAreaDialog.OnInputDoneListener()
		{
			public void onInputDone(String areaName)
			{
				doCreateArea(areaName);	
			}
		});
		caDialog.show();
	}
	
	private void doCreateArea(String areaName)
	{
		// The display name is upper-cased and the file name lower-cased; for input "Local" and
		// msgPath "/sdcard/ftn" this gives name "LOCAL" and path "/sdcard/ftn/local.sqd", which
		// getAreasList later matches because it compares extensions in upper case.
		EchoArea newArea = new EchoArea(areaName.toUpperCase(), ftnSettings.msgPath + '/' + areaName.toLowerCase(Locale.getDefault()) + ".sqd");
		Squish squishWorker = new Squish(ftnSettings);
		BackendHelper backend;
		try
		{
			backend = new BackendHelper(squishWorker, ftnSettings, this);
			if (!backend.checkAreaExists(newArea))
			{
				backend.createArea(newArea);
				// The rescan makes the new area appear in sorted order; if it throws, the catch
				// below shows the error and the settings screen is not opened.
				eam.rescanAreas();
				Intent preferencesIntent = new Intent(this, AreaSettingsActivity.class);
				preferencesIntent.putExtra("path", newArea.getPath());
				preferencesIntent.putExtra("name", newArea.getName());
				startActivity(preferencesIntent);
			}
			else
			{
				// An area whose file already exists is left untouched and only an error dialog is
				// shown.
				showErrorAndDismiss(getResources().getString(R.string.area_create_error), getResources().getString(R.string.area_already_exists));
			}
		}
		catch (IOException e)
		{
			showErrorAndDismiss(getResources().getString(R.string.area_create_error), e.getMessage());
		}
	}
	
	private void showErrorAndDismiss(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// The button's handler is empty because an AlertDialog button closes the dialog by itself.
		builder.setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar()
	{
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
