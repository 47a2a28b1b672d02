/*
 * Runs the mail side of the app as an Android service. It packs outgoing mail, polls the uplink
 * over binkp, tosses incoming mail, answers incoming binkp calls on a listening socket and moves
 * the message storage to a new directory. Worker threads report progress by posting status bundles
 * to one Handler created in onCreate. That Handler's switch turns each status code into a
 * localized line in a static, size-capped log, and every appended line is broadcast so a bound
 * client can pull the new text with getUnexposedLog. Long jobs keep a foreground notification
 * alive through a pool of notification texts keyed by id, and each addNotification must be matched
 * by a dismissNotification. Settings live in one FTNSettings object that each job reloads before
 * use and that onSettingsChange rereads to start, stop or rebind the listener.
 */
package com.telvarix.aftershock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class MailerService extends Service {
    /**
     * Single notification id shared by the startForeground call and every later notify, so the
     * newest pool text replaces the shown one rather than adding a second notification.
     */
    private static final int SERVICE_NOTIFICATION_ID = 2;

    /* status codes */
    static final short STATUS_SESSION_TIMEOUT = 'A';
    static final short STATUS_TOSS_PACK = '@';
    static final short STATUS_INDEX_REPAIR = '>';
    static final short STATUS_INTOSS_PURGE = '?';
    static final short STATUS_OUTTOSS_NEWMSG = 'F';
    static final short STATUS_OUTTOSS_SCAN = 'G';
    static final short STATUS_OUTTOSS_SUCCESS = 'J';
    static final short STATUS_OUTTOSS_FAILED = 'K';
    static final short STATUS_INTOSS_SUCCESS = 'S';
    static final short STATUS_INTOSS_FAILED = 'T';
    static final short STATUS_TOSS_PKTBADVER = 'O';
    static final short STATUS_TOSS_PKTNOTFORUS = 'P';
    static final short STATUS_TOSS_INPACKET = 'Q';
    static final short STATUS_TOSS_BUNDLE = 'R';
    static final short STATUS_TOSS_MSGBADTYPE = 'N';
    static final short STATUS_TOSS_AREA = 'M';
    static final short STATUS_BUNDLE_READ_ERR = 'D';
    static final short STATUS_TOSS_DUPE = 'L';
    static final short STATUS_INTOSS_FINISHED = 'C';
    static final short STATUS_FILE_RESENDING = 'B';
    static final short STATUS_FILE_WERROR = 'V';
    static final short STATUS_FILE_SETTIMEPROBLEM = 'E';
    static final short STATUS_TOSS_ERROR = 'U';
    static final short STATUS_FILE_SENT = 'H';
    static final short STATUS_FILE_SENDING = 'I';
    static final short STATUS_FILE_RECEIVE = 'X';
    static final short STATUS_FILE_RECEIVED = 'W';
    static final short STATUS_SESSION_SENDEOB = 'Y';
    static final short STATUS_SESSION_INSECURE = 'Z';
    static final short STATUS_PASSWORD_ACCEPTED = '[';
    static final short STATUS_PASSWORD_DENIED = '\\';
    static final short STATUS_EOB = ']';
    static final short STATUS_ADDRS = '^';
    static final short STATUS_TEXT = 'e';
    /* error codes */
    static final short UNKNOWN_HOST = 'd';
    static final short CONNECTION_FAILED = 'c';
    static final short SESSION_READ_FAILED = 'b';
    static final short SESSION_PEER_ERROR = 'a';
    static final short CONNECTION_CLOSE_FAILED = '_';

    /**
     * Minimum gap between two progress broadcasts in updateProgress, unless a broadcast is forced.
     */
    static final int PROGRESS_UPDATE_INTERVAL = 333; // ms
    /**
     * Once the log holds this many lines, each new line pushes out the oldest one, so the count
     * stays at this value from then on.
     */
    static final int MAX_LOG_LINES = 200;

    /**
     * Weight a directory adds to the relocation progress totals, counted alongside file sizes in
     * bytes.
     */
    static final int DIRECTORY_SIZE_EQ = 1024;

    /**
     * Offset in mailerLog of the first character no client has fetched yet; getUnexposedLog
     * advances it to the end, trimming shifts it down, and binding resets it so a new client gets
     * the whole log.
     */
    private volatile int unexposedFrom = 0;
    /**
     * Static, so the log outlives a single service instance within the process; onCreate writes
     * the version line only while it is empty.
     */
    private static StringBuffer mailerLog = new StringBuffer(8192);
    /**
     * Maps notification id to text for each job that currently holds a notification; all access is
     * synchronized on this object because jobs run on different threads.
     */
    private static SparseArray<String> messagesPool = new SparseArray<String>();
    /**
     * Number of lines held in mailerLog, never above MAX_LOG_LINES.
     */
    private static int logLines;
    /**
     * Set when a bundle read fails during toss-in, so the final toss-in report reads as finished
     * rather than success; each toss-in run clears it first.
     */
    private volatile boolean processWithProblems;

    MailerBinder myBinder = new MailerBinder();
    private FTNSettings ftnSettings;

    /**
     * Static and replaced by each onCreate; it is created on the thread running onCreate, so every
     * posted status is logged there, in order, whichever worker sent it.
     */
    private static Handler handler;

    /**
     * The listener thread while it runs, otherwise null; the listener clears it itself on exit,
     * and onSettingsChange and onDestroy read it to decide whether one must be stopped or started.
     */
    private Thread incomingListener;
    private int ilNotificationId;
    /**
     * Socket of the running listener; closing it from another thread is what wakes a blocked
     * accept call.
     */
    private ServerSocket serverSocket;

    /**
     * Lets a client in the same process, bound through onBind, call the service's public methods
     * directly.
     */
    class MailerBinder extends Binder {
        MailerService getService() {
            return MailerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ftnSettings = new FTNSettings(this);
        // Only the first instance in a process sees an empty static log, so the version line is
        // written once per process.
        if (logSize() == 0)
            outputLineToLog(ftnSettings.hrVersion);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                // Each status code picks one log line. The extra text comes from whichever bundle
                // key that sender fills, such as details, filename, text or address, and a code
                // with no case logs nothing.
                switch (bundle.getShort("status")) {
                case STATUS_INTOSS_PURGE:
                    outputLineToLog(getResources().getString(R.string.tossin_purge) + " " + bundle.getString("details"));
                    break;
                case STATUS_OUTTOSS_NEWMSG:
                    outputLineToLog(getResources().getString(R.string.tossout_newmsg) + " " + bundle.getString("details"));
                    break;
                case STATUS_OUTTOSS_SCAN:
                    outputLineToLog(getResources().getString(R.string.tossout_scan) + " " + bundle.getString("details"));
                    break;
                case STATUS_OUTTOSS_SUCCESS:
                    outputLineToLog(getResources().getString(R.string.outtoss_success));
                    break;
                case STATUS_OUTTOSS_FAILED:
                    outputLineToLog(getResources().getString(R.string.outtoss_failed));
                    break;
                case STATUS_INTOSS_SUCCESS:
                    // Reads the flag written by an earlier STATUS_BUNDLE_READ_ERR message handled
                    // on this same thread.
                    if (processWithProblems)
                        outputLineToLog(getResources().getString(R.string.intoss_finished));
                    else
                        outputLineToLog(getResources().getString(R.string.intoss_success));
                    break;
                case STATUS_INTOSS_FAILED:
                    outputLineToLog(getResources().getString(R.string.intoss_failed));
                    break;
                case STATUS_TOSS_AREA:
                    outputLineToLog(getResources().getString(R.string.toss_area) + " " + bundle.getString("details"));
                    break;
                case STATUS_TOSS_DUPE:
                    outputLineToLog(getResources().getString(R.string.toss_dupe) + " " + bundle.getString("details"));
                    break;
                case STATUS_TOSS_ERROR:
                    // The sender supplies both the heading and the details, unlike most cases,
                    // which take the heading from resources.
                    outputLineToLog(bundle.getString("text") + ": " + bundle.getString("details"));
                    break;
                case STATUS_TOSS_PKTNOTFORUS:
                    outputLineToLog(getResources().getString(R.string.toss_packet_notforus) + " (" + bundle.getString("details") + ")");
                    break;
                case STATUS_TOSS_PKTBADVER:
                    outputLineToLog(getResources().getString(R.string.toss_packet_badver) + " (" + bundle.getString("details") + ")");
                    break;
                case STATUS_TOSS_MSGBADTYPE:
                    outputLineToLog(getResources().getString(R.string.toss_message_badtype) + " (" + bundle.getString("details") + ")");
                    break;
                case STATUS_BUNDLE_READ_ERR:
                    outputLineToLog(getResources().getString(R.string.toss_bundle_read_err) + " " + bundle.getString("details"));
                    // Makes the toss-in's success, which this handler takes after this message,
                    // show as finished with problems.
                    processWithProblems = true;
                    break;
                case STATUS_TOSS_INPACKET:
                    outputLineToLog(getResources().getString(R.string.toss_inpacket) + " " + bundle.getString("filename"));
                    break;
                case STATUS_TOSS_BUNDLE:
                    outputLineToLog(getResources().getString(R.string.toss_bundle) + " " + bundle.getString("filename"));
                    break;
                case STATUS_FILE_RECEIVE:
                    outputLineToLog(getResources().getString(R.string.file_receiving) + " " + bundle.getString("filename") + " ("
                            + bundle.getString("filesize") + ")");
                    break;
                case STATUS_FILE_SENDING:
                    outputLineToLog(getResources().getString(R.string.file_sending) + " " + bundle.getString("filename") + " ("
                            + bundle.getString("filesize") + ")");
                    break;
                case STATUS_FILE_SENT:
                    outputLineToLog(getResources().getString(R.string.file_sent) + " " + bundle.getString("filename"));
                    break;
                case STATUS_FILE_WERROR:
                    outputLineToLog(getResources().getString(R.string.file_werror) + " " + bundle.getString("filename") + " "
                            + bundle.getString("details"));
                    break;
                case STATUS_FILE_RECEIVED:
                    // Here filesize and time arrive as longs, while the sending and receiving
                    // cases read filesize as a string.
                    long fileSize = bundle.getLong("filesize");
                    long fileTime = bundle.getLong("time");
                    String bps;

                    // Times under 100 skip the division, which also keeps a zero time from
                    // dividing.
                    if (fileTime < 100)
                        bps = getResources().getString(R.string.very_fast);
                    else {
                        // Fewer decimals are shown as the rate grows: 250 over 1000 gives 0.25,
                        // printed as 0.250; 5000 over 2000 gives 2.5, printed as 2.50; 300000 over
                        // 1000 gives 300, printed with no decimals.
                        float bytesPerSecond = (float) fileSize / fileTime;
                        if (bytesPerSecond < 1)
                            bps = String.format("%.3f ", bytesPerSecond) + getResources().getString(R.string.bandwidth);
                        else if (bytesPerSecond < 10)
                            bps = String.format("%.2f ", bytesPerSecond) + getResources().getString(R.string.bandwidth);
                        else if (bytesPerSecond < 100)
                            bps = String.format("%.1f ", bytesPerSecond) + getResources().getString(R.string.bandwidth);
                        else
                            bps = String.format("%d ", (int) bytesPerSecond) + getResources().getString(R.string.bandwidth);
                    }
                    outputLineToLog(getResources().getString(R.string.file_received) + " " + bundle.getString("filename") + " ("
                            + String.valueOf(fileSize) + ", " + bps + ")");
                    break;
                case STATUS_INTOSS_FINISHED:
                    outputLineToLog(getResources().getString(R.string.intoss_finished));
                    break;
                case STATUS_PASSWORD_ACCEPTED:
                    outputLineToLog(getResources().getString(R.string.session_security) + " " + bundle.getString("text"));
                    break;
                case STATUS_PASSWORD_DENIED:
                    outputLineToLog(getResources().getString(R.string.password_denied) + " " + bundle.getString("text"));
                    break;
                case STATUS_SESSION_SENDEOB:
                    outputLineToLog(getResources().getString(R.string.send_eob));
                    break;
                case STATUS_SESSION_INSECURE:
                    outputLineToLog(getResources().getString(R.string.session_insecure));
                    break;
                case STATUS_SESSION_TIMEOUT:
                    outputLineToLog(getResources().getString(R.string.session_timeout));
                    break;
                case STATUS_FILE_RESENDING:
                    // The resource string is a format with two slots, filled with the file name
                    // and the resume offset in that order.
                    outputLineToLog(String.format(getResources().getString(R.string.file_resending), bundle.getString("filename"),
                            bundle.getString("offset")));
                    break;
                case STATUS_FILE_SETTIMEPROBLEM:
                    outputLineToLog(getResources().getString(R.string.buggy_fuse));
                    break;
                case STATUS_TOSS_PACK:
                    outputLineToLog(getResources().getString(R.string.pack_areas));
                    break;
                case STATUS_INDEX_REPAIR:
                    outputLineToLog(String.format(getResources().getString(R.string.tosser_index_repair), bundle.getString("details")));
                    break;
                case STATUS_EOB:
                    outputLineToLog(getResources().getString(R.string.eob));
                    break;
                case STATUS_ADDRS:
                    outputLineToLog(getResources().getString(R.string.remote_addrs) + " " + bundle.getString("text"));
                    break;
                case STATUS_TEXT:
                    outputLineToLog(bundle.getString("text"));
                    break;
                case UNKNOWN_HOST:
                    outputLineToLog(getResources().getString(R.string.unknown_host_pre) + " " + bundle.getString("address") + " "
                            + getResources().getString(R.string.unknown_host_post));
                    break;
                case CONNECTION_FAILED:
                    outputLineToLog(getResources().getString(R.string.conn_failed) + " " + bundle.getString("details"));
                    break;
                case SESSION_READ_FAILED:
                    outputLineToLog(getResources().getString(R.string.session_read_failed) + ": " + bundle.getString("details"));
                    break;
                case SESSION_PEER_ERROR:
                    outputLineToLog(getResources().getString(R.string.peer_error) + " " + bundle.getString("details"));
                    break;
                case CONNECTION_CLOSE_FAILED:
                    outputLineToLog(getResources().getString(R.string.conn_close_failed) + ": " + bundle.getString("details"));
                    break;
                }
            }
        };

        // The listener starts here only when settings allow incoming calls; later changes go
        // through onSettingsChange.
        if (ftnSettings.allowIncomingCalls)
            startIncomingListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding resets the marker, so the next getUnexposedLog returns the whole kept log.
        unexposedFrom = 0;
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener ends with the service, so that a new instance can open the port again.
        Thread ict = incomingListener;
        if (ict != null) {
            // Cleared first so the listener's outer loop ends after the interrupt instead of
            // reopening the socket.
            ftnSettings.allowIncomingCalls = false;
            ict.interrupt();
            try {
                // Closing the socket makes the listener's blocking accept throw, where it sees the
                // interrupt and stops.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized with getUnexposedLog because the handler thread, the listener thread and the
     * relocation caller all append here.
     */
    public synchronized void outputLineToLog(String line) {
        if (logLines >= MAX_LOG_LINES) {
            // Drops the oldest line, up to and including its newline, and shifts the unexposed
            // marker by the same amount. With a 30-character first line, a marker at 100 moves to
            // 70, and a marker inside the dropped line falls back to 0.
            int lastLine = mailerLog.indexOf("\n");
            mailerLog.delete(0, lastLine + 1);
            if (unexposedFrom < lastLine + 1)
                unexposedFrom = 0;
            else
                unexposedFrom -= lastLine + 1;
        } else
            ++logLines;
        // Each line gets a day, month and 24-hour time stamp and ends with a newline, which the
        // trimming above relies on to find where a line ends.
        mailerLog.append(DateFormat.format("dd MMM kk:mm:ss", new Date()).toString()).append(' ').append(line).append('\n');

        Intent intent = new Intent(AfterShock.BROADCAST_ACTION);
        // Tells receivers that new log text is ready for getUnexposedLog().
        intent.putExtra(AfterShock.PARAM_TASK, AfterShock.TASK_UPDATE_CONSOLE);
        sendBroadcast(intent);
    }

    public int logSize() {
        return mailerLog.length();
    }

    public void setLogUnexposed() {
        unexposedFrom = 0;
    }

    /**
     * Returns the text appended since the last call and moves the marker to the end, so each piece
     * is handed out once.
     */
    public synchronized String getUnexposedLog() {
        String log;
        int logLen = mailerLog.length();
        // Equal lengths mean nothing was added since the last fetch, so the result is an empty
        // string.
        if (logLen == unexposedFrom)
            log = "";
        else {
            int begin = unexposedFrom;
            unexposedFrom = logLen;
            log = mailerLog.substring(begin, logLen);
        }
        return log;
    }

    /**
     * Runs a full poll on the calling thread: pack outgoing mail, call the uplink, then toss in,
     * logging each stage through the handler. When storage is not writable, nothing runs apart
     * from checkStorage's own log lines. The notification is held for the whole run and dismissed
     * at its end.
     */
    public void pollNode() {
        if (checkStorage()) {
            // The returned id must reach dismissNotification, or the foreground notification
            // stays.
            int pollMessageId = addNotification(getResources().getString(R.string.mailer_active) + ftnSettings.uplinkAddressText);
            Binkp binkp = new Binkp();
            // Settings are reloaded before use, since the shared object may still hold values from
            // before the last change.
            ftnSettings.retrieveSettings();
            // Cleared before tossing so a read error from an earlier run does not mark this one.
            processWithProblems = false;

            Boolean tossingResult = true;
            Message msg;
            Bundle bundle;
            msg = new Message();
            bundle = new Bundle();
            // Stage messages are posted, not logged here, so they appear in the log in the order
            // the handler receives them.
            bundle.putShort("status", STATUS_TEXT);
            bundle.putString("text", getResources().getString(R.string.scan_messages));
            msg.setData(bundle);
            handler.sendMessage(msg);
            Tosser tosser = new Tosser(ftnSettings, this);
            try {
                // Any IOException becomes a TOSS_ERROR line and the failed outcome below; the poll
                // still goes on to call the uplink.
                tosser.tossOut(handler);
            } catch (IOException ioe) {
                msg = new Message();
                bundle = new Bundle();
                bundle.putShort("status", STATUS_TOSS_ERROR);
                bundle.putString("text", getResources().getString(R.string.toss_io_error));
                bundle.putString("details", ioe.getMessage());
                msg.setData(bundle);
                handler.sendMessage(msg);
                tossingResult = false;
            }
            if (tossingResult) {
                msg = new Message();
                bundle = new Bundle();
                bundle.putShort("status", STATUS_OUTTOSS_SUCCESS);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } else {
                msg = new Message();
                bundle = new Bundle();
                bundle.putShort("status", STATUS_OUTTOSS_FAILED);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            msg = new Message();
            bundle = new Bundle();
            bundle.putShort("status", STATUS_TEXT);
            bundle.putString("text", getResources().getString(R.string.calling_uplink) + " " + ftnSettings.uplinkAddressText);
            msg.setData(bundle);
            handler.sendMessage(msg);

            // Blocks until the session ends; the result only chooses the log text, and tossing in
            // runs either way.
            boolean sessionSuccess = binkp.pollNode(ftnSettings, handler);

            msg = new Message();
            bundle = new Bundle();
            bundle.putShort("status", STATUS_TEXT);
            if (sessionSuccess)
                bundle.putString("text", getResources().getString(R.string.poll_success));
            else
                bundle.putString("text", getResources().getString(R.string.poll_failed));
            msg.setData(bundle);
            handler.sendMessage(msg);

            // Reset so the toss-in outcome is judged apart from the toss-out one.
            tossingResult = true;
            try {
                tosser.tossIn(handler);
            } catch (IOException ioe) {
                msg = new Message();
                bundle = new Bundle();
                bundle.putShort("status", STATUS_TOSS_ERROR);
                bundle.putString("text", getResources().getString(R.string.toss_io_error));
                bundle.putString("details", ioe.getMessage());
                msg.setData(bundle);
                handler.sendMessage(msg);
                tossingResult = false;
            }
            if (tossingResult) {
                // Read on this thread right after tossIn returns, rather than by the handler.
                if (!processWithProblems) {
                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_INTOSS_SUCCESS);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_INTOSS_FINISHED);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } else {
                msg = new Message();
                bundle = new Bundle();
                bundle.putShort("status", STATUS_INTOSS_FAILED);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            dismissNotification(pollMessageId);
        }
    }

    /**
     * Runs on a new thread each call. The outcome is reported through the handler; the end is broadcast as TASK_COMPLETED.
     */
    public void tossIn() {
        // Cleared on the calling thread before the worker starts, so a flag from a previous run
        // does not carry over.
        processWithProblems = false;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Boolean tossingResult = true;
                ftnSettings.retrieveSettings();
                // Unwritable storage skips tossing and reports failure with no error line of its
                // own, since checkStorage has already logged why.
                if (!checkStorage())
                    tossingResult = false;
                else {
                    Tosser tosser = new Tosser(ftnSettings, MailerService.this);
                    try {
                        tosser.tossIn(handler);
                    } catch (IOException ioe) {
                        Message msg;
                        Bundle bundle;
                        msg = new Message();
                        bundle = new Bundle();
                        bundle.putShort("status", STATUS_TOSS_ERROR);
                        bundle.putString("text", getResources().getString(R.string.toss_io_error));
                        bundle.putString("details", ioe.getMessage());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        tossingResult = false;
                    }
                }
                if (tossingResult) {
                    if (!processWithProblems) {
                        Message msg;
                        Bundle bundle;
                        msg = new Message();
                        bundle = new Bundle();
                        bundle.putShort("status", STATUS_INTOSS_SUCCESS);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        Message msg;
                        Bundle bundle;
                        msg = new Message();
                        bundle = new Bundle();
                        bundle.putShort("status", STATUS_INTOSS_FINISHED);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg;
                    Bundle bundle;
                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_INTOSS_FAILED);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                // Sent after every outcome, storage failure included, so the receiver can tell the
                // job ended.
                sendBroadcast(new Intent(AfterShock.BROADCAST_ACTION).putExtra(AfterShock.PARAM_TASK, AfterShock.TASK_COMPLETED));
            }
        });
        t.start();
    }

    /**
     * Same pattern as tossIn, but for outgoing mail: on its own thread it logs the scan, reports
     * OUTTOSS_SUCCESS or OUTTOSS_FAILED, then broadcasts TASK_COMPLETED; processWithProblems plays
     * no part.
     */
    public void tossOut() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Boolean tossingResult = true;
                ftnSettings.retrieveSettings();
                if (!checkStorage())
                    tossingResult = false;
                else {
                    Message msg;
                    Bundle bundle;

                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_TEXT);
                    bundle.putString("text", getResources().getString(R.string.scan_messages));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    Tosser tosser = new Tosser(ftnSettings, MailerService.this);
                    try {
                        tosser.tossOut(handler);
                    } catch (IOException ioe) {
                        msg = new Message();
                        bundle = new Bundle();
                        bundle.putShort("status", STATUS_TOSS_ERROR);
                        bundle.putString("text", getResources().getString(R.string.toss_io_error));
                        bundle.putString("details", ioe.getMessage());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        tossingResult = false;
                    }
                }

                if (tossingResult) {
                    Message msg;
                    Bundle bundle;
                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_OUTTOSS_SUCCESS);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    Message msg;
                    Bundle bundle;
                    msg = new Message();
                    bundle = new Bundle();
                    bundle.putShort("status", STATUS_OUTTOSS_FAILED);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                sendBroadcast(new Intent(AfterShock.BROADCAST_ACTION).putExtra(AfterShock.PARAM_TASK, AfterShock.TASK_COMPLETED));
            }
        });
        t.start();
    }

    /**
     * One directory found under the old storage root, with the regular files directly inside it.
     * files stays null when there are none. copy becomes true only when relocation created the
     * matching target directory, which limits rollback to what this run made.
     */
    public class StorageDirectory {
        public File entry;
        public LinkedList<StorageFile> files;
        public boolean copy;

        public StorageDirectory(File entry) {
            this.entry = entry;
            files = null;
            copy = false;
        }
    }

    /**
     * One regular file to relocate; copy is set just before the copy starts, so a file whose copy
     * failed part way is also removed on rollback.
     */
    public class StorageFile {
        public File entry;
        public boolean copy;

        public StorageFile(File entry) {
            this.entry = entry;
            copy = false;
        }
    }

    /**
     * Copies the whole tree under oldLocationPath to newLocationPath, then deletes the old tree,
     * broadcasting progress as it goes. Returns null on success and a message when the old path is
     * missing or not a directory. A copy failure undoes the new copies and throws RemoteException
     * with the message. With root /a/ftn, the file /a/ftn/in/x.pkt goes to newLocationPath
     * followed by /in/x.pkt.
     */
    public String relocateStorage(String oldLocationPath, String newLocationPath) throws RemoteException {
        ArrayList<StorageDirectory> dirs;
        String errorMessage;
        int dirsNo, totalNum, processedNum, i;
        long progressUpdated;

        progressUpdated = System.currentTimeMillis();

        // One Intent is reused for every progress broadcast; updateProgress overwrites its extras
        // each time.
        Intent intent = new Intent(AfterShock.BROADCAST_ACTION);
        outputLineToLog(getResources().getString(R.string.relocating_storage_start));
        totalNum = 0;
        processedNum = 0;
        i = 0;
        dirs = new ArrayList<StorageDirectory>();
        File currentFile;
        File mainEntry = new File(oldLocationPath);
        // Length of the old root's absolute path, cut from each entry's absolute path to get its
        // path relative to the root.
        int mainPrefixLength = mainEntry.getAbsolutePath().length();

        try {
            /* Avoid creating directories attached to non-existent entries. */
            if (!mainEntry.exists()) {
                errorMessage = getResources().getString(R.string.old_storage_not_exist);
                outputLineToLog(errorMessage);
                return errorMessage;
            }

            if (!mainEntry.isDirectory()) {
                errorMessage = getResources().getString(R.string.old_storage_not_directory);
                outputLineToLog(errorMessage);
                return errorMessage;
            }

            StorageDirectory currentEntry;
            dirs.add(new StorageDirectory(mainEntry));
            // Breadth-first walk using dirs as its own queue: i marks the next directory to list
            // and new subdirectories are appended, so each directory sits after its parent. A root
            // holding sub, which holds deep, yields root, sub, deep.
            while (i < dirs.size()) {
                currentEntry = dirs.get(i++);
                currentFile = currentEntry.entry;
                File[] entries = currentFile.listFiles();
                // An empty directory adds nothing here but stays in dirs, so it is still recreated
                // at the target.
                if (entries.length > 0)
                    for (File tmpFile : entries) {
                        if (tmpFile.isDirectory()) {
                            dirs.add(new StorageDirectory(tmpFile));
                            totalNum += DIRECTORY_SIZE_EQ; /*
                                                            * to avoid 0/0 value
                                                            * for progress
                                                            */
                        } else {
                            if (currentEntry.files == null)
                                currentEntry.files = new LinkedList<StorageFile>();
                            currentEntry.files.add(new StorageFile(tmpFile));
                            // Files add their byte length, so large files move the progress more
                            // than small ones.
                            totalNum += tmpFile.length();
                        }
                    }
            }

            errorMessage = null;
            String newPath;
            StorageDirectory currDir;
            i = 0;
            dirsNo = dirs.size();
            // Walks the directories in discovery order, so every parent exists at the target
            // before its children are made; i is left one past the last directory taken, which the
            // cleanup below starts from.
            while (i < dirsNo) {
                currDir = dirs.get(i++);
                newPath = newLocationPath + currDir.entry.getAbsolutePath().substring(mainPrefixLength);
                File newDir = new File(newPath);
                // A directory already present at the target is reused and keeps copy false, so
                // rollback never deletes it; a plain file in its place aborts the copy.
                if (newDir.exists() && !newDir.isDirectory())
                    throw new IOException(getResources().getString(R.string.storage_target_not_directory) + ": " + newLocationPath);
                else if (!newDir.exists()) {
                    if (newDir.mkdirs())
                        currDir.copy = true;
                    else
                        throw new IOException(getResources().getString(R.string.storage_directory_not_created) + " "
                                + newLocationPath);
                }
                // Each directory, root included, adds its weight once it exists at the target and
                // before its files are copied.
                processedNum += DIRECTORY_SIZE_EQ;
                progressUpdated = updateProgress(totalNum, processedNum, progressUpdated, intent, false);

                if (currDir.files != null)
                    for (StorageFile currFile : currDir.files) {
                        currFile.copy = true;
                        newPath = newLocationPath + currFile.entry.getAbsolutePath().substring(mainPrefixLength);
                        // An exception thrown here goes to the catch and starts the rollback, with
                        // this file already marked as copied.
                        FTNUtils.copyFile(currFile.entry.getAbsolutePath(), newPath);
                        processedNum += currFile.entry.length();
                        progressUpdated = updateProgress(totalNum, processedNum, progressUpdated, intent, false);
                    }
            }
        } catch (IOException e) {
            outputLineToLog(getResources().getString(R.string.storage_relocation_error) + ": " + e.getMessage());
            errorMessage = e.getMessage();
        }

        /*
         * Trying to clean up new location if something went wrong, otherwise
         * clean up old location
         */
        if (errorMessage == null) {
            StorageDirectory currDir;
            // On success, deletes the old tree from the last directory back to the root, so files
            // and children are removed before their parent.
            for (i -= 1; i >= 0; --i) {
                currDir = dirs.get(i);
                if (currDir.files != null)
                    for (StorageFile currFile : currDir.files) {
                        if (currFile.entry.exists())
                            currFile.entry.delete();
                    }
                if (currDir.entry.exists() && currDir.entry.isDirectory())
                    currDir.entry.delete();
            }
        } else {
            StorageDirectory currDir;
            // On failure, walks back from the directory that failed and removes only the targets
            // marked as copied, files first and then their directory.
            for (i -= 1; i >= 0; --i) {
                currDir = dirs.get(i);
                if (currDir.files != null)
                    for (StorageFile currFile : currDir.files) {
                        if (currFile.copy) {
                            String newPath = newLocationPath + currFile.entry.getAbsolutePath().substring(mainPrefixLength);
                            File newFile = new File(newPath);
                            if (newFile.exists())
                                newFile.delete();
                        }
                    }
                if (currDir.copy) {
                    String newPath = newLocationPath + currDir.entry.getAbsolutePath().substring(mainPrefixLength);
                    File newDir = new File(newPath);
                    if (newDir.exists() && newDir.isDirectory())
                        newDir.delete();
                }
            }
            // Rollback finishes before the error reaches the caller as a RemoteException.
            throw new RemoteException(errorMessage);
        }

        outputLineToLog(getResources().getString(R.string.relocating_storage_finish));
        return null;
    }

    /**
     * Broadcasts the percent done at most once per PROGRESS_UPDATE_INTERVAL, or at once when force
     * is set, and returns the time of the last broadcast for the caller to pass back in next time.
     */
    private long updateProgress(int totalValue, int progressValue, long lastProgressUpdated, Intent intent, boolean force) {
        long result;
        long now = System.currentTimeMillis();

        result = lastProgressUpdated;
        if (force || now - lastProgressUpdated >= PROGRESS_UPDATE_INTERVAL) {
            intent.putExtra(AfterShock.PARAM_TASK, AfterShock.TASK_STORAGE_RELOCATING);
            // The widening to long keeps progressValue * 100 from overflowing int: 512 of 2048
            // gives 51200 / 2048 = 25.
            intent.putExtra(AfterShock.PARAM_PROGRESS, (int) ((long) progressValue * 100 / totalValue));
            sendBroadcast(intent);
            result = now;
        }

        return result;
    }

    /**
     * Fails only for external storage that is not writable, logging whether the card is missing or
     * read-only; any other storage type passes.
     */
    private boolean checkStorage() {
        boolean result;

        result = true;
        if (ftnSettings.storageType.equals("ext") && !ftnSettings.storageWriteable) {
            if (!ftnSettings.externalStorageAvailable) {
                outputLineToLog(getResources().getString(R.string.no_ext_storage));
                outputLineToLog(getResources().getString(R.string.int_storage_hint));
            } else
                outputLineToLog(getResources().getString(R.string.ext_storage_ro));
            result = false;
        }

        return result;
    }

    /**
     * Takes a notification for as long as the listener runs; listenIncomingConnections dismisses
     * it on every exit path.
     */
    private void startIncomingListener() {
        Thread ict;
        ilNotificationId = addNotification(getResources().getString(R.string.wait_connect));

        ict = new Thread() {
            public void run() {
                listenIncomingConnections();
            }
        };
        // Published before start, so onSettingsChange and onDestroy can reach the thread at once.
        incomingListener = ict;
        ict.start();
    }

    /**
     * The outer loop opens a socket on the current port for as long as incoming calls stay
     * allowed, and the inner loop accepts calls until an interrupt. After a shutdown break the
     * outer loop checks the flag again. If the flag was cleared, the thread ends; otherwise, as
     * after a port change, a new socket opens on the new port.
     */
    private void listenIncomingConnections() {
        serverSocket = null;
        while (ftnSettings.allowIncomingCalls) {
            try {
                serverSocket = new ServerSocket(ftnSettings.incomingInetPort);
            } catch (IOException e) {
                // A port that cannot be opened ends the listener; a later onSettingsChange finds
                // no listener and starts a new one.
                outputLineToLog(getResources().getString(R.string.socket_open_error) + "(" + ftnSettings.incomingInetPort + "): "
                        + e.getMessage());
                incomingListener = null;
                dismissNotification(ilNotificationId);
                return;
            }

            // The log names the port only when it differs from the standard binkp port.
            if (ftnSettings.incomingInetPort == FTNSettings.DEFAULT_BINKP_PORT)
                outputLineToLog(getResources().getString(R.string.incoming_listening));
            else
                outputLineToLog(getResources().getString(R.string.incoming_listening) + "(" + ftnSettings.incomingInetPort + ")");

            for (;;) {
                // Thread.interrupted clears the flag, so after a rebind the new accept loop does
                // not stop again at once.
                if (Thread.interrupted()) {
                    outputLineToLog(getResources().getString(R.string.incoming_shutdown));
                    break;
                }
                try {
                    final Socket incomingSocket;
                    // Blocks until a peer connects; each call gets its own thread, so the listener
                    // can accept the next one right away.
                    incomingSocket = serverSocket.accept();
                    IncomingCommunicationThread incomingCallsThread = new IncomingCommunicationThread(incomingSocket);
                    (new Thread(incomingCallsThread)).start();
                } catch (SocketException e) {
                    /* Socket closed by onSettingsChange() after interrupting this thread */
                    if (Thread.interrupted()) {
                        outputLineToLog(getResources().getString(R.string.incoming_shutdown));
                        break;
                    }
                    // Any other socket error closes the socket and ends the listener.
                    outputLineToLog(getResources().getString(R.string.socket_error) + ": " + e.getMessage());
                    try {
                        serverSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    incomingListener = null;
                    dismissNotification(ilNotificationId);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        incomingListener = null;
        dismissNotification(ilNotificationId);
    }

    /**
     * Handles one accepted connection: logs who called, then hands the socket to Binkp to answer
     * on this thread.
     */
    private class IncomingCommunicationThread implements Runnable {
        Socket incomingSocket;

        public IncomingCommunicationThread(Socket socket) {
            incomingSocket = socket;
        }

        public void run() {
            SocketAddress remoteRawAddress = incomingSocket.getRemoteSocketAddress();
            // Any other address type is logged as an unknown host, and the call is still answered.
            if (!(remoteRawAddress instanceof InetSocketAddress))
                /* Shouldn't happen, but who knows... */
                sendMessage(
                        STATUS_TEXT,
                        getResources().getString(R.string.incoming_connection_from) + " "
                                + getResources().getString(R.string.unknown_inet_host));
            else {
                InetSocketAddress remoteAddress = (InetSocketAddress) remoteRawAddress;
                // getHostName may do a reverse lookup; the null check falls back to the address
                // text.
                String remoteHostName = remoteAddress.getHostName();

                if (remoteHostName == null) {
                    remoteHostName = remoteAddress.toString();
                }
                sendMessage(STATUS_TEXT, getResources().getString(R.string.incoming_connection_from) + " " + remoteHostName);
            }

            Binkp binkp = new Binkp();
            // Reloads the shared settings before each answered call.
            ftnSettings.retrieveSettings();
            binkp.answerCall(MailerService.this, ftnSettings, incomingSocket, handler);
        }
    }

    /**
     * Posts a status code with a text to the handler; the incoming-connection code uses this short
     * form.
     */
    private void sendMessage(short msgStatus, String msgText) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putShort("status", msgStatus);
        bundle.putString("text", msgText);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Compares the port from before the reload with the new one. When calls are allowed and no
     * listener runs, one starts. When the listener runs on another port, interrupting it and
     * closing its socket makes it reopen on the new port. When calls are no longer allowed, the
     * same steps stop it for good.
     */
    public void onSettingsChange() {
        Thread ict;
        int oldPortNumber = ftnSettings.incomingInetPort;

        ftnSettings.retrieveSettings();
        ict = incomingListener;
        if (ftnSettings.allowIncomingCalls) {
            if (ict == null)
                startIncomingListener();
            else if (oldPortNumber != ftnSettings.incomingInetPort) {
                ict.interrupt();
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (ict != null) {
            ict.interrupt();
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the text under a new id and shows it in the single service notification; the first
     * entry moves the service to the foreground, and later ones only replace the notification
     * text.
     */
    private int addNotification(String text) {
        Intent intent;
        PendingIntent pintent;
        Notification n;
        int i, newMsgId, ksz;

        newMsgId = 0;
        synchronized (messagesPool) {
            ksz = messagesPool.size();
            // The new id is one past the largest key, or 0 for an empty pool: keys 0 and 2 give 3,
            // so ids are not reused while higher ones are held.
            for (i = 0; i < ksz; ++i) {
                if (newMsgId <= messagesPool.keyAt(i))
                    newMsgId = messagesPool.keyAt(i) + 1;
            }
            messagesPool.put(newMsgId, text);
        }

        intent = new Intent(this, AfterShock.class);
        pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Low-priority notification that opens the AfterShock activity when tapped.
        n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.mailer_title))
                .setContentText(text)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pintent).build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // ksz is the size before this entry was added, so zero means no job held the notification
        // yet.
        if (ksz == 0)
            startForeground(SERVICE_NOTIFICATION_ID, n);
        else {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            mNotificationManager.notify(SERVICE_NOTIFICATION_ID, n);
        }

        return newMsgId;
    }

    /**
     * Removes one job's text. When the pool empties, the service leaves the foreground and the
     * notification goes; when the removed id was the newest, the next newest text is shown.
     */
    private void dismissNotification(int msgId) {
        int ksz, lastMsgId;
        String text;
        Intent intent;
        PendingIntent pintent;
        Notification n;

        synchronized (messagesPool) {
            ksz = messagesPool.size();
            // Dismissing with nothing in the pool throws.
            if (ksz == 0)
                throw new IllegalArgumentException("dismissNotification: empty notification messages pool");

            /* Finding last key */
            lastMsgId = messagesPool.keyAt(ksz - 1);

            // SparseArray keeps keys in ascending order, so the key read above is the largest,
            // whose text is the one shown.
            messagesPool.remove(msgId);
            if (messagesPool.size() == 0)
                stopForeground(true);
            else if (lastMsgId == msgId) {
                /* We removed topmost message, need to update */
                text = messagesPool.valueAt(messagesPool.size() - 1);
                // Rebuilds the notification with the text now newest, under the same id, so it
                // replaces the shown one.
                intent = new Intent(this, AfterShock.class);
                pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                n = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.mailer_title))
                        .setContentText(text)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentIntent(pintent).build();
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
                mNotificationManager.notify(SERVICE_NOTIFICATION_ID, n);
            }
        }
    }

}
