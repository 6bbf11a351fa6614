/*
 * Stand-in for the ADB daemon (adbd) of the Android TV device, which this machine does not have.
 * It listens on 127.0.0.1:port and speaks enough of the ADB protocol for adblib's client: CNXN, AUTH
 * (any public key it is sent is taken, as on a device whose user allows the computer), OPEN "shell:",
 * WRTE, OKAY and CLSE. Each shell stream is a real /bin/sh whose stdin gets the lines written to it and
 * whose output (stdout and stderr) is sent back; the stream closes when the shell ends. Every shell line
 * received is logged for commands(). Messages are built with adblib's AdbProtocol.
 */
package adbd;

import com.tananaev.adblib.AdbProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AdbDaemon {

    private final ServerSocket server;
    private final List<String> commands = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    private AdbDaemon(ServerSocket server) {
        this.server = server;
    }

    /** Starts listening on 127.0.0.1:port, one daemon thread per connection. */
    public static AdbDaemon start(int port) throws IOException {
        AdbDaemon daemon = new AdbDaemon(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        background(() -> {
            try {
                while (true) {
                    Socket socket = daemon.server.accept();
                    synchronized (daemon.clients) {
                        daemon.clients.add(socket);
                    }
                    background(() -> daemon.serve(socket));
                }
            } catch (IOException stopped) {
                // the server socket was closed
            }
        });
        return daemon;
    }

    /** Every shell line received so far, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public void stop() {
        try {
            server.close();
            synchronized (clients) {
                for (Socket socket : clients) {
                    socket.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void background(Runnable work) {
        Thread thread = new Thread(work, "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    /** A shell stream: its process, the client's id for it and the part of a line not yet ended. */
    private static final class Shell {
        final Process process;
        final int remoteId;
        final StringBuilder pending = new StringBuilder();

        Shell(Process process, int remoteId) {
            this.process = process;
            this.remoteId = remoteId;
        }
    }

    private void serve(Socket socket) {
        Map<Integer, Shell> shells = new HashMap<>();
        int lastId = 0;
        byte[] token = new byte[20];
        new Random().nextBytes(token);
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(AdbProtocol.ADB_HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int command = header.getInt();
                int arg0 = header.getInt();
                int arg1 = header.getInt();
                byte[] payload = new byte[header.getInt()];
                in.readFully(payload);
                if (command == AdbProtocol.CMD_CNXN
                        || command == AdbProtocol.CMD_AUTH && arg0 == AdbProtocol.AUTH_TYPE_SIGNATURE) {
                    // the key behind a signature is not known here: ask again, so the client sends its public key
                    send(out, AdbProtocol.generateAuth(AdbProtocol.AUTH_TYPE_TOKEN, token));
                } else if (command == AdbProtocol.CMD_AUTH && arg0 == AdbProtocol.AUTH_TYPE_RSA_PUBLIC) {
                    // The banner is only "device::" with no properties, whereas a real adbd lists
                    // product and feature properties after the colons, so a client reading them
                    // finds none.
                    send(out, AdbProtocol.generateMessage(AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION,
                            AdbProtocol.CONNECT_MAXDATA, "device::\0".getBytes(StandardCharsets.UTF_8)));
                } else if (command == AdbProtocol.CMD_OPEN) {
                    String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    // Only "shell:" with nothing after it is served; a real adbd also runs
                    // "shell:" followed by a command, and other services such as sync:, which are
                    // refused here with CLSE at once.
                    if (!service.equals("shell:")) {
                        send(out, AdbProtocol.generateClose(0, arg0));
                        continue;
                    }
                    int id = ++lastId;
                    // A plain /bin/sh over pipes with no pseudo-terminal, so there is no prompt or
                    // echo, unlike the interactive shell a real adbd opens for "shell:".
                    Shell shell = new Shell(new ProcessBuilder("/bin/sh").redirectErrorStream(true).start(), arg0);
                    synchronized (shells) {
                        shells.put(id, shell);
                    }
                    send(out, AdbProtocol.generateReady(id, arg0));
                    background(() -> pump(shell, id, out, shells));
                } else if (command == AdbProtocol.CMD_WRTE) {
                    Shell shell;
                    synchronized (shells) {
                        shell = shells.get(arg1);
                    }
                    send(out, AdbProtocol.generateReady(arg1, arg0));
                    if (shell != null) {
                        write(shell, payload);
                    }
                } else if (command == AdbProtocol.CMD_CLSE) {
                    synchronized (shells) {
                        Shell shell = shells.remove(arg1);
                        if (shell != null) {
                            shell.process.destroy();
                        }
                    }
                }
            }
        } catch (IOException closed) {
            // the client went away or the daemon was stopped
        } finally {
            synchronized (shells) {
                for (Shell shell : shells.values()) {
                    shell.process.destroy();
                }
            }
        }
    }

    /** Logs each complete line and hands the bytes to the shell's stdin. */
    private void write(Shell shell, byte[] data) {
        shell.pending.append(new String(data, StandardCharsets.UTF_8));
        for (int nl; (nl = shell.pending.indexOf("\n")) >= 0; shell.pending.delete(0, nl + 1)) {
            synchronized (commands) {
                commands.add(shell.pending.substring(0, nl));
            }
        }
        try {
            OutputStream stdin = shell.process.getOutputStream();
            stdin.write(data);
            stdin.flush();
        } catch (IOException ended) {
            // the shell has already exited
        }
    }

    /** Sends the shell's output back as WRTE messages, then CLSE once it ends. */
    private static void pump(Shell shell, int id, OutputStream out, Map<Integer, Shell> shells) {
        byte[] buffer = new byte[AdbProtocol.CONNECT_MAXDATA];
        try {
            InputStream output = shell.process.getInputStream();
            for (int n; (n = output.read(buffer)) > 0; ) {
                send(out, AdbProtocol.generateWrite(id, shell.remoteId, Arrays.copyOf(buffer, n)));
            }
            shell.process.waitFor();
            synchronized (shells) {
                shells.remove(id);
            }
            send(out, AdbProtocol.generateClose(id, shell.remoteId));
        } catch (IOException | InterruptedException ended) {
            // the connection is gone
        }
    }

    private static void send(OutputStream out, byte[] message) throws IOException {
        synchronized (out) {
            out.write(message);
            out.flush();
        }
    }
}
