/*
 * Tests for the settings screen that is opened from the main screen's menu. They check that
 * preference changes are saved and reach the mailer, and that an arbitrary storage path moves the
 * files, keeps them after a failed move, or is only switched to. The setup writes valid settings
 * with storage in a temporary folder and binds the mailer. It then starts the main screen and
 * launches the settings screen from the intent its Settings item fired. The helpers invoke the
 * same preference callbacks the framework would. Storage moves and the incoming listener work on
 * other threads and post back to the main looper, so results are polled with await.
 */
package com.telvarix.aftershock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 2 (settings) and 3 (storage), started from the main screen's Settings menu item. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File oldStorage;
    private SharedPreferences settings;
    private AfterShock main;
    private PreferencesActivity prefs;

    @Before
    public void openSettings() throws Exception {
        // Each test gets a fresh storage folder under the rule's root. useFixedFont starts at 1 so
        // that the single click in the first test turns it off.
        oldStorage = tmp.newFolder("old");
        TestHost.settings(oldStorage).putInt("useFixedFont", 1).commit();
        settings = TestHost.context().getSharedPreferences("settings", 0);
        // The mailer is registered before the main screen is built, so that screen's bind request
        // finds it.
        TestHost.bindMailer();
        main = Robolectric.buildActivity(AfterShock.class).setup().get();
        TestHost.idle();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen is built from the intent the menu click actually started, so it gets
        // whatever extras the main screen puts in it.
        prefs = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        TestHost.idle();
    }

    /** What the framework does when the user accepts a new value in the preference's editor. */
    private boolean change(String key, Object value) {
        Preference p = prefs.getPreferenceScreen().findPreference(key);
        // callChangeListener only runs the screen's listener and returns its verdict. The value is
        // stored only if that listener saves it, and the first test checks that it does.
        return ReflectionHelpers.callInstanceMethod(Preference.class, p, "callChangeListener",
                ClassParameter.from(Object.class, value));
    }

    /** A tap on a check box. */
    private void click(String key) {
        // TwoStatePreference.onClick flips the checked state, and only when the change listener
        // accepts the new value.
        ReflectionHelpers.callInstanceMethod(TwoStatePreference.class, prefs.getPreferenceScreen().findPreference(key),
                "onClick");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls for at most 20 seconds, every 50 ms, running main-looper tasks on each pass. A
        // timeout does not fail here; the assertion after the call reports it.
        for (long end = System.currentTimeMillis() + 20000; !done.call() && System.currentTimeMillis() < end;
                Thread.sleep(50))
            TestHost.idle();
        // The final idle delivers anything posted between the last check and the return.
        TestHost.idle();
    }

    /** Storage: arbitrary path, the path typed in the dialog, OK, then the answer to "move the files?". */
    private void choosePath(File path, int answer) {
        // Picking the arbitrary storage type is what opens the path dialog.
        change("storage", FTNSettings.STORAGE_TYPE_ARBITRARY);
        Dialog pathDialog = ShadowDialog.getLatestDialog();
        ((EditText) pathDialog.findViewById(R.id.storagePath)).setText(path.getPath());
        pathDialog.findViewById(R.id.okButton).performClick();
        // BUTTON_POSITIVE answers that the files should be moved, and BUTTON_NEGATIVE switches the
        // path without moving them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        TestHost.idle();
    }

    private String console() {
        // The mailer's log lines end up in this view, which is how the tests see the listener
        // start and stop.
        return ((TextView) main.findViewById(R.id.logConsole)).getText().toString();
    }

    @Test
    public void changesAreSavedUnderStoredNamesAndReachTheMailer() throws Exception {
        assertTrue(change("location", "New Town"));
        assertTrue(change("maxMessagesNumber", "50"));
        click("replaceRussianN");
        click("useFixedFont");
        FTNSettings read = new FTNSettings(prefs);
        assertEquals("New Town", read.Location);
        assertEquals(50, read.defaultMessagesMaximum);
        assertFalse(read.replaceRussianN);
        // useFixedFont was 1 before the click, so a false result shows the click was saved.
        assertFalse(read.useFixedFont);

        int port;
        // Port 0 makes the system pick a free port. The socket is closed before the mailer is told
        // to listen on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // For example, port 40123 gives the listening text followed by "(40123)".
        final String listening = main.getString(R.string.incoming_listening) + "(" + port + ")";
        final String stopped = main.getString(R.string.incoming_shutdown);
        change("incomingInetPort", String.valueOf(port));
        click("allowIncomingCalls");
        // The switch is stored as the int 1, not as a boolean.
        assertEquals(1, settings.getInt("allowIncomingCalls", 0));
        await(() -> console().contains(listening));
        assertTrue(console(), console().contains(listening));
        click("allowIncomingCalls");
        // The stop message has to appear after the listening line. Searching from that line's
        // index rules out an earlier stop message.
        await(() -> console().indexOf(stopped, console().indexOf(listening)) > 0);
        assertTrue(console(), console().indexOf(stopped, console().indexOf(listening)) > 0);
    }

    @Test
    public void arbitraryPathChosenInDialogMovesTheFiles() throws Exception {
        // The packet sits in a subfolder, so the move has to recreate nested folders.
        File packet = new File(oldStorage, "outbound/0001.pkt");
        packet.getParentFile().mkdirs();
        Files.write(packet.toPath(), "packet".getBytes(StandardCharsets.US_ASCII));
        final File newStorage = new File(tmp.getRoot(), "new");

        choosePath(newStorage, AlertDialog.BUTTON_POSITIVE);
        // storagePath changes only once the move has finished, so it serves as the completion
        // signal.
        await(() -> newStorage.getPath().equals(settings.getString("storagePath", null)));

        assertEquals(newStorage.getPath(), settings.getString("storagePath", null));
        assertEquals(FTNSettings.STORAGE_TYPE_ARBITRARY, settings.getString("storage", null));
        assertEquals("packet", new String(Files.readAllBytes(new File(newStorage, "outbound/0001.pkt").toPath()),
                StandardCharsets.US_ASCII));
        assertFalse(packet.exists());
        // The path dialog is closed after a successful move.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void largeMoveReportsPercentagesUpToHundred() throws Exception {
        for (String name : new String[] {"a", "b", "c"})
            try (RandomAccessFile f = new RandomAccessFile(new File(oldStorage, name), "rw")) {
                // Three 10 MiB (10,485,760-byte) files, 30 MiB in all, make the move long enough
                // to send progress.
                f.setLength(10 << 20);
            }
        // A pipe in a folder is copied after the 30 MB at the top; it gives its byte only after
        // more than the progress interval, so a percentage is sent with all 30 MB counted.
        File pipe = new File(oldStorage, "z/pipe");
        pipe.getParentFile().mkdirs();
        // mkfifo has to exist on the host and return exit code 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Thread writer = new Thread(() -> {
            try (FileOutputStream w = new FileOutputStream(pipe)) {
                // The writer blocks until the copier opens the pipe, then holds back its byte past
                // the progress interval.
                Thread.sleep(MailerService.PROGRESS_UPDATE_INTERVAL + 100);
                w.write(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon thread, the writer cannot keep the JVM alive if the pipe is never opened.
        writer.setDaemon(true);
        writer.start();
        List<Integer> progress = new ArrayList<>();
        TestHost.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only task 3, the storage job, is counted; other mailer broadcasts are ignored.
                if (i.getIntExtra("task", 0) == 3)
                    progress.add(i.getIntExtra("progress", -1));
            }
        }, new IntentFilter("com.telvarix.aftershock.MAILER"));
        final File newStorage = new File(tmp.getRoot(), "new");

        choosePath(newStorage, AlertDialog.BUTTON_POSITIVE);
        await(() -> newStorage.getPath().equals(settings.getString("storagePath", null)));
        // The last large file arrived at full length.
        assertEquals(10 << 20, new File(newStorage, "c").length());
        assertFalse(progress.isEmpty());
        for (int p : progress)
            assertTrue(progress.toString(), p >= 0 && p <= 100);
        // The last report must be near completion: 30 MiB out of 30 MiB plus one byte is just
        // under 100 percent, so 99 is accepted.
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 99);
    }

    @Test
    public void failedMoveKeepsTheStorageAndTargetAndNoSwitchesWithoutMoving() throws Exception {
        File packet = new File(oldStorage, "outbound/0001.pkt");
        packet.getParentFile().mkdirs();
        packet.createNewFile();
        new File(oldStorage, "readme.txt").createNewFile();
        // a file stands where the outbound folder has to go
        File target = tmp.newFolder("target");
        // A plain file named outbound blocks creating the outbound folder, which forces the move
        // to fail partway.
        new File(target, "outbound").createNewFile();
        choosePath(target, AlertDialog.BUTTON_POSITIVE);
        // Waits for the error dialog, which appears once the failed move has been undone.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.storage_relocation_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(oldStorage.getPath(), settings.getString("storagePath", null));
        assertTrue(packet.exists());
        // the copies made before the failure are removed, and the failure is logged
        assertArrayEquals(new String[] {"outbound"}, target.list());
        assertTrue(new File(target, "outbound").isFile());
        assertTrue(console(), console().contains(main.getString(R.string.storage_relocation_error) + ": "));

        File other = new File(tmp.getRoot(), "other");
        // Declining the move keeps the old files where they are but still saves the new path, and
        // the new folder is not created.
        choosePath(other, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(other.getPath(), settings.getString("storagePath", null));
        assertTrue(packet.exists());
        assertFalse(other.exists());
    }
}
