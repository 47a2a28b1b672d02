/*
 * Composes an echomail message that is new, a reply or a forward, and stores it into the area
 * given by the "path" and "name" extras. onCreate reads the source message through BackendHelper,
 * then builds newMessage with its header, kludges, tear line, origin and body text, and fills the
 * form. sendMessage reads the edited fields back, validates them, appends tear line and origin,
 * stores the message and returns a "reload" result. The fields built in onCreate (newMessage,
 * replyMessage, toAddress, tearLine, origin) are what sendMessage relies on. A gesture detector on
 * the body selects a paragraph on long press and deletes the selection on a horizontal fling.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public class NewMessageActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * A fling counts as a swipe only if it moves more than 120 px horizontally, drifts no more
	 * than 250 px vertically and exceeds 200 px/s horizontal velocity.
	 */
	private final static int SWIPE_MIN_DISTANCE = 120;
	private final static int SWIPE_MAX_OFF_PATH = 250;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;

	private String path;
	private String name;
	private FTNSettings ftnSettings;
	private EchoArea targetArea;
	private FTNMessage newMessage;
	private FTNMessage replyMessage;
	private FTNMessage forwardMessage;
	/**
	 * Starts as the uplink address; sendMessage may reapply it when a reply is sent to someone
	 * other than the original sender.
	 */
	FTNAddress toAddress;
	private int rcpt;
	private String tearLine;
	private String origin;
	private Squish worker;
	private EditText toField;
	private EditText subjField;
	private EditText bodyField;
	/**
	 * Set just before the message is stored, so a second send request returns early; reset on
	 * failure so the user can retry.
	 */
	private boolean sendingMessage = false;
	private BackendHelper backend;
	private GestureDetector gestureScanner;
	/**
	 * Editable body text, fetched again by each gesture handler before it edits or selects.
	 */
	private Editable newText;
	private TextView from;

	/**
	 * The single-argument GestureDetector constructor used below is deprecated, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmessage);
		path = this.getIntent().getStringExtra("path");
		name = this.getIntent().getStringExtra("name");
		// Both extras are required; without them the method returns right after setContentView and
		// the form stays empty.
		if ((path == null) || (name == null)) {
			return;
		}
		ftnSettings = new FTNSettings(this);
		gestureScanner = new GestureDetector(this);
		setTitle(name);
		Typeface typeface;
		if (ftnSettings.useFixedFont) {
			typeface = Typeface.MONOSPACE;
		} else {
			typeface = Typeface.DEFAULT;
		}
		TextView label = (TextView) findViewById(R.id.fromLabel);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.toLabel);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.subjLabel);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.attrLabel);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.fromSeparator);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.toSeparator);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.subjSeparator);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.attrSeparator);
		label.setTextSize(ftnSettings.msgFontSize);
		label.setTypeface(typeface);
		from = (TextView) findViewById(R.id.from);
		from.setTextSize(ftnSettings.msgFontSize);
		from.setTypeface(typeface);
		toField = (EditText) findViewById(R.id.to);
		toField.setTextSize(ftnSettings.msgFontSize);
		toField.setTypeface(typeface);
		subjField = (EditText) findViewById(R.id.subj);
		subjField.setTextSize(ftnSettings.msgFontSize);
		subjField.setTypeface(typeface);
		bodyField = (EditText) findViewById(R.id.messageBody);
		bodyField.setTextSize(ftnSettings.msgFontSize);
		bodyField.setTypeface(typeface);

		// Consuming long clicks stops the EditText's own long-click handling, so a long press is
		// handled only by onLongPress through the gesture detector.
		bodyField.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// Every touch goes to the detector; since onDown returns false, the EditText still handles
		// ordinary touches, and only a fling that deletes text consumes the event.
		bodyField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureScanner.onTouchEvent(event);
			}
		});

		TextView originView = (TextView) findViewById(R.id.origin);
		originView.setTextSize(ftnSettings.msgFontSize);
		originView.setTypeface(typeface);
		TextView tearLineView = (TextView) findViewById(R.id.tearLine);
		tearLineView.setTextSize(ftnSettings.msgFontSize);
		tearLineView.setTypeface(typeface);
		TextView attrs = (TextView) findViewById(R.id.attr);
		attrs.setTextSize(ftnSettings.msgFontSize);
		attrs.setTypeface(typeface);
		// replyTo becomes the REPLY kludge value and number is the message to quote; rcpt picks
		// whether the reply goes to the original recipient or sender; forward, fromKind, fromPath
		// and fromName describe a message to forward from another area.
		String replyTo = this.getIntent().getStringExtra("replyTo");
		int number = this.getIntent().getIntExtra("number", 0);
		rcpt = this.getIntent().getIntExtra("rcpt", MessageActivity.RECIPIENT_IS_SENDER);
		int forward = getIntent().getIntExtra("forward", 0);
		int fromKind = getIntent().getIntExtra("fromKind", -1);
		String fromPath = getIntent().getStringExtra("fromPath");
		String fromName = getIntent().getStringExtra("fromName");
		replyMessage = null;
		forwardMessage = null;
		targetArea = new EchoArea(name, path);
		// The Squish worker is the default backend worker and is also the one used to store the
		// new message.
		worker = new Squish(ftnSettings);
		try {
			backend = new BackendHelper(worker, ftnSettings, this);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(this, "Unable to initialize backend: " + e1.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Reply mode: the quoted message is read from the target area itself and the area is
		// closed again before the form is built.
		if ((replyTo != null) && (replyTo.length() > 0)) {
			try {
				backend.openArea(targetArea);
				backend.readInfo();
				replyMessage = new FTNMessage();
				backend.readMessage(replyMessage, number, true);
				backend.closeArea();
				backend.finish();
			} catch (IOException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} catch (BrokenIndexException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			}
		} else if (forward != 0 && fromPath.length() != 0 && fromName.length() != 0 && fromKind >= 0) {
			try {
				EchoArea sourceArea = new EchoArea(fromName, fromPath);

				// Kind 0 reads the source area with an SDM worker; the Squish worker is put back
				// afterwards so later operations use it.
				if (fromKind == 0) {
					backend.setWorker(new SDM());
				}
				backend.openArea(sourceArea);
				backend.readInfo();
				forwardMessage = new FTNMessage();
				backend.readMessage(forwardMessage, forward, true);
				backend.closeArea();
				backend.finish();
				if (fromKind == 0) {
					backend.setWorker(worker);
				}

			} catch (IOException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} catch (BrokenIndexException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			}
		}
		newMessage = new FTNMessage();
		newMessage.setFrom(ftnSettings.sysopName);

		// Every message composed here is addressed to the uplink node.
		toAddress = ftnSettings.uplinkAddress;
		newMessage.setToAddress(toAddress);

		if (replyMessage != null) {
			if (rcpt == MessageActivity.RECIPIENT_IS_RECIPIENT) {
				newMessage.setTo(replyMessage.getTo());
			} else {
				newMessage.setTo(replyMessage.getFrom());
			}
			newMessage.setSubject(replyMessage.getSubject());
			// A REPLY kludge is added only when the quoted message carries a MSGID.
			if (replyMessage.getMsgidKludge() != null) {
				newMessage.addKludge(new Kludge("REPLY", replyTo));
			}
			newMessage.setText(replyMessage.getQuotedText(ftnSettings.displayKludges, ftnSettings.quotingMethod));
			newMessage.setReplyTo(replyMessage.getUmsgid());
		} else {
			// New and forwarded messages go to the localized "all" recipient and reply to no
			// message (0).
			newMessage.setTo(getResources().getString(R.string.all));
			newMessage.setReplyTo(0L);
			if (forwardMessage != null) {
				newMessage.setSubject(forwardMessage.getSubject());
				newMessage.setText(forwardMessage.getText());
			}
		}
		// The first configured system address is the sender address used in MSGID and origin.
		newMessage.setFromAddress(ftnSettings.systemAddresses.get(0));
		newMessage.setAttributes(FTNMessage.MSG_ATTR_LOCAL | FTNMessage.MSG_ATTR_READ);
		from.setText(newMessage.getFrom() + ", " + newMessage.getFromAddress().toString());
		attrs.setText(newMessage.getReadabeAttributes());
		// MSGID value is the 4D sender address followed by Unix seconds as 8 hex digits, e.g. 255
		// seconds gives "000000ff"; sendMessage regenerates it at send time.
		long msgId = System.currentTimeMillis() / 1000L;
		String newMsgId = String.format("%s %08x", newMessage.getFromAddress().toString4d(), msgId);
		newMessage.addKludge(new Kludge("MSGID", newMsgId));

		TimeZone tz = Calendar.getInstance().getTimeZone();
		// Offset in minutes; for UTC-3:30 it is -210, giving tzMinutes abs(-210 % 60) = 30 and
		// tzHours -3, so the kludge is "-0330".
		int tzOffset = tz.getOffset(System.currentTimeMillis()) / 60000;
		int tzMinutes = Math.abs(tzOffset % 60);
		int tzHours = tzOffset / 60;
		// The sign is written by hand and the hours made absolute, because %02d of -3 would print
		// "-3" rather than "03".
		if (tzHours < 0) {
			newMessage.addKludge(new Kludge("TZUTC", String.format("-%02d%02d", Math.abs(tzHours), tzMinutes)));
		} else {
			newMessage.addKludge(new Kludge("TZUTC", String.format("%02d%02d", tzHours, tzMinutes)));
		}
		newMessage.addKludge(new Kludge("CHRS", "CP866 2"));
		// The codepage converter is attached before the decoded subject and text are read below.
		worker.getCpManager().assignConvertor(newMessage);
		// An empty tear line setting falls back to the version string, giving "--- <version>".
		if (ftnSettings.tearLine.length() == 0) {
			tearLine = "--- " + ftnSettings.hrVersion;
		} else {
			tearLine = "--- " + ftnSettings.tearLine;
		}
		// Origin line reads " * Origin: <origin or system name> (<4D address>)".
		origin = " * Origin: ";
		if (ftnSettings.origin.length() == 0) {
			origin += ftnSettings.systemName;
		} else {
			origin += ftnSettings.origin;
		}
		origin += " (" + newMessage.getFromAddress().toString4d() + ")";
		if (newMessage.getSubject().length() > 0) {
			subjField.setText(newMessage.getDecodedSubject());
		}
		toField.setText(newMessage.getTo());
		// Forward body: a rule, forwarding details, a rule, the original text, its tear and origin
		// lines, another rule, then the new-message header and signature.
		if (forwardMessage != null) {
			StringBuilder bodyText = new StringBuilder(newMessage.getText().length() + 1024);
			// Thirty "==" pairs make a 60-character rule line.
			for (int i = 0; i < 30; i++) {
				bodyText.append("==");
			}
			bodyText.append("\n");
			bodyText.append("* ").append(getResources().getString(R.string.forwarded_by)).append(' ').append(ftnSettings.sysopName)
					.append(" (").append(ftnSettings.systemAddresses.get(0).toString4d()).append(")\n");
			bodyText.append("* ").append(getResources().getString(R.string.forwarded_from)).append(' ').append(fromName).append("\n");
			bodyText.append("* ").append(getResources().getString(R.string.forwarded_sender)).append(' ').append(forwardMessage.getFrom())
					.append(", ").append(forwardMessage.getFromAddress().toString4d()).append(" (")
					.append(forwardMessage.getWrittenTime().toString()).append(")\n");
			bodyText.append("* ").append(getResources().getString(R.string.forwarded_rcpt)).append(' ').append(forwardMessage.getTo())
					.append("\n");
			bodyText.append("* ").append(getResources().getString(R.string.forwarded_subj)).append(' ')
					.append(forwardMessage.getDecodedSubject()).append("\n");
			for (int i = 0; i < 30; i++) {
				bodyText.append("==");
			}
			bodyText.append("\n");
			bodyText.append(newMessage.getDecodedText()).append("\n");
			StringBuilder mangler = new StringBuilder(80);
			mangler.append(forwardMessage.getDecodedTearLine());
			// The length check keeps setCharAt(1) from throwing on an empty or one-character line;
			// "--- x" becomes "-+- x" and " * Origin" becomes " + Origin".
			if (mangler.length() > 1) {
				mangler.setCharAt(1, '+');
			}
			bodyText.append(mangler.toString()).append('\n');
			mangler.delete(0, mangler.length());
			mangler.append(forwardMessage.getDecodedOrigin());
			if (mangler.length() > 1) {
				mangler.setCharAt(1, '+');
			}
			bodyText.append(mangler.toString()).append('\n');
			for (int i = 0; i < 30; i++) {
				bodyText.append("==");
			}
			bodyText.append("\n");
			bodyText.append(ftnSettings.newMsgHeader).append('\n');
			bodyText.append(ftnSettings.signature);
			bodyField.setText(bodyText.toString());
		} else {
			// For a reply the header template is filled from the quoted message; the body is
			// header, newline, message text (quoted text for a reply) and signature.
			StringBuilder msgHeader = new StringBuilder();
			if (replyMessage == null) {
				msgHeader.append(ftnSettings.newMsgHeader);
			} else {
				msgHeader.append(ftnSettings.replyMsgHeader);
				substHeaderTemplates(msgHeader, replyMessage);
			}
			bodyField.setText(msgHeader.toString() + '\n' + newMessage.getDecodedText() + ftnSettings.signature);
		}
		originView.setText(origin);
		tearLineView.setText(tearLine);
		// From Honeycomb on, the on-screen send button is hidden and sending goes through the
		// action bar menu instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Button sendButton = (Button) findViewById(R.id.sendButton);
			sendButton.setVisibility(View.GONE);
			setupActionBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_newechomessage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_send:
			sendMessage(null);
			break;
		case R.id.menu_delete:
			dropMessage();
			break;
		// Home asks the same question as dropMessage, but dropping returns to AfterShock with
		// CLEAR_TOP instead of just finishing; "continue" only dismisses the dialog.
		case android.R.id.home:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.msg_cancel_writing));
			builder.setMessage(getResources().getString(R.string.msg_cancel_writing_cfm));
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.msg_drop_new), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent homeIntent = new Intent(NewMessageActivity.this, AfterShock.class);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeIntent);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.msg_new_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Fills the reply header template: first words of sender and recipient, full names and written
	 * date.
	 */
	private void substHeaderTemplates(StringBuilder header, FTNMessage message) {
		StringBuilder fromFirst = new StringBuilder(36);
		StringBuilder toFirst = new StringBuilder(36);
		// Skips leading whitespace, then copies up to the next whitespace, so "  John Smith" gives
		// "John"; an all-space name gives "".
		int pos = 0;
		String name = message.getFrom();
		for (; pos < name.length(); pos++) {
			if (!Character.isSpace(name.charAt(pos))) {
				break;
			}
		}
		for (; pos < name.length(); pos++) {
			if (Character.isSpace(name.charAt(pos))) {
				break;
			}
			fromFirst.append(name.charAt(pos));
		}
		pos = 0;
		name = message.getTo();
		for (; pos < name.length(); pos++) {
			if (!Character.isSpace(name.charAt(pos))) {
				break;
			}
		}
		for (; pos < name.length(); pos++) {
			if (Character.isSpace(name.charAt(pos))) {
				break;
			}
			toFirst.append(name.charAt(pos));
		}
		// The %fromfirst and %tofirst replacements must run before %from and %to, which are their
		// prefixes; otherwise "%fromfirst" would become "<sender>first".
		substTemplate(header, "%fromfirst", fromFirst.toString());
		substTemplate(header, "%tofirst", toFirst.toString());
		substTemplate(header, "%from", message.getFrom());
		substTemplate(header, "%to", message.getTo());
		substTemplate(header, "%date", message.getWrittenTime().toString());
	}

	/**
	 * Replaces every occurrence in place, from left to right. The search resumes right after the
	 * inserted value.
	 */
	public static void substTemplate(StringBuilder header, String template, String value) {
		// Header "%to and %to" with value "Ann" becomes "Ann and Ann"; text inside an inserted
		// value is never rescanned.
		int pos = header.indexOf(template);
		while (pos != -1) {
			header.replace(pos, pos + template.length(), value);
			pos = header.indexOf(template, pos + value.length());
		}
	}

	/**
	 * Send handler for both the button and the menu item; validates the form, then stores the
	 * message and finishes.
	 */
	public void sendMessage(View v) {
		if (sendingMessage) {
			return;
		}
		try {
			// Written and arrival times are both stamped with the send moment, not the moment the
			// form was opened.
			newMessage.getWrittenTime().setCurrent();
			newMessage.getArrivedTime().setCurrent();
			newMessage.setTo(toField.getText().toString().trim());
			newMessage.formStrTime();
			String messageSubj = subjField.getText().toString().trim();

			// Optionally replaces Cyrillic capital En with Latin H, in the subject here and in the
			// body below.
			if (ftnSettings.replaceRussianN) {
				messageSubj = messageSubj.replace('Н', 'H');
			}

			newMessage.encodeSubj(messageSubj);

			// When the recipient no longer matches the quoted message's sender, the uplink address
			// is reapplied as destination.
			if ((replyMessage != null) && !replyMessage.getFrom().equalsIgnoreCase(newMessage.getTo())) {
				newMessage.setToAddress(toAddress);
			}
			// Checks run in order and only the first failure is flagged with an error and focus;
			// nothing is stored until all pass. Subject lengths are checked after encodeSubj.
			if (newMessage.getTo().length() == 0) {
				toField.setError(getResources().getString(R.string.empty_recipient_name));
				toField.requestFocus();
			} else if (!FTNUtils.validateUserName(newMessage.getTo())) {
				toField.setError(getResources().getString(R.string.bad_recipient_name));
				toField.requestFocus();
			} else if (newMessage.getTo().length() > FTNMessage.USERNAME_MAX_LENGTH) {
				toField.setError(getResources().getString(R.string.recipient_name_toolong));
				toField.requestFocus();
			} else if (newMessage.getSubject().length() == 0) {
				subjField.setError(getResources().getString(R.string.empty_subject));
				subjField.requestFocus();
			} else if (newMessage.getSubject().length() > FTNMessage.SUBJECT_MAX_LENGTH) {
				subjField.setError(getResources().getString(R.string.subject_toolong));
				subjField.requestFocus();
			} else {
				// Tear line and origin are appended to the edited text, and '\n' becomes '\r' for
				// the stored text.
				String textBody = bodyField.getText().toString() + "\n" + tearLine + "\n" + origin + "\n";

				if (ftnSettings.replaceRussianN) {
					textBody = textBody.replace('Н', 'H');
				}

				newMessage.encodeText(textBody.replace('\n', '\r'));

				// MSGID is rebuilt with the current time, overwriting the value created in
				// onCreate.
				long msgId = System.currentTimeMillis() / 1000L;
				String newMsgId = String.format("%s %08x", newMessage.getFromAddress().toString4d(), msgId);
				newMessage.getMsgidKludge().value = newMsgId;

				// Flag is set before the backend calls; on success the activity finishes, so it is
				// cleared only in the error handlers.
				sendingMessage = true;

				backend.openArea(targetArea);
				backend.readInfo();
				backend.storeNewMessage(newMessage);
				backend.closeArea();
				backend.finish();
				Intent intent = new Intent();
				intent.putExtra("action", "reload");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} catch (IOException e) {
			// An I/O failure shows the error and clears the flag so another attempt is possible.
			e.printStackTrace();
			AlertHelper.showErrorAndDismiss(this, "I/O error of saving message", e.getMessage(), false);
			Log.e("SQUISH", "Unable to save message: " + e.getMessage());
			sendingMessage = false;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			if (errorMessage == null) {
				errorMessage = "";
			}
			AlertHelper.showErrorAndDismiss(this, "Unable to save message", errorMessage + "\n" + Log.getStackTraceString(e), false);
			sendingMessage = false;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first back event opens the confirmation; repeated back events are consumed and
		// ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			dropMessage();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Asks for confirmation before discarding the draft; "drop" finishes without a result,
	 * "continue" only dismisses the dialog.
	 */
	private void dropMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.msg_cancel_writing));
		builder.setMessage(getResources().getString(R.string.msg_cancel_writing_cfm));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.msg_drop_new), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.msg_new_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean res = false;
		try {
			// A horizontal swipe in either direction deletes the current selection; with no
			// selection start equals end, nothing is deleted but the fling is still consumed. Any
			// exception is swallowed and the fling is reported unhandled.
			if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
				if (((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
						|| ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
					newText = bodyField.getEditableText();
					newText.delete(bodyField.getSelectionStart(), bodyField.getSelectionEnd());
					res = true;
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Takes the start offset of the touched line, then lets getParagraphBounds widen both
		// entries of the array to that paragraph's limits.
		int line = getLineAtCoordinate(bodyField, e.getY());
		int offset = bodyField.getLayout().getOffsetForHorizontal(line, 0f);
		newText = bodyField.getEditableText();
		int[] bounds = { offset, offset };
		FTNMessage.getParagraphBounds(newText, bounds);
		// Equal bounds mean an empty paragraph, so the selection is left unchanged.
		if (bounds[0] != bounds[1]) {
			bodyField.setSelection(bounds[0], bounds[1]);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Converts a view y coordinate to a layout line: e.g. y 50 with top padding 10 and scroll 200
	 * gives layout y 240. Clamping to the content area keeps touches on padding mapped to the
	 * first or last visible line.
	 */
	private int getLineAtCoordinate(TextView textView, float y) {
		y -= textView.getTotalPaddingTop();
		y = Math.max(0, y);
		y = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, y);
		y += textView.getScrollY();
		return textView.getLayout().getLineForVertical((int) y);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Enables the home/up icon whose selection opens the discard dialog in
		// onOptionsItemSelected.
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
