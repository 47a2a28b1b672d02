/*
 * Stores and reads messages through BackendHelper over a Squish echo area and an SDM NetMail
 * folder, and checks the codepage chosen from a CHRS kludge and the kludge parser on packet bodies
 * and Squish control blocks. setUp commits settings under a per-test temporary root, and s is
 * built from them. compose builds a message; store then runs the full open, readInfo, store,
 * close, finish cycle. Reads go through a new Squish each time, so counts, read flags and
 * last-read are checked as a fresh backend sees them.
 */
package com.telvarix.aftershock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telvarix.aftershock.intl.CPManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Messages stored and read back through BackendHelper over Squish (echo areas) and SDM (NetMail),
 * driven the way NewMessageActivity, NewMailMessageActivity and MessageActivity drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    /**
     * Each test gets its own empty root, so area files and message numbers start from scratch.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FTNSettings s;

    @Before
    public void setUp() throws Exception {
        // The commit comes before TestHost.folders(), so s is built only after the settings for
        // this root are written.
        TestHost.settings(tmp.getRoot()).commit();
        s = TestHost.folders();
    }

    /** A message as the new-message screens build it, text given in Unicode with CR line ends. */
    private FTNMessage compose(CPManager cpm, String to, String subj, String text, long attributes) {
        // Kludges go in before assignConvertor, and the subject and text are encoded after it, so
        // the CHRS kludge decides their bytes; the Squish test checks that the stored text is
        // CP866.
        FTNMessage m = new FTNMessage();
        m.setFrom(s.sysopName);
        m.setTo(to);
        m.setFromAddress(s.systemAddresses.get(0));
        m.setToAddress(s.uplinkAddress);
        m.setAttributes(attributes);
        m.addKludge(new Kludge("MSGID", s.systemAddresses.get(0).toString4d() + " 12345678"));
        m.addKludge(new Kludge("TZUTC", "0300"));
        m.addKludge(new Kludge("CHRS", "CP866 2"));
        cpm.assignConvertor(m);
        // Fixed times make the year 2024 and day 17 asserts deterministic.
        m.getWrittenTime().setValues(2024, 4, 17, 10, 20, 30);
        m.getArrivedTime().setValues(2024, 4, 17, 10, 20, 30);
        m.formStrTime();
        m.encodeSubj(subj);
        m.encodeText(text);
        return m;
    }

    /**
     * The same helper is passed here again after an earlier finish, and each call runs the whole
     * open-to-finish cycle.
     */
    private void store(BackendHelper b, Area a, FTNMessage m) throws Exception {
        b.openArea(a);
        b.readInfo();
        b.storeNewMessage(m);
        b.closeArea();
        b.finish();
    }

    /** Reads message n as MessageActivity.loadCurrentMessage does, marking it read. */
    private FTNMessage readAsViewer(EchoArea a, int n) throws Exception {
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        FTNMessage m = new FTNMessage();
        b.openArea(a);
        b.readInfo();
        b.readMessage(m, n, true);
        b.setLastRead(m.getUmsgid());
        // The read bit is set only after m has been filled, so m keeps its old attributes: the
        // first read of an unread message shows 0 and the next read shows 4.
        if ((m.getAttributes() & 4L) == 0)
            b.setMessageAttributes(m, 4L);
        b.closeArea();
        b.finish();
        return m;
    }

    /** The area as the area list sees it: counts from the Squish header and the extras database. */
    private EchoArea listed(EchoArea a) throws Exception {
        // A new EchoArea with the same name and path, so its counts come only from readInfo and
        // not from fields already set on a.
        EchoArea l = new EchoArea(a.getName(), a.getPath());
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.openArea(l);
        b.readInfo();
        b.closeArea();
        b.finish();
        return l;
    }

    private static String latin1(byte[] b) {
        // ISO-8859-1 turns each byte into exactly one char, so byte sequences can be searched with
        // String.contains.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void squishAreaStoresMessageAndReadsItBackWithUnreadCount() throws Exception {
        // Created as EchoAreasActivity.doCreateArea does.
        EchoArea area = new EchoArea("LOCAL.CHAT", s.msgPath + "/local.chat.sqd");
        Squish worker = new Squish(s);
        BackendHelper b = new BackendHelper(worker, s, TestHost.context());
        assertFalse(b.checkAreaExists(area));
        b.createArea(area);
        b.finish();
        assertTrue(new File(s.msgPath, "local.chat.sqi").isFile());

        // Our own message (LOCAL|READ, as NewMessageActivity), then one as if tossed in (unread).
        String text = "Привет, мир!\r--- test\r * Origin: Test origin (2:5020/9999.1)\r";
        // 260 is 0x104, both bits asserted later; the second message has 0, so the area lists 2
        // messages with 1 unread.
        store(b, area, compose(worker.getCpManager(), "All", "Тема", text, 260L));
        store(b, area, compose(worker.getCpManager(), "Test User", "Second", "Unread\r", 0L));
        EchoArea l = listed(area);
        assertEquals(2, l.getMessagesNumber());
        assertEquals(1, l.getUnreadNumber());

        FTNMessage m = readAsViewer(area, 1);
        assertEquals("Test User", m.getFrom());
        assertEquals("All", m.getTo());
        assertEquals("Тема", m.getDecodedSubject());
        assertEquals("2:5020/9999.1", m.getFromAddress().toString4d());
        assertEquals("2:5020/9999", m.getToAddress().toString4d());
        assertEquals(2024, m.getWrittenTime().year);
        assertEquals(17, m.getWrittenTime().day);
        assertEquals("LOCAL.CHAT", m.getEchoAreaName());
        // The three kludges compose adds: MSGID, TZUTC and CHRS.
        assertEquals(3, m.getKludges().size());
        assertEquals("2:5020/9999.1 12345678", m.getMsgidKludge().value);
        assertEquals("CP866", m.getEncoding());
        // The decoded text stops before the tear line, and the origin line is returned on its own.
        assertEquals("Привет, мир!", m.getDecodedText());
        assertEquals("--- test", m.getDecodedTearLine());
        assertEquals(" * Origin: Test origin (2:5020/9999.1)", m.getDecodedOrigin());
        assertEquals(0x104L, m.getAttributes() & 0x104L);
        byte[] sqd = Files.readAllBytes(new File(area.getPath()).toPath());
        assertTrue(latin1(sqd).contains(latin1("Привет, мир!".getBytes(Charset.forName("IBM866")))));

        // Reading the unread one marks it read in the header and the index, and the count drops.
        FTNMessage u = readAsViewer(area, 2);
        assertEquals(0L, u.getAttributes() & 4L);
        // The CR line end comes back as LF in the decoded text.
        assertEquals("Unread\n", u.getDecodedText());
        assertEquals(0, listed(area).getUnreadNumber());
        FTNMessage again = readAsViewer(area, 2);
        assertEquals(4L, again.getAttributes() & 4L);
        assertEquals(again.getUmsgid(), listed(area).getLastRead());

        // Deleted as MessageActivity does, on a backend that had the two-entry index loaded: the
        // reloaded index no longer knows its umsgid.
        BackendHelper d = new BackendHelper(new Squish(s), s, TestHost.context());
        d.openArea(area);
        d.readInfo();
        d.readMessage(again, 2, true);
        d.deleteMessage(again);
        assertThrows(IOException.class, () -> d.getMessageNumberByUmsgid(again.getUmsgid()));
        d.closeArea();
        d.finish();
    }

    @Test
    public void charsetKludgePicksTheCodepage() throws Exception {
        // Kludge value, text, the bytes it must be stored as.
        String[][] cases = {
            {"+7_FIDO 2", "Ёжик в тумане", latin1("Ёжик в тумане".getBytes(Charset.forName("IBM866")))},
            {"CP1125 2", "Її ґ", "\u00f8\u00f9 \u00f3"},
            {"CP850 2", "Café öl", latin1("Café öl".getBytes(Charset.forName("IBM850")))},
        };
        for (String[] c : cases) {
            FTNMessage m = new FTNMessage();
            m.addKludge(new Kludge("CHRS", c[0]));
            new CPManager().assignConvertor(m);
            m.encodeText(c[1]);
            // The kludge value is the failure message, so a failing row names itself.
            assertEquals(c[0], c[2], m.getText());
            // Read back from the bytes by a fresh message, as a backend does.
            FTNMessage r = new FTNMessage();
            r.addKludge(new Kludge("CHRS", c[0]));
            r.setText(m.getText());
            new CPManager().assignConvertor(r);
            assertEquals(c[0], c[1], r.getDecodedText());
        }
    }

    @Test
    public void sdmNetmailKeepsZonesAndPointsThroughIntlFmptTopt() throws Exception {
        // NewMailMessageActivity: SDM worker, the NetMail folder as the area, INTL/TOPT/FMPT added.
        EchoArea area = new EchoArea("NetMail", s.netmailPath);
        SDM worker = new SDM();
        BackendHelper b = new BackendHelper(worker, s, TestHost.context());
        // 261 is the 260 used elsewhere plus bit 0x1, and the attributes must come back unchanged.
        FTNMessage m = compose(worker.getCpManager(), "Ivan Petrov", "Hello", "Netmail text\r", 261L);
        // Re-parsing replaces the uplink address compose set, so the destination is in another
        // zone with a point.
        m.getToAddress().parse("1:234/56.7");
        // Both addresses go in their 3D form without points, destination first, giving "1:234/56
        // 2:5020/9999"; TOPT and FMPT carry the points 7 and 1.
        m.addKludge(new Kludge("INTL", m.getToAddress().toString3d() + " " + m.getFromAddress().toString3d()));
        m.addKludge(new Kludge("TOPT", "7"));
        m.addKludge(new Kludge("FMPT", "1"));
        store(b, area, m);
        // The first message of an empty SDM folder is stored as 1.msg.
        assertTrue(new File(s.netmailPath, "1.msg").isFile());

        FTNMessage r = new FTNMessage();
        b.openArea(area);
        b.readInfo();
        b.readMessage(r, 1, true);
        b.closeArea();
        b.finish();
        assertEquals("1:234/56.7", r.getToAddress().toString4d());
        assertEquals("2:5020/9999.1", r.getFromAddress().toString4d());
        assertEquals("Ivan Petrov", r.getTo());
        assertEquals("Hello", r.getDecodedSubject());
        // getText returns the raw stored text, so the CR is still there.
        assertEquals("Netmail text\r", r.getText());
        assertEquals("1:234/56 2:5020/9999", r.getKludge("INTL").value);
        // Six kludges: the three from compose plus INTL, TOPT and FMPT.
        assertEquals(6, r.getKludges().size());
        assertEquals(261L, r.getAttributes());

        // One more stored while the area stays open is counted and found by its id at once.
        b.openArea(area);
        b.readInfo();
        FTNMessage m2 = compose(worker.getCpManager(), "Ivan Petrov", "Again", "More\r", 0L);
        b.storeNewMessage(m2);
        assertEquals(2, area.getMessagesNumber());
        b.readMessage(r, b.getMessageNumberByUmsgid(m2.getUmsgid()), true);
        assertEquals("Again", r.getDecodedSubject());
        b.closeArea();
        b.finish();
    }

    @Test
    public void packetBodyGivesAreaKludgesAndTextStart() throws Exception {
        byte[] body = ("AREA:SU.GENERAL\r\001MSGID: 2:5020/1 1234abcd\r\001PID: X 1\rHi\r\001PATH: 5020/1\r")
                .getBytes("ISO-8859-1");
        FTNMessage m = new FTNMessage();
        // Called with a length of 0 on a CR-separated body, the parser returns the offset of the
        // first text byte. The AREA line sets the area name and is not a kludge, and PATH after
        // the text is not read, which leaves 2 kludges.
        int textStart = new KludgesParser().parseKludges(body, 0, 0, m);
        assertEquals("SU.GENERAL", m.getEchoAreaName());
        assertEquals(2, m.getKludges().size());
        assertEquals("2:5020/1 1234abcd", m.getMsgidKludge().value);
        assertEquals("X 1", m.getKludge("PID").value);
        assertEquals('H', body[textStart]);

        // A Squish control block: kludges back to back, sized, no CR.
        byte[] ctl = "\001MSGID: 2:5020/1 1\001CHRS: CP866 2".getBytes("ISO-8859-1");
        FTNMessage c = new FTNMessage();
        // With the length given, the parser reads kludges that start with ^A and have no CR, and
        // returns the length; the CHRS kludge sets the encoding to CP866.
        assertEquals(ctl.length, new KludgesParser().parseKludges(ctl, 0, ctl.length, c));
        assertEquals(2, c.getKludges().size());
        assertEquals("CP866", c.getEncoding());
    }
}
