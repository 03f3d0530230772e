/*
 * Stand-in for renreNo.RenreNo, the Go Xray core's Android binding, which runs as native code that
 * no registry serves. runXray reads the config file that its request names and runs a SOCKS5 proxy
 * (no authentication, CONNECT) on the first inbound's listen address and port, relaying each
 * connection directly to its target as the config's direct outbound would. Requests and answers
 * are Base64 of JSON, as the binding's are. Only the members that the app calls.
 */
package renreNo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class RenreNo {
    private static ServerSocket server;
    private static final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private RenreNo() {
    }

    /** The binding loads its native library here; the stand-in has none. */
    public static void touch() {
    }

    public static synchronized String runXray(String base64Request) {
        try {
            stopXray();
            JSONObject request = new JSONObject(decode(base64Request));
            String config = new String(Files.readAllBytes(Paths.get(request.getString("configPath"))),
                    StandardCharsets.UTF_8);
            // Only the first inbound is used and its protocol is not checked; routing and the
            // other outbounds of the config have no effect here, unlike in Xray.
            JSONObject inbound = new JSONObject(config).getJSONArray("inbounds").getJSONObject(0);
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port")));
            server = socket;
            Thread acceptor = new Thread(() -> accept(socket), "xray-socks");
            acceptor.setDaemon(true);
            acceptor.start();
            return encode(Map.of("success", true));
        } catch (Exception e) {
            return encode(Map.of("success", false, "error", String.valueOf(e)));
        }
    }

    public static synchronized void stopXray() {
        if (server == null) {
            return;
        }
        close(server);
        server = null;
        for (Socket connection : connections) {
            close(connection);
        }
        connections.clear();
    }

    public static String getFreePorts(long count) {
        List<Integer> ports = new ArrayList<>();
        ServerSocket[] sockets = new ServerSocket[(int) count];
        try {
            // All are held open together, so the ports differ.
            for (int i = 0; i < count; i++) {
                sockets[i] = new ServerSocket(0);
                ports.add(sockets[i].getLocalPort());
            }
            return encode(Map.of("success", true, "data", Map.of("ports", ports)));
        } catch (IOException e) {
            return encode(Map.of("success", false, "error", String.valueOf(e)));
        } finally {
            for (ServerSocket socket : sockets) {
                close(socket);
            }
        }
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                connections.add(client);
                new Thread(() -> serve(client), "xray-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: version 5 and the client's methods; answer "no authentication".
            if (in.readUnsignedByte() != 5) {
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            // Method 0 is chosen even when the client did not offer it, and accounts in the
            // inbound's settings are not read, whereas Xray's SOCKS inbound asks for them when its
            // auth is password.
            out.write(new byte[] {5, 0});
            // Request: version, command, reserved, address type, address, port.
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[head[3] == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (head[1] != 1) {
                // UDP ASSOCIATE also gets reply 7 here, while Xray's SOCKS inbound relays UDP when
                // its udp setting is on.
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try {
                target = new Socket(host, port);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            connections.add(target);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            Socket remote = target;
            Thread back = new Thread(() -> relay(remote, client), "xray-relay");
            back.start();
            relay(client, remote);
            back.join();
        } catch (IOException | InterruptedException e) {
            // The connection ends.
        } finally {
            close(client);
            connections.remove(client);
            if (target != null) {
                close(target);
                connections.remove(target);
            }
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(Map<String, ?> answer) {
        byte[] json = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(json);
    }
}
