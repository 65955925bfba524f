// Stand-in for the native core's proxy (mivodor.mobile.MivoDor, bound from Go), which can't be had.
// run() reads the config file the app wrote and serves a plain HTTP proxy on 127.0.0.1 at its
// "net: port:": CONNECT requests are tunnelled and absolute-URI requests forwarded, upstream
// through the SocketBuilder the app handed to Mobile (plain sockets when there is none); a request
// for the proxy's own "/" gets a one-line status page. stop() closes it and its connections.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import mivodor.mobile.MivoDor;
import mivodor.mobile.OnTcpProxyRulesChangedListener;
import mivodor.mobile.SocketBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MivoDor.class)
public class ShadowMivoDor {
    private static final Set<ShadowMivoDor> running = ConcurrentHashMap.newKeySet();

    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Thread acceptor;

    /** An upstream connection: read gives null at its end. */
    private interface Upstream extends Closeable {
        byte[] read() throws Exception;

        void write(byte[] data) throws Exception;
    }

    @Implementation
    protected static int __NewMivoDor() {
        // This stub always returns 0, whereas gomobile's Go side creates the proxy object and
        // returns its reference number; here the proxy's state lives in this shadow's own fields
        // instead.
        return 0;
    }

    @Implementation
    protected void run(String config, OnTcpProxyRulesChangedListener listener) throws Exception {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), readPort(config)));
        running.add(this);
        acceptor = new Thread(this::accept, "proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Implementation
    protected void stop() throws IOException, InterruptedException {
        running.remove(this);
        if (server != null) server.close();
        // a socket stays open in the kernel while a thread is still blocked accepting on it
        if (acceptor != null) acceptor.join();
        for (Closeable c : open) closeQuietly(c);
        open.clear();
    }

    /** Robolectric calls no resetter of a shadow given in robolectric.properties: the tests call this after each test. */
    public static void reset() throws IOException, InterruptedException {
        for (ShadowMivoDor proxy : running) proxy.stop();
    }

    private static int readPort(String config) throws IOException {
        boolean net = false;
        for (String line : Files.readAllLines(Paths.get(config))) {
            if (!line.startsWith(" ")) {
                net = line.trim().equals("net:");
            } else if (net && line.trim().startsWith("port:")) {
                return Integer.parseInt(line.trim().substring("port:".length()).trim());
            }
        }
        throw new IOException("no net: port: in " + config);
    }

    private void accept() {
        while (true) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            if (server.isClosed()) {
                closeQuietly(client);
                return;
            }
            open.add(client);
            new Thread(() -> serve(client), "proxy-client").start();
        }
    }

    private void serve(Socket client) {
        Upstream up = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            String[] request = head.substring(0, head.indexOf("\r\n")).split(" ");
            if (request[0].equals("CONNECT")) {
                up = connect(request[1]);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (request[1].startsWith("http://")) {
                URI uri = URI.create(request[1]);
                up = connect(uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort()));
                String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
                up.write((request[0] + " " + path + " " + request[2] + head.substring(head.indexOf("\r\n")))
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String body = "proxy running on 127.0.0.1:" + server.getLocalPort() + "\n";
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            Upstream upstream = up;
            open.add(upstream);
            Thread toUpstream = new Thread(() -> {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) upstream.write(Arrays.copyOf(buf, n));
                } catch (Exception ignored) {
                }
                closeQuietly(upstream);
            }, "proxy-upstream");
            toUpstream.start();
            for (byte[] data; (data = up.read()) != null; ) out.write(data);
        } catch (Exception ignored) {
        } finally {
            if (up != null) {
                closeQuietly(up);
                open.remove(up);
            }
            closeQuietly(client);
            open.remove(client);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new IOException("request head not complete");
            head.append((char) c);
        }
        return head.toString();
    }

    private Upstream connect(String hostPort) throws Exception {
        SocketBuilder builder = ShadowMobile.socketBuilder;
        if (builder == null) {
            int colon = hostPort.lastIndexOf(':');
            Socket plain = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
            return new Upstream() {
                public byte[] read() throws IOException {
                    byte[] buf = new byte[8192];
                    int n = plain.getInputStream().read(buf);
                    return n < 0 ? null : Arrays.copyOf(buf, n);
                }

                public void write(byte[] data) throws IOException {
                    plain.getOutputStream().write(data);
                }

                public void close() throws IOException {
                    plain.close();
                }
            };
        }
        mivodor.mobile.Socket socket = builder.new_();
        socket.connect("tcp", hostPort);
        while (!socket.finishConnect()) Thread.sleep(5);
        return new Upstream() {
            public byte[] read() throws Exception {
                while (true) {
                    socket.setReadDeadline(System.currentTimeMillis() + 500);
                    try {
                        return socket.read(8192);
                    } catch (SocketTimeoutException e) {
                        // nothing yet: wait again
                    }
                }
            }

            public void write(byte[] data) throws Exception {
                socket.write(data);
            }

            public void close() throws IOException {
                try {
                    socket.close();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
