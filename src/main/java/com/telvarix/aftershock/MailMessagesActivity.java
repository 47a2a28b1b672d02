/*
 * Shows the message list of one netmail area, named by the "path" and "name" intent extras,
 * through an SDM worker wrapped in a BackendHelper and a MessagesManager adapter. onCreate builds
 * the backend, area and adapter and sets reloadData. Each onResume reopens the area, rereads its
 * info, and then either loads the whole list or only redraws the rows. onPause closes the area and
 * finishes the backend, so every resume must open it again. Tapping a row or the new-message item
 * starts a child activity for result, and a "reload" action from that child sets reloadData for
 * the next onResume.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MailMessagesActivity extends Activity implements AdapterView.OnItemClickListener {
	private MessagesManager msgMng;
	private SDMArea area;
	private BackendHelper backend;
	ListView listView;
	String path, name;
	private SDM worker = new SDM();
	/**
	 * Starts false; onCreate sets it so the first onResume fills the adapter instead of only
	 * redrawing it.
	 */
	boolean reloadData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messageslist); // Same XML as for EchoArea

		path = getIntent().getStringExtra("path");
		name = getIntent().getStringExtra("name");
		
		if (path != null && name != null) {
			FTNSettings settings = new FTNSettings(this);
			
			try {
				// If the backend cannot be built, a short toast is shown and the activity
				// finishes, returning before the area, adapter or list view are set.
				backend = new BackendHelper(worker, settings, this);
			} catch (IOException e) {
				Toast.makeText(this, getResources().getString(R.string.area_open_err) + ": " + e.getMessage(),
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			area = new SDMArea(name, path);

			msgMng = new MessagesManager(this, R.layout.messagelistentry, area, backend, settings.msgFontSize);
			setTitle(name);

			listView = (ListView) findViewById(R.id.messageslist);
			listView.requestFocus(0);

			listView.setAdapter(msgMng);
			listView.setOnItemClickListener(this);
			reloadData = true;
			// The action bar exists only from Honeycomb on, so older devices skip the up-button
			// setup.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				setupActionBar();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_netmessages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, AfterShock.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	        break;
		case R.id.new_message:
			writeNewMessage();
			break;
		case R.id.menu_scrolltop:
			listView.setSelection(0);
		break;
		case R.id.menu_scrollbottom:
			// Selects the last row by index, e.g. an area of 10 messages selects position 9.
			listView.setSelection(area.getMessagesNumber()-1);
		break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Needs the area opened by onResume; it fills the adapter through the backend and then scrolls
	 * toward the last-read message, while a last-read id of 0 leaves the list at the top.
	 */
	private void loadMessagesList() throws FileNotFoundException, IOException, BrokenIndexException {
		msgMng.getMessagesList();
		long lastRead = area.getLastRead();
		if (0 != lastRead) {
			int scrollPos = backend.getMessageNumberByUmsgid(lastRead);
			// A number of 5 selects position 4, so one row above the last-read message stays in
			// view; values of 0 or 1 are used unchanged.
			if (scrollPos>1)
				scrollPos--; //make last read message visible.
			listView.setSelection(scrollPos);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The area is closed on every pause and reopened in onResume; I/O errors are only
			// logged so the pause still completes.
			backend.closeArea();
			backend.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			backend.openArea(area);
			backend.readInfo();
			// Without a reload request only the rows are redrawn, which picks up read flags
			// changed while a child activity was open.
			if (!reloadData) {
				msgMng.notifyDataSetChanged();
			} else {
				loadMessagesList();
				reloadData = false;
			}
		} catch (IOException e) {
			AlertHelper.showErrorAndDismiss(this, getString(R.string.area_open_err), e.getMessage(), true);
		} catch (BrokenIndexException e) {
			AlertHelper.showErrorAndDismiss(this, getString(R.string.area_open_err), e.getMessage(), true);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// The holder attached in MessagesManager.getView carries the number and umsgid of the
		// tapped message.
		MessagesManager.ViewHolder holder = (MessagesManager.ViewHolder) v.getTag();
		
		Intent msgActivity = new Intent(this,
				MailMessageActivity.class);
		msgActivity.putExtra("path", path);
		msgActivity.putExtra("name", name);
		msgActivity.putExtra("number", holder.messageNumber);
		msgActivity.putExtra("umsgid", holder.umsgid);
		// Request code 1 is shared with the new-message launch; onActivityResult does not check
		// it.
		startActivityForResult(msgActivity, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only with RESULT_OK is the "action" extra read, and the reload itself happens in the
		// following onResume.
		if (data != null && RESULT_OK == resultCode) {
			if (data.getStringExtra("action").equals("reload")) {
				reloadData = true;
			}
		}

	}

	/**
	 * Launches "new message" activity
	 */
	public void writeNewMessage() {

		Intent newMessageIntent = new Intent(this,
				NewMailMessageActivity.class);
		newMessageIntent.putExtra("path", path);
		newMessageIntent.putExtra("name", name);
		startActivityForResult(newMessageIntent, 1);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
