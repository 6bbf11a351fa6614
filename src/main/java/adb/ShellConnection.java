/*
 * Runs one ADB shell session over a socket to port 5555 on this device. connect blocks its calling
 * thread: it authenticates with the first listener's keys, opens a shell stream, starts a writer
 * thread that drains commandQueue into the stream, then reads output until the stream fails. Every
 * outcome goes through ListenerRegistry.report, which also records whether the connection counts
 * as open. end lets only one closing event through, though the reader and writer can both reach
 * it.
 */
package adb;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import common.ListenerRegistry;

/** One ADB shell session to localhost:5555; its events go through the registry. */
public final class ShellConnection {

    public enum SuState { NOT_CALLED, CALLED }

    public volatile boolean closed;
    public SuState suState = SuState.NOT_CALLED;

    /**
     * Unbounded, so adding never blocks; commandQueue is the same queue, so callers add bytes
     * while the writer thread polls it.
     */
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /** Bytes waiting to be written to the shell. */
    public final Queue<byte[]> commandQueue = queue;

    private final ListenerRegistry registry;
    private volatile AdbConnection adb;
    private boolean ended;

    public ShellConnection(ListenerRegistry registry) {
        this.registry = registry;
    }

    /** Connects, opens the shell, writes what is queued and reports the output until the shell ends. */
    void connect() {
        try {
            adb = AdbConnection.create(new Socket("localhost", 5555), registry.getKeys(this).crypto);
            adb.connect();
        } catch (IOException | InterruptedException e) {
            // Closes the ADB connection if create got far enough to set adb; shutdown does nothing
            // while adb is still null.
            shutdown();
            registry.report(this, false, l -> l.onConnectionFailed(this));
            return;
        }
        AdbStream stream;
        try {
            stream = adb.open("shell:");
        } catch (IOException | InterruptedException e) {
            shutdown();
            registry.report(this, false, l -> l.onShellBusy(this));
            return;
        }
        registry.report(this, true, l -> l.onConnected(this));
        new Thread(() -> {
            try {
                while (!stream.isClosed()) {
                    // The timeout lets the loop notice a closed stream within about 100 ms even
                    // when nothing is queued.
                    byte[] data = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        stream.write(data);
                    }
                }
            } catch (IOException e) {
                // A write failure after the stream has closed is the normal end, which the reader
                // reports; only a failure on a live stream is reported as an exception.
                if (!stream.isClosed()) {
                    end(e);
                }
            } catch (InterruptedException ignored) {
            }
        }).start();
        StringBuilder pending = new StringBuilder();
        try {
            while (true) {
                pending.append(new String(stream.read(), StandardCharsets.UTF_8));
                // Emits every complete line and keeps the rest for the next read; e.g. chunks
                // "ab\nc" then "d\n" give "ab" and then "cd".
                for (int nl; (nl = pending.indexOf("\n")) >= 0; pending.delete(0, nl + 1)) {
                    output(pending.substring(0, nl));
                }
            }
        } catch (IOException | InterruptedException e) {
            // read() throws once the shell has closed its stream
            if (pending.length() > 0) {
                output(pending.toString());
            }
            end(null);
        }
    }

    private void output(String line) {
        String text = line.replace("\r", "");
        registry.report(this, true, l -> l.onOutput(this, text));
    }

    /** Reports the end of the session once: onClosed, or onException when e is given. */
    private synchronized void end(IOException e) {
        if (ended) {
            return;
        }
        ended = true;
        registry.report(this, false, e == null ? l -> l.onClosed(this) : l -> l.onException(this, e));
    }

    public void close() {
        closed = true;
        shutdown();
    }

    private void shutdown() {
        try {
            if (adb != null) {
                adb.close();
            }
        } catch (IOException ignored) {
        }
    }
}
