package com.telvarix.aftershock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Toss out and toss in through Tosser as MailerService creates and calls it, with the local mail
 * written through the new-message screens and the inbound mail written by the same tosser run for
 * the uplink's address.
 */
@RunWith(RobolectricTestRunner.class)
public class TosserTest {
    /** Outbound base name: the other side's net/node 5020/9999 in hex, for both sides here. */
    private static final String LINK = "139c270f";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = TestHost.context();
    private final List<String> reports = new ArrayList<>();
    private Handler handler;
    private FTNSettings s;

    @Before
    public void setUp() throws Exception {
        // As MailerService's handler: status messages are handled on the main looper.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                android.os.Bundle b = m.getData();
                String more = b.getString("details") != null ? b.getString("details") : b.getString("text");
                reports.add((char) b.getShort("status") + " " + more);
            }
        };
        s = node(tmp.newFolder("point"), TestHost.POINT, TestHost.UPLINK, "Test User");
    }

    private FTNSettings node(File storage, String me, String uplink, String sysop) {
        TestHost.settings(storage).putString("myAddr", me).putString("uplinkFtnAddr", uplink)
                .putString("sysopName", sysop).commit();
        return TestHost.folders();
    }

    /** An echo area linked to the uplink, as Tosser creates the areas it meets. */
    private EchoArea area(FTNSettings st, String name) throws Exception {
        EchoArea a = new EchoArea(name, st.msgPath + '/' + name.toLowerCase(Locale.ROOT) + ".sqd");
        a.setUplink(st.uplinkAddress);
        BackendHelper b = new BackendHelper(new Squish(st), st, ctx);
        b.createArea(a);
        b.finish();
        return a;
    }

    private void post(EchoArea a, String subj, String body) {
        Intent i = new Intent(ctx, NewMessageActivity.class).putExtra("path", a.getPath()).putExtra("name", a.getName());
        NewMessageActivity act = Robolectric.buildActivity(NewMessageActivity.class, i).setup().get();
        ((TextView) act.findViewById(R.id.subj)).setText(subj);
        ((TextView) act.findViewById(R.id.messageBody)).setText(body);
        assertTrue(shadowOf(act).clickMenuItem(R.id.menu_send));
        assertTrue(act.isFinishing());
    }

    private void postNetmail(FTNSettings st, String to, String address, String subj) {
        Intent i = new Intent(ctx, NewMailMessageActivity.class).putExtra("path", st.netmailPath).putExtra("name", "NetMail");
        NewMailMessageActivity act = Robolectric.buildActivity(NewMailMessageActivity.class, i).setup().get();
        ((TextView) act.findViewById(R.id.to)).setText(to);
        ((TextView) act.findViewById(R.id.toAddress)).setText(address);
        ((TextView) act.findViewById(R.id.subj)).setText(subj);
        ((TextView) act.findViewById(R.id.messageBody)).setText("Body of " + subj);
        assertTrue(shadowOf(act).clickMenuItem(R.id.menu_send));
        assertTrue(act.isFinishing());
    }

    private void tossOut(FTNSettings st) throws IOException {
        new Tosser(st, ctx).tossOut(handler);
        TestHost.idle();
    }

    private void tossIn(FTNSettings st) throws IOException {
        new Tosser(st, ctx).tossIn(handler);
        TestHost.idle();
    }

    private List<FTNMessage> read(MsgBackend worker, Area a) throws Exception {
        BackendHelper b = new BackendHelper(worker, s, ctx);
        b.openArea(a);
        b.readInfo();
        List<FTNMessage> list = new ArrayList<>();
        for (int n = 1; n <= a.getMessagesNumber(); n++) {
            FTNMessage m = new FTNMessage();
            b.readMessage(m, n, true);
            list.add(m);
        }
        b.closeArea();
        b.finish();
        return list;
    }

    private List<FTNMessage> sdm(String name, String path) throws Exception {
        return read(new SDM(), new SDMArea(name, path));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The one packet in a bundle. */
    private static byte[] unzip(File bundle) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(bundle))) {
            assertTrue(z.getNextEntry().getName().endsWith(".pkt"));
            byte[] pkt = bytes(z);
            assertNull(z.getNextEntry());
            return pkt;
        }
    }

    private static String text(byte[] b) {
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static void write(File f, byte[] data, long time) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        f.setLastModified(time);
    }

    private static byte[] zip(byte[] pkt) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("0000abcd.pkt"));
            z.write(pkt);
        }
        return b.toByteArray();
    }

    private static byte[] withEnd(byte[] a, byte[] end) {
        byte[] r = Arrays.copyOf(a, a.length + end.length);
        System.arraycopy(end, 0, r, a.length, end.length);
        return r;
    }

    /** Lines of the crash list; each must name an existing bundle to delete once sent. */
    private List<File> crashList(FTNSettings st) throws IOException {
        List<File> files = new ArrayList<>();
        for (String line : Files.readAllLines(new File(st.outbound, LINK + ".clo").toPath())) {
            assertTrue(line, line.startsWith("^"));
            File f = new File(line.substring(1));
            assertTrue(line, f.isFile());
            assertEquals(st.outbound, f.getParent());
            files.add(f);
        }
        return files;
    }

    @Test
    public void tossOutBundlesEchomailAndAppendsNetmailToCrashPacket() throws Exception {
        EchoArea echo = area(s, "TEST.ECHO");
        post(echo, "First echo", "Echo body");
        postNetmail(s, "Ivan Petrov", "2:5020/1234.5", "First net");

        tossOut(s);
        List<File> bundles = crashList(s);
        assertEquals(1, bundles.size());
        assertTrue(bundles.get(0).getName().startsWith(LINK + "."));
        byte[] pkt = unzip(bundles.get(0));
        FTNPacketHeader ph = new FTNPacketHeader();
        ph.parseBuffer(pkt);
        assertEquals(2, ph.getVersion());
        assertEquals("2:5020/9999.1", ph.getOrigZone() + ":" + ph.getOrigNet() + "/" + ph.getOrigNode() + "." + ph.origPoint);
        assertEquals("2:5020/9999.0", ph.getDestZone() + ":" + ph.getDestNet() + "/" + ph.getDestNode() + "." + ph.destPoint);
        assertEquals(TestHost.PASSWORD, ph.getPassword());
        String body = text(pkt);
        // Each kludge once, in the order written.
        assertTrue(body, body.matches("(?s).*\0Test User\0First echo\0AREA:TEST.ECHO\r\u0001MSGID: 2:5020/9999\\.1 \\p{XDigit}{8}\r"
                + "\u0001TZUTC: -?\\d{4}\r\u0001CHRS: CP866 2\rEcho body\r--- .*"));
        assertTrue(body, body.endsWith("\r * Origin: Test origin (2:5020/9999.1)\rSEEN-BY: 5020/9999\r\u0001PATH: 5020/9999\r\0\0\0"));

        File cut = new File(s.outbound, LINK + ".cut");
        byte[] net = Files.readAllBytes(cut.toPath());
        ph.parseBuffer(net);
        assertEquals(9999, ph.getDestNode());
        String netText = text(net);
        // INTL, TOPT and FMPT without a colon, as FTS-4001 writes them.
        assertTrue(netText, netText.matches("(?s).*\0Ivan Petrov\0Test User\0First net\0\u0001MSGID: 2:5020/9999\\.1 \\p{XDigit}{8}\r"
                + "\u0001TZUTC: -?\\d{4}\r\u0001CHRS: CP866 2\r\u0001INTL 2:5020/1234 2:5020/9999\r\u0001TOPT 5\r\u0001FMPT 1\rBody of First net\r.*"));
        assertFalse(netText, netText.contains("AREA:") || netText.contains("SEEN-BY"));
        assertTrue(netText.endsWith("\0\0\0"));

        // Both local messages are marked sent.
        assertEquals(8L, read(new Squish(s), new EchoArea("TEST.ECHO", echo.getPath())).get(0).getAttributes() & 8L);
        assertEquals(8L, sdm("NetMail", s.netmailPath).get(0).getAttributes() & 8L);

        // A second run takes only the new messages: a second listed bundle, and the netmail added
        // to the same packet after the first message.
        post(echo, "Second echo", "More");
        postNetmail(s, "Ivan Petrov", "2:5020/1234", "Second net");
        tossOut(s);
        bundles = crashList(s);
        assertEquals(2, bundles.size());
        String second = text(unzip(bundles.get(1)));
        assertTrue(second.contains("Second echo") && !second.contains("First echo"));
        byte[] net2 = Files.readAllBytes(cut.toPath());
        assertArrayEquals(Arrays.copyOf(net, net.length - 2), Arrays.copyOf(net2, net.length - 2));
        String added = text(Arrays.copyOfRange(net2, net.length - 2, net2.length));
        assertTrue(added, added.startsWith("\u0002\0") && added.contains("\0Second net\0") && added.endsWith("\0\0\0"));
        assertTrue(reports.toString(), reports.contains("F TEST.ECHO") && reports.contains("F NetMail"));
    }

    @Test
    public void tossInSortsMailIntoAreasNetmailBadmailAndDupesAndSetsAlarms() throws Exception {
        EchoArea known = area(s, "TEST.ECHO");
        // The uplink writes to us with the same tosser.
        FTNSettings up = node(tmp.newFolder("uplink"), TestHost.UPLINK, TestHost.POINT, "Uplink Sysop");
        post(area(up, "TEST.ECHO"), "To known area", "Known");
        post(area(up, "NEW.ECHO"), "To new area", "New");
        postNetmail(up, "Test User", TestHost.POINT, "Private");
        tossOut(up);
        byte[] echoPkt = unzip(crashList(up).get(0));
        byte[] netPkt = Files.readAllBytes(new File(up.outbound, LINK + ".cut").toPath());

        s = node(new File(tmp.getRoot(), "point"), TestHost.POINT, TestHost.UPLINK, "Test User");
        File in = new File(s.inboundSecure);
        long t = System.currentTimeMillis() - 100000;
        // A bundle holding the netmail packet, then the uplink's echomail bundle.
        write(new File(in, LINK + ".mo0"), zip(netPkt), t);
        write(new File(in, LINK + ".tu1"), Files.readAllBytes(crashList(up).get(0).toPath()), t + 10000);
        // The echomail again with the new area's name made unusable as a file name: one dupe, one bad.
        write(new File(in, "0000000c.pkt"), text(echoPkt).replace("AREA:NEW.ECHO", "AREA:NEW/ECHO")
                .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), t + 20000);
        // The netmail under a header for another node.
        FTNPacketHeader other = new FTNPacketHeader();
        other.setOrigZone(2); other.setOrigNet(5020); other.setOrigNode(9999);
        other.setDestZone(2); other.setDestNet(5020); other.setDestNode(1234);
        other.setPassword("");
        byte[] header = new byte[Tosser.PACKET_HEADER_SIZE];
        other.fillBuffer(header);
        write(new File(in, "0000000d.pkt"), withEnd(header, Arrays.copyOfRange(netPkt, 58, netPkt.length)), t + 30000);

        tossIn(s);
        assertEquals(0, in.list().length);
        assertTrue(reports.toString(), reports.contains("P 2:5020/1234"));

        List<FTNMessage> k = read(new Squish(s), known);
        assertEquals(1, k.size());
        assertEquals("Uplink Sysop", k.get(0).getFrom());
        assertEquals("2:5020/9999", k.get(0).getFromAddress().toString4d());
        assertEquals("Known", k.get(0).getDecodedText());
        assertEquals(0L, k.get(0).getAttributes() & 0x104L);

        // The unknown area was created, linked to our uplink, with its message unread.
        EchoArea created = new EchoArea("NEW.ECHO", s.msgPath + "/new.echo.sqd");
        List<FTNMessage> n = read(new Squish(s), created);
        assertEquals(1, n.size());
        assertEquals("To new area", n.get(0).getSubject());
        assertEquals(1, created.getUnreadNumber());
        assertTrue(created.getUplink().isEqualTo(s.uplinkAddress));

        List<FTNMessage> net = sdm("NetMail", s.netmailPath);
        assertEquals(1, net.size());
        assertEquals("Private", net.get(0).getSubject());
        assertEquals("2:5020/9999.1", net.get(0).getToAddress().toString4d());
        assertEquals("2:5020/9999", net.get(0).getFromAddress().toString4d());

        List<FTNMessage> dupes = sdm("Dupes", s.dupemailPath);
        assertEquals(1, dupes.size());
        assertEquals("To known area", dupes.get(0).getSubject());
        List<FTNMessage> bad = sdm("BadMail", s.badmailPath);
        assertEquals(1, bad.size());
        assertEquals("To new area", bad.get(0).getSubject());

        FTNSettings now = new FTNSettings(ctx);
        assertTrue(now.mailAlarm);
        assertTrue(now.echoAlarm);
    }

    @Test
    public void brokenOutboundPacketWrongPacketVersionAndUnreadableBundlesAreLeftAlone() throws Exception {
        postNetmail(s, "Ivan Petrov", "2:5020/1234", "Old");
        tossOut(s);
        File cut = new File(s.outbound, LINK + ".cut");
        byte[] good = Files.readAllBytes(cut.toPath());

        // A packet in outbound that does not end in two zero bytes is not written to.
        byte[] broken = withEnd(good, new byte[] {'x'});
        write(cut, broken, System.currentTimeMillis());
        postNetmail(s, "Ivan Petrov", "2:5020/1234", "New");
        reports.clear();
        tossOut(s);
        assertArrayEquals(broken, Files.readAllBytes(cut.toPath()));
        assertTrue(reports.toString(), reports.contains("e Bundle forming error: A broken packed found in outbound directory"));

        // A packet of another version is reported and its message not tossed; a bundle cut short
        // (reported) and one that is no zip are kept under a name the next scan skips.
        byte[] v1 = good.clone();
        FTNUtils.putShortToBuffer(v1, 18, 1);
        write(new File(s.inboundSecure, "0000000e.pkt"), v1, System.currentTimeMillis());
        byte[] cutShort = Arrays.copyOf(zip(good), 60);
        write(new File(s.inboundSecure, LINK + ".we0"), cutShort, System.currentTimeMillis());
        write(new File(s.inboundSecure, LINK + ".th0"), good, System.currentTimeMillis());
        reports.clear();
        tossIn(s);
        assertTrue(reports.toString(), reports.contains("O 1") && reports.stream().anyMatch(r -> r.startsWith("D ")));
        assertArrayEquals(cutShort, Files.readAllBytes(new File(s.inboundSecure, LINK + ".we0.bad").toPath()));
        assertArrayEquals(good, Files.readAllBytes(new File(s.inboundSecure, LINK + ".th0.bad").toPath()));
        assertEquals(2, sdm("NetMail", s.netmailPath).size());
        assertEquals(0, new File(s.dupemailPath).list().length);
        assertFalse(new FTNSettings(ctx).mailAlarm);

        // A missing message folder is reported as an I/O error, not a crash.
        assertTrue(new File(s.msgPath).renameTo(new File(s.msgPath + ".gone")));
        assertThrows(FileNotFoundException.class, () -> tossOut(s));
    }

    @Test
    public void tossInTakesFourDigitYearsAndBrokenTimes() throws Exception {
        FTNSettings up = node(tmp.newFolder("uplink"), TestHost.UPLINK, TestHost.POINT, "Uplink Sysop");
        postNetmail(up, "Test User", TestHost.POINT, "Long year");
        postNetmail(up, "Test User", TestHost.POINT, "Bad time");
        tossOut(up);
        String date = "\\d\\d \\w{3} \\d\\d  \\d\\d:\\d\\d:\\d\\d";
        String pkt = text(Files.readAllBytes(new File(up.outbound, LINK + ".cut").toPath()))
                .replaceFirst(date, "17 May 2024 10:20:30").replaceFirst(date, "18 May 24  10:20:3x");
        s = node(new File(tmp.getRoot(), "point"), TestHost.POINT, TestHost.UPLINK, "Test User");
        write(new File(s.inboundSecure, "0000000f.pkt"), pkt.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                System.currentTimeMillis());
        tossIn(s);
        List<FTNMessage> net = sdm("NetMail", s.netmailPath);
        assertEquals(2, net.size());
        assertEquals(2024, net.get(0).getWrittenTime().year);
        assertEquals(2024, net.get(1).getWrittenTime().year);
        assertEquals(18, net.get(1).getWrittenTime().day);
    }
}
