/*
 * Shows one message from a message area, opened from an archive path and area name passed in the
 * intent. The user can step through the area by fling gestures or accelerometer swings, and can
 * reply, forward to another area, share as plain text, delete, or toggle kludge display. Every
 * read and change goes through BackendHelper in the same order: open the area, read its info, act,
 * close, finish. Two sets of text views sit inside a ViewFlipper, and each animated transition
 * loads or copies a message into the hidden set, flips, and copies back, so fieldSet1 ends up
 * holding the current message. Changes that affect the message list are passed to the calling
 * activity as a "reload" result.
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

/**
 * Activity for displaying mail message
 *
 */
public class MailMessageActivity extends Activity implements SensorEventListener, GestureDetector.OnGestureListener, SwingDetector.OnSwingListener {
    SDM worker;
    /**
     * Created once in onCreate and reused for every load, delete and attribute update; each use
     * opens and closes the area around its own work.
     */
    BackendHelper backend;
    /**
     * Zero-distance translation lasting 400 ms, given to the page that should not visibly move
     * while the other page animates.
     */
    private Animation fakeAnimation;
    /**
     * Zero-length, zero-distance animation whose listener does the work: its start aligns scroll
     * positions, and its end loads the next message and starts the slide-out.
     */
    private Animation nextFirstAnimation;
    /**
     * Slides the outgoing copy of the old message one parent width to the left over 400 ms.
     */
    private Animation nextSecondAnimation;
    /**
     * Slides the page holding the previous message in from the left over 400 ms; its end listener
     * copies it into fieldSet1 and flips back.
     */
    private Animation previousFirstAnimation;
    /**
     * Zero-length move off to the left, used to return instantly to the first page after a
     * backward transition.
     */
    private Animation previousSecondAnimation;
    private GestureDetector gestureScanner;
	// for touch gestures
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * A fling whose vertical travel between start and end points exceeds this many pixels is not
	 * treated as a horizontal swipe.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Minimum horizontal fling speed in pixels per second, as GestureDetector reports it; the
	 * 120-pixel minimum horizontal travel above must also be met.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private AccelerateInterpolator interpolator = new AccelerateInterpolator();
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI thread
	 * where the flipper may be touched.
	 */
	private Handler animHandler = new Handler();
	
	// runnables for switching views back with a delay
	private Runnable nextAnimTask;
	/**
	 * Delayed forms of the start of a backward flip and the end of a forward flip, posted 50 ms
	 * later for messages of 6000 characters or more.
	 */
	private Runnable prevAnimTask;	
	
    /**
     * Read once in onCreate; displayKludges is changed in place by switchKludges and read again on
     * every load.
     */
    private FTNSettings ftnSettings;
    
    // path to the archive file with messages
    String path;
    // name of the echoarea
    String name;
    /**
     * Built from name and path; its message count bounds navigation and is shown as the total in
     * the message counter.
     */
    EchoArea area;
    
    // message #
    int messageNumber;
    // message bundle offset
    long messageOffset;

    /**
     * Single message object reused for every read; it holds the message most recently read, which
     * reply, forward, export and delete act on.
     */
    FTNMessage ftnMessage;
    
    /**
     * Kept from forwardToEcho so doForwardToEcho can map the index chosen in the dialog to the
     * same list of areas.
     */
    EchoAreasManager eam;
            
    /**
     * Holds the two pages; each animated transition flips forward and then back, so it ends on the
     * page it started from.
     */
    private ViewFlipper flipper;
    private TouchyScrollView scrollView1;
    private ScrollView scrollView2;
    
    /**
     * Short month names for the default locale, indexed by month number modulo 12 when dates are
     * formatted.
     */
    String[] months;
    
    /**
     * our own message fields set
     *
     */
    private class MessageFieldSet {
	    /**
	     * Each field is bound to one TextView of a page in onCreate; both sets must be bound
	     * before copyFrom or loadCurrentMessage is used.
	     */
	    protected TextView bodyText;
	    protected TextView attrText;
	    protected TextView originText;
	    protected TextView tearLineText;
	    protected TextView kludgesText;
	    protected TextView routeText;
	    protected TextView messageNumberView;
	    protected TextView fromText;
	    protected TextView toText;
	    protected TextView subjText;
	    protected TextView writtenDatime;
	    protected TextView arrivedDatime;
	    
