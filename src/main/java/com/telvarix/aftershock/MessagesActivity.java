/*
 * Lists the messages of one echo area, named by the "path" and "name" extras, through a Squish
 * worker in a BackendHelper and a MessagesManager adapter. It uses the same lifecycle as the
 * netmail list: onResume opens the area and then loads or redraws the list, and onPause closes it.
 * It adds a confirmed "mark all read" action that walks every message on an AsyncTask, plus an
 * area settings screen. When reading area info reports a broken index, onResume runs an
 * IndexRepairTask behind a progress dialog. Success then loads the list, and failure shows an
 * error and dismisses. Child activities started for result can ask for a reload through the
 * "action" extra.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvarix.aftershock.msgtools.IndexRepairTask;
import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MessagesActivity extends Activity implements AdapterView.OnItemClickListener {
	private MessagesManager msgMng;
	private EchoArea echoArea;
	private BackendHelper backend;
	ListView listView;
	String path, name;
	private Squish worker;
	boolean reloadData;
	/**
	 * Non-cancellable dialog for index repair; it is made before the backend, so it exists
	 * whenever onResume can reach the repair path.
	 */
	private ProgressDialog progressDialog;
	private IndexRepairTask irTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messageslist);

		path = getIntent().getStringExtra("path");
		name = getIntent().getStringExtra("name");
		if (path != null && name != null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);

			FTNSettings settings = new FTNSettings(this);
			worker = new Squish(settings);
			try {
				backend = new BackendHelper(worker, settings, this);
			} catch (IOException e) {
				// On this failure backend stays null, and onResume and onPause then skip all area
				// work.
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			}

			// Create EchoArea object
			echoArea = new EchoArea(name, path);
			// Create MessagesManager, that will handle messages list for
			// the ListView, and set it as the listView adapter
			msgMng = new MessagesManager(this, R.layout.messagelistentry,
					echoArea, backend, settings.msgFontSize);
			listView = (ListView) findViewById(R.id.messageslist);
			listView.requestFocus(0);

			listView.setAdapter (msgMng);
			listView.setOnItemClickListener(this);
			setTitle(name);
			// Set that we need to reload messages list
			// as area is created anew
			reloadData = true;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				setupActionBar();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_echomessages, menu);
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
			// Selects the last row by index, e.g. position 9 in an area of 10 messages.
			listView.setSelection(echoArea.getMessagesNumber()-1);
		break;
		case R.id.menu_markallread:
			markAllMessagesRead();
		break;
		case R.id.menu_area_settings:
			Intent settingsIntent = new Intent(this, AreaSettingsActivity.class);
			settingsIntent.putExtra("path", path);
			settingsIntent.putExtra("name", name);
			startActivity(settingsIntent);
		break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Only the positive button starts the background marking, and the dialog is not cancellable,
	 * so back does not close it.
	 */
	private void markAllMessagesRead() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.confirmation_request));
		alert.setMessage(getResources().getString(R.string.confirm_mark_all_read));
		alert.setCancelable(false);
		alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new MessagesMarker().execute();
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Walks the whole area with the first/next cursor and returns true only if at least one
	 * message lacked the read attribute. It is called from MessagesMarker's background thread.
	 */
	public boolean markAllRead() throws IOException {
		// The walk position is kept inside the backend, because getNextMessageInfo takes no
		// argument; the loop ends when it returns null.
		FTNMessage message = backend.getFirstMessageInfo();
		boolean dataChanged = false;

		while (message != null) {
			// Messages that already have the read bit are left alone, so an area with nothing
			// unread returns false and the list is not redrawn.
			if (0 == (message.getAttributes() & FTNMessage.MSG_ATTR_READ)) {
				backend.setMessageAttributes(message, FTNMessage.MSG_ATTR_READ);
				dataChanged = true;
			}
			message = backend.getNextMessageInfo();
		}

		return dataChanged;
	}

	/**
	 * Same steps as the netmail list: fill the adapter, then place the last-read message one row
	 * below the top when its number is above 1.
	 */
	public void loadMessagesList() throws IOException, BrokenIndexException {
		msgMng.getMessagesList();
		long lastRead = echoArea.getLastRead();
		if (0 != lastRead) {
			int scrollPos = backend.getMessageNumberByUmsgid(lastRead);
			// For example, a number of 5 selects position 4.
			if (scrollPos > 1)
				scrollPos--; // make last read message visible.
			listView.setSelection(scrollPos);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// backend is null when onCreate set nothing up; there is no area to close then.
		if (backend == null)
			return;
		try {
			backend.closeArea();
			backend.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same guard as onPause: without a backend there is no area to open.
		if (backend == null)
			return;

		try {
			backend.openArea(echoArea);
			backend.readInfo();
			if (!reloadData) {
				msgMng.notifyDataSetChanged();
			} else {
				loadMessagesList();
				// reset reloadData flag
				reloadData = false;
			}
		} catch (FileNotFoundException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
		} catch (IOException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
		} catch (BrokenIndexException e) {
			// readInfo and the list load can both report a broken index; in that case the index is
			// rebuilt and the list is loaded afterwards instead of showing an error.
			rebuildIndexAndReload();
		}
	}

	/**
	 * reloadData is not touched here, so a reload still pending stays pending for the next resume.
	 */
	private void rebuildIndexAndReload() {
		progressDialog.setMessage(String.format(getResources().getString(R.string.index_repair), name));
		progressDialog.show();
		irTask = new IndexRepairTask();
		irTask.setBackend(backend);
		irTask.setCallback(new IndexRepairTask.RepairCompletedCallback() {

			@Override
			public void onSuccess() {
				progressDialog.dismiss();

				try {
					loadMessagesList();
				} catch (Exception e) {
					AlertHelper.showErrorAndDismiss(MessagesActivity.this, getResources().getString(R.string.index_error), 
							String.format(getResources().getString(R.string.index_unrecoverable_error), name) + ": " + e.getMessage(), true);
				}
			}

			@Override
			public void onFailure(Exception e) {
				progressDialog.dismiss();
				
				AlertHelper.showErrorAndDismiss(MessagesActivity.this, getResources().getString(R.string.index_error), 
						String.format(getResources().getString(R.string.index_repair_error), name) + ": " + e.getMessage(), true);
			}
		});
		irTask.execute();
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		MessagesManager.ViewHolder holder = (MessagesManager.ViewHolder) v.getTag();

		Intent msgActivity = new Intent(this, MessageActivity.class);
		msgActivity.putExtra("path", path);
		msgActivity.putExtra("name", name);
		// Besides number and umsgid, the message's frame offset from the row holder is passed on.
		msgActivity.putExtra("offset", holder.messageOffset);
		msgActivity.putExtra("number", holder.messageNumber);
		msgActivity.putExtra("umsgid", holder.umsgid);
		startActivityForResult(msgActivity, 1);
	}

	/**
	 * Launches "new message" activity
	 */
	public void writeNewMessage() {
		Intent newMessageIntent = new Intent(this,
				NewMessageActivity.class);
		newMessageIntent.putExtra("path", path);
		newMessageIntent.putExtra("name", name);
		// Request code 1 is the same as for opening a message, and onActivityResult treats both
		// alike.
		startActivityForResult(newMessageIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only with RESULT_OK is the "action" extra read, and the reload happens in the following
		// onResume.
		if (data != null && RESULT_OK == resultCode) {
			if (data.getStringExtra("action").equals("reload")) {
				reloadData = true;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Marks all messages in echoarea as read while showing progress dialog
	 */
	private class MessagesMarker extends AsyncTask<Void, Void, Void> {
		/**
		 * Each marker task owns its own dialog; a new MessagesMarker is created for every
		 * confirmation because an AsyncTask runs only once.
		 */
		private final ProgressDialog dialog = new ProgressDialog(MessagesActivity.this);
		/**
		 * Set in doInBackground and read in onPostExecute on the UI thread, with AsyncTask handing
		 * the value across threads.
		 */
		private boolean dataChanged;

		@Override
		protected void onPreExecute() {
			dataChanged = false;
			dialog.setMessage(getResources().getString(R.string.marking_msgs_read));
			dialog.show();
			// Prevent cancelling with the "back" button
			// during processing
			dialog.setCancelable(false);

		}

		@Override
		protected Void doInBackground(final Void... args) {
			try {
				// If markAllRead throws, dataChanged keeps its false value, so messages marked
				// before the error do not trigger a redraw.
				dataChanged = markAllRead();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			// Checked so the dismiss is only done while the dialog is still showing.
			if (dialog.isShowing())
				dialog.dismiss();
			if (dataChanged)
				msgMng.notifyDataSetChanged();
		}
	}
}
