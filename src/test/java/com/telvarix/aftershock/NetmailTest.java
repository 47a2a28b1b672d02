/*
 * Drives the netmail screens under Robolectric, following the taps a user makes: the main screen's
 * Mail button, the mail area list, the netmail list, one message, and the editors it opens. setUp
 * stores two unread messages in NetMail and one in BadMail with the real SDM backend. Each open
 * helper builds the next activity from the Intent the previous one started, so a wrong target
 * fails early. Results are checked on screen and by reading the .msg files back with a fresh SDM.
 */
package com.telvarix.aftershock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Netmail screens from the Mail button on: the mail area list, the netmail list, reading a
 * message (kludges, export, reply, forward to an echo area, delete) and writing netmail. The
 * incoming messages are stored by the real SDM backend as the tosser stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetmailTest {
    /**
     * A fresh root per test, so NetMail always starts as 1.msg and 2.msg.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FTNSettings s;

    @Before
    public void setUp() throws Exception {
        // mailAlarm starts at "1"; opening the area list must reset it to "0".
        TestHost.settings(tmp.getRoot()).putString("mailAlarm", "1").commit();
        s = TestHost.folders();
        // Stored in order as 1.msg "Hello point" and 2.msg "Second". Second has no MSGID and no
        // FMPT/TOPT, and the delete test relies on both.
        store("NetMail", s.netmailPath, incoming("Hello point", "12345678"),
                message("Second", "1:2320/105", "2:5020/9999", new Kludge("INTL", "2:5020/9999 1:2320/105")));
        store("BadMail", s.badmailPath, incoming("Lost", "1234567a"));
    }

    /** Stores messages in an SDM area the way Tosser does: through BackendHelper. */
    private void store(String name, String path, FTNMessage... msgs) throws Exception {
        // Each call appends to what is already in the folder, so the delete test's extra store
        // becomes message 3.
        BackendHelper b = new BackendHelper(new SDM(), s, TestHost.context());
        b.openArea(new SDMArea(name, path));
        b.readInfo();
        for (FTNMessage m : msgs)
            b.storeNewMessage(m);
        b.closeArea();
        b.finish();
    }

    /** Unread netmail from 2:5020/100.7 to the point. */
    private static FTNMessage incoming(String subj, String msgid) {
        // The INTL kludge names the destination node first and then the origin node; FMPT 7 and
        // TOPT 1 add the points, which gives the 2:5020/100.7 and 2:5020/9999.1 shown when
        // reading.
        return message(subj, "2:5020/100.7", TestHost.POINT, new Kludge("INTL", "2:5020/9999 2:5020/100"),
                new Kludge("FMPT", "7"), new Kludge("TOPT", "1"), new Kludge("MSGID", "2:5020/100.7 " + msgid));
    }

    /** Unread netmail from Remote Sysop; zones and the to-point travel only in the kludges. */
    private static FTNMessage message(String subj, String from, String to, Kludge... kludges) {
        FTNMessage m = new FTNMessage();
        m.setFrom("Remote Sysop");
        m.setTo("Test User");
        m.setSubject(subj);
        m.getFromAddress().parse(from);
        m.getToAddress().parse(to);
        for (Kludge k : kludges)
            m.addKludge(k);
        m.getWrittenTime().setCurrent();
        m.getArrivedTime().setCurrent();
        m.formStrTime();
        // The text is set raw, without a CHRS kludge or a converter, as plain ASCII with CR line
        // ends.
        m.setText("Line one\rLine two\r--- test\r * Origin: far away (2:5020/100.7)\r");
        return m;
    }

    /** Reads message number n of an SDM area back from disk with the real backend. */
    private static FTNMessage readBack(String path, int n) throws Exception {
        SDM sdm = new SDM();
        sdm.openArea(new SDMArea("x", path));
        sdm.readInfo();
        FTNMessage m = new FTNMessage();
        sdm.readMessage(m, n, true);
        return m;
    }

    private static int count(String path) {
        // Only names ending in .msg are counted, so any other file in the folder is ignored.
        return new File(path).list((d, name) -> name.endsWith(".msg")).length;
    }

    private static void clickRow(ListView list, int pos) {
        // The row view comes from the adapter and is passed to performItemClick with its position
        // and id, as a tap would deliver them.
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    private static Intent next(Activity a) {
        // Each call takes the next recorded Intent off the queue; if nothing was started, the test
        // fails here.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void menu(Activity a, int id) {
        // A RoboMenuItem with only the id reaches onOptionsItemSelected directly, without
        // inflating the menu.
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Mail button on the main screen -> MailActivity. */
    private MailActivity openMailAreas() {
        TestHost.bindMailer();
        AfterShock main = Robolectric.buildActivity(AfterShock.class).setup().get();
        TestHost.idle();
        main.findViewById(R.id.mail).performClick();
        Intent i = next(main);
        assertEquals(MailActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MailActivity.class, i).setup().get();
    }

    /**
     * Joins name and total, e.g. "NetMail 2/2" for unread/total; the empty Dupes area shows only
     * "0".
     */
    private static String areaRow(MailActivity a, int pos) {
        ListView list = a.findViewById(R.id.areaslist);
        View row = list.getAdapter().getView(pos, null, list);
        return ((TextView) row.findViewById(R.id.areaName)).getText() + " "
                + ((TextView) row.findViewById(R.id.msgTotal)).getText();
    }

    /** MailActivity -> tap NetMail -> MailMessagesActivity. */
    private MailMessagesActivity openNetmailList() {
        MailActivity areas = openMailAreas();
        // Row 0 is NetMail, as the area-count test asserts.
        clickRow(areas.findViewById(R.id.areaslist), 0);
        return Robolectric.buildActivity(MailMessagesActivity.class, next(areas)).setup().get();
    }

    /** MailMessagesActivity -> tap the first message -> MailMessageActivity. */
    private MailMessageActivity openFirstMessage() {
        MailMessagesActivity list = openNetmailList();
        clickRow(list.findViewById(R.id.messageslist), 0);
        return Robolectric.buildActivity(MailMessageActivity.class, next(list)).setup().get();
    }

    /**
     * Three areas: NetMail with 2 unread of 2, BadMail with 1 of 1, and empty Dupes. Opening the
     * list also resets mailAlarm.
     */
    @Test
    public void mailAreasShowCountsAndClearAlarm() {
        MailActivity areas = openMailAreas();
        assertEquals(3, ((ListView) areas.findViewById(R.id.areaslist)).getAdapter().getCount());
        assertEquals("NetMail 2/2", areaRow(areas, 0));
        assertEquals("BadMail 1/1", areaRow(areas, 1));
        assertEquals("Dupes 0", areaRow(areas, 2));
        assertEquals("0", TestHost.context().getSharedPreferences("settings", 0).getString("mailAlarm", null));
    }

    @Test
    public void netmailListOpens() {
        MailMessagesActivity list = openNetmailList();
        assertEquals("NetMail", list.getTitle().toString());
        ListView lv = list.findViewById(R.id.messageslist);
        assertEquals(2, lv.getAdapter().getCount());
        // Row 1 is the second stored message, so the list follows storage order.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("Second", ((TextView) row.findViewById(R.id.msgSubj)).getText().toString());
        assertEquals("Remote Sysop", ((TextView) row.findViewById(R.id.msgFrom)).getText().toString());
    }

    @Test
    public void readingShowsCorrectedAddressesKludgesExportAndMarksRead() throws Exception {
        // a reply link another program left in the header (nextReply, offset 188)
        try (RandomAccessFile f = new RandomAccessFile(new File(s.netmailPath, "1.msg"), "rw")) {
            // The byte is written before the activity opens, so marking the message read must keep
            // this link.
            f.seek(188);
            f.write(9);
        }
        MailMessageActivity msg = openFirstMessage();
        assertEquals("Remote Sysop, 2:5020/100.7", text(msg, R.id.from1));
        assertEquals("Test User, 2:5020/9999.1", text(msg, R.id.to1));
        assertEquals("Hello point", text(msg, R.id.subj1));
        assertTrue(text(msg, R.id.messageBody1).contains("Line two"));
        assertEquals("1/2", text(msg, R.id.messageNumber1));
        // read flag on disk, beside the reply link, and the unread count of the area list
        FTNMessage first = readBack(s.netmailPath, 1);
        assertTrue((first.getAttributes() & 4L) != 0);
        // The read flag and the reply link 9 are both on disk, so the attribute write did not
        // overwrite offset 188.
        assertEquals(Arrays.asList(9L), first.getReplies());
        assertEquals(0L, readBack(s.netmailPath, 2).getAttributes() & 4L);
        // After one message is read, NetMail shows 1 unread of 2.
        assertEquals("NetMail 1/2", areaRow(Robolectric.buildActivity(MailActivity.class).setup().get(), 0));
        // kludges switch on
        menu(msg, R.id.menu_kludges);
        assertEquals(View.VISIBLE, msg.findViewById(R.id.kludges1).getVisibility());
        assertTrue(text(msg, R.id.kludges1).contains("12345678"));
        // export goes to a share chooser with the text
        menu(msg, R.id.menu_export);
        // The chooser Intent carries the actual send Intent in EXTRA_INTENT.
        Intent send = next(msg).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Line one"));
    }

    @Test
    public void replyQuotesAndStoresReplyKludge() throws Exception {
        MailMessageActivity msg = openFirstMessage();
        menu(msg, R.id.menu_reply);
        Intent i = next(msg);
        assertEquals(NewMailMessageActivity.class.getName(), i.getComponent().getClassName());
        NewMailMessageActivity edit = Robolectric.buildActivity(NewMailMessageActivity.class, i).setup().get();
        // The reply is addressed to the original sender and address and keeps the subject; the
        // quoted lines carry the RS> prefix.
        assertEquals("Remote Sysop", text(edit, R.id.to));
        assertEquals("2:5020/100.7", text(edit, R.id.toAddress));
        assertEquals("Hello point", text(edit, R.id.subj));
        assertTrue(text(edit, R.id.messageBody), text(edit, R.id.messageBody).contains("RS> Line one"));
        menu(edit, R.id.menu_send);
        assertTrue(edit.isFinishing());
        FTNMessage sent = readBack(s.netmailPath, 3);
        // The REPLY kludge copies the original MSGID, and replyTo is 1, the number of the message
        // replied to.
        assertEquals("2:5020/100.7 12345678", sent.getKludge("REPLY").value);
        assertEquals(1L, sent.getReplyTo());
    }

    @Test
    public void writingChecksFieldsAndStoresWithIntlAndPoints() throws Exception {
        MailMessagesActivity list = openNetmailList();
        menu(list, R.id.new_message);
        NewMailMessageActivity edit = Robolectric.buildActivity(NewMailMessageActivity.class, next(list)).setup().get();
        EditText to = edit.findViewById(R.id.to), addr = edit.findViewById(R.id.toAddress), subj = edit.findViewById(R.id.subj);
        // empty name
        addr.setText("2:5020/100.7");
        subj.setText("Ping");
        menu(edit, R.id.menu_send);
        assertNotNull(to.getError());
        // bad address
        to.setText("Remote Sysop");
        addr.setText("2:5020");
        menu(edit, R.id.menu_send);
        assertNotNull(addr.getError());
        // empty subject
        addr.setText("2:5020/100.7");
        subj.setText(" ");
        menu(edit, R.id.menu_send);
        assertNotNull(subj.getError());
        assertFalse(edit.isFinishing());
        assertEquals(2, count(s.netmailPath));
        // all good
        subj.setText("Ping");
        menu(edit, R.id.menu_send);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // On success the activity finishes with RESULT_OK and action "reload" for the list.
        assertEquals("reload", shadowOf(edit).getResultIntent().getStringExtra("action"));
        FTNMessage sent = readBack(s.netmailPath, 3);
        assertEquals("Remote Sysop", sent.getTo());
        assertEquals("Ping", sent.getSubject());
        // INTL gives destination then origin without points, and TOPT 7 and FMPT 1 restore them,
        // so both 4D addresses read back in full.
        assertEquals("2:5020/100 2:5020/9999", sent.getKludge("INTL").value);
        assertEquals("7", sent.getKludge("TOPT").value);
        assertEquals("1", sent.getKludge("FMPT").value);
        assertEquals("2:5020/100.7", sent.getToAddress().toString4d());
        assertEquals("2:5020/9999.1", sent.getFromAddress().toString4d());
    }

    @Test
    public void writingToNodeOmitsTopt() throws Exception {
        MailMessagesActivity list = openNetmailList();
        menu(list, R.id.new_message);
        NewMailMessageActivity edit = Robolectric.buildActivity(NewMailMessageActivity.class, next(list)).setup().get();
        ((EditText) edit.findViewById(R.id.to)).setText("Node Sysop");
        ((EditText) edit.findViewById(R.id.toAddress)).setText("2:5020/9999");
        ((EditText) edit.findViewById(R.id.subj)).setText("Hi");
        menu(edit, R.id.menu_send);
        FTNMessage sent = readBack(s.netmailPath, 3);
        // The destination has no point, so no TOPT is written; FMPT is still 1 for our own point.
        assertNull(sent.getKludge("TOPT"));
        assertEquals("1", sent.getKludge("FMPT").value);
    }

    @Test
    public void forwardToEchoStoresInSquishArea() throws Exception {
        EchoArea echo = new EchoArea("TEST.ECHO", s.msgPath + "/test.echo.sqd");
        BackendHelper sq = new BackendHelper(new Squish(s), s, TestHost.context());
        // The echo area is created first so that the forward dialog has one item to offer.
        sq.createArea(echo);
        sq.finish();
        MailMessageActivity msg = openFirstMessage();
        menu(msg, R.id.menu_forward_echo);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TEST.ECHO", shadowOf(dlg).getItems()[0].toString());
        shadowOf(dlg).clickOnItem(0);
        Intent i = next(msg);
        assertEquals(NewMessageActivity.class.getName(), i.getComponent().getClassName());
        NewMessageActivity edit = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
        assertEquals("Hello point", text(edit, R.id.subj));
        menu(edit, R.id.menu_send);
        assertTrue(edit.isFinishing());

        EchoArea read = new EchoArea("TEST.ECHO", echo.getPath());
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.openArea(read);
        b.readInfo();
        assertEquals(1, read.getMessagesNumber());
        FTNMessage m = new FTNMessage();
        b.readMessage(m, 1, true);
        b.closeArea();
        b.finish();
        assertEquals("Hello point", m.getSubject());
        // The forwarded text holds the original body and the original sender's name.
        assertTrue(m.getText().contains("Line one"));
        assertTrue(m.getText().contains("Remote Sysop"));
    }

    @Test
    public void deleteRemovesMessageAndShowsTheNextAsItIs() throws Exception {
        // A third message makes sure a message still follows after the delete, so the view moves
        // on instead of closing.
        store("NetMail", s.netmailPath, incoming("Third", "1234567b"));
        MailMessageActivity msg = openFirstMessage();
        // Kludges are switched on before deleting, to prove the next message's kludges replace the
        // deleted one's.
        menu(msg, R.id.menu_kludges);
        menu(msg, R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the work queued by the positive button before anything is checked.
        TestHost.idle();
        assertEquals(2, count(s.netmailPath));
        assertFalse(new File(s.netmailPath, "1.msg").exists());
        // the next message moves into view and the list is told to reload
        assertEquals("Second", text(msg, R.id.subj1));
        assertEquals("1/2", text(msg, R.id.messageNumber1));
        // with its own addresses and kludges, none left from the deleted message
        assertEquals("Remote Sysop, 1:2320/105", text(msg, R.id.from1));
        assertEquals("Test User, 2:5020/9999", text(msg, R.id.to1));
        assertEquals("INTL: 2:5020/9999 1:2320/105", text(msg, R.id.kludges1));
        assertEquals("reload", shadowOf(msg).getResultIntent().getStringExtra("action"));
        // it has no MSGID: Reply says so instead of opening the editor
        menu(msg, R.id.menu_reply);
        assertEquals("Cannot reply", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(msg).getNextStartedActivity());
        // deleting the message just read leaves the count of the other unread ones
        assertEquals("NetMail 1/2", areaRow(Robolectric.buildActivity(MailActivity.class).setup().get(), 0));
    }
}
