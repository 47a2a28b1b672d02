/*
 * Shows one message from an area and lets the user move to the next or previous message, reply,
 * forward, export, delete it or toggle its kludge lines. Every read or write goes through
 * BackendHelper in the same order: open the area, read its info, act on the message, close,
 * finish. Two pages in a ViewFlipper each have a MessageFieldSet; fieldSet1 is the page shown
 * between moves, and fieldSet2 holds a copy or the incoming message while an animated transition
 * runs. A fling on scrollView1 or an accelerometer swing reported by SwingDetector moves to the
 * next or previous message. When a message is deleted, or a child activity reports "reload", a
 * "reload" result is set once for the caller.
 */
package com.telvarix.aftershock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telvarix.aftershock.uitools.AlertHelper;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class MessageActivity extends Activity implements SensorEventListener, GestureDetector.OnGestureListener, SwingDetector.OnSwingListener {
	
	/**
	 * Built in onCreate from the "name" and "path" extras and passed to every backend.openArea
	 * call; its message count bounds navigation and fills the "n/total" counter.
	 */
	EchoArea area;
	String path, name;
	FTNMessage ftnMessage;
	BackendHelper backend;
	/**
	 * Locale short month names from DateFormatSymbols, indexed by month % 12 when the dates are
	 * formatted.
	 */
	String[] months;
	
	private AccelerateInterpolator interpolator = new AccelerateInterpolator();
	
	/**
	 * Fling thresholds as used by onFling: distances are in pixels and the velocity limit is in
	 * pixels per second, as GestureDetector reports them.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * scrollView1 is the page left visible after each transition and the only view given the
	 * gesture detector; scrollView2 is only visible while a transition runs.
	 */
	private TouchyScrollView scrollView1;
	private ScrollView scrollView2;
	private ViewFlipper flipper;
	/**
	 * Both fake animations move nothing. fakeAnimation keeps the other page still for the same 400
	 * ms as a sliding page; fakeFastAnimation lasts zero ms.
	 */
	private Animation previousFirstAnimation, previousSecondAnimation, fakeAnimation;
	private Animation nextFirstAnimation, nextSecondAnimation, fakeFastAnimation;
	private GestureDetector gestureScanner;
	private FTNSettings ftnSettings;
	/**
	 * Created during field initialization, so posted tasks run on the thread that built the
	 * activity.
	 */
	private Handler animHandler = new Handler();
	/**
	 * Deferred versions of the flips that finish a previous or next transition, posted 50 ms later
	 * for long messages.
	 */
	private Runnable prevAnimTask, nextAnimTask;
	/**
	 * fieldSet1 is filled for normal display; fieldSet2 is the staging set used by animated
	 * transitions.
	 */
	MessageFieldSet fieldSet1 = new MessageFieldSet();
	MessageFieldSet fieldSet2 = new MessageFieldSet();
	/**
	 * Position of the shown message: loadCurrentMessage reads by messageNumber, while
	 * messageOffset and umsgid are handed on to the reply screen.
	 */
	int messageNumber;
	long messageOffset;
	long umsgid;
	private MenuItem kludgesMenuItem = null;
	/**
	 * Set once a "reload" result has been set, so later deletes or child results do not set it
	 * again.
	 */
	boolean mustReloadList = false; 
	/**
	 * Created from the settings and handed to BackendHelper, which does all area access in this
	 * activity.
	 */
	Squish worker;
	
	private SensorManager mSensorManager = null;
	private Sensor mAccel = null;
	/**
	 * Stays null when the device has no accelerometer; it is then never used, because the sensor
	 * listener is never registered.
	 */
	private SwingDetector swingDetector;
	
	/**
	 * On recipient choose dialog, if answer is "to sender", do this
	 */
	public static final int RECIPIENT_IS_SENDER = 0;
	/**
	 * On recipient choose dialog, if answer is "to recipient", do this
	 */
	public static final int RECIPIENT_IS_RECIPIENT = 1;
	
	/**
	 * Filled by forwardMessage; each index matches the item index in the area dialog, which
	 * doForwardToEcho relies on.
	 */
	ArrayList<Area> areasToChooseFrom;
	EchoAreasManager eam;
	MailAreasManager mam;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		
		// A missing accelerometer leaves mAccel null, which turns off swing navigation in onResume
		// and leaves swingDetector unset.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		if (null != mAccel) {
			swingDetector = new SwingDetector();
			swingDetector.setSwingListener(this);
		}
		
		// Missing extras fall back to 0 for offset, number and umsgid.
		path = getIntent().getStringExtra("path");
		name = getIntent().getStringExtra("name");
		messageOffset = getIntent().getLongExtra("offset", 0);
		messageNumber = getIntent().getIntExtra("number", 0);
		umsgid = getIntent().getLongExtra("umsgid", 0);
		setTitle(name);
		
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		scrollView1 = (TouchyScrollView) findViewById(R.id.messageView1);
		scrollView2 = (ScrollView) findViewById(R.id.messageView2);
		
		// Only scrollView1 receives the detector, so flings are detected only on the page shown
		// between transitions.
		gestureScanner = new GestureDetector(this);
		scrollView1.setGestureDetector(gestureScanner);
		
		// Zero translation for 400 ms: used on the page that must stay still while the other page
		// slides.
		fakeAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
		fakeAnimation.setDuration(400);
		fakeAnimation.setInterpolator(interpolator);

		// Zero translation and zero duration, so the outgoing page in nextMessage's first flip
		// disappears at once.
		fakeFastAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
		fakeFastAnimation.setDuration(0);
		fakeFastAnimation.setInterpolator(interpolator);
		
		// Same flip as the short-message branch of prevMessage, used when it is deferred through
		// animHandler.
		prevAnimTask = new Runnable() {
			@Override
			public void run() {
				flipper.setInAnimation(previousFirstAnimation);
				flipper.setOutAnimation(fakeAnimation);
				flipper.showNext();
			}
		};
		// Same flip as the short-message branch in nextFirstAnimation's end handler, used when it
		// is deferred through animHandler.
		nextAnimTask = new Runnable() {
			@Override
			public void run() {
				flipper.setInAnimation(fakeAnimation);
				flipper.setOutAnimation(nextSecondAnimation);
				flipper.showPrevious();
			}
		};
		
		// First stage of a next-message transition: a zero-length flip to the page holding a copy
		// of the current message, so the change cannot be seen before the slide.
		nextFirstAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
		nextFirstAnimation.setDuration(0);
		nextFirstAnimation.setInterpolator(interpolator);
		nextFirstAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// Gives the copy the same scroll position as the original page, so the flip does
				// not visibly jump.
				scrollView2.scrollTo(scrollView1.getScrollX(), scrollView1.getScrollY());
			}
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The new message is loaded into the hidden first page while the copy stays on
				// screen, and the first page is scrolled back to the top.
				loadCurrentMessage(fieldSet1);
				scrollView1.scrollTo(0, 0);
				// Bodies under 6000 characters flip back at once, with the copy sliding out to the
				// left over the still first page; longer bodies wait 50 ms through nextAnimTask
				// before the same flip.
				if (ftnMessage.getText().length() < 6000) {
					flipper.setInAnimation(fakeAnimation);
					flipper.setOutAnimation(nextSecondAnimation);
					flipper.showPrevious();
				} else {
					animHandler.postDelayed(nextAnimTask, 50);						
				}
			}
		});
		
    	// Slides the outgoing page one full parent width to the left over 400 ms.
    	nextSecondAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, -1.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
    	nextSecondAnimation.setDuration(400);
    	nextSecondAnimation.setInterpolator(interpolator);
    	
    	// Slides the incoming page in from one full width to the left, ending at its normal place.
    	previousFirstAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, -1.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
    	previousFirstAnimation.setDuration(400);
    	previousFirstAnimation.setInterpolator(interpolator);
    	previousFirstAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) { }
			@Override
			public void onAnimationRepeat(Animation arg0) { }
			@Override
			public void onAnimationEnd(Animation arg0) {
				// After the slide, the shown text is copied into the first page and scrolled to
				// the top, then a zero-length flip makes the first page visible again.
				fieldSet1.copyFrom(fieldSet2);
				scrollView1.scrollTo(0, 0);
				flipper.setInAnimation(fakeAnimation);
				flipper.setOutAnimation(previousSecondAnimation);
				flipper.showPrevious();
			}
		});
    	
    	// Zero-length exit that ends a previous-message transition with no visible movement.
    	previousSecondAnimation = new TranslateAnimation(
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, -1.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f,
    			Animation.RELATIVE_TO_PARENT, 0.0f
    			);
    	previousSecondAnimation.setDuration(0);
    	previousSecondAnimation.setInterpolator(interpolator);
		
		ftnMessage = new FTNMessage();
		ftnSettings = new FTNSettings(this);
    	// A single typeface, monospace or default per settings, is applied to every label and
    	// field of both pages below.
    	Typeface tf = null;
    	if (ftnSettings.useFixedFont) {
    		tf = Typeface.MONOSPACE;	
    	} else {
    		tf = Typeface.DEFAULT;
    	}
		// BackendHelper gets the Squish worker, so every area access in this activity goes through
		// it.
		worker = new Squish(ftnSettings);
		// If the backend cannot be created, a toast is shown and the activity is finished, as no
		// view is set up and no message is loaded.
		try {
			backend = new BackendHelper(worker, ftnSettings, this);	
		} catch (IOException e) {
			Toast.makeText(this, getResources().getString(R.string.area_open_err) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The area is rebuilt locally from the name and path extras; the caller's area object is
		// not passed in.
		area = new EchoArea(name, path);

		months = new DateFormatSymbols().getShortMonths();
		
		// Labels and separators of both pages get the same size and typeface as the fields, so
		// both pages line up during a transition.
		TextView staticText1 = (TextView) findViewById(R.id.fromLabel1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.toLabel1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.subjLabel1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.attrLabel1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.fromSeparator1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.toSeparator1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.subjSeparator1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		staticText1 = (TextView) findViewById(R.id.attrSeparator1);
		staticText1.setTextSize(ftnSettings.msgFontSize);
		staticText1.setTypeface(tf);
		
		TextView staticText2 = (TextView) findViewById(R.id.fromLabel2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.toLabel2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.subjLabel2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.attrLabel2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.fromSeparator2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.toSeparator2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.subjSeparator2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		staticText2 = (TextView) findViewById(R.id.attrSeparator2);
		staticText2.setTextSize(ftnSettings.msgFontSize);
		staticText2.setTypeface(tf);
		
		// LinkMovementMethod makes links in the HTML body, set by loadCurrentMessage, respond to
		// taps.
		fieldSet1.bodyText = (TextView) findViewById(R.id.messageBody1);
		fieldSet1.bodyText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.bodyText.setTypeface(tf);
		fieldSet1.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
		fieldSet1.messageNumberView = (TextView) findViewById(R.id.messageNumber1);
		fieldSet1.messageNumberView.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.messageNumberView.setTypeface(tf);
		fieldSet1.fromText = (TextView) findViewById(R.id.from1);
		fieldSet1.fromText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.fromText.setTypeface(tf);
		fieldSet1.toText = (TextView) findViewById(R.id.to1);
		fieldSet1.toText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.toText.setTypeface(tf);
		fieldSet1.subjText = (TextView) findViewById(R.id.subj1);
		fieldSet1.subjText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.subjText.setTypeface(tf);
		fieldSet1.attrText = (TextView) findViewById(R.id.attr1);
		fieldSet1.attrText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.attrText.setTypeface(tf);
		fieldSet1.writtenDatime = (TextView) findViewById(R.id.writtenDatime1);
		fieldSet1.writtenDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.writtenDatime.setTypeface(tf);
		fieldSet1.arrivedDatime = (TextView) findViewById(R.id.arrivedDatime1);
		fieldSet1.arrivedDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.arrivedDatime.setTypeface(tf);
		fieldSet1.originText = (TextView) findViewById(R.id.origin1);
		fieldSet1.originText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.originText.setTypeface(tf);
		fieldSet1.tearLineText = (TextView) findViewById(R.id.tearLine1);
		fieldSet1.tearLineText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.tearLineText.setTypeface(tf);
		fieldSet1.kludgesText = (TextView) findViewById(R.id.kludges1);
		fieldSet1.kludgesText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.kludgesText.setTypeface(tf);
		fieldSet1.routeText = (TextView) findViewById(R.id.route1);
		fieldSet1.routeText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.routeText.setTypeface(tf);
		
		fieldSet2.bodyText = (TextView) findViewById(R.id.messageBody2);
		fieldSet2.bodyText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.bodyText.setTypeface(tf);
		fieldSet2.messageNumberView = (TextView) findViewById(R.id.messageNumber2);
		fieldSet2.messageNumberView.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.messageNumberView.setTypeface(tf);
		fieldSet2.fromText = (TextView) findViewById(R.id.from2);
		fieldSet2.fromText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.fromText.setTypeface(tf);
		fieldSet2.toText = (TextView) findViewById(R.id.to2);
		fieldSet2.toText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.toText.setTypeface(tf);
		fieldSet2.subjText = (TextView) findViewById(R.id.subj2);
		fieldSet2.subjText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.subjText.setTypeface(tf);
		fieldSet2.attrText = (TextView) findViewById(R.id.attr2);
		fieldSet2.attrText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.attrText.setTypeface(tf);
		fieldSet2.writtenDatime = (TextView) findViewById(R.id.writtenDatime2);
		fieldSet2.writtenDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.writtenDatime.setTypeface(tf);
		fieldSet2.arrivedDatime = (TextView) findViewById(R.id.arrivedDatime2);
		fieldSet2.arrivedDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.arrivedDatime.setTypeface(tf);
		fieldSet2.originText = (TextView) findViewById(R.id.origin2);
		fieldSet2.originText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.originText.setTypeface(tf);
		fieldSet2.tearLineText = (TextView) findViewById(R.id.tearLine2);
		fieldSet2.tearLineText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.tearLineText.setTypeface(tf);
		fieldSet2.kludgesText = (TextView) findViewById(R.id.kludges2);
		fieldSet2.kludgesText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.kludgesText.setTypeface(tf);
		fieldSet2.routeText = (TextView) findViewById(R.id.route2);
		fieldSet2.routeText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.routeText.setTypeface(tf);

		// The first message is loaded into fieldSet1, the page visible after inflation; a read
		// error is reported through AlertHelper.
		loadCurrentMessage(fieldSet1);

		// getActionBar exists only from API 11, so the up button is set up only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setupActionBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Swing navigation is active only while the activity is resumed, and only with an
		// accelerometer and the setting turned on.
		if ((null != mAccel) && (ftnSettings.swingToNavigate)) {
			mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_NORMAL);			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters whether or not onResume registered the listener.
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_echomessage, menu);
		// Kept so loadCurrentMessage and switchKludges can update its title; it stays null until
		// the menu is created, which setKludgesMenuTitle checks for.
		kludgesMenuItem = menu.findItem(R.id.menu_kludges);
		setKludgesMenuTitle();
		return true;
	}
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items go to the superclass, whose return value is passed on.
		boolean handledByUs = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above AfterShock when it is already
			// in the task, so up returns to it.
			Intent homeIntent = new Intent(this, AfterShock.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		case R.id.menu_rpsn:
			replyMessage(RECIPIENT_IS_SENDER);
			break;
		case R.id.menu_rprc:
			replyMessage(RECIPIENT_IS_RECIPIENT);
			break;
		case R.id.menu_forward:
			forwardMessage();
			break;
		case R.id.menu_export:
			exportMessage();
			break;
		case R.id.menu_delete:
			deleteMessage();
			break;
		case R.id.menu_kludges:
			switchKludges();
			break;

		default:
			handledByUs = super.onOptionsItemSelected(item);
			break;
		}

		return handledByUs;
	}
	 
	 /**
	  * Do "message delete" action with dialog
	  */
	 private void deleteMessage() {
		 // Asks for confirmation first; setCancelable(false) means only Ok or Cancel closes the
		 // dialog.
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(getResources().getString(R.string.msg_delete_title));
		 builder.setMessage(getResources().getString(R.string.msg_delete_cfm));
		 builder.setCancelable(false);
		 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {

					// The neighbour's offset is taken before deleting, while ftnMessage still
					// holds the deleted message's frame links. When there is a next message,
					// messageNumber is left unchanged, so loadCurrentMessage reads whatever
					// message holds that number after the delete.
					messageOffset = ftnMessage.getNextFrameOffset();
					// if it's last message (one or many) in area, choose previous
					if (0 == messageOffset) {
						messageOffset = ftnMessage.getPrevFrameOffset();
						messageNumber -= 1;
					}
					
					// Same open, read info, act, close, finish order as loadCurrentMessage.
					backend.openArea(area);
					backend.readInfo();
					backend.deleteMessage(ftnMessage);
					backend.closeArea();
					backend.finish();
					
					// The caller is told to reload its list, since it still shows the deleted
					// message.
					if (!mustReloadList) {
						Intent i = new Intent();
						i.putExtra("action", "reload");
						setResult(RESULT_OK, i);
						mustReloadList = true;
					}
					
					// The activity closes when the area is empty or the deleted message had
					// neither a next nor a previous frame; otherwise the chosen neighbour is
					// shown.
					if ((area.getMessagesNumber() == 0) || (0 == messageOffset)) {
						finish();
					} else {
						loadCurrentMessage(fieldSet1);
					}					
				} catch (IOException e) {
					// IOException and BrokenIndexException give the same error dialog;
					// messageOffset and messageNumber may already have been changed when it shows.
					AlertHelper.showErrorAndDismiss(MessageActivity.this, getResources().getString(R.string.msg_delete_err), e.getMessage(), false);	
				} catch (BrokenIndexException e) {
					AlertHelper.showErrorAndDismiss(MessageActivity.this, getResources().getString(R.string.msg_delete_err), e.getMessage(), false);
				}
					
			}
		 });
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			});
		builder.create().show();
	 }
	 
	 @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 // Passes a child's "reload" result on to this activity's caller, at most once.
		 if ((null != data) && (Activity.RESULT_OK == resultCode) && (data.getStringExtra("action").equals("reload"))) {
			 if (!mustReloadList) {
				 Intent i = new Intent();
				 i.putExtra("action", "reload");
				 setResult(RESULT_OK, i);
				 mustReloadList = true;
			 }
		 }
	}

	private void setKludgesMenuTitle() {
		 if (null != kludgesMenuItem) {
			 // The title offers the opposite of the current state: "hide" while kludges are shown,
			 // "show" while they are hidden.
			 if (ftnSettings.displayKludges) {
				 kludgesMenuItem.setTitle(getResources().getString(R.string.msg_hide_kludges));
			 } else {
				 kludgesMenuItem.setTitle(getResources().getString(R.string.msg_show_kludges));
			 }
		 }
	}
	
	private void switchKludges() {
		// The flag is saved as an int, 1 or 0, under "kludges" in the "settings" preferences;
		// commit writes at once.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = settings.edit();
		ftnSettings.displayKludges = !ftnSettings.displayKludges;
		editor.putInt("kludges", ftnSettings.displayKludges ? 1 : 0);
		editor.commit();
		// Reloads the message from the area so the kludge and route views and the menu title match
		// the new flag.
		loadCurrentMessage(fieldSet1);
	}
	
	private void exportMessage() {
		// Capacity is the raw text length plus 1024 for the header lines.
		StringBuilder builder = new StringBuilder(ftnMessage.getText().length() + 1024);
		// Thirty "==" make a 60-character line; the newline is appended once, after the loop.
		for(int i = 0; i < 30; i++) builder.append("=="); builder.append("\n");
		builder.append("* ").append(getResources().getString(R.string.forwarded_from)).append(' ').append(name).append("\n");
		// Sender line, for example "* <label> Name, 2:5020/123.0 (<written time>)", with the
		// address from toString4d.
		builder.append("* ").append(getResources().getString(R.string.forwarded_sender)).append(' ').append(ftnMessage.getFrom()).append(", ").append(ftnMessage.getFromAddress().toString4d()).append(" (").append(ftnMessage.getWrittenTime().toString()).append(")\n");
		builder.append("* ").append(getResources().getString(R.string.forwarded_rcpt)).append(' ').append(ftnMessage.getTo()).append("\n");
		builder.append("* ").append(getResources().getString(R.string.forwarded_subj)).append(' ').append(ftnMessage.getDecodedSubject()).append("\n");
		for(int i = 0; i < 30; i++) builder.append("=="); builder.append("\n");
		builder.append(ftnMessage.getDecodedText()).append("\n");
		builder.append(ftnMessage.getDecodedTearLine()).append("\n");
		builder.append(ftnMessage.getDecodedOrigin()).append("\n");
		
		// A plain-text ACTION_SEND through a chooser, with the decoded subject and the built text
		// as extras.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ftnMessage.getDecodedSubject());
		sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.msg_exporting)));
	}
	
	private void forwardMessage() {
		// The list is reused across calls and cleared so items from an earlier dialog do not stay.
		if (areasToChooseFrom == null) {
			areasToChooseFrom = new ArrayList<Area>();
		} else {
			areasToChooseFrom.clear();
		}
		try {
			mam = new MailAreasManager(this, R.layout.areaslistitem, ftnSettings);
			mam.getAreasList();
			// NetMail, when found, is added first, so it is item 0 and preselected in the dialog.
			Area netmail = mam.getArea("NetMail");
			if (netmail != null) {
				areasToChooseFrom.add(netmail);				
			} else {
				// A missing NetMail area only shows a toast; echo areas are still offered.
				Toast.makeText(this, "NetMail area not found", Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to get mail areas list: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			eam = new EchoAreasManager(this, R.layout.areaslistitem, ftnSettings);
			eam.getAreasList();
			int count = eam.getCount();
			for (int i = 0; i < count; i++) {
				// The current area is left out by exact name match, so a message is not forwarded
				// into its own area.
				if (!eam.getItem(i).getArea().getName().equals(name)) {
					areasToChooseFrom.add(eam.getItem(i).getArea());					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to get echoareas list: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("IO", "Unable to get echoareas list: " + e.getMessage());
			return;
		}
		
		// An empty list gives a dialog with no items, which only Cancel closes.
		final int optionsCount = areasToChooseFrom.size();
		String[] items = new String[optionsCount];
		
		for (int i = 0; i < optionsCount; i++) {
			items[i] = areasToChooseFrom.get(i).getName(); 
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		// Item 0 is checked at first; tapping any item closes the dialog and starts forwarding at
		// once, with no Ok button.
		adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int n) {
				d.dismiss();
				doForwardToEcho(n);
			}
			
		});
		// A null listener means Cancel only closes the dialog.
		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.setTitle(getResources().getString(R.string.select_area));
		adb.show();
	}
	
	private void doForwardToEcho(int i) {
		// Echo areas open NewMessageActivity; any other area, such as NetMail, opens
		// NewMailMessageActivity.
		Area area = areasToChooseFrom.get(i);
		if (area instanceof EchoArea) {
			Intent newMessageActivity = new Intent(this, NewMessageActivity.class);
			newMessageActivity.putExtra("path", area.getPath());
			newMessageActivity.putExtra("name", area.getName());
			newMessageActivity.putExtra("fromPath", path);
			newMessageActivity.putExtra("fromName", name);
			newMessageActivity.putExtra("forward", messageNumber);
			// Only the echo branch sends "fromKind", set to 1. Both branches pass the source area
			// and messageNumber as "forward".
			newMessageActivity.putExtra("fromKind", 1);
			startActivityForResult(newMessageActivity, 1);
		} else {
			Intent newMessageActivity = new Intent(this, NewMailMessageActivity.class);
			newMessageActivity.putExtra("path", area.getPath());
			newMessageActivity.putExtra("name", area.getName());
			newMessageActivity.putExtra("fromPath", path);
			newMessageActivity.putExtra("fromName", name);
			newMessageActivity.putExtra("forward", messageNumber);
			startActivityForResult(newMessageActivity, 1);
			
		}
	}
	
	private void replyMessage(int recipient) {
		Intent newMessageActivity = new Intent(this, NewMessageActivity.class);
		
		// A reply needs the message's MSGID kludge, whose value goes in "replyTo"; without it only
		// an error dialog is shown.
		if (null == ftnMessage.getMsgidKludge()) {
			// TODO - add support. It's not possible to reply so far.
			AlertHelper.showErrorAndDismiss(this, "Cannot reply", "Message has no MSGID kludge. This case is not yet supported", false);
		} else {
			// The reply screen gets this message's area, offset, number and umsgid, plus which
			// side to answer, RECIPIENT_IS_SENDER or RECIPIENT_IS_RECIPIENT.
			newMessageActivity.putExtra("replyTo", ftnMessage.getMsgidKludge().value);
			newMessageActivity.putExtra("path", path);
			newMessageActivity.putExtra("name", name);
			newMessageActivity.putExtra("offset", messageOffset);
			newMessageActivity.putExtra("number", messageNumber);
			newMessageActivity.putExtra("umsgid", umsgid);
			newMessageActivity.putExtra("rcpt", recipient);
			startActivityForResult(newMessageActivity, 1);
		}
	}
	
	/**
	 * The text views of one flipper page, grouped so loadCurrentMessage can fill a whole page and
	 * a page can be copied to the other.
	 */
	private class MessageFieldSet {
		protected TextView bodyText;
		protected TextView messageNumberView;
		protected TextView fromText;
		protected TextView toText;
		protected TextView subjText;
		protected TextView attrText;
		protected TextView writtenDatime;
		protected TextView arrivedDatime;
		protected TextView originText;
		protected TextView tearLineText;
		protected TextView kludgesText;
		protected TextView routeText;
		
		/**
		 * Only text is copied; sizes, typefaces and the visibility of the kludge and route views
		 * keep their current values.
		 */
		public void copyFrom(MessageFieldSet src) {
			bodyText.setText(src.bodyText.getText());
			messageNumberView.setText(src.messageNumberView.getText());
			fromText.setText(src.fromText.getText());
			toText.setText(src.toText.getText());
			subjText.setText(src.subjText.getText());
			attrText.setText(src.attrText.getText());
			writtenDatime.setText(src.writtenDatime.getText());
			arrivedDatime.setText(src.arrivedDatime.getText());
			tearLineText.setText(src.tearLineText.getText());
			originText.setText(src.originText.getText());
			kludgesText.setText(src.kludgesText.getText());
			routeText.setText(src.routeText.getText());
		}
	}
	
	private void loadCurrentMessage(MessageFieldSet fieldset) {
		try {
			// readMessage selects the message by messageNumber; messageOffset takes no part in the
			// read.
			backend.openArea(area);
			backend.readInfo();
			backend.readMessage(ftnMessage, messageNumber, true);
			// The last-read mark is set to this message's umsgid each time it is loaded.
			backend.setLastRead(ftnMessage.getUmsgid());
			// mark the message as received (attribute bit 4)
			if ((ftnMessage.getAttributes() & FTNMessage.MSG_ATTR_READ) == 0) {
				// The attribute is written to the area only when not yet set, and the in-memory
				// copy is updated as well, so the attribute line shown below includes it.
				backend.setMessageAttributes(ftnMessage, FTNMessage.MSG_ATTR_READ);
				ftnMessage.setAttributes(ftnMessage.getAttributes() | FTNMessage.MSG_ATTR_READ);
			}
			backend.closeArea();
			backend.finish();
		} catch (IOException e) {
			// On failure the page keeps its earlier content, because the method returns before
			// filling any view.
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);	
			return;
		} catch (BrokenIndexException e) {
			AlertHelper.showErrorAndDismiss(this, getResources().getString(R.string.area_open_err), e.getMessage(), true);
			return;
		}
		
		// The body comes back as HTML and goes through Html.fromHtml, so its markup is shown as
		// styled text.
		StringBuilder t = ftnMessage.getDecodedHtmlText();
		fieldset.bodyText.setText(Html.fromHtml(t.toString()));
		fieldset.originText.setText(ftnMessage.getDecodedOrigin());
		fieldset.tearLineText.setText(ftnMessage.getDecodedTearLine());
		// Sender shown as "name, address", using the address's toString, not the 4D form used in
		// export.
		fieldset.fromText.setText(ftnMessage.getFrom() +
				", " + ftnMessage.getFromAddress().toString());
		fieldset.toText.setText(ftnMessage.getTo());
		fieldset.subjText.setText(ftnMessage.getDecodedSubject());
		// Counter such as "3/120": the message number over the area's message count.
		fieldset.messageNumberView.setText(messageNumber + "/" + area.getMessagesNumber());
		fieldset.attrText.setText(ftnMessage.getReadabeAttributes());
		setKludgesMenuTitle();
		// Kludge and route views are shown only when the setting is on and their text is not
		// empty; otherwise they are GONE and take no space.
		if (ftnSettings.displayKludges) {
			String kText = ftnMessage.getDecodedKludges();
			if (kText.length() > 0) {
				fieldset.kludgesText.setText(kText);
				fieldset.kludgesText.setVisibility(View.VISIBLE);
			} else {
				fieldset.kludgesText.setVisibility(View.GONE);
			}
			kText = ftnMessage.getRouteText();
			if (kText.length() > 0) {
				fieldset.routeText.setText(kText);
				fieldset.routeText.setVisibility(View.VISIBLE);
			} else {
				fieldset.routeText.setVisibility(View.GONE);
			}
		} else {
			fieldset.kludgesText.setVisibility(View.GONE);
			fieldset.routeText.setVisibility(View.GONE);
		}
		
		// Example: day 5, month 2, year 2013, 9:07 becomes "5 " + months[2] + " 13  09:07". The
		// month % 12 keeps the index between 0 and 11, and year % 100 keeps two digits.
		fieldset.writtenDatime.setText(String.format("%d %s %02d  %02d:%02d", 
				ftnMessage.getWrittenTime().day,
				months[ftnMessage.getWrittenTime().month % 12],
				ftnMessage.getWrittenTime().year % 100,
				ftnMessage.getWrittenTime().hours,
				ftnMessage.getWrittenTime().minutes));
		fieldset.arrivedDatime.setText(String.format("%d %s %02d  %02d:%02d", 
				ftnMessage.getArrivedTime().day,
				months[ftnMessage.getArrivedTime().month % 12],
				ftnMessage.getArrivedTime().year % 100,
				ftnMessage.getArrivedTime().hours,
				ftnMessage.getArrivedTime().minutes));
	}
	
	private void nextMessage() {
		// Moves on only when the current number is below the area count and a next frame exists,
		// so at 120 of 120 it shows a "last message" toast.
		if ((messageNumber < area.getMessagesNumber()) && (ftnMessage.getNextFrameOffset() != 0)) {
			messageOffset = ftnMessage.getNextFrameOffset();
			messageNumber += 1;
			// Captures ftnMessage's umsgid before any reload, so it comes from the message being
			// left.
			umsgid = ftnMessage.getUmsgid();
			// Without a transition the first page is scrolled to the top and refilled in place.
			if (ftnSettings.msgTransition == FTNSettings.MSG_TRANSITION_NONE) {
				scrollView1.scrollTo(0, 0);
				loadCurrentMessage(fieldSet1);
			} else {
				// The current page is copied into the second page before nextFirstAnimation flips
				// to it; the rest of the sequence runs from that animation's listener.
				fieldSet2.copyFrom(fieldSet1);
				flipper.setInAnimation(nextFirstAnimation);
				flipper.setOutAnimation(fakeFastAnimation);
				flipper.showNext(); // zero-length animation, so onAnimationEnd() follows right away
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.last_message), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void prevMessage() {
		// Stops at message 1 or when there is no previous frame, showing a "first message" toast.
		if ((1 < messageNumber) && (ftnMessage.getPrevFrameOffset() != 0)) {
			messageOffset = ftnMessage.getPrevFrameOffset();
			messageNumber -= 1;
			umsgid = ftnMessage.getUmsgid();
			if (ftnSettings.msgTransition == FTNSettings.MSG_TRANSITION_NONE) {
				scrollView1.scrollTo(0, 0);
				loadCurrentMessage(fieldSet1);
			} else {
				// The previous message is loaded straight into the hidden second page, which then
				// slides in from the left over the still first page.
				scrollView2.scrollTo(0, 0);
				loadCurrentMessage(fieldSet2);
				// Long bodies, 6000 characters or more, delay the flip by 50 ms through
				// prevAnimTask.
				if (ftnMessage.getText().length() < 6000) {
					flipper.setInAnimation(previousFirstAnimation);
					flipper.setOutAnimation(fakeAnimation);
					flipper.showNext();
				} else {
					animHandler.postDelayed(prevAnimTask, 50);					
				}
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.first_message), Toast.LENGTH_SHORT).show();
		}
	}

@Override
public boolean onDown(MotionEvent e) {
	return false;
}

@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
	boolean result = false;
	
	try {
		// Rejected when the vertical drift is over 250 px. Example: a drag from x=400 to x=200 at
		// 300 px/s goes 200 px left, more than 120, and opens the next message; the mirror drag
		// opens the previous one.
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			return false;
		}
		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			nextMessage();
			result = true;
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			prevMessage();
			result = true;
		}
	} catch (Exception e) {
	}
	
	return result;
}

@Override
public void onLongPress(MotionEvent e) {}

@Override
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
	return false;
}

@Override
public void onShowPress(MotionEvent e) {}

@Override
public boolean onSingleTapUp(MotionEvent e) {
	return false;
}

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {}

@Override
public void onSensorChanged(SensorEvent event) {
	// swingDetector is not null here, because this listener is only registered when an
	// accelerometer was found.
	swingDetector.onAccelerate(event);
}

@Override
public void onSwingLeft() {
	// A left swing opens the next message and a right swing the previous one, the same directions
	// as the flings.
	nextMessage();
}

@Override
public void onSwingRight() {
	prevMessage();
}

	
}
