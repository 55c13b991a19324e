// Stand-in for a Wi-Fi receipt printer: the app opens a TCP socket to ip:port and writes ESC/POS
// bytes. This one listens on 127.0.0.1 and keeps every byte it receives. Used by the README's start
// command (java ... stubs.WifiPrinterStub 9100) and by the tests.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Accepts TCP connections on the loopback address and reads each one on its own daemon thread into
 * a per-connection buffer; received() joins those buffers in accept order, and stop() closes the
 * listener and every accepted socket.
 */
public class WifiPrinterStub {
    private final ServerSocket server;
    private final List<ByteArrayOutputStream> buffers = new ArrayList<>();   // one per connection, in accept order
    private final List<Socket> sockets = new ArrayList<>();
    private volatile boolean echo;                                           // print arrivals (main only)

    private WifiPrinterStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static WifiPrinterStub start(int port) throws IOException {
        WifiPrinterStub p = new WifiPrinterStub(port);
        Thread t = new Thread(p::acceptLoop, "wifi-printer-accept");
        t.setDaemon(true);
        t.start();
        return p;
    }

    public int port() { return server.getLocalPort(); }

    /** Everything received since start, all connections concatenated. */
    public synchronized byte[] received() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (ByteArrayOutputStream b : buffers) all.write(b.toByteArray(), 0, b.size());
        return all.toByteArray();
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        synchronized (this) {
            for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                synchronized (this) { sockets.add(s); buffers.add(buf); }
                if (echo) System.out.println("[printer] connection from " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> readLoop(s, buf), "wifi-printer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void readLoop(Socket s, ByteArrayOutputStream buf) {
        byte[] chunk = new byte[4096];
        try (InputStream in = s.getInputStream()) {
            // Bytes are only read and nothing is ever written back, so an app that waits for the
            // reply a real ESC/POS printer sends to a status request gets none here.
            for (int n; (n = in.read(chunk)) != -1; ) {
                synchronized (this) { buf.write(chunk, 0, n); }
                if (echo) System.out.print(show(chunk, n));
            }
        } catch (IOException ignored) {
            // closed by the app or by stop()
        }
        if (echo) System.out.println("\n[printer] connection closed");
    }

    /** GB18030 text, with ESC/POS control bytes shown as <hex>. */
    private static String show(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int i = 0; i <= n; i++) {
            boolean ctl = i < n && (b[i] & 0xff) < 0x20 && b[i] != '\n';
            if (i == n || ctl) {
                sb.append(new String(b, from, i - from, Charset.forName("GB18030")));
                if (ctl) sb.append(String.format("<%02x>", b[i] & 0xff));
                from = i + 1;
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        WifiPrinterStub p = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        p.echo = true;
        System.out.println("WifiPrinterStub listening on 127.0.0.1:" + p.port());
        new CountDownLatch(1).await();
    }
}
