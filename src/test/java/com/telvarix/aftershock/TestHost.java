package com.telvarix.aftershock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The host's part for the tests: settings as PreferencesActivity writes them, and MailerService
 * created and registered for the bind intent that AfterShock and PreferencesActivity use.
 */
final class TestHost {
    static final String POINT = "2:5020/9999.1";
    static final String UPLINK = "2:5020/9999";
    static final String PASSWORD = "secret";

    private TestHost() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Valid settings with the storage at an arbitrary path; the caller may add more and commit. */
    static SharedPreferences.Editor settings(File storage) {
        return context().getSharedPreferences("settings", 0).edit()
                .putString("sysopName", "Test User")
                .putString("systemName", "Test Point")
                .putString("Location", "Test City")
                .putString("myAddr", POINT)
                .putString("uplinkFtnAddr", UPLINK)
                .putString("uplinkInetAddr", "127.0.0.1")
                .putString("uplinkPassword", PASSWORD)
                .putString("origin", "Test origin")
                .putString("storage", FTNSettings.STORAGE_TYPE_ARBITRARY)
                .putString("storagePath", storage.getAbsolutePath());
    }

    /** Creates the mailer as the host does and hands its binder to every bind of its intent. */
    static MailerService bindMailer() {
        MailerService service = Robolectric.buildService(MailerService.class).create().get();
        Intent intent = new Intent("com.telvarix.aftershock.MailerService").setPackage(context().getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context(), MailerService.class), service.onBind(intent));
        return service;
    }

    /** Runs what worker threads posted to the main thread (the mailer's log handler, broadcasts). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the working folders as the main screen does once settings pass. */
    static FTNSettings folders() {
        FTNSettings s = new FTNSettings(context());
        for (String path : new String[] {s.msgPath, s.netmailPath, s.badmailPath, s.dupemailPath,
                s.bundlesPath, s.outbound, s.inbound, s.inboundSecure, s.dbPath})
            new File(path).mkdirs();
        return s;
    }
}
