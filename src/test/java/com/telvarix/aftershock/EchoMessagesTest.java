/*
 * These Robolectric tests drive one echo area's message list, message viewer and message editor,
 * and check both the screens and what is stored in the area's files. Each test starts from its own
 * temporary folder. In it, setUp writes the settings and posts three messages to local.chat, so
 * messages 1 to 3 and their authors are fixed. Each next activity is built from the Intent the
 * previous one started. Results reach the list as the child's result code and Intent, handed over
 * between pause and resume. Disk state is checked again through the read helper or through a newly
 * built EchoArea.
 */
package com.telvarix.aftershock;

import static com.telvarix.aftershock.EchoAreasTest.area;
import static com.telvarix.aftershock.EchoAreasTest.await;
import static com.telvarix.aftershock.EchoAreasTest.read;
import static com.telvarix.aftershock.EchoAreasTest.row;
import static com.telvarix.aftershock.EchoAreasTest.text;
import static com.telvarix.aftershock.EchoAreasTest.toss;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.RandomAccessFile;

/** Jobs 11-13: an area's message list, reading a message, and writing one. */
@RunWith(RobolectricTestRunner.class)
public class EchoMessagesTest {
    /**
     * JUnit gives each test a new folder under this rule and deletes it afterwards, so settings
     * and area files never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Rebuilt in setUp before every test, so message numbering always starts from the same three
     * messages.
     */
    private EchoArea chat;

    @Before
    public void setUp() throws Exception {
        // Base settings under the temporary root; tests that need other values commit them again
        // on top before building their activities.
        TestHost.settings(tmp.getRoot()).commit();
        TestHost.folders();
        chat = area("local.chat");
        // The body mixes a blank line, a quoted line and a URL, so the reading test can check both
        // link and quote spans; Bob's message is addressed to Alice Smith, which the
        // reply-to-recipient case relies on.
        toss(chat, "Alice Smith", "All", "Hello", "Hi all\n\n AS> quoted line\nSee http://example.com/x here");
        toss(chat, "Bob", "Alice Smith", "Re: Hello", "Second");
        toss(chat, "Carol", "All", "Third", "Third body");
    }

    /**
     * Every list, viewer and editor started on an area here gets the same pair of extras, its path
     * and its name.
     */
    private Intent areaIntent(Class<?> c, EchoArea a) {
        return new Intent(TestHost.context(), c).putExtra("path", a.getPath()).putExtra("name", a.getName());
    }

    private MessagesActivity messages() {
        // setup() runs the activity through create, start and resume, so the list is filled and
        // its rows can be asserted straight away.
        return Robolectric.buildActivity(MessagesActivity.class, areaIntent(MessagesActivity.class, chat)).setup().get();
    }

    /** Taps row n of the message list and opens what it starts. */
    private MessageActivity open(MessagesActivity list, int n) {
        ListView lv = list.findViewById(R.id.messageslist);
        // Position and id are both passed as n, so row n of the list is the message opened.
        lv.performItemClick(row(lv, n), n, n);
        // Robolectric removes the Intent from its queue of started activities, so each Intent is
        // checked and consumed once.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, next).setup().get();
    }

    private static Intent next(Activity a, Class<?> c) {
        // Pops the most recent started Intent, as open does, and fails unless it targets class c.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static boolean unread(View row) {
        // Any visibility other than VISIBLE, INVISIBLE or GONE, counts as read.
        return row.findViewById(R.id.unreadMark).getVisibility() == View.VISIBLE;
    }

