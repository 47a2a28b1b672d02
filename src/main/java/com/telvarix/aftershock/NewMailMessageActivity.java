/*
 * Lets the user write a new message for one message area (its path and name come from the
 * launching intent), either from scratch, as a reply to a message in that same area, or as a
 * forward of a message read from another area. onCreate reads any source message through
 * BackendHelper, builds an FTNMessage with MSGID, TZUTC and CHRS kludges, prepares the tear line
 * and origin, and fills the edit fields. sendMessage checks the fields, encodes subject and body,
 * refreshes the MSGID, INTL, TOPT and FMPT kludges and stores the message in the target area
 * through the same backend, returning a "reload" result. The back key, the delete item and the
 * home item all ask for confirmation before leaving without saving.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public class NewMailMessageActivity extends Activity {
	
	/**
	 * Path and name of the target area, taken from the intent extras "path" and "name"; the area
	 * is both the destination and the reply source.
	 */
	private String path;
	private String name;
	/**
	 * The backend is created with the SDM worker; the Squish worker is only swapped in while a
	 * forwarded message is read.
	 */
	private SDM sdmWorker;
	private Squish squishWorker;
	private Area targetArea;
	private BackendHelper backend;
	/**
	 * At most one of replyMessage and forwardMessage is set, because the reply and forward
	 * branches in onCreate are exclusive.
	 */
	private FTNMessage replyMessage;
	private FTNMessage forwardMessage;
	private FTNMessage newMessage;
	private FTNSettings ftnSettings;
	/**
	 * Built once in onCreate, shown read-only in their own views, and appended after the edited
	 * body only when sending.
	 */
	private String tearLine;
	private String origin;
	private EditText toField;
	private EditText toAddressField;
	private EditText subjField;
	private EditText bodyField;
	/**
	 * Set just before the store and cleared only when storing throws, so after a successful store
	 * further sendMessage calls do nothing.
	 */
	boolean sendingMessage = false;
	FTNAddress toAddress;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Typeface textFont;
		TextView fld;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmailmessage);
		path = getIntent().getStringExtra("path");
		name = getIntent().getStringExtra("name");
		// Both extras are needed to build the target area, so setup stops here without them.
		if (path == null || name == null) return;	// should not happen
		setTitle(name);
		ftnSettings = new FTNSettings(this);
		if (ftnSettings.useFixedFont)
			textFont = Typeface.MONOSPACE;
		else
			textFont = Typeface.DEFAULT;
		fld = (TextView) findViewById(R.id.fromLabel);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.toLabel);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.subjLabel);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.attrLabel);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.fromSeparator);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.toSeparator);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.fieldSeparator);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.subjSeparator);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		fld = (TextView) findViewById(R.id.attrSeparator);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		// fld is left pointing at the sender view, and the sender text is written into it further
		// down.
		fld = (TextView) findViewById(R.id.from);
		fld.setTextSize(ftnSettings.msgFontSize);
		fld.setTypeface(textFont);
		toField = (EditText) findViewById(R.id.to);
		toField.setTextSize(ftnSettings.msgFontSize);
		toField.setTypeface(textFont);
		toAddressField = (EditText) findViewById(R.id.toAddress);
		toAddressField.setTextSize(ftnSettings.msgFontSize);
		toAddressField.setTypeface(textFont);
		subjField = (EditText) findViewById(R.id.subj);
		subjField.setTextSize(ftnSettings.msgFontSize);
		subjField.setTypeface(textFont);
		bodyField = (EditText) findViewById(R.id.messageBody);
		bodyField.setTextSize(ftnSettings.msgFontSize);
		bodyField.setTypeface(textFont);
		
		// A non-empty "replyTo" selects reply mode with "number" as the message number in the
		// target area; otherwise a non-zero "forward" number selects forward mode, and then
		// "fromPath" and "fromName" must both be present, since their lengths are read.
		String replyTo = getIntent().getStringExtra("replyTo");
		int replyMessageNumber = getIntent().getIntExtra("number", 0);
		int fwdMessageNumber = getIntent().getIntExtra("forward", 0);
		String forwardAreaPath = getIntent().getStringExtra("fromPath");
		String forwardAreaName = getIntent().getStringExtra("fromName");
		targetArea = new EchoArea(name, path);
		sdmWorker = new SDM();
		try {
			backend = new BackendHelper(sdmWorker, ftnSettings, this);
		} catch (IOException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
			return;
		}
		replyMessage = null;
		forwardMessage = null;
		if (replyTo != null && replyTo.length() > 0) {
			// opening target msgbase (where original message is)
			try {
				// Order kept in both branches: open the area, read its info, read the message with
				// its text, then close and finish the backend.
				backend.openArea(targetArea);
				backend.readInfo();			
				
				replyMessage = new FTNMessage();
				// retrieving message text
				backend.readMessage(replyMessage, replyMessageNumber, true);
				backend.closeArea();
				backend.finish();
				
			} catch (IOException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} catch (BrokenIndexException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} 
		}
		else if (fwdMessageNumber != 0 && forwardAreaPath.length() != 0 && forwardAreaName.length() != 0) {	// forwarding
			try {
				// The source area of a forward is read with a Squish worker; the SDM worker is put
				// back afterwards so the later store in sendMessage uses it again.
				squishWorker = new Squish(ftnSettings);
				backend.setWorker(squishWorker);
				EchoArea sourceArea = new EchoArea(forwardAreaName, forwardAreaPath);
				backend.openArea(sourceArea);
				backend.readInfo();
				
				forwardMessage = new FTNMessage();
				backend.readMessage(forwardMessage, fwdMessageNumber, true);
				backend.closeArea();
				backend.finish();
				backend.setWorker(sdmWorker);
			} catch (IOException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} catch (BrokenIndexException e) {
				AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
				return;
			} 			
		}
		this.toAddress = new FTNAddress();
		newMessage = new FTNMessage();
		newMessage.setFrom(ftnSettings.sysopName);
		// A reply goes to the original sender and keeps its subject, carries the original MSGID
		// value in a REPLY kludge, and starts from the quoted original text.
		if (replyMessage != null) {
			newMessage.setTo(replyMessage.getFrom());
			newMessage.setToAddress(replyMessage.getFromAddress());
			toAddressField.setText(replyMessage.getFromAddress().toString4d());
			newMessage.setSubject(replyMessage.getSubject());
			if (replyMessage.getMsgidKludge() != null)
				newMessage.addKludge(new Kludge("REPLY", replyMessage.getMsgidKludge().value));
			
			newMessage.setText(replyMessage.getQuotedText(ftnSettings.displayKludges, ftnSettings.quotingMethod));
			newMessage.setReplyTo(replyMessage.getUmsgid());
		}
		else {
			newMessage.setReplyTo(0);
			if (forwardMessage != null) {
				newMessage.setSubject(forwardMessage.getSubject());
				newMessage.setText(forwardMessage.getText());
			}
		}
		// The first configured system address is the sender, so systemAddresses must not be empty.
		newMessage.setFromAddress(ftnSettings.systemAddresses.get(0));
		newMessage.setAttributes(FTNMessage.MSG_ATTR_PRIVATE | FTNMessage.MSG_ATTR_LOCAL | FTNMessage.MSG_ATTR_READ);
		fld.setText(newMessage.getFrom() + ", " + newMessage.getFromAddress().toString());
		// The MSGID is the 4D sender address plus Unix seconds as eight hex digits, e.g.
		// 1700000000 gives "6553f100"; sendMessage later rewrites it with the time of sending.
		String msgid = String.format("%s %08x", newMessage.getFromAddress().toString4d(), System.currentTimeMillis()/1000);
		newMessage.addKludge(new Kludge("MSGID", msgid));
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The offset in minutes is split into hours and minutes, e.g. +330 gives hours 5, min 30
		// and "0530", while -210 gives hours -3, min 30 and "-0330".
		int timeOffset = tz.getOffset(System.currentTimeMillis())/60000;
		int min = Math.abs(timeOffset%60);
		int hours = timeOffset/60;
		if (hours < 0)
			newMessage.addKludge(new Kludge("TZUTC", String.format("-%02d%02d", Math.abs(hours), min)));
		else
			newMessage.addKludge(new Kludge("TZUTC", String.format("%02d%02d", hours, min)));
		newMessage.addKludge(new Kludge("CHRS", "CP866 2"));
		sdmWorker.getCpManager().assignConvertor(newMessage);
		// An empty configured tear line falls back to the program version text.
		if (ftnSettings.tearLine.length() == 0)
			tearLine = "--- " + ftnSettings.hrVersion;
		else 
			tearLine = "--- " + ftnSettings.tearLine;
		// The origin line reads " * Origin: " followed by the configured origin, or the system
		// name if that is empty, and the 4D sender address in brackets.
		origin = " * Origin: ";
		if (ftnSettings.origin.length() == 0)
			origin += ftnSettings.systemName;
		else
			origin += ftnSettings.origin;
		origin += " (" + newMessage.getFromAddress().toString4d() + ")";
		subjField.setText(newMessage.getDecodedSubject());
		toField.setText(newMessage.getTo());
		// The forward body is a line of 60 '=' characters, the forwarder, source area, original
		// sender with address and time, addressee and subject, another separator, the original
		// text, its tear line and origin, a third separator, then the new-message header and the
		// signature.
		if (forwardMessage != null) {
			StringBuilder temp = new StringBuilder(newMessage.getText().length()+1024);
			for (int i=0; i<30; i++)
				temp.append("==");
			temp.append("\n");
			temp.append("* ").append(getResources().getString(R.string.forwarded_by)).append(' ');
			temp.append(ftnSettings.sysopName).append(" (").append(ftnSettings.systemAddresses.get(0).toString4d()).append(")\n");
			temp.append("* ").append(getResources().getString(R.string.forwarded_from)).append(' ');
			temp.append(forwardAreaName).append("\n");
			temp.append("* ").append(getResources().getString(R.string.forwarded_sender)).append(' ');
			temp.append(forwardMessage.getFrom()).append(", ").append(forwardMessage.getFromAddress().toString4d());
			temp.append(" (").append(forwardMessage.getWrittenTime().toString()).append(")\n");
			temp.append("* ").append(getResources().getString(R.string.forwarded_rcpt)).append(' ');
			temp.append(forwardMessage.getTo()).append("\n");
			temp.append("* ").append(getResources().getString(R.string.forwarded_subj)).append(' ');
			temp.append(forwardMessage.getDecodedSubject()).append("\n");
			for (int i=0; i<30; i++)
				temp.append("==");
			temp.append("\n");
			temp.append(newMessage.getDecodedText()).append("\n");
			StringBuilder mangler = new StringBuilder(80);
			mangler.append(forwardMessage.getDecodedTearLine());
			// The second character is replaced with '+', so "--- x" becomes "-+- x" and " *
			// Origin" becomes " + Origin"; the length check skips lines too short to change.
			if (mangler.length() > 1) mangler.setCharAt(1, '+');
			temp.append(mangler.toString()).append('\n');
			mangler.delete(0, mangler.length());
			mangler.append(forwardMessage.getDecodedOrigin());
			if (mangler.length() > 1) mangler.setCharAt(1, '+');
			temp.append(mangler.toString()).append('\n');
			for (int i=0; i<30; i++)
				temp.append("==");
			temp.append("\n");
			temp.append(ftnSettings.newMsgHeader).append('\n');
			temp.append(ftnSettings.signature);
			bodyField.setText(temp.toString());
		}
		else {
			StringBuilder temp;
			temp = new StringBuilder();
			// A new message starts with the plain header; a reply uses the reply header template
			// with its macros filled from the original message.
			if (replyMessage == null)
				temp.append(ftnSettings.newMsgHeader);
			else {	// this is reply; form header from template
				temp.append(ftnSettings.replyMsgHeader);
				substHeaderTemplates(temp, replyMessage);
			}
			temp.append('\n');
			temp.append(newMessage.getDecodedText()).append(ftnSettings.signature);
			bodyField.setText(temp.toString());
		}
		TextView orText = (TextView) findViewById(R.id.origin);
		orText.setTextSize(ftnSettings.msgFontSize);
		orText.setText(origin);
		orText.setTypeface(textFont);
		TextView tearLineView = (TextView) findViewById(R.id.tearLine);
		tearLineView.setTextSize(ftnSettings.msgFontSize);
		tearLineView.setText(tearLine);
		tearLineView.setTypeface(textFont);
		// From Honeycomb on, sending is done from the action bar menu, so the separate send button
		// is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Button sendBtn = (Button) findViewById(R.id.sendButton);
			sendBtn.setVisibility(View.GONE);
			setupActionBar();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_newmailmessage, menu);
		return true;
	}
	
	/**
	 * Home asks before dropping the draft and then returns to AfterShock, delete runs the same
	 * confirmation as the back key, and send stores the message.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: 
			{	// cancel activity
				AlertDialog.Builder dlgBox = new AlertDialog.Builder(this);
				dlgBox.setTitle(getResources().getString(R.string.msg_cancel_writing));
				dlgBox.setMessage(getResources().getString(R.string.msg_cancel_writing_cfm));
				dlgBox.setCancelable(false);
				dlgBox.setPositiveButton(getResources().getString(R.string.msg_drop_new), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancelling message
						// launch parent activity like up navigation
						Intent upIntent = new Intent(NewMailMessageActivity.this, AfterShock.class);
						// CLEAR_TOP brings an existing AfterShock instance forward and closes the
						// activities above it, including this one.
						upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						NewMailMessageActivity.this.startActivity(upIntent);
					}});
				dlgBox.setNegativeButton(getResources().getString(R.string.msg_new_continue), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// continue writing
					}});
				dlgBox.create().show();
			}
			break;
		case R.id.menu_delete:
			dropMessage();
			break;
		case R.id.menu_send:
			sendMessage(null);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The first name is the first run of non-whitespace after any leading whitespace, e.g. "  John
	 * Smith" gives "John". The %fromfirst and %tofirst macros are replaced before %from and %to,
	 * because "%from" is a prefix of "%fromfirst" and would otherwise leave a stray "first"
	 * behind.
	 */
	private void substHeaderTemplates(StringBuilder tmplHeader, FTNMessage message) {
		int precharCursor;
		StringBuilder fromFirstName = new StringBuilder(36);
		StringBuilder toFirstName = new StringBuilder(36);
		precharCursor = 0;
		String msgfrom = message.getFrom();
		while (precharCursor < msgfrom.length() && Character.isSpace(msgfrom.charAt(precharCursor))) 
				precharCursor++;
		while (precharCursor < msgfrom.length() &&  ! Character.isSpace(msgfrom.charAt(precharCursor))) {
			fromFirstName.append(msgfrom.charAt(precharCursor));
			precharCursor++;
		}
		precharCursor = 0;
		String msgto = message.getTo();
		while (precharCursor < msgto.length() && Character.isSpace(msgto.charAt(precharCursor))) 
				precharCursor++;
		while (precharCursor < msgto.length() &&  ! Character.isSpace(msgto.charAt(precharCursor))) {
			toFirstName.append(msgto.charAt(precharCursor));
			precharCursor++;
		}
		substTemplate(tmplHeader, "%fromfirst", fromFirstName.toString());
		substTemplate(tmplHeader, "%tofirst", toFirstName.toString());
		substTemplate(tmplHeader, "%from", message.getFrom());
		substTemplate(tmplHeader, "%to", message.getTo());
		substTemplate(tmplHeader, "%date", message.getWrittenTime().toString());
	}

	/**
	 * Replaces every occurrence of the macro. The search restarts after the inserted text, so a
	 * replacement that itself contains the macro is not expanded again, e.g. macro "%to" with
	 * replacement "%top" in "%to" gives "%top" and ends.
	 */
	public static void substTemplate(StringBuilder builder, String macro, String replacement) {
		int cursor = builder.indexOf(macro);
		while (cursor != -1) {
			builder.replace(cursor, cursor+macro.length(), replacement);
			// continue searching right after the inserted text
			cursor += replacement.length();
			cursor = builder.indexOf(macro, cursor);
		}
	}
	
	/**
	 * Checks run in order: empty recipient, invalid recipient name, unparsable destination
	 * address, empty subject; each failure marks and focuses its field and stores nothing. The
	 * optional substitution swaps Cyrillic capital En (U+041D) for Latin 'H' in both subject and
	 * body.
	 */
	public void sendMessage(View v) {
		if (!sendingMessage) {
			try {
				newMessage.getWrittenTime().setCurrent();
				newMessage.getArrivedTime().setCurrent();
				newMessage.setTo(toField.getText().toString().trim());
				newMessage.formStrTime();
				String messageSubj = subjField.getText().toString().trim(); 
				if(ftnSettings.replaceRussianN)
					messageSubj = messageSubj.replace('\u041d', 'H');
				newMessage.encodeSubj(messageSubj);
				if (newMessage.getTo().length() == 0) {
					toField.setError(getResources().getString(R.string.empty_recipient_name));
					toField.requestFocus();
				}
				else if(!FTNUtils.validateUserName(newMessage.getTo())) {
					toField.setError(getResources().getString(R.string.bad_recipient_name));
					toField.requestFocus();
				}
				else {
					try {
						newMessage.getToAddress().parse(toAddressField.getText().toString().trim());
					}
					catch(IllegalArgumentException e) {
						toAddressField.setError(getResources().getString(R.string.bad_dest_address));
						toAddressField.requestFocus();
						return;
					}
					// The subject is checked after encoding, so this tests the encoded subject.
					if (newMessage.getSubject().length() == 0) {
						subjField.setError(getResources().getString(R.string.empty_subject));
						subjField.requestFocus();
					}
					else { // everything is OK
						// The body sent is the edited text followed by the tear line and origin,
						// each on its own line, with every newline turned into a carriage return
						// before encoding.
						StringBuilder textBody = new StringBuilder(bodyField.getText().toString());
						textBody.append("\n").append(tearLine).append("\n").append(origin).append("\n");
						String body;
						if(ftnSettings.replaceRussianN)
							body = textBody.toString().replace('\u041d', 'H');
						else
							body = textBody.toString();
						newMessage.encodeText(body.replace('\n', '\r'));
						// updating stuff needing timestamps and so on
						String msgid = String.format("%s %08x", newMessage.getFromAddress().toString4d(), System.currentTimeMillis()/1000);
						// The MSGID kludge always exists here because onCreate added it.
						newMessage.getMsgidKludge().value = msgid;
						String value;
						// INTL holds the destination and sender addresses in 3D form, separated by
						// a space, and is added or updated in place.
						value = newMessage.getToAddress().toString3d() + " " + newMessage.getFromAddress().toString3d();
						Kludge intl = newMessage.getKludge("INTL");
						if (intl == null) {
							newMessage.addKludge(new Kludge("INTL", value));
						}
						else intl.value = value;
						// TOPT, and FMPT below for the sender, is present only for a non-zero
						// point number: it is added, updated, or removed when the point is zero.
						Kludge topt = newMessage.getKludge("TOPT");
						if (topt == null) {
							if (newMessage.getToAddress().point != 0) {
								newMessage.addKludge(new Kludge("TOPT", String.valueOf(newMessage.getToAddress().point)));
							}
						}
						else if (newMessage.getToAddress().point != 0) {
							topt.value = String.valueOf(newMessage.getToAddress().point);
						}
						else newMessage.removeKludge("TOPT");
						Kludge fmpt = newMessage.getKludge("FMPT");
						if (fmpt == null) {
							if (newMessage.getFromAddress().point != 0) {
								newMessage.addKludge(new Kludge("FMPT", String.valueOf(newMessage.getFromAddress().point)));
							}
						}
						else if (newMessage.getFromAddress().point != 0) {
							fmpt.value = String.valueOf(newMessage.getFromAddress().point);
						}
						else newMessage.removeKludge("FMPT");
						// writing a message					
						sendingMessage = true;
						backend.openArea(targetArea);
						backend.readInfo();
						backend.storeNewMessage(newMessage);
						backend.closeArea();
						backend.finish();
						// The "reload" extra tells the parent to refresh after a successful store.
						Intent upIntent = new Intent();
						upIntent.putExtra("action", "reload");
						setResult(RESULT_OK, upIntent);						
						finish();	// back to parent activity
					}
				}
			} catch (IOException exc) {
				// I/O failures show a dialog and log the error; the flag is cleared so the user
				// can try again.
				exc.printStackTrace();
				showErrorAndDismiss("I/O error of saving message", exc.getMessage());
				Log.e("SQUISH", "Unable to save message: " + exc.getMessage());
				sendingMessage = false;
			} catch(Exception e) {
				String message = e.getMessage();
				// A null exception message becomes an empty string before the stack trace is added
				// to the dialog text.
				if(message == null) message = "";
				showErrorAndDismiss("Unable to save message", message + "\n" + Log.getStackTraceString(e));
				sendingMessage = false;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back press opens the drop confirmation; repeated key events fall
			// through to the default handling because the break sits inside the if.
			if (event.getRepeatCount() == 0) {
				dropMessage();
				consumed = true;
				break;
			}
		default:
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	

	
	/**
	 * The dialog only closes itself and leaves the activity open with the draft, so sending can be
	 * retried.
	 */
	private void showErrorAndDismiss(String title, String message) {
		AlertDialog.Builder dlgBox = new AlertDialog.Builder(NewMailMessageActivity.this);
		dlgBox.setTitle(title);
		dlgBox.setMessage(message);
		dlgBox.setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//dismiss dialog
			}});

		dlgBox.create().show();

	}
	
	/**
	 * Dropping finishes without calling setResult, so the parent receives RESULT_CANCELED and does
	 * not reload.
	 */
	private void dropMessage () {
		AlertDialog.Builder dlgBox = new AlertDialog.Builder(this);
		dlgBox.setTitle(getResources().getString(R.string.msg_cancel_writing));
		dlgBox.setMessage(getResources().getString(R.string.msg_cancel_writing_cfm));
		dlgBox.setCancelable(false);
		dlgBox.setPositiveButton(getResources().getString(R.string.msg_drop_new), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// cancelling message
				finish();
			}});
		dlgBox.setNegativeButton(getResources().getString(R.string.msg_new_continue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// continue writing
			}});
		dlgBox.create().show();
	
	}
	
	/**
	 * Called only on Honeycomb or newer, where the action bar is available; it makes the home icon
	 * act as the cancel button handled in onOptionsItemSelected.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
