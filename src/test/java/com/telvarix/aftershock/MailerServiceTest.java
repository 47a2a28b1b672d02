package com.telvarix.aftershock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

/**
 * The mailer's jobs against Debian's real binkd on 127.0.0.1: poll of the uplink (toss out,
 * session, toss in), an incoming call answered by the listener, storage moves and toss in.
 */
@RunWith(RobolectricTestRunner.class)
public class MailerServiceTest {
    private static final long DEADLINE = 30000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FTNSettings s;
    private MailerService mailer;
    private File up;
    private int upPort;
    private final List<Process> binkd = new ArrayList<>();
    private final List<Integer> tasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        upPort = freePort();
        up = tmp.newFolder("uplink");
        for (String d : new String[] {"inbound", "inbound-insecure", "temp", "outbound/139c270f.pnt"})
            new File(up, d).mkdirs();
        TestHost.settings(tmp.newFolder("storage")).putInt("uplinkInetPort", upPort).commit();
        s = TestHost.folders();
        mailer = TestHost.bindMailer();
        TestHost.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                tasks.add(i.getIntExtra("task", 0));
            }
        }, new IntentFilter("com.telvarix.aftershock.MAILER"));
        TestHost.idle();
        mailer.getUnexposedLog(); // the log is shared across service instances: drop older lines
    }

    @After
    public void tearDown() throws Exception {
        for (Process p : binkd) {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            if (!p.waitFor(5, TimeUnit.SECONDS))
                p.destroyForcibly();
        }
    }

    @Test
    public void pollSendsOutboundAndTossesWhatTheUplinkHeld() throws Exception {
        localMessage();
        File hut = uplinkPacket();
        serve(uplink("secret", "-"));
        poll();
        String log = mailer.getUnexposedLog();
        assertTrue(log, log.contains("Session security: secure"));
        assertTrue(log, log.contains("Session with the uplink completed"));
        assertTrue(log, log.contains("Incoming mail tossed"));
        // binkd holds our bundle with the local message; our outbound is empty again
        File[] got = new File(up, "inbound").listFiles();
        assertEquals(1, got.length);
        assertTrue(got[0].getName(), got[0].getName().matches("139c270f\\.[a-z]{2}0"));
        String bundle = unzip(got[0]);
        assertTrue(bundle.contains("AREA:LOCAL.OUT\r") && bundle.contains("Outgoing note"));
        assertEquals(0, new File(s.outbound).list().length);
        // the uplink's packet came in and was tossed into its area
        assertFalse(hut.exists());
        assertEquals(0, new File(s.inboundSecure).list().length);
        assertEquals("Hello from the uplink", firstMessage("UPLINK.NEWS").getSubject());
        assertBinkdSessionsOk(1);

        // ten more polls in a row, each sending a file: each goes once and binkd ends every
        // session OK, after our M_EOB
        for (int k = 1; k <= 10; k++) {
            sendFile("poll" + k);
            poll();
        }
        assertBinkdSessionsOk(11);
        assertSentOnce(mailer.getUnexposedLog(), "poll", 10);
    }

    @Test
    public void pollWithWrongPasswordIsDeniedAndMovesNothing() throws Exception {
        localMessage();
        File hut = uplinkPacket();
        serve(uplink("other", "-"));
        poll();
        String log = mailer.getUnexposedLog();
        assertTrue(log, log.contains("Password denied:"));
        assertTrue(log, log.contains("Session with the uplink failed"));
        assertTrue(hut.exists());
        assertEquals(0, new File(up, "inbound").list().length + new File(up, "inbound-insecure").list().length);
        assertEquals(2, new File(s.outbound).list().length); // bundle and its .clo list
        assertEquals(0, new File(s.inboundSecure).list().length + new File(s.inbound).list().length);
    }

    @Test
    public void listenerAnswersCallsAndStopsWhenTurnedOff() throws Exception {
        localMessage();
        mailer.tossOut();
        awaitTask(2);
        File hut = uplinkPacket();
        int port = freePort();
        prefs().putInt("allowIncomingCalls", 1).putInt("incomingInetPort", port).commit();
        mailer.onSettingsChange();
        awaitLog("Listening for incoming calls(" + port + ")");
        String log = call("secret", port);
        assertTrue(log, log.contains("Incoming connection from") && log.contains("Session is password protected"));
        File[] got = new File(up, "inbound").listFiles();
        assertEquals(1, got.length);
        assertTrue(unzip(got[0]).contains("Outgoing note"));
        assertEquals(0, new File(s.outbound).list().length);
        assertFalse(hut.exists());
        String[] in = new File(s.inboundSecure).list();
        assertEquals(1, in.length);
        assertTrue(in[0], in[0].matches("[0-9a-f]{8}\\.pkt"));

        // ten more calls, each taking a file from us, all end OK at binkd (call checks that)
        StringBuilder calls = new StringBuilder();
        for (int k = 1; k <= 10; k++) {
            sendFile("call" + k);
            calls.append(call("secret", port));
        }
        assertSentOnce(calls.toString(), "call", 10);

        // a caller without our uplink's password gets nothing, and what it sends stays apart
        File note = tmp.newFile("note.txt");
        new BSO(s).sendFile(note.getPath(), Batch.FLAVOUR_CRASH, BatchFile.POST_ACTION_NOTHING);
        hut = uplinkPacket();
        log = call("other", port);
        assertTrue(log, log.contains("Session is not secured"));
        assertFalse(hut.exists());
        assertEquals(1, new File(s.inbound).list().length);
        assertEquals(1, new File(s.inboundSecure).list().length);
        assertEquals(11, new File(up, "inbound").list().length + new File(up, "inbound-insecure").list().length);
        assertTrue(new File(s.outbound, "139c270f.clo").exists());

        prefs().putInt("allowIncomingCalls", 0).commit();
        mailer.onSettingsChange();
        awaitLog("Incoming calls listener stopped");
        new ServerSocket(port).close();

        // on again, then the mailer is destroyed: its listener stops and frees the port
        prefs().putInt("allowIncomingCalls", 1).commit();
        mailer.onSettingsChange();
        awaitLog("Listening for incoming calls(" + port + ")");
        mailer.onDestroy();
        awaitLog("Incoming calls listener stopped");
        new ServerSocket(port).close();
    }

    @Test
    public void emptyFilesGoBothWaysInCallsAndPolls() throws Exception {
        // an empty file each way: binkd ends it with an empty data frame and waits for ours
        int port = freePort();
        prefs().putInt("allowIncomingCalls", 1).putInt("incomingInetPort", port).commit();
        mailer.onSettingsChange();
        awaitLog("Listening for incoming calls(" + port + ")");
        emptyFiles("call");
        call("secret", port);
        assertEmptyFilesMoved("call");
        emptyFiles("poll");
        serve(uplink("secret", "-"));
        poll();
        assertTrue(mailer.getUnexposedLog().contains("Session with the uplink completed"));
        assertBinkdSessionsOk(2); // the call's and the poll's
        assertEmptyFilesMoved("poll");
    }

    @Test
    public void tossInStoresInboundMailAndBroadcastsTheEnd() throws Exception {
        Files.write(new File(s.inboundSecure, "0000abcd.pkt").toPath(), packet());
        mailer.tossIn();
        awaitTask(2);
        assertTrue(mailer.getUnexposedLog().contains("Incoming mail tossed"));
        assertEquals(0, new File(s.inboundSecure).list().length);
        assertEquals("Hello from the uplink", firstMessage("UPLINK.NEWS").getSubject());
    }

    @Test
    public void relocateStorageMovesTheTreeOrReportsAMissingSource() throws Exception {
        File from = tmp.newFolder("old");
        new File(from, "msg/sub").mkdirs();
        Files.write(new File(from, "msg/a.sqd").toPath(), "area".getBytes());
        Files.write(new File(from, "msg/sub/b.txt").toPath(), "text".getBytes());
        File to = new File(tmp.getRoot(), "new");
        assertNull(mailer.relocateStorage(from.getPath(), to.getPath()));
        assertEquals("area", new String(Files.readAllBytes(new File(to, "msg/a.sqd").toPath())));
        assertEquals("text", new String(Files.readAllBytes(new File(to, "msg/sub/b.txt").toPath())));
        assertFalse(from.exists());

        File elsewhere = new File(tmp.getRoot(), "elsewhere");
        assertEquals("Old storage does not exist", mailer.relocateStorage(from.getPath(), elsewhere.getPath()));
        assertFalse(elsewhere.exists());
        assertTrue(new File(to, "msg/a.sqd").exists());
    }

    /** An uplink area holding one local unsent message, stored the way NewMessageActivity stores it. */
    private void localMessage() throws Exception {
        EchoArea a = new EchoArea("LOCAL.OUT", s.msgPath + "/local.out.sqd");
        a.setUplink(s.uplinkAddress);
        Squish squish = new Squish(s);
        BackendHelper b = new BackendHelper(squish, s, TestHost.context());
        b.createArea(a);
        FTNMessage m = new FTNMessage();
        m.setFrom(s.sysopName);
        m.setTo("All");
        m.setToAddress(s.uplinkAddress);
        m.setFromAddress(s.systemAddresses.get(0));
        m.setAttributes(260L);
        m.addKludge(new Kludge("MSGID", s.systemAddresses.get(0).toString4d() + " 12345678"));
        m.addKludge(new Kludge("CHRS", "CP866 2"));
        squish.getCpManager().assignConvertor(m);
        m.getWrittenTime().setCurrent();
        m.getArrivedTime().setCurrent();
        m.formStrTime();
        m.encodeSubj("Outgoing note");
        m.encodeText("Hello uplink\r--- test\r * Origin: Test origin (2:5020/9999.1)\r");
        b.openArea(a);
        b.readInfo();
        b.storeNewMessage(m);
        b.closeArea();
        b.finish();
    }

    private FTNMessage firstMessage(String area) throws Exception {
        EchoArea a = new EchoArea(area, s.msgPath + "/" + area.toLowerCase() + ".sqd");
        BackendHelper b = new BackendHelper(new Squish(s), s, TestHost.context());
        b.openArea(a);
        b.readInfo();
        assertEquals(1, a.getMessagesNumber());
        FTNMessage m = new FTNMessage();
        b.readMessage(m, 1, true);
        b.closeArea();
        b.finish();
        return m;
    }

    /** A type-2+ packet from the uplink to our point with one echomail message. */
    private static byte[] packet() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FTNPacketHeader ph = new FTNPacketHeader();
        ph.setOrigZone(2);
        ph.setOrigNet(5020);
        ph.setOrigNode(9999);
        ph.setDestZone(2);
        ph.setDestNet(5020);
        ph.setDestNode(9999);
        ph.setDestPoint(1);
        ph.setCapabilityWord(1);
        ph.setPassword("");
        byte[] header = new byte[Tosser.PACKET_HEADER_SIZE];
        ph.fillBuffer(header);
        out.write(header);
        for (int w : new int[] {2, 9999, 9999, 5020, 5020, 0, 0})
            out.write(new byte[] {(byte) w, (byte) (w >> 8)});
        for (String z : new String[] {"01 Jan 24  12:00:00", "All", "Test Sysop", "Hello from the uplink",
                "AREA:UPLINK.NEWS\r\u0001MSGID: 2:5020/9999 0badcafe\rNews for points\r--- \r"
                        + " * Origin: Test Uplink (2:5020/9999)\rSEEN-BY: 5020/9999\r\u0001PATH: 5020/9999\r"}) {
            out.write(z.getBytes(StandardCharsets.ISO_8859_1));
            out.write(0);
        }
        out.write(new byte[] {0, 0});
        return out.toByteArray();
    }

    private File uplinkPacket() throws IOException {
        File hut = new File(up, "outbound/139c270f.pnt/00000001.hut");
        Files.write(hut.toPath(), packet());
        return hut;
    }

    /** Writes binkd.cfg for the uplink listening on upPort, our point reached at pointHost. */
    private File uplink(String password, String pointHost) throws IOException {
        File cfg = new File(up, "binkd.cfg");
        String u = up.getPath();
        Files.write(cfg.toPath(), ("domain fidonet " + u + "/outbound 2\naddress 2:5020/9999@fidonet\n"
                + "sysname \"Test Uplink\"\nlocation \"localhost\"\nsysop \"Test Sysop\"\n"
                + "nodeinfo 115200,TCP,BINKP\nlog " + u + "/binkd.log\nloglevel 10\nlisten 127.0.0.1:" + upPort + "\n"
                + "inbound " + u + "/inbound\ninbound-nonsecure " + u + "/inbound-insecure\ntemp-inbound " + u + "/temp\n"
                + "timeout 30\nnode 2:5020/9999.1@fidonet " + pointHost + " " + password + "\n").getBytes());
        return cfg;
    }

    private void serve(File cfg) throws Exception {
        Process p = start(new ProcessBuilder("/usr/sbin/binkd", "-s", "-q", cfg.getPath()));
        File log = new File(up, "binkd.log");
        long end = System.currentTimeMillis() + DEADLINE;
        while (!(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("listen on 127.0.0.1:" + upPort))) {
            assertTrue("binkd did not start", p.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static android.content.SharedPreferences.Editor prefs() {
        return TestHost.context().getSharedPreferences("settings", 0).edit();
    }

    /** binkd calls our listener once (the node line points at port); returns our log of the session. */
    private String call(String password, int port) throws Exception {
        File cfg = uplink(password, "127.0.0.1:" + port);
        File binkdLog = new File(up, "binkd.log");
        binkdLog.delete();
        Process call = start(new ProcessBuilder("/usr/sbin/binkd", "-p", "-q", "-P", TestHost.POINT, cfg.getPath()));
        assertTrue("binkd call hung", call.waitFor(DEADLINE, TimeUnit.MILLISECONDS));
        String text = new String(Files.readAllBytes(binkdLog.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("done (to 2:5020/9999.1@fidonet, OK") && text.contains("rcvd msg EOB"));
        return awaitLog("Session with the uplink completed");
    }

    /** Each session that binkd's log tells of got our M_EOB and ended OK. */
    private void assertBinkdSessionsOk(int sessions) throws IOException {
        String text = new String(Files.readAllBytes(new File(up, "binkd.log").toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(text, sessions, text.split("rcvd msg EOB", -1).length - 1);
        assertEquals(text, sessions, text.split("@fidonet, OK", -1).length - 1);
    }

    /** A file for the uplink in our crash list, deleted once sent. */
    private void sendFile(String name) throws IOException {
        File f = tmp.newFile(name + ".txt");
        Files.write(f.toPath(), name.getBytes());
        new BSO(s).sendFile(f.getPath(), Batch.FLAVOUR_CRASH, BatchFile.POST_ACTION_REMOVE);
    }

    /** Our crash list and binkd's hold list each hold an empty file, deleted once sent. */
    private void emptyFiles(String prefix) throws IOException {
        File ours = tmp.newFile(prefix + "-ours.txt");
        new BSO(s).sendFile(ours.getPath(), Batch.FLAVOUR_CRASH, BatchFile.POST_ACTION_REMOVE);
        File theirs = new File(up, prefix + "-theirs.txt");
        theirs.createNewFile();
        Files.write(new File(up, "outbound/139c270f.pnt/00000001.hlo").toPath(), ("^" + theirs + "\n").getBytes());
    }

    private void assertEmptyFilesMoved(String prefix) {
        File ours = new File(up, "inbound/" + prefix + "-ours.txt");
        File theirs = new File(s.inboundSecure, prefix + "-theirs.txt");
        assertTrue(ours.isFile() && ours.length() == 0 && theirs.isFile() && theirs.length() == 0);
        assertEquals(0, new File(s.outbound).list().length);
        assertFalse(new File(up, prefix + "-theirs.txt").exists());
    }

    /** Our log named each of the files sendFile made once, and our outbound is empty. */
    private void assertSentOnce(String log, String prefix, int files) {
        for (int k = 1; k <= files; k++)
            assertEquals(log, 1, log.split("Sending " + prefix + k + ".txt ", -1).length - 1);
        assertEquals(0, new File(s.outbound).list().length);
    }

    private Process start(ProcessBuilder pb) throws IOException {
        Process p = pb.directory(up).redirectErrorStream(true).redirectOutput(new File(up, "binkd.out")).start();
        binkd.add(p);
        return p;
    }

    /** Runs the poll as PollNodeTask does, on a worker thread, then flushes the log handler. */
    private void poll() throws Exception {
        Thread t = new Thread(mailer::pollNode);
        t.start();
        t.join(2 * DEADLINE);
        assertFalse("poll hung", t.isAlive());
        TestHost.idle();
    }

    private void awaitTask(int task) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        while (!tasks.contains(task)) {
            assertTrue("no task " + task + " broadcast", System.currentTimeMillis() < end);
            Thread.sleep(20);
            TestHost.idle();
        }
    }

    /** Waits for a log line, returning the log text gathered so far (it stays exposed). */
    private String awaitLog(String line) throws Exception {
        long end = System.currentTimeMillis() + DEADLINE;
        StringBuilder log = new StringBuilder();
        while (log.indexOf(line) < 0) {
            assertTrue("no log line " + line + " in " + log, System.currentTimeMillis() < end);
            Thread.sleep(20);
            TestHost.idle();
            log.append(mailer.getUnexposedLog());
        }
        return log.toString();
    }

    private static String unzip(File bundle) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(bundle))) {
            assertNotNull(zin.getNextEntry());
            zin.transferTo(out);
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }
}
