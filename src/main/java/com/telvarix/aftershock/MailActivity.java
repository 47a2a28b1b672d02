package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the mail areas (NetMail, BadMail, Dupes). Tapping a row opens its messages.
 */
public class MailActivity extends Activity implements AdapterView.OnItemClickListener
{
	private FTNSettings ftnSettings;
	private MailAreasManager mam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailareas);
	
		ftnSettings = new FTNSettings(this);
		// Opening the area list clears the mail alarm flag stored in the settings.
		if (ftnSettings.mailAlarm)
		{
			ftnSettings.setMailAlarm(false);
		}
		
		ListView areasList = (ListView)findViewById(R.id.areaslist);
		areasList.setOnItemClickListener(this);	
		
		try
		{
			// If building the manager throws, mam stays null and only a toast is shown. onResume
			// checks for that null.
			mam = new MailAreasManager(this, R.layout.areaslistitem, ftnSettings);
			areasList.requestFocus(0);
			areasList.setAdapter(mam);
			mam.getAreasList();
		}
		catch (IOException e)
		{
			Toast.makeText(this, this.getResources().getString(R.string.area_open_err) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			setupActionBar();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Intent upIntent = new Intent(this, AfterShock.class);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// mam is null when the manager could not be built in onCreate.
		if (mam != null)
		{
			mam.rereadAreas();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tag is the ViewHolder that EchoAreasManager.bindRow attached for this row's area.
		EchoAreasManager.ViewHolder holder = (EchoAreasManager.ViewHolder)view.getTag();
		
		Intent messagesActivity = new Intent(this, MailMessagesActivity.class);
		messagesActivity.putExtra("path", holder.path);
		messagesActivity.putExtra("name", holder.name);
		startActivity(messagesActivity);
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
