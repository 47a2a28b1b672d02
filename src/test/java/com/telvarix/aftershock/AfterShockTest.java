/*
 * Robolectric tests of the main screen. start() binds the mailer, runs the activity through setup
 * and idles the looper; tests then read the log console and the enabled state of the five buttons.
 * Settings are written into a temporary folder before each start, so the tests cover startup
 * logging, folder creation, the message for each bad setting, the buttons around a toss-in task,
 * and receiver registration across recreate and destroy.
 */
package com.telvarix.aftershock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Job 1 (the start of the main screen) and the buttons that toss in brings back. */
@RunWith(RobolectricTestRunner.class)
public class AfterShockTest {
    /**
     * The tests expect these five buttons to be enabled or disabled together.
     */
    private static final int[] BUTTONS = {R.id.mail, R.id.echoes, R.id.tossIn, R.id.tossOut, R.id.uplink};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The main screen as Android starts it, with the mailer bound. */
    private static AfterShock start() {
        TestHost.bindMailer();
        AfterShock main = Robolectric.buildActivity(AfterShock.class).setup().get();
        TestHost.idle();
        return main;
    }

    private static String console(AfterShock main) {
        return ((TextView) main.findViewById(R.id.logConsole)).getText().toString();
    }

    private static String line(int id) {
        // Console lines end in "\n", so appending it makes endsWith match a whole last line, not a
        // tail of one.
        return TestHost.context().getString(id) + "\n";
    }

    private static void assertButtons(AfterShock main, boolean on) {
        // The resource entry name is the assertion message, so a failure names the button.
        for (int id : BUTTONS)
            assertEquals(main.getResources().getResourceEntryName(id), on, main.findViewById(id).isEnabled());
    }

    @Test
    public void emptySettingsLogTheNameAndKeepButtonsOff() {
        AfterShock main = start();
        // With no settings stored, the version line is still logged, and the missing sysop name is
        // the last line.
        assertTrue(console(main), console(main).contains(new FTNSettings(main).hrVersion + "\n"));
        assertTrue(console(main), console(main).endsWith(line(R.string.empty_your_name)));
        assertButtons(main, false);
    }

    @Test
    public void validSettingsEnableButtonsAndMakeFolders() {
        // The settings TestHost writes with no overrides are taken as valid here. The folder list
        // checks that each working directory exists under the temporary root after startup.
        TestHost.settings(tmp.getRoot()).commit();
        AfterShock main = start();
        assertButtons(main, true);
        for (String dir : new String[] {"msg", "netmail", "badmail", "dupemail", "bundles", "outbound", "files",
                "files.pro", "database"})
            assertTrue(dir, new File(tmp.getRoot(), dir).isDirectory());
    }

    @Test
    public void eachBadSettingLogsItsLine() {
        // Each case changes one key of the otherwise valid settings; the third column is the
        // string expected as the last console line. Addresses are tested both empty and malformed,
        // and the origin is built as 57 'o' chars, which is already too long.
        Object[][] cases = {
                {"sysopName", "Иван", R.string.bad_your_name},
                {"systemName", "", R.string.system_name_empty},
                {"myAddr", "2:5020", R.string.system_addresses_malformed},
                {"myAddr", "", R.string.system_addresses_empty},
                {"nodelistAttrs", "CM IBN", R.string.nodelist_attrs_bad},
                {"uplinkFtnAddr", "uplink", R.string.uplink_address_malformed},
                {"uplinkFtnAddr", "", R.string.uplink_address_empty},
                {"uplinkInetAddr", "", R.string.empty_node_inet},
                {"origin", new String(new char[57]).replace('\0', 'o'), R.string.origin_toolong}};
        for (Object[] c : cases) {
            // Clearing the stored settings first keeps one case's override from reaching the next.
            TestHost.context().getSharedPreferences("settings", 0).edit().clear().commit();
            TestHost.settings(tmp.getRoot()).putString((String) c[0], (String) c[1]).commit();
            AfterShock main = start();
            assertTrue(c[0] + ": " + console(main), console(main).endsWith(line((Integer) c[2])));
            assertButtons(main, false);
        }
    }

    @Test
    public void tossInSwitchesButtonsOffUntilTaskCompleted() throws InterruptedException {
        TestHost.settings(tmp.getRoot()).commit();
        AfterShock main = start();
        // Right after the click, every button is off while the task runs.
        main.findViewById(R.id.tossIn).performClick();
        assertButtons(main, false);
        // Waits up to 20 s of real time in 50 ms steps, running the looper each time, until tossIn
        // is enabled again.
        for (long end = System.currentTimeMillis() + 20000; !main.findViewById(R.id.tossIn).isEnabled()
                && System.currentTimeMillis() < end; Thread.sleep(50))
            TestHost.idle();
        assertButtons(main, true);
        assertTrue(console(main), console(main).contains(line(R.string.intoss_success)));
    }

    @Test
    public void taskEndKeepsButtonsOffWhenStorageTurnedReadOnly() throws InterruptedException {
        // Storage is mounted writable at startup so the buttons come on, then made read-only
        // before the toss, so the task fails on the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.settings(tmp.getRoot()).putString("storage", FTNSettings.STORAGE_TYPE_EXTERNAL).commit();
        AfterShock main = start();
        assertButtons(main, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        main.findViewById(R.id.tossIn).performClick();
        for (long end = System.currentTimeMillis() + 20000; !console(main).contains(line(R.string.intoss_failed))
                && System.currentTimeMillis() < end; Thread.sleep(50))
            TestHost.idle();
        assertTrue(console(main), console(main).contains(line(R.string.ext_storage_ro)));
        // After the failed task, the storage error keeps the buttons off.
        assertButtons(main, false);
    }

    @Test
    public void recreatedAndDestroyedScreensLeaveNoReceiver() {
        TestHost.bindMailer();
        ActivityController<AfterShock> c = Robolectric.buildActivity(AfterShock.class).setup();
        // The intent is only a key for asking which receivers listen for the broadcast action.
        Intent task = new Intent(AfterShock.BROADCAST_ACTION);
        c.recreate();
        // After recreate, exactly one receiver is left, so the old instance removed its own when
        // the new one registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(task).size());
        c.pause().stop().destroy();
        // Destroying the screen leaves no receiver for the action.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(task).size());
    }
}