    /** A horizontal swipe over the message, through TouchyScrollView's gesture detector. */
    private static void fling(MessageActivity a, float dx) {
        View sv = a.findViewById(R.id.messageView1);
        // Down, two moves and up make one continuous stroke that the gesture detector can take as
        // a fling.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t0 = SystemClock.uptimeMillis();
        for (int k = 0; k < actions.length; k++) {
            // Events are 30 ms apart and x moves a third of dx each step; with dx = -200 the
            // finger goes 300, 233.3, 166.7, 100 at a fixed y of 200.
            MotionEvent e = MotionEvent.obtain(t0, t0 + 30 * k, actions[k], 300 + dx * k / 3, 200, 0);
            sv.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs the work posted by the gesture, so the viewer shows the new message before the
        // caller asserts.
        TestHost.idle();
    }

    @Test
    public void messageListMarksUnreadAndLastReadAndMarksAllRead() throws Exception {
        // Viewing row 1 stores the read state; the viewer is closed before a new list is built.
        open(messages(), 1).finish();  // read message 2: it becomes the last read one

        // A second list is built so that it loads the read state the viewer has just written.
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class,
                areaIntent(MessagesActivity.class, chat)).setup();
        MessagesActivity list = c.get();
        ListView lv = list.findViewById(R.id.messageslist);
        assertEquals(3, lv.getAdapter().getCount());
        View r0 = row(lv, 0), r1 = row(lv, 1);
        assertEquals("1", text(r0, R.id.msgNumber));
        assertEquals("Alice Smith", text(r0, R.id.msgFrom));
        assertEquals("Hello", text(r0, R.id.msgSubj));
        assertTrue(unread(r0));
        assertFalse(unread(r1));
        // The last read row gets a cyan background; any background on row 0 passes, as long as it
        // is not that cyan.
        int cyan = list.getResources().getColor(R.color.cyan);
        assertEquals(cyan, ((ColorDrawable) r1.findViewById(R.id.entryLayout).getBackground()).getColor());
        Drawable bg0 = r0.findViewById(R.id.entryLayout).getBackground();
        assertFalse(bg0 instanceof ColorDrawable && ((ColorDrawable) bg0).getColor() == cyan);

        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_markallread));
        // Mark-all-read asks for confirmation first; nothing changes until the positive button is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The latest dialog after the confirmation is the progress dialog; the rows are checked
        // only once it has closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        for (int n = 0; n < 3; n++) assertFalse(unread(row(lv, n)));
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_scrollbottom));
        // Scrolling to the bottom selects position 2, the last of the three rows.
        assertEquals(2, lv.getSelectedItemPosition());

        // leaving the list stores the count: the area list shows no unread message
        c.pause().stop().destroy();
        EchoAreasActivity areas = Robolectric.buildActivity(EchoAreasActivity.class).setup().get();
        // local.chat is the only area created here, so it is row 0; its count reads 0 over 3.
        assertEquals("0/3", text(row(areas.findViewById(R.id.areaslist), 0), R.id.msgTotal));
    }

    @Test
    public void brokenIndexIsRepairedAndListOpens() throws Exception {
        // The index shares the data file's path with .sqd swapped for .sqi.
        File sqi = new File(chat.getPath().replace(".sqd", ".sqi"));
        try (RandomAccessFile f = new RandomAccessFile(sqi, "rw")) {
            f.setLength(12);  // an index cut short by an interrupted write
        }
        // Opening the list finds the short index and shows a progress dialog while it repairs it.
        MessagesActivity list = messages();
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        // After repair the index is 36 bytes, not the 12 left by the truncation, so it was rebuilt
        // from the data file rather than kept.
        assertEquals(36, sqi.length());
        ListView lv = list.findViewById(R.id.messageslist);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Third", text(row(lv, 2), R.id.msgSubj));
        // Message 3 was never opened, so it must still show as unread after the rebuild.
        assertTrue(unread(row(lv, 2)));
        assertFalse(list.isFinishing());

        // an index that cannot be rebuilt (a broken frame) is reported and the list closes
        try (RandomAccessFile f = new RandomAccessFile(chat.getPath(), "rw")) {
            f.seek(256);  // the first frame's signature
            // A single zero byte is enough to break the frame.
            f.write(0);
        }
        // With the index gone, the list has to rebuild it from the damaged data file.
        sqi.delete();
        list = messages();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
        // The message must start with the formatted repair error for the area's upper-case name;
        // the full text is printed if it does not.
        assertTrue(shadowOf(err).getMessage().toString(),
                shadowOf(err).getMessage().toString().startsWith(String.format(list.getString(R.string.index_repair_error), "LOCAL.CHAT")));
        err.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Confirming the error closes the list instead of leaving it open on a broken area.
        assertTrue(list.isFinishing());
    }

    @Test
    public void readingShowsMessageMarksReadTogglesKludgesAndFlings() throws Exception {
        // Robolectric's ViewFlipper shadow starts no slide animation, whose end listener loads the
        // next message; the "no animation" transition loads it directly.
        TestHost.settings(tmp.getRoot()).putInt("msgTransition", FTNSettings.MSG_TRANSITION_NONE)
                .putInt("swingToNavigate", 1).commit();
        // The accelerometer is added before the viewer opens, so the viewer can find one when it
        // starts.
        SensorManager sm = (SensorManager) TestHost.context().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        MessageActivity a = open(messages(), 0);
        View v = a.findViewById(R.id.flipper);
        // The sender's name is joined with the address taken from the message.
        assertEquals("Alice Smith, 2:5020/1", text(v, R.id.from1));
        assertEquals("All", text(v, R.id.to1));
        assertEquals("Hello", text(v, R.id.subj1));
        assertEquals("1/3", text(v, R.id.messageNumber1));
        assertEquals("--- test", text(v, R.id.tearLine1));
        assertEquals(" * Origin: Far away (2:5020/1)", text(v, R.id.origin1));
        CharSequence body = ((TextView) v.findViewById(R.id.messageBody1)).getText();
        assertTrue(body.toString(), body.toString().startsWith("Hi all"));
        // Tear line and origin go to their own views and are not repeated in the body.
        assertFalse(body.toString(), body.toString().contains("Origin"));
        Spanned sp = (Spanned) body;
        URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
        // Exactly one link span is expected, and it covers the URL and nothing after it.
        assertEquals(1, urls.length);
        assertEquals("http://example.com/x", urls[0].getURL());
        ForegroundColorSpan[] quotes = sp.getSpans(0, sp.length(), ForegroundColorSpan.class);
        assertEquals(1, quotes.length);
        // The quoted line is the only coloured span; its text is trimmed because the span may
        // include the line's leading space.
        assertEquals("AS> quoted line", sp.subSequence(sp.getSpanStart(quotes[0]), sp.getSpanEnd(quotes[0])).toString().trim());
        // Opening message 1 sets the attribute bit with value 4 in storage, while message 2, not
        // yet opened, has it clear.
        assertTrue((read(chat, 1).getAttributes() & 4) != 0);
        assertEquals(0, read(chat, 2).getAttributes() & 4);

        TextView kludges = v.findViewById(R.id.kludges1);
        assertEquals(View.GONE, kludges.getVisibility());
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_kludges));
        assertEquals(View.VISIBLE, kludges.getVisibility());
        // The kludge view lists MSGID and then CHRS, one per line.
        assertEquals("MSGID: " + read(chat, 1).getMsgidKludge().value + "\nCHRS: CP866 2", kludges.getText().toString());
        // The toggle is saved to the settings, as a new FTNSettings reads it back as on.
        assertTrue(new FTNSettings(a).displayKludges);

        fling(a, -200);  // finger to the left: next message, with its own kludges only
        assertEquals("2/3", text(v, R.id.messageNumber1));
        assertEquals("Bob, 2:5020/1", text(v, R.id.from1));
        assertEquals("MSGID: " + read(chat, 2).getMsgidKludge().value + "\nCHRS: CP866 2", kludges.getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_kludges);
        assertEquals(View.GONE, kludges.getVisibility());
        // Flinging onto message 2 sets its bit 4 in storage as well.
        assertTrue((read(chat, 2).getAttributes() & 4) != 0);
        fling(a, 200);   // to the right: previous
        assertEquals("1/3", text(v, R.id.messageNumber1));
        assertEquals("Hello", text(v, R.id.subj1));

        // with "swing to navigate" on, tilting the device left and back moves on, right goes back
        swing(sm, accel, -1);
        // A swing with dir -1 goes to the next message, 2/3; the swing with dir 1 below comes back
        // to 1/3.
        assertEquals("2/3", text(v, R.id.messageNumber1));
        swing(sm, accel, 1);
        assertEquals("1/3", text(v, R.id.messageNumber1));
        // held sideways, gravity wobbling across angle 0 (2π) is no swing
        tilt(sm, accel, -0.03, 0.03, -0.03, 0.03, -0.03);
        assertEquals("1/3", text(v, R.id.messageNumber1));
    }

    /**
     * Sensor timestamps in nanoseconds, starting at 10 s. Because the field outlives a single
     * call, timestamps keep rising across every swing and tilt in a test; JUnit builds a new
     * instance for each test.
     */
    private long sensorClock = 10_000_000_000L;

    /** Gravity turning 0.8 rad in the screen plane and back within a second, as in a quick tilt. */
    private void swing(SensorManager sm, Sensor accel, int dir) {
        // At π/2 gravity points along +y, giving the vector (0, 9.8, 0) as the device is held
        // upright.
        double up = Math.PI / 2;
        // With dir -1 the angles are π/2, π/2 - 0.4, π/2 - 0.8, then back; at π/2 - 0.8 gravity is
        // about (7.03, 6.83, 0). The five events span 0.6 s.
        tilt(sm, accel, up, up + dir * 0.4, up + dir * 0.8, up + dir * 0.4, up);
    }

    /** Gravity at these angles in the screen plane, 0.15 s apart. */
    private void tilt(SensorManager sm, Sensor accel, double... angles) {
        for (double angle : angles) {
            // An angle of 0.03 gives about (9.8, 0.29, 0) and -0.03 gives (9.8, -0.29, 0), so the
            // wobble crosses the point where the angle wraps from 2π to 0.
            float[] g = {(float) (9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0};
            // Each event is 150,000,000 ns, 0.15 s, after the one before it.
            sensorClock += 150_000_000L;
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accel).setValues(g).setTimestamp(sensorClock).build());
        }
        // Lets the viewer act on the events before the caller checks which message is shown.
        TestHost.idle();
    }

    @Test
    public void deleteAndExport() throws Exception {
        // The controller is kept so that the result of the deletion can be delivered to this same
        // list at the end.
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class,
                areaIntent(MessagesActivity.class, chat)).setup();
        // Row 1 is Bob's "Re: Hello", message 2.
        MessageActivity a = open(c.get(), 1);
        View v = a.findViewById(R.id.flipper);
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_export));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Export wraps a plain-text ACTION_SEND in a chooser; the real Intent is read from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Re: Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String t = send.getStringExtra(Intent.EXTRA_TEXT);
        // The exported text holds the sender line, the area name and the body between newlines.
        assertTrue(t, t.contains("Bob, 2:5020/1") && t.contains("LOCAL.CHAT") && t.contains("\nSecond\n"));

        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion happens only after confirmation; idle lets the viewer reload before the checks.
        TestHost.idle();
        // A new EchoArea built from name and path reads the area as stored after the deletion.
        EchoArea back = new EchoArea(chat.getName(), chat.getPath());
        // "Third" moves from number 3 to 2, so numbering closes the gap left by the deleted
        // message.
        assertEquals("Third", read(back, 2).getSubject());
        assertEquals(2, back.getMessagesNumber());
        // The viewer moves on to the message that took the deleted one's place.
        assertEquals("2/2", text(v, R.id.messageNumber1));
        assertEquals("Third", text(v, R.id.subj1));
        // message 2 was read, then deleted: message 1 is still unread
        EchoAreasActivity areas = Robolectric.buildActivity(EchoAreasActivity.class).setup().get();
        // One of the two remaining messages still counts as unread.
        assertEquals("1/2", text(row(areas.findViewById(R.id.areaslist), 0), R.id.msgTotal));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result asks the list that opened the viewer to reload.
        assertEquals("reload", shadowOf(a).getResultIntent().getStringExtra("action"));
        // the last one: the previous message is shown
        shadowOf(a).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With message 2 of 2 deleted, there is no next message, so the viewer falls back to 1/1.
        TestHost.idle();
        assertEquals("1/1", text(v, R.id.messageNumber1));
        assertEquals("Hello", text(v, R.id.subj1));
        // a later message fits in a freed frame: the base does not grow and stays readable
        long size = new File(chat.getPath()).length();
        // An empty body keeps the new message small enough to fit the frame freed by the deletion.
        toss(chat, "Eve", "All", "x", "");
        assertEquals(size, new File(chat.getPath()).length());
        assertEquals("x", read(chat, 2).getSubject());
        // the list that opened the message reloads once it gets the result back
        c.pause();
        // The result is handed over while the list is paused, before resume, which matches the
        // order Android uses.
        shadowOf(c.get()).callOnActivityResult(1, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        c.resume();
        ListView lv = c.get().findViewById(R.id.messageslist);
        // The list now holds Hello and the new message x.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Hello", text(row(lv, 0), R.id.msgSubj));
        assertEquals("x", text(row(lv, 1), R.id.msgSubj));
    }

    @Test
    public void writeNewReplyAndForward() throws Exception {
        // A second area gives the forward dialog somewhere to send to besides NetMail.
        EchoArea other = area("other");
        // With this header, %fromfirst becomes Alice and %from becomes Alice Smith when replying
        // to her.
        TestHost.settings(tmp.getRoot()).putString("replymsghead", "Hi %fromfirst, %from wrote:").commit();
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class,
                areaIntent(MessagesActivity.class, chat)).setup();
        MessagesActivity list = c.get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.new_message));
        Intent i = next(list, NewMessageActivity.class);
        NewMessageActivity w = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
        EditText to = w.findViewById(R.id.to), subj = w.findViewById(R.id.subj);
        // A new message is addressed to All by default.
        assertEquals(w.getString(R.string.all), to.getText().toString());
        to.setText("");
        subj.setText("Mine");
        shadowOf(w).clickMenuItem(R.id.menu_send);
        assertFalse(w.isFinishing());
        // An empty recipient keeps the editor open, with the error on the To field.
        assertEquals(w.getString(R.string.empty_recipient_name), String.valueOf(to.getError()));
        to.setText("Dave");
        subj.setText("  ");
        shadowOf(w).clickMenuItem(R.id.menu_send);
        assertFalse(w.isFinishing());
        // A subject of only spaces counts as empty; it is checked after the recipient has passed.
        assertEquals(w.getString(R.string.empty_subject), String.valueOf(subj.getError()));
        subj.setText("Mine");
        ((EditText) w.findViewById(R.id.messageBody)).setText("Привет, all");
        shadowOf(w).clickMenuItem(R.id.menu_send);
        // With all fields valid, sending finishes the editor.
        assertTrue(w.isFinishing());
        // Number 4 follows the three messages from setUp.
        FTNMessage m = read(chat, 4);
        assertEquals("Dave", m.getTo());
        // The sender comes from the settings, not from anything typed in the editor.
        assertEquals("Test User", m.getFrom());
        assertEquals("Mine", m.getSubject());
        assertEquals(0x8F, m.getText().charAt(0));  // stored in CP866, as its CHRS kludge says
        assertEquals("Привет, all", m.getDecodedText());
        assertTrue(m.getText(), m.getText().contains("\r--- AfterShock"));
        // Tear line and origin are appended with \r line ends; the origin address comes from the
        // settings.
        assertTrue(m.getText(), m.getText().contains("\r * Origin: Test origin (2:5020/9999.1)\r"));
        assertEquals("CP866 2", m.getKludge("CHRS").value);
        assertNotNull(m.getMsgidKludge());
        assertTrue((m.getAttributes() & 4) != 0);
        // the list that started the editor reloads with the new message
        c.pause();
        shadowOf(list).callOnActivityResult(1, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        c.resume();
        ListView lv = list.findViewById(R.id.messageslist);
        // After the reload the list shows Dave's message as its fourth row.
        assertEquals(4, lv.getAdapter().getCount());
        assertEquals("Dave", text(row(lv, 3), R.id.msgTo));

        // reply to the sender, quoting the original
        MessageActivity a = open(messages(), 0);
        // Reply to sender fills To and Subject from message 1 and quotes its body.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_rpsn));
        i = next(a, NewMessageActivity.class);
        w = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
        assertEquals("Alice Smith", ((EditText) w.findViewById(R.id.to)).getText().toString());
        assertEquals("Hello", ((EditText) w.findViewById(R.id.subj)).getText().toString());
        String quoted = ((EditText) w.findViewById(R.id.messageBody)).getText().toString();
        // The header is filled from the settings template: "Hi Alice, Alice Smith wrote:".
        assertTrue(quoted, quoted.startsWith("Hi Alice, Alice Smith wrote:\n"));
        // Each original line gets the " AS> " quote prefix.
        assertTrue(quoted, quoted.contains("\n AS> Hi all\n"));
        // a long press on the answer typed below the quote selects the answer alone (the bounds
        // as onLongPress takes them from the editor's text; Robolectric's layout gives no offsets)
        EditText body = w.findViewById(R.id.messageBody);
        // Appends the answer "Agreed" after the quoted text.
        body.append("Agreed\n");
        // Both bounds start at the caret, where the answer begins; the call widens them to the
        // paragraph, here from quoted.length() to body.length(), which is quoted.length() + 7.
        int[] bounds = {quoted.length(), quoted.length()};
        FTNMessage.getParagraphBounds(body.getEditableText(), bounds);
        assertEquals(quoted.length(), bounds[0]);
        assertEquals(body.length(), bounds[1]);
        shadowOf(w).clickMenuItem(R.id.menu_send);
        assertTrue(w.isFinishing());
        m = read(chat, 5);
        assertEquals("Alice Smith", m.getTo());
        // The REPLY kludge carries the MSGID of the message it answers.
        assertEquals(read(chat, 1).getMsgidKludge().value, m.getKludge("REPLY").value);
        // Line ends in the stored text are \r where the editor shows \n.
        assertTrue(m.getText(), m.getText().contains(" AS> Hi all\r"));

        // reply to the recipient of message 2
        a = open(messages(), 1);
        shadowOf(a).clickMenuItem(R.id.menu_rprc);
        w = Robolectric.buildActivity(NewMessageActivity.class, next(a, NewMessageActivity.class)).setup().get();
        // Message 2 went from Bob to Alice Smith, so replying to its recipient addresses her.
        assertEquals("Alice Smith", ((EditText) w.findViewById(R.id.to)).getText().toString());

        // forward message 3: NetMail and the other echo area are offered
        a = open(messages(), 2);
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_forward));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // local.chat, the area being read, is not offered; the other area appears with its name in
        // upper case.
        assertEquals(2, d.getListView().getAdapter().getCount());
        assertEquals("NetMail", d.getListView().getAdapter().getItem(0).toString());
        assertEquals("OTHER", d.getListView().getAdapter().getItem(1).toString());
        shadowOf(d).clickOnItem(1);
        i = next(a, NewMessageActivity.class);
        // Picking item 1 starts the editor on the other area's path.
        assertEquals(other.getPath(), i.getStringExtra("path"));
        w = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
        assertEquals("Third", ((EditText) w.findViewById(R.id.subj)).getText().toString());
        String fwd = ((EditText) w.findViewById(R.id.messageBody)).getText().toString();
        // In the forwarded body the tear line becomes "-+-" and the origin line starts " + ", so
        // they no longer read as this message's own.
        assertTrue(fwd, fwd.contains("LOCAL.CHAT") && fwd.contains("Carol") && fwd.contains("Third body\n-+- test\n + Origin: Far away"));
        shadowOf(w).clickMenuItem(R.id.menu_send);
        assertTrue(w.isFinishing());
        // The forwarded copy is the first message in the other area.
        m = read(other, 1);
        assertEquals("All", m.getTo());
        assertTrue(m.getText(), m.getText().contains("Third body\r-+- test\r"));
        EchoArea back = new EchoArea(chat.getName(), chat.getPath());
        read(back, 0);
        // Five messages remain in local.chat: the three from setUp, Dave's and the reply; the
        // forward went to the other area.
        assertEquals(5, back.getMessagesNumber());
    }
}
