/*
 * Loads the application's saved preferences into public fields and derives storage paths from
 * them. The constructor reads everything through retrieveSettings, so every instance, including
 * each one getInstance returns, reflects the stored values at the time it was built. The storage
 * type picks a base directory, setBasePath derives the mail, file and database paths from it, and
 * the storage flags record whether that location can be written. The alarm flags can be re-read
 * alone with retrieveNotificators, and their setters write them back at once.
 */
package com.telvarix.aftershock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class FTNSettings {
	public final static String STORAGE_TYPE_INTERNAL="int";
	public final static String STORAGE_TYPE_EXTERNAL="ext";
	public final static String STORAGE_TYPE_ARBITRARY="arb";
	/**
	 * retrieveSettings handles any stored value other than the internal or external type as the
	 * arbitrary type.
	 */
	public final static String STORAGE_TYPE_DEFAULT=STORAGE_TYPE_EXTERNAL;
	
	/**
	 * Used only when the arbitrary type has no stored path. retrieveSettings checks that the
	 * parent directory exists, not the FidoNet directory itself.
	 */
	public final static String DEFAULT_ARBITRARY_PATH1="/mnt/sdcard2/FidoNet";
	public final static String DEFAULT_ARBITRARY_PATH2="/mnt/sdcard/FidoNet";
	/**
	 * Default for both the uplink port and the incoming port.
	 */
	public final static int DEFAULT_BINKP_PORT=24554; 
	
	public final static int MSG_TRANSITION_NONE=0;
	public final static int MSG_TRANSITION_SLIDE=1;
	public final static int MSG_SLIDE_TIME=400;
	
	public ArrayList<FTNAddress> systemAddresses=new ArrayList<FTNAddress>();
	public FTNAddress uplinkAddress;
	public String systemAddressesText;
	public String uplinkAddressText;
	/**
	 * True when uplinkAddressText did not parse.
	 */
	public boolean uplinkAddressBad;
	public String uplinkPassword;
	public String uplinkInetAddress;
	public int uplinkInetPort;
	public boolean allowIncomingCalls;
	public int incomingInetPort;
	public String sysopName;
	public String systemName;
	public String Location;
	public String nodelistAttrs;
	public String origin;
	public String tearLine;
	public String signature;
	public int quotingMethod;
	public String newMsgHeader;
	public String replyMsgHeader;
	public boolean replaceRussianN;
	public boolean displayKludges;
	public String version;
	public String hrVersion;
	public int msgFontSize;
	public String storageType;
	public String msgPath;
	public String netmailPath;
	public String badmailPath;
	public String dupemailPath;
	public String bundlesPath;
	public String dbPath;
	public String outbound;
	public String inbound;
	public String inboundSecure;
	public int defaultMessagesMaximum;
	public boolean mailAlarm;
	public boolean echoAlarm;
	public boolean useFixedFont;
	public int msgTransition;
	public boolean swingToNavigate;
	public String codepage;
	
	// Storage state
	public boolean externalStorageAvailable;
	/**
	 * Set to true at the start of each retrieveSettings call. It is cleared for read-only or
	 * missing external media, or for an arbitrary path that is absent or not writable; internal
	 * storage leaves it true.
	 */
	public boolean storageWriteable;
	
	
	private Context context;
	
	FTNSettings(Context context) {
		this.context=context;
		retrieveSettings();
	}
	/**
	 * A fresh read of the saved settings, so it follows changes such as a storage move.
	 */
	public static FTNSettings getInstance() {
		return new FTNSettings(Application.getInstance());
	}
	public void retrieveSettings() {
		// All keys live in the private preferences file named settings, which the alarm setters
		// also write to.
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		uplinkInetAddress=settings.getString("uplinkInetAddr", "");
		sysopName=settings.getString("sysopName", "");
		Location=settings.getString("Location", "");
		systemName=settings.getString("systemName", "");
		nodelistAttrs=settings.getString("nodelistAttrs", "");
		uplinkAddress=new FTNAddress();
		
		uplinkInetPort=settings.getInt("uplinkInetPort",DEFAULT_BINKP_PORT); 
		uplinkPassword=settings.getString("uplinkPassword", "");

		systemAddressesText=settings.getString("myAddr", "");
		// Flags are stored in mixed forms: this one and several others as int 1/0, the alarm flags
		// as strings "1"/"0", and font size and message maximum as numeric strings.
		allowIncomingCalls=settings.getInt("allowIncomingCalls", 0) == 1;
		incomingInetPort=settings.getInt("incomingInetPort",DEFAULT_BINKP_PORT); 
		origin=settings.getString("origin", "");
		tearLine=settings.getString("tearLine", "");
		msgFontSize= Integer.valueOf(settings.getString("msgFontSize", "14"));
		storageType= settings.getString("storage", STORAGE_TYPE_DEFAULT);
		defaultMessagesMaximum=0;
		// A missing key yields 300 and an empty string leaves the maximum at 0. Any other
		// non-numeric text makes Integer.valueOf throw NumberFormatException.
		String defaultMessagesMaximumVal = settings.getString("maxMsgNo","300");
		if (defaultMessagesMaximumVal.length()>0) {
			defaultMessagesMaximum=Integer.valueOf(defaultMessagesMaximumVal);
		}
		replaceRussianN = settings.getInt("replacen", 1) == 1;
		displayKludges = settings.getInt("kludges", 0) == 1;
		quotingMethod=settings.getInt("quotingMethod", FTNMessage.QUOTING_PARAGRAPH);
		signature=settings.getString("signature", "");
		newMsgHeader=settings.getString("newmsghead", "");
		replyMsgHeader=settings.getString("replymsghead", "");
		mailAlarm=settings.getString("mailAlarm", "0").equals("1");
		echoAlarm=settings.getString("echoAlarm", "0").equals("1");
		useFixedFont=settings.getInt("useFixedFont", 0)==1;
		msgTransition=settings.getInt("msgTransition", MSG_TRANSITION_SLIDE);
		swingToNavigate=settings.getInt("swingToNavigate", 0)==1;
		codepage=settings.getString("codepage", "not_set");
		// Dynamic settings
		String state = Environment.getExternalStorageState();
		// Reset before the branches because only some of them clear it.
		storageWriteable=true;
		if (storageType.equals(STORAGE_TYPE_EXTERNAL)) { 
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				storageWriteable=true;
				externalStorageAvailable=true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				externalStorageAvailable=true;
				storageWriteable=false;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need
				//  to know is we can neither read nor write
				storageWriteable=false;
				externalStorageAvailable=false;
			}
			// When the media is unavailable no base path is set, so the path fields keep their
			// previous values, which are null on a fresh instance.
			if (externalStorageAvailable) { 
				setBasePath(context.getExternalFilesDir(null).toString());
			}
		} else if (storageType.equals(STORAGE_TYPE_INTERNAL)) {
			setBasePath(context.getFilesDir().toString());
		} else { // arb
			// Fallback order: the stored path, then the first default whose parent directory
			// exists, then the empty string, which makes every derived path start with the
			// separator.
			String arbitraryStoragePath=settings.getString("storagePath",null);
			if (arbitraryStoragePath == null) {
				File chk = new File(DEFAULT_ARBITRARY_PATH1);
				if (chk.getParentFile().exists() && chk.getParentFile().isDirectory()) {
					arbitraryStoragePath = DEFAULT_ARBITRARY_PATH1; 
				} else {
					chk=new File(DEFAULT_ARBITRARY_PATH2);
					if (chk.getParentFile().exists() && chk.getParentFile().isDirectory()) {
						arbitraryStoragePath = DEFAULT_ARBITRARY_PATH2;
					} else {
						arbitraryStoragePath = "";
					}
				}
			}
			setBasePath(arbitraryStoragePath);
			File chkStorage=new File(arbitraryStoragePath);
			// Writability is checked on the base directory only, not on the subdirectories
			// setBasePath names.
			if (!chkStorage.exists()||!chkStorage.canWrite()) {
				storageWriteable=false;
			}
		}
		try {
			// On bad text the list is emptied rather than left partly filled.
			FTNAddress.parseList(systemAddresses, systemAddressesText);
		} catch (IllegalArgumentException e) { systemAddresses.clear(); }
		uplinkAddressText=settings.getString("uplinkFtnAddr", "");
		try {
			uplinkAddress.parse(uplinkAddressText);
			uplinkAddressBad=false;
			
		} catch (IllegalArgumentException e) { uplinkAddressBad=true;}
		
		// Stays "unknown" if the package lookup fails.
		String versionName="unknown";
		String osName="Android";
		try {
			PackageInfo pInfo =
				     context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName; 
		} catch (PackageManager.NameNotFoundException e) { }
		// The two templates get the same values in opposite order: version passes version name
		// then OS name, and hrVersion passes OS name then version name. Each template must expect
		// its own order.
		version=String.format(context.getResources().getString(R.string.app_version_text), versionName, osName);
		hrVersion=String.format(context.getResources().getString(R.string.app_version_htext), osName, versionName);
	}
	/**
	 * Refreshes only the two alarm flags, for callers that need them current without re-reading
	 * the storage settings.
	 */
	public void retrieveNotificators() {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		mailAlarm=settings.getString("mailAlarm", "0").equals("1");
		echoAlarm=settings.getString("echoAlarm", "0").equals("1");
	}
	/**
	 * Appends fixed subdirectory names to basePath and creates or checks nothing. For example,
	 * "/data/x" gives outbound "/data/x/outbound" where the separator is "/".
	 */
	public void setBasePath(String basePath) {
		outbound = basePath + File.separator + "outbound";
		inbound = basePath + File.separator + "files";
		inboundSecure = basePath + File.separator + "files.pro";
		msgPath = basePath + File.separator + "msg";
		netmailPath = basePath + File.separator + "netmail";
		badmailPath = basePath + File.separator + "badmail";
		dupemailPath = basePath + File.separator + "dupemail";
		bundlesPath = basePath + File.separator + "bundles";
		dbPath = basePath + File.separator + "database";
	}
	public void setMailAlarm(boolean value) {
		// Writes only on change. commit stores synchronously, and the value is saved as the string
		// "1" or "0", the same form retrieveSettings and retrieveNotificators read back.
		if (mailAlarm!=value) {
			// In this case we will store this settings right away
			SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("mailAlarm", value ? "1" : "0");
			editor.commit();
			mailAlarm=value;
		}
	}
	public void setEchoAlarm(boolean value) {
		// Same pattern as setMailAlarm, for the echo alarm key.
		if (echoAlarm!=value) {
			// In this case we will store this settings right away
			SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("echoAlarm", value ? "1" : "0");
			editor.commit();
			echoAlarm=value;
		}
	}
}