	    /**
	     * Copies only the displayed text of all twelve views from src, leaving visibility, size
	     * and typeface as they are, so a kludge or route view keeps its own visibility.
	     */
	    public void copyFrom(MessageFieldSet src) {
	    	this.bodyText.setText(src.bodyText.getText());
	    	this.messageNumberView.setText(src.messageNumberView.getText());
	    	this.fromText.setText(src.fromText.getText());
	    	this.toText.setText(src.toText.getText());
	    	this.subjText.setText(src.subjText.getText());
	    	this.attrText.setText(src.attrText.getText());
	    	this.writtenDatime.setText(src.writtenDatime.getText());
	    	this.arrivedDatime.setText(src.arrivedDatime.getText());
	    	this.tearLineText.setText(src.tearLineText.getText());
	    	this.originText.setText(src.originText.getText());
	    	this.kludgesText.setText(src.kludgesText.getText());
	    	this.routeText.setText(src.routeText.getText());
	    }
    }
    
    /**
     * fieldSet1 belongs to the first page and holds the current message after every transition;
     * fieldSet2 holds a temporary copy or the incoming message while an animated transition runs.
     */
    MessageFieldSet fieldSet1 = new MessageFieldSet();
    MessageFieldSet fieldSet2 = new MessageFieldSet();
    
    private MenuItem kludgesMenuItem = null;
    
    /**
     * Checked before setting a result; while false, each change that affects the list sets a
     * RESULT_OK "reload" result for the caller.
     */
    boolean mustReloadList = false;
    
    private SensorManager mSensorManager = null;
    private Sensor mAccel = null;
    /**
     * Created only when an accelerometer exists; onSensorChanged relies on this because the
     * listener is registered only when mAccel is non-null.
     */
    private SwingDetector swingDetector;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loading layout
        setContentView(R.layout.message);
        
        // initializing sensormanager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no swing detector is made and onResume never registers for
        // sensor events.
        if (mAccel != null) {
            swingDetector = new SwingDetector();
        	swingDetector.setSwingListener(this);
        }
         
    	Intent i = getIntent();
    	path = i.getStringExtra("path");
		name = i.getStringExtra("name");
		// Numbers are 1-based as navigation uses them: prevMessage stops at 1 and nextMessage at
		// the area count; a missing extra gives 0.
		messageNumber = i.getIntExtra("number", 0);
		setTitle(name);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        scrollView1 = (TouchyScrollView) findViewById(R.id.messageView1);
        scrollView2 = (ScrollView) findViewById(R.id.messageView2);
        
        // Gesture detection
        gestureScanner = new GestureDetector(this);
        // Flings are detected only on the first page, which is the one showing once every
        // transition ends.
        scrollView1.setGestureDetector(gestureScanner);

        fakeAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        fakeAnimation.setDuration(400);
        fakeAnimation.setInterpolator(interpolator);
        
	    // Same steps as the immediate branch of prevMessage: slide the loaded previous message in
	    // from the left while the current page stays still.
	    prevAnimTask = new Runnable() {
	    	public void run() {
	    	      // pull out first animation
	    	      flipper.setInAnimation(MailMessageActivity.this.previousFirstAnimation);
	    	      // pull out second animation
	    	      flipper.setOutAnimation(fakeAnimation);
	    		  flipper.showNext();
	    	}
	    };
	    
	    // Same as the short-message branch of nextFirstAnimation's end listener: flip back to the
	    // first page, now holding the new message, while the copy of the old one slides off to the
	    // left.
	    nextAnimTask = new Runnable() {
	    	public void run() {
	    	      // pull out first animation
	    	      flipper.setInAnimation(fakeAnimation);
	    	      // pull out second animation
	    	      flipper.setOutAnimation(MailMessageActivity.this.nextSecondAnimation);
	    		  flipper.showPrevious();
	    	}
	    };
	    
