/*
 * Stand-in for the Internet relay server, which can't be had here: a small working replacement,
 * written from RelayDial's side of the exchange. It is not the real service.
 *
 * Each client sends one line "BBATALINK-RELAY-1 <slot hex>". The two clients that sent the same slot
 * both get "BBATALINK-PAIRED", then every byte one sends is piped to the other until either closes.
 * A client alone waits until it leaves or the wait limit passes.
 *
 * Run: java stubs/relay/RelayStub.java [port]   (listens on 127.0.0.1, port 5000 when none is given)
 */
package relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class RelayStub implements AutoCloseable {
    private static final String HELLO = "BBATALINK-RELAY-1 ";
    private static final byte[] PAIRED = "BBATALINK-PAIRED\n".getBytes(StandardCharsets.US_ASCII);
    private static final int POLL_MS = 200;

    private final ServerSocket server;
    private final long waitLimitMs;
    /** Clients waiting for a partner, by slot; the future gets the partner's socket. */
    private final Map<String, CompletableFuture<Socket>> waiting = new HashMap<>();

    public RelayStub(int port, long waitLimitMs) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.waitLimitMs = waitLimitMs;
    }

    public int port() { return server.getLocalPort(); }

    public RelayStub start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    @Override
    public void close() throws IOException { server.close(); }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(10_000);
            String line = readLine(client.getInputStream());
            if (line == null || !line.startsWith(HELLO)) { client.close(); return; }
            String slot = line.substring(HELLO.length()).trim();
            CompletableFuture<Socket> partner;
            CompletableFuture<Socket> mine = null;
            synchronized (waiting) {
                partner = waiting.remove(slot);
                if (partner == null) { mine = new CompletableFuture<>(); waiting.put(slot, mine); }
            }
            // The second client hands itself to the first one's thread, which alone reads from the
            // first client, so no byte sent right after PAIRED can be taken by a waiting read here.
            if (partner != null) { partner.complete(client); return; }
            awaitPartner(client, slot, mine);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private void awaitPartner(Socket client, String slot, CompletableFuture<Socket> mine) throws IOException {
        long end = System.currentTimeMillis() + waitLimitMs;
        client.setSoTimeout(POLL_MS);
        InputStream in = client.getInputStream();
        while (true) {
            Socket other = mine.getNow(null);
            if (other != null) { pair(client, other); return; }
            boolean gone = System.currentTimeMillis() > end;
            if (!gone) {
                try {
                    // Nothing is sent before PAIRED, so a read only returns when the client leaves.
                    gone = in.read() < 0;
                } catch (SocketTimeoutException e) {
                    // still waiting
                }
            }
            if (gone) {
                synchronized (waiting) { waiting.remove(slot, mine); }
                Socket late = mine.getNow(null);
                if (late != null) closeQuietly(late);
                closeQuietly(client);
                return;
            }
        }
    }

    private void pair(Socket a, Socket b) throws IOException {
        a.setSoTimeout(0);
        b.setSoTimeout(0);
        a.getOutputStream().write(PAIRED);
        b.getOutputStream().write(PAIRED);
        daemon(() -> pipe(a, b));
        daemon(() -> pipe(b, a));
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) { out.write(buf, 0, n); out.flush(); }
        } catch (IOException e) {
            // either side closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 128) {
            int b = in.read();
            if (b < 0) return null;
            if (b == '\n') return sb.toString();
            sb.append((char) b);
        }
        return null;
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay-stub");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        RelayStub relay = new RelayStub(port, TimeUnit.MINUTES.toMillis(11)).start();
        System.out.println("relay stub listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
