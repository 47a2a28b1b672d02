/*
 * Robolectric tests of the echo area list, the create-area dialog and the area settings screen.
 * The static helpers area, toss and read build and read Squish areas through BackendHelper,
 * outside the UI: open, readInfo, the operation, closeArea, then finish. The screens are then
 * checked against data written that way. setUp stores settings with the echo alarm on and prepares
 * the folders; s supplies msgPath and the uplink address that the assertions compare with.
 */
package com.telvarix.aftershock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Jobs 8-10: the echo area list, creating an area, and an area's settings. */
@RunWith(RobolectricTestRunner.class)
public class EchoAreasTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FTNSettings s;

    @Before
    public void setUp() throws Exception {
        // The alarm is stored as "1" so the first test can see the Echoes button marked and then
        // cleared.
        TestHost.settings(tmp.getRoot()).putString("echoAlarm", "1").commit();
        s = TestHost.folders();
    }

    // ---- helpers shared with EchoMessagesTest ----

    /** Creates an area with the calls EchoAreasActivity.doCreateArea makes. */
    static EchoArea area(String name) throws Exception {
        FTNSettings s = new FTNSettings(TestHost.context());
        // The area name is upper-cased and the file name lower-cased in msgPath: "local.chat"
        // gives name LOCAL.CHAT and file local.chat.sqd, the same result the dialog test expects
        // for " Local.Chat ".
        EchoArea a = new EchoArea(name.toUpperCase(), s.msgPath + '/' + name.toLowerCase() + ".sqd");
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.createArea(a);
        // Each helper ends with finish after closing the area, as MailAreasManager.rereadAreas
        // does after its loop.
        b.finish();
        return a;
    }

    /** Stores an incoming (unread) message with the BackendHelper calls the tosser makes. */
    static void toss(EchoArea a, String from, String to, String subj, String body) throws Exception {
        FTNSettings s = new FTNSettings(TestHost.context());
        Squish worker = new Squish(s);
        FTNMessage m = new FTNMessage();
        m.setFrom(from);
        m.setTo(to);
        FTNAddress addr = new FTNAddress();
        addr.parse("2:5020/1");
        m.setFromAddress(addr);
        m.setToAddress(s.uplinkAddress);
        m.getWrittenTime().setCurrent();
        m.getArrivedTime().setCurrent();
        m.formStrTime();
        // The hex of nanoTime makes each tossed message's MSGID distinct, even when one test
        // tosses several into one area.
        m.addKludge(new Kludge("MSGID", "2:5020/1 " + Long.toHexString(System.nanoTime())));
        m.addKludge(new Kludge("CHRS", "CP866 2"));
        // The CHRS kludge is in place before assignConvertor runs, and the subject and text are
        // encoded only after it.
        worker.getCpManager().assignConvertor(m);
        m.encodeSubj(subj);
        // FTN text uses CR line ends, so each "\n" becomes '\r'; the tearline and origin are
        // appended as in echomail.
        m.encodeText((body + "\n--- test\n * Origin: Far away (2:5020/1)\n").replace('\n', '\r'));
        BackendHelper b = new BackendHelper(worker, s, TestHost.context());
        // A fresh EchoArea is opened, so readInfo fills that copy and the caller's object keeps
        // its fields.
        b.openArea(new EchoArea(a.getName(), a.getPath()));
        b.readInfo();
        // The area is opened and its info read before the message is stored, the order the tosser
        // uses.
        b.storeNewMessage(m);
        b.closeArea();
        b.finish();
    }

    /** Reads an area back as the screens do: the info, then message n (0 = none). */
    static FTNMessage read(EchoArea a, int n) throws Exception {
        FTNSettings s = new FTNSettings(TestHost.context());
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.openArea(a);
        b.readInfo();
        FTNMessage m = null;
        if (n > 0) {
            m = new FTNMessage();
            // Message numbers start at 1. With n = 0 only readInfo runs, which fills a's
            // description, limit and uplink; the settings test reads its stored values back this
            // way.
            b.readMessage(m, n, true);
        }
        b.closeArea();
        b.finish();
        return m;
    }

    /** Polls a condition that a background task makes true, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;  // real time: the looper clock stands still
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            TestHost.idle();
        }
        // Asserting again after the loop reports a timeout here, rather than as a confusing
        // failure in a later check.
        assertTrue("background task did not finish", done.getAsBoolean());
    }

    static View row(ListView list, int pos) {
        // A null convertView makes the adapter bind a new row, so its texts come only from the
        // item at pos.
        return list.getAdapter().getView(pos, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- tests ----

    @Test
    public void areaListShowsUnreadTotalDescriptionAndClearsEchoAlarm() throws Exception {
        // Two areas: LOCAL.CHAT gets two messages; OTHER gets one and a description, to check each
        // row field.
        EchoArea chat = area("local.chat");
        EchoArea other = area("Other");
        toss(chat, "Alice", "All", "Hello", "First");
        toss(chat, "Bob", "All", "Again", "Second");
        toss(other, "Carol", "Sysop", "Hi", "Third");
        describe(other, "Other things");

        // the main screen marks the Echoes button while the echo alarm is on
        TestHost.bindMailer();
        ActivityController<AfterShock> main = Robolectric.buildActivity(AfterShock.class).setup();
        TestHost.idle();
        Button echoes = main.get().findViewById(R.id.echoes);
        // Index 2 of getCompoundDrawables is the right-hand drawable; it is present only while the
        // echo alarm is on.
        assertNotNull(echoes.getCompoundDrawables()[2]);
        assertTrue(echoes.performClick());
        Intent start = shadowOf(main.get()).getNextStartedActivity();
        // The main screen pauses while the areas screen clears the alarm; on resume it drops the
        // marker.
        main.pause();
        EchoAreasActivity act = Robolectric.buildActivity(EchoAreasActivity.class, start).setup().get();
        assertFalse(new FTNSettings(act).echoAlarm);
        main.resume();
        TestHost.idle();
        assertNull(echoes.getCompoundDrawables()[2]);

        ListView list = act.findViewById(R.id.areaslist);
        assertEquals(2, list.getAdapter().getCount());
        View r0 = row(list, 0), r1 = row(list, 1);
        assertEquals("LOCAL.CHAT", text(r0, R.id.areaName));
        // Both tossed messages are unread, so the counter shows 2 of 2 and the unread mark is
        // visible.
        assertEquals("2/2", text(r0, R.id.msgTotal));
        assertEquals(View.VISIBLE, r0.findViewById(R.id.unreadMark).getVisibility());
        assertEquals("OTHER", text(r1, R.id.areaName));
        assertEquals("1/1", text(r1, R.id.msgTotal));
        assertEquals("Other things", text(r1, R.id.areaDesc));

        // Clicking OTHER's row passes its path and name to MessagesActivity.
        list.performItemClick(r1, 1, 1);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(other.getPath(), next.getStringExtra("path"));
        assertEquals("OTHER", next.getStringExtra("name"));
    }

    @Test
    public void createAreaDialogMakesAreaAndOpensSettings() throws Exception {
        EchoAreasActivity act = Robolectric.buildActivity(EchoAreasActivity.class).setup().get();
        assertTrue(shadowOf(act).clickMenuItem(R.id.menu_new_area));
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.areaName);
        // Each bad name must keep the dialog open and set the field error to the string named in
        // the second column, which is looked up with getIdentifier. The cases are empty, a space,
        // a leading digit, a double dot and a trailing dot.
        String[][] bad = {{"", "empty_area_name"}, {"my area", "badchars_area_name"}, {"1st", "badformat_area_name"},
                {"a..b", "badformat_area_name"}, {"ab.", "badformat_area_name"}};
        for (String[] b : bad) {
            name.setText(b[0]);
            d.findViewById(R.id.okButton).performClick();
            assertTrue(b[0], d.isShowing());
            int id = act.getResources().getIdentifier(b[1], "string", act.getPackageName());
            assertEquals(b[0], act.getString(id), String.valueOf(name.getError()));
        }
        // A rejected name starts no activity.
        assertNull(shadowOf(act).getNextStartedActivity());

        // The surrounding spaces are trimmed; the area and file names are cased as in area().
        name.setText(" Local.Chat ");
        d.findViewById(R.id.okButton).performClick();
        assertFalse(d.isShowing());
        File sqd = new File(s.msgPath, "local.chat.sqd");
        assertTrue(sqd.isFile());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(AreaSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sqd.getPath(), next.getStringExtra("path"));
        assertEquals("LOCAL.CHAT", next.getStringExtra("name"));
        ListView list = act.findViewById(R.id.areaslist);
        assertEquals(1, list.getAdapter().getCount());
        // An empty area shows "0" alone, not a pair such as "2/2".
        assertEquals("0", text(row(list, 0), R.id.msgTotal));
        AreaSettingsActivity settings = Robolectric.buildActivity(AreaSettingsActivity.class, next).setup().get();
        // A new area has no description, so its summary is the "missing" text.
        assertEquals(settings.getString(R.string.area_descr_missing),
                settings.findPreference("areaDescription").getSummary().toString());

        // the same name again is refused with an error dialog and the area is kept
        shadowOf(act).clickMenuItem(R.id.menu_new_area);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.areaName)).setText("LOCAL.CHAT");
        // "LOCAL.CHAT" differs from " Local.Chat " only in case and spaces, yet it maps to the
        // same file and is refused with the exists alert.
        d.findViewById(R.id.okButton).performClick();
        assertEquals(act.getString(R.string.area_already_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void areaSettingsStoreDescriptionUplinkAndLimit() throws Exception {
        EchoArea chat = area("local.chat");
        // The settings screen is reached through the messages screen's menu, so its intent carries
        // the same path and name extras.
        Intent i = new Intent(TestHost.context(), MessagesActivity.class)
                .putExtra("path", chat.getPath()).putExtra("name", chat.getName());
        MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class, i).setup().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_area_settings));
        Intent next = shadowOf(list).getNextStartedActivity();
        AreaSettingsActivity act = Robolectric.buildActivity(AreaSettingsActivity.class, next).setup().get();
        EditTextPreference max = (EditTextPreference) act.findPreference("maxMessagesNumber");
        EditTextPreference desc = (EditTextPreference) act.findPreference("areaDescription");
        ListPreference uplink = (ListPreference) act.findPreference("areaUplink");
        assertEquals(act.getString(R.string.area_no_uplink), uplink.getSummary().toString());
        // Entered values are trimmed for the summaries; the uplink value "0" selects the
        // configured uplink, whose address becomes the summary.
        change(max, " 50 ");
        change(desc, " Local chat ");
        change(uplink, "0");
        assertEquals("50", max.getSummary().toString());
        assertEquals("Local chat", desc.getSummary().toString());
        assertEquals(s.uplinkAddress.toString(), uplink.getSummary().toString());

        EchoArea back = new EchoArea(chat.getName(), chat.getPath());
        // Reading into a fresh area shows that the limit, description and uplink were written to
        // the area, not only to the screen.
        read(back, 0);
        assertEquals(50, back.getMaxMessages());
        assertEquals("Local chat", back.getDescription());
        assertTrue(back.getUplink().isEqualTo(s.uplinkAddress));

        // a fresh screen shows the stored values; "-" and an empty limit clear them again
        act = Robolectric.buildActivity(AreaSettingsActivity.class, next).setup().get();
        max = (EditTextPreference) act.findPreference("maxMessagesNumber");
        uplink = (ListPreference) act.findPreference("areaUplink");
        assertEquals("50", max.getText());
        assertEquals("0", uplink.getValue());
        assertEquals("Local chat", ((EditTextPreference) act.findPreference("areaDescription")).getText());
        // An empty limit stores 0 and shows the unlimited text; "-" clears the uplink to null.
        change(max, "");
        change(uplink, "-");
        assertEquals(act.getString(R.string.area_msgs_umlimited), max.getSummary().toString());
        back = new EchoArea(chat.getName(), chat.getPath());
        read(back, 0);
        assertEquals(0, back.getMaxMessages());
        assertNull(back.getUplink());
    }

    @Test
    public void missingMessageFolderShowsErrorAndEmptyList() {
        // File.delete removes a directory only when it is empty, so this also checks that setUp
        // left msgPath empty.
        assertTrue(new File(s.msgPath).delete());
        EchoAreasActivity act = Robolectric.buildActivity(EchoAreasActivity.class).setup().get();
        assertEquals(0, ((ListView) act.findViewById(R.id.areaslist)).getAdapter().getCount());
        // The toast starts with the area_open_err text and ": ", the same form MailActivity uses.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(act.getString(R.string.area_open_err) + ": "));
    }

    /** What the preference dialog does on OK: the change listener gets the entered value. */
    private static void change(Preference p, String value) {
        // The listener is called directly instead of through the dialog; it must return true,
        // which accepts the value.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
    }

    /** Sets a description with the calls AreaSettingsActivity makes. */
    private static void describe(EchoArea a, String d) throws Exception {
        FTNSettings s = new FTNSettings(TestHost.context());
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.openArea(a);
        // Unlike toss and read, no readInfo runs here; reopen comes between openArea and the
        // description write.
        b.reopen();
        b.setAreaDescription(d);
        b.closeArea();
        b.finish();
    }
}