	    nextFirstAnimation = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
	    );
	    nextFirstAnimation.setDuration(0);
	    nextFirstAnimation.setInterpolator(interpolator);
	    nextFirstAnimation.setAnimationListener(new Animation.AnimationListener() {
			// Runs as the copy page appears, scrolling it to the first page's offset so the swap
			// is not visible; before Honeycomb the first page is reset to the top first, so both
			// start there.
			public void onAnimationStart(Animation animation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					MailMessageActivity.this.scrollView1.scrollTo(0, 0);
				}
				MailMessageActivity.this.scrollView2.scrollTo(MailMessageActivity.this.scrollView1.getScrollX(),
						MailMessageActivity.this.scrollView1.getScrollY());
			}

			public void onAnimationRepeat(Animation animation) { }

			// Fires at once because the duration is zero; the next message is loaded into the
			// hidden first page, which is reset to the top before the flip back to it.
			public void onAnimationEnd(Animation animation) {
				MailMessageActivity.this.loadCurrentMessage(MailMessageActivity.this.fieldSet1);
				MailMessageActivity.this.scrollView1.scrollTo(0, 0);
				// short messages switch views at once,
				// long ones switch with a delay
				if (MailMessageActivity.this.ftnMessage.getText().length() < 6000) {
			      // pull out first animation
			      MailMessageActivity.this.flipper.setInAnimation(fakeAnimation);
			      // pull out second animation
			      MailMessageActivity.this.flipper.setOutAnimation(MailMessageActivity.this.nextSecondAnimation);
	    		  flipper.showPrevious();
				}
				else {
					// Messages of 6000 characters or more flip 50 ms later through nextAnimTask;
					// for example, a 5999-character text flips above at once.
					MailMessageActivity.this.animHandler.postDelayed(MailMessageActivity.this.nextAnimTask, 50);
				}
			}
        });

	    nextSecondAnimation = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
	    );
	    nextSecondAnimation.setDuration(400);
	    nextSecondAnimation.setInterpolator(interpolator);	    
        
	    // slide from left
	    previousFirstAnimation = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
	    );	    
	    previousFirstAnimation.setDuration(400);
	    previousFirstAnimation.setInterpolator(interpolator);
	    previousFirstAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}

			public void onAnimationRepeat(Animation animation) { }

			// When the previous message has slid in, its text is copied to the first page, which
			// is then shown at once through the zero-length previousSecondAnimation, so fieldSet1
			// again holds the current message.
			public void onAnimationEnd(Animation animation) {				
				MailMessageActivity.this.fieldSet1.copyFrom(MailMessageActivity.this.fieldSet2);
				MailMessageActivity.this.scrollView1.scrollTo(0, 0);
				
			      // pull out first animation
			      MailMessageActivity.this.flipper.setInAnimation(fakeAnimation);
			      // pull out second animation
			      MailMessageActivity.this.flipper.setOutAnimation(MailMessageActivity.this.previousSecondAnimation);
	    		  flipper.showPrevious();
			}
        });
	    
	    previousSecondAnimation = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
	    );
	    previousSecondAnimation.setDuration(0);
	    previousSecondAnimation.setInterpolator(interpolator);	    

        // reading and applying settings
		ftnSettings = new FTNSettings(this);
		
		// Monospace when the fixed-font setting is on, otherwise the default face; applied with
		// the message font size to every label, separator and field view on both pages.
		Typeface font = Typeface.DEFAULT;
		if (ftnSettings.useFixedFont) {
			font = Typeface.MONOSPACE;
		}
		
		// initializing FTN stuff
		ftnMessage = new FTNMessage();
        worker = new SDM();
        // If the backend cannot be built, onCreate stops here, no message is loaded and the
        // activity is finished.
        try {
            backend = new BackendHelper(worker, ftnSettings, this);
		} catch (IOException e) {
			Toast.makeText(MailMessageActivity.this, getResources().getString(R.string.area_open_err)+": "+e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

	    area = new EchoArea(name, path);

	    // getting a short month names
        months = new DateFormatSymbols().getShortMonths();		

        // getting references to textviews of the first fieldSet
	    TextView textView = (TextView)findViewById(R.id.fromLabel1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);	    
        
	    textView = (TextView)findViewById(R.id.toLabel1);
	    textView.setTextSize(ftnSettings.msgFontSize);	    
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.subjLabel1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.attrLabel1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.fromSeparator1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.toSeparator1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.subjSeparator1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.attrSeparator1);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);
	    
        // getting references to textviews of the second fieldSet
	    textView = (TextView)findViewById(R.id.fromLabel2);
	    textView.setTextSize(ftnSettings.msgFontSize);	    
	    textView.setTypeface(font);	    
        
	    textView = (TextView)findViewById(R.id.toLabel2);
	    textView.setTextSize(ftnSettings.msgFontSize);	    
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.subjLabel2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.attrLabel2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.fromSeparator2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.toSeparator2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.subjSeparator2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);

	    textView = (TextView)findViewById(R.id.attrSeparator2);
	    textView.setTextSize(ftnSettings.msgFontSize);
	    textView.setTypeface(font);	    
	    
		fieldSet1.bodyText = (TextView)findViewById(R.id.messageBody1);
		fieldSet1.bodyText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.bodyText.setTypeface(font);
        // make message text clickable
		fieldSet1.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
		fieldSet1.messageNumberView = (TextView)findViewById(R.id.messageNumber1);
		fieldSet1.messageNumberView.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.messageNumberView.setTypeface(font);
		fieldSet1.fromText = (TextView)findViewById(R.id.from1);
		fieldSet1.fromText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.fromText.setTypeface(font);
		fieldSet1.toText = (TextView)findViewById(R.id.to1);
		fieldSet1.toText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.toText.setTypeface(font);
		fieldSet1.subjText = (TextView)findViewById(R.id.subj1);
		fieldSet1.subjText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.subjText.setTypeface(font);
		fieldSet1.attrText = (TextView)findViewById(R.id.attr1);
		fieldSet1.attrText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.attrText.setTypeface(font);
		fieldSet1.writtenDatime = (TextView)findViewById(R.id.writtenDatime1);
		fieldSet1.writtenDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.writtenDatime.setTypeface(font);
		fieldSet1.arrivedDatime = (TextView)findViewById(R.id.arrivedDatime1);
		fieldSet1.arrivedDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.arrivedDatime.setTypeface(font);
		fieldSet1.originText = (TextView)findViewById(R.id.origin1);
		fieldSet1.originText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.originText.setTypeface(font);
		fieldSet1.tearLineText = (TextView)findViewById(R.id.tearLine1);
		fieldSet1.tearLineText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.tearLineText.setTypeface(font);
		fieldSet1.kludgesText = (TextView)findViewById(R.id.kludges1);
		fieldSet1.kludgesText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.kludgesText.setTypeface(font);
		fieldSet1.routeText = (TextView)findViewById(R.id.route1);
		fieldSet1.routeText.setTextSize(ftnSettings.msgFontSize);
		fieldSet1.routeText.setTypeface(font);
		
		// The second page's body gets no movement method, so links are clickable only on the first
		// page; the second is visible only while a transition runs.
		fieldSet2.bodyText = (TextView)findViewById(R.id.messageBody2);
		fieldSet2.bodyText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.bodyText.setTypeface(font);				
		fieldSet2.messageNumberView = (TextView)findViewById(R.id.messageNumber2);
		fieldSet2.messageNumberView.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.messageNumberView.setTypeface(font);				
		fieldSet2.fromText = (TextView)findViewById(R.id.from2);
		fieldSet2.fromText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.fromText.setTypeface(font);				
		fieldSet2.toText = (TextView)findViewById(R.id.to2);
		fieldSet2.toText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.toText.setTypeface(font);
		fieldSet2.subjText = (TextView)findViewById(R.id.subj2);
		fieldSet2.subjText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.subjText.setTypeface(font);				
		fieldSet2.attrText = (TextView)findViewById(R.id.attr2);
		fieldSet2.attrText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.attrText.setTypeface(font);				
		fieldSet2.writtenDatime = (TextView)findViewById(R.id.writtenDatime2);
		fieldSet2.writtenDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.writtenDatime.setTypeface(font);				
		fieldSet2.arrivedDatime = (TextView)findViewById(R.id.arrivedDatime2);
		fieldSet2.arrivedDatime.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.arrivedDatime.setTypeface(font);				
		fieldSet2.originText = (TextView)findViewById(R.id.origin2);
		fieldSet2.originText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.originText.setTypeface(font);			
		fieldSet2.tearLineText = (TextView)findViewById(R.id.tearLine2);
		fieldSet2.tearLineText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.tearLineText.setTypeface(font);			
		fieldSet2.kludgesText = (TextView)findViewById(R.id.kludges2);	
		fieldSet2.kludgesText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.kludgesText.setTypeface(font);			
		fieldSet2.routeText = (TextView)findViewById(R.id.route2);
		fieldSet2.routeText.setTextSize(ftnSettings.msgFontSize);
		fieldSet2.routeText.setTypeface(font);

		// The action bar API exists only from Honeycomb on; older devices skip setupActionBar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setupActionBar();
		}        
         
        // kludgesMenuItem is still null here, so the title update inside this load does nothing;
        // onCreateOptionsMenu sets the title itself.
        loadCurrentMessage(fieldSet1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration needs both an accelerometer and the swing setting; with either missing,
        // sensor events never reach onSensorChanged.
        if (mAccel != null && ftnSettings.swingToNavigate) {
            mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor events while the activity is not in front; called whether or not onResume
        // registered.
        mSensorManager.unregisterListener(this);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_netmessage, menu);
		// Kept so later loads and switchKludges can relabel the item; the title is set here
		// because earlier loads found it null.
		kludgesMenuItem = menu.findItem(R.id.menu_kludges);
		setKludgesMenuTitle();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Up button in the action bar: starts AfterShock with FLAG_ACTIVITY_CLEAR_TOP, closing
			// activities above it if it is already in the task.
			case android.R.id.home: {
				Intent i = new Intent(this, AfterShock.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			}

			case R.id.menu_reply: {
				replyMessage();
				break;
			}
			
			case R.id.menu_forward_echo: {
				forwardToEcho();
				break;
			}

			case R.id.menu_kludges: {
				switchKludges();
				break;
			}			

			case R.id.menu_delete: {
				deleteMessage();
				break;
			}
			
			case R.id.menu_export: {
				exportMessage();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child returning RESULT_OK with data is checked, whatever the request code; an
		// "action" of "reload" is passed on as this activity's own result so the list above
		// reloads too.
		if (data != null && Activity.RESULT_OK == resultCode) {
			// we got a message to refresh the view
			if(data.getStringExtra("action").equals("reload")) {
				if (!mustReloadList) {
					Intent intent = new Intent();
					intent.putExtra("action", "reload");
					setResult(Activity.RESULT_OK, intent);
				}
			}
		}
	}
	

	/**
	 * exports message as plain text with header like the
	 * message was forwarded from specified echo area
	 */
	private void exportMessage() {
		// Capacity is the raw text length plus 1024 for the extra lines. The header is framed by
		// rows of 60 '=' characters (30 times "==") and gives the area, sender with 4D address and
		// written time, recipient and subject; body, tear line and origin follow, each ending in a
		// newline.
		StringBuilder msg = new StringBuilder(ftnMessage.getText().length()+1024);
		for (int i=0; i<30; i++) {
			msg.append("==");
		}
		msg.append("\n");
		msg.append("* ").append(getResources().getString(R.string.forwarded_from)).append(' ').append(name).append("\n");
		msg.append("* ").append(getResources().getString(R.string.forwarded_sender)).append(' ').append(ftnMessage.getFrom()).append(
		", ").append(ftnMessage.getFromAddress().toString4d()).append(" (").append(ftnMessage.getWrittenTime().toString()).append(")\n");
		msg.append("* ").append(getResources().getString(R.string.forwarded_rcpt)).append(' ').append(ftnMessage.getTo()).append("\n");
		msg.append("* ").append(getResources().getString(R.string.forwarded_subj)).append(' ').append(ftnMessage.getDecodedSubject()).append("\n");
		for (int i=0; i<30; i++) {
			msg.append("==");
		}
		msg.append("\n");
		msg.append(ftnMessage.getDecodedText()).append("\n");
		msg.append(ftnMessage.getDecodedTearLine()).append("\n");
		msg.append(ftnMessage.getDecodedOrigin()).append("\n");
		
		// invoking Share activity 
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ftnMessage.getDecodedSubject());
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.msg_exporting)));
	}
	
	
	/**
	 * forward message to echo area 
	 */
	private void forwardToEcho() {
		// getting areas list
		try {
			// A fresh EchoAreasManager is built for each forward and kept in eam for
			// doForwardToEcho; on IOException the user sees a toast, the error is logged and no
			// dialog appears.
			eam = new EchoAreasManager(this, R.layout.areaslistitem, ftnSettings);						
			eam.getAreasList();    
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Unable to get echoareas list: "+e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("IO", "Unable to get echoareas list: "+e.getMessage());
			return;
		}
		// filling list with available areas
		final int areasCount = eam.getCount();
		String items[] = new String[areasCount];
		for (int i = 0; i < areasCount; i++) {
			items[i] = eam.getItem(i).getArea().getName();
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// The first area is preselected; tapping any area dismisses the dialog and forwards at
		// once, and the only button is Cancel.
		adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.dismiss();
		    	doForwardToEcho(item);
		    }
		});
		adb.setNegativeButton(getResources().getString(R.string.cancel), null);
		adb.setTitle(getResources().getString(R.string.select_area));
		adb.show();
	}
	
	/**
	 * Opens the composer for the chosen area, passing the current area and message number as the
	 * forward source; request code 1 sends its result to onActivityResult.
	 */
	private void doForwardToEcho(int echoAreaIdx) {
		EchoArea targetArea = eam.getItem(echoAreaIdx).getArea();
		
		Intent in = new Intent(this, NewMessageActivity.class);
		in.putExtra("path", targetArea.getPath());
		in.putExtra("name", targetArea.getName());
		in.putExtra("fromPath", this.path);
		in.putExtra("fromName", this.name);
		in.putExtra("forward", messageNumber);
		in.putExtra("fromKind", 0); // netmessage
		startActivityForResult(in, 1);
	}

	/**
	 * delete message
	 */
	private void deleteMessage() {
		// The confirmation cannot be dismissed with back; only Ok deletes.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.msg_delete_title));
		builder.setMessage(getResources().getString(R.string.msg_delete_cfm));
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// The area is opened and its info read before the delete, then closed and
					// finished after it, in the same order as loadCurrentMessage.
					backend.openArea(area);
					backend.readInfo();
					
					backend.deleteMessage(ftnMessage);
					
					backend.closeArea();
					backend.finish();
					
					// set result for parent activity in order
					// it to reload the message list after we
					// return to it
					if (!mustReloadList) {
					    Intent intent = new Intent();
					    intent.putExtra("action", "reload");
					    setResult(Activity.RESULT_OK, intent);
					}

					// With no messages left the activity closes. Otherwise, if the deleted message
					// was the last one, the number steps back: deleting 5 of 5 leaves a count of
					// 4, so message 4 is shown, while deleting 3 of 5 shows the message now
					// numbered 3.
					if (area.getMessagesNumber() == 0) {
						MailMessageActivity.this.finish();
					}
					else {
						if (messageNumber > area.getMessagesNumber()) {
							messageNumber--;
						}
						loadCurrentMessage(fieldSet1);
					}
					
				} catch (IOException e) {
                    // Delete errors show a dialog but keep the activity open (finish is false),
                    // unlike read errors.
                    showErrorAndDismiss(
                            MailMessageActivity.this.getResources().getString(R.string.msg_delete_err),
                            e.getMessage(),
                            false
                    );
				} catch (BrokenIndexException e) {
                    showErrorAndDismiss(
                            MailMessageActivity.this.getResources().getString(R.string.msg_delete_err),
                            e.getMessage(),
                            false
                    );
                }
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();		
	}
	
	/**
	 * sets Kludges menu item title depending on settings
	 */
	private void setKludgesMenuTitle() {
		// Null until onCreateOptionsMenu runs, so calls before that do nothing.
		if (null != kludgesMenuItem) {
			if (ftnSettings.displayKludges) {
				kludgesMenuItem.setTitle(getResources().getString(R.string.msg_hide_kludges));
			}
			else {
				kludgesMenuItem.setTitle(getResources().getString(R.string.msg_show_kludges));
			}
		}
	}

	
	/**
     * switches visibility of some kludge data on and off
     */
    private void switchKludges() {
        // The flag is saved as 1 or 0 under "kludges" and the current message
        // is redrawn to show or hide kludge and route text.
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The in-memory setting is flipped first, so the reload below and its menu title update
        // see the new value.
        ftnSettings.displayKludges = !ftnSettings.displayKludges;
        editor.putInt("kludges", ftnSettings.displayKludges ? 1 : 0);
        editor.commit();
        // The message is read again through the backend, and the first page's kludge and route
        // views are rebuilt for the new setting.
        loadCurrentMessage(fieldSet1);
	}	
	
	private void replyMessage() {
		// A reply needs the MSGID kludge value; without it an error dialog is shown and the
		// activity stays open.
		if (null == ftnMessage.getMsgidKludge()) {
			AlertHelper.showErrorAndDismiss(this, "Cannot reply", "Message has no MSGID kludge. This case is not yet supported", false);
			return;
		}
		// The composer gets this area, the MSGID value being replied to, the message number and
		// its umsgid; request code 1 sends its result to onActivityResult.
		Intent i = new Intent(this, NewMailMessageActivity.class);
		i.putExtra("path", this.path);
		i.putExtra("name", this.name);
		i.putExtra("replyTo", ftnMessage.getMsgidKludge().value);
		i.putExtra("number", messageNumber);
		i.putExtra("umsgid", ftnMessage.getUmsgid());
		startActivityForResult(i, 1);
	}	

	/**
	 * loads current message filling specified textviews
	 * 
	 * @param fieldset set of views to fill
	 */
	private void loadCurrentMessage(final MessageFieldSet fieldset) {
        // An IOException or BrokenIndexException from the backend shows an error dialog that
        // finishes the activity when dismissed, and the method returns before any view is touched.
        try {
            backend.openArea(area);
            backend.readInfo();
            
            // Overwrites the shared ftnMessage with message number messageNumber of the open area.
            backend.readMessage(ftnMessage, messageNumber, true);
            
            // marking message as read (attribute bit 4)
            if ((ftnMessage.getAttributes() & FTNMessage.MSG_ATTR_READ) == 0L) {
                // The read bit is written to the area and set on the in-memory copy, so the
                // attribute line drawn below already includes it.
                backend.setMessageAttributes(ftnMessage, FTNMessage.MSG_ATTR_READ);
                ftnMessage.setAttributes(ftnMessage.getAttributes() | FTNMessage.MSG_ATTR_READ);
            }
            // updating 'last read' position
            backend.setLastRead(ftnMessage.getUmsgid());
            
            backend.closeArea();
            backend.finish();           
        } catch (IOException e) {
            showErrorAndDismiss(
                    getResources().getString(R.string.msg_read_error),
                    e.getMessage(),
                    true
            );
            return;
        } catch (BrokenIndexException e) {
            showErrorAndDismiss(
                    getResources().getString(R.string.msg_read_error),
                    e.getMessage(),
                    true
            );
            return;
        }
		
		StringBuilder text = ftnMessage.getDecodedHtmlText();
		// The body arrives as HTML built by FTNMessage and is rendered with Html.fromHtml.
		fieldset.bodyText.setText(Html.fromHtml(text.toString()));
		fieldset.originText.setText(ftnMessage.getDecodedOrigin());
		fieldset.tearLineText.setText(ftnMessage.getDecodedTearLine());				  
		fieldset.fromText.setText(ftnMessage.getFrom()+", "+ftnMessage.getFromAddress().toString());
		fieldset.toText.setText(ftnMessage.getTo()+", "+ftnMessage.getToAddress().toString());
		fieldset.subjText.setText(ftnMessage.getDecodedSubject());
		
		// Shown as number/total, for example 3/42.
		fieldset.messageNumberView.setText(String.valueOf(messageNumber)+"/"+area.getMessagesNumber());
		fieldset.attrText.setText(ftnMessage.getReadabeAttributes());
		
		// kludges and via
		setKludgesMenuTitle();
		// Kludge and route views are shown only when the setting is on and their text is
		// non-empty; otherwise they are GONE and take no space.
		if (ftnSettings.displayKludges) {
			String kText = ftnMessage.getDecodedKludges();
			if (kText.length() > 0) {
				fieldset.kludgesText.setText(kText);
				fieldset.kludgesText.setVisibility(View.VISIBLE);
			}
			else {
				fieldset.kludgesText.setVisibility(View.GONE);
			}
			kText = ftnMessage.getRouteText();
            if (kText.length() > 0) {
            	fieldset.routeText.setText(kText);
            	fieldset.routeText.setVisibility(View.VISIBLE);
            }
            else {
            	fieldset.routeText.setVisibility(View.GONE);
            }
            
		}
		else {
			fieldset.kludgesText.setVisibility(View.GONE);
			fieldset.routeText.setVisibility(View.GONE);
		}
		
		// Day, short month, two-digit year, then hours and minutes padded to two digits; for
		// example day 7, month index 2, year value 7 and 9:05 give "7 Mar 07  09:05" in an English
		// locale, with the month taken modulo 12 and the year modulo 100.
		fieldset.writtenDatime.setText(String.format("%d %s %02d  %02d:%02d", 
				ftnMessage.getWrittenTime().day, 
				months[ftnMessage.getWrittenTime().month%12],
				ftnMessage.getWrittenTime().year%100,
				ftnMessage.getWrittenTime().hours, 
				ftnMessage.getWrittenTime().minutes));

		// Same format for the arrival time.
		fieldset.arrivedDatime.setText(String.format("%d %s %02d  %02d:%02d", 
				ftnMessage.getArrivedTime().day, 
				months[ftnMessage.getArrivedTime().month%12], 
				ftnMessage.getArrivedTime().year%100,
				ftnMessage.getArrivedTime().hours, 
				ftnMessage.getArrivedTime().minutes));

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
			// A drift of more than 250 pixels up or down rejects the fling. Leftward travel over
			// 120 pixels goes to the next message and rightward travel to the previous one, each
			// only when horizontal speed exceeds 200; a start x of 400, an end x of 250 and
			// velocity -900 give 150 > 120, so the next message opens.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				nextMessage();
				result = true;
			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				prevMessage();
				result = true;
			}
		} catch (Exception e) {}
		return result;
	}

    /**
     * this method is used for both 'next' button and 'next' gesture
     */
	private void nextMessage() {
        // next message
        if (messageNumber >= area.getMessagesNumber()) {
            // At the last message, where the number equals the area count, only a toast is shown.
            Toast.makeText(MailMessageActivity.this, getResources().getString(R.string.last_message), Toast.LENGTH_SHORT).show();
        } else {
            messageNumber++;
            // Without a transition the first page is reset to the top and refilled in place.
            if (ftnSettings.msgTransition == FTNSettings.MSG_TRANSITION_NONE) {
                scrollView1.scrollTo(0, 0);
                loadCurrentMessage(fieldSet1);
            } else {
                // Animated path: the current message is copied to the second page, which the
                // flipper shows with zero-length animations; nextFirstAnimation's listeners then
                // align scroll, load the new message into the first page and slide the copy away.
                fieldSet2.copyFrom(fieldSet1);
                flipper.setInAnimation(nextFirstAnimation);
                flipper.setOutAnimation(fakeAnimation);
                flipper.showNext();
            }
        }
	}

    /**
     * this method is used for both 'back' button and 'back' gesture
     */
	private void prevMessage() {
        // prev message
        if (1 >= messageNumber) {
            // At message 1 or below only a toast is shown.
            Toast.makeText(MailMessageActivity.this, getResources().getString(R.string.first_message), Toast.LENGTH_SHORT).show();
        } else {
            messageNumber--;
            if (ftnSettings.msgTransition == FTNSettings.MSG_TRANSITION_NONE) {
                scrollView1.scrollTo(0, 0);
                loadCurrentMessage(fieldSet1);
            } else {
                // The backward path reverses the forward one: the previous message is loaded into
                // the hidden second page first, then slides in from the left, and
                // previousFirstAnimation's end listener copies it to the first page.
                scrollView2.scrollTo(0, 0);
                loadCurrentMessage(fieldSet2);
                // Under 6000 characters of raw text the flip starts at once; longer texts start it
                // 50 ms later through prevAnimTask with the same animations.
                if (ftnMessage.getText().length() < 6000) {
                    flipper.setInAnimation(previousFirstAnimation);
                    flipper.setOutAnimation(fakeAnimation);
                    flipper.showNext();
                } else {
                    animHandler.postDelayed(prevAnimTask, 50);
                }
            }
        }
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
		// Reached only after onResume registered this listener, which requires mAccel and
		// therefore a created swingDetector.
		this.swingDetector.onAccelerate(event);
	}

	@Override
	public void onSwingLeft() {
		// A left swing moves forward and a right swing moves back, matching the direction of a
		// leftward or rightward fling.
		nextMessage();
	}

	@Override
	public void onSwingRight() {
		prevMessage();
	}	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// Shows the up affordance; selecting it arrives in onOptionsItemSelected as
		// android.R.id.home.
		this.getActionBar().setHomeButtonEnabled(true);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    /**
     * shows alert dialog with an error message and button to dismiss it
     * @param title title
     * @param message message
     * @param finish if true then activity will be finished on exit
     */
    private void showErrorAndDismiss(String title, String message, final boolean finish) {
        // The dialog is not cancelable, so the user must press dismiss; when finish is true that
        // press closes the activity, which loadCurrentMessage uses for read errors.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (finish) {
                    MailMessageActivity.this.finish();
                }
            }
        });
        builder.create().show();
    }
}
