/*
 * Device stand-in: not the device itself, but a plain stand-in for the Jnior I/O controller that
 * this library talks to, so that the library's code can run without one. It answers what the
 * library sends, doing the work for real on a served folder, on a registry loaded from a
 * properties file and on eight outputs held in memory. It listens on 127.0.0.1 only:
 *   - the JSON message protocol over TCP, each message framed as [N,json] (json.port, 9220);
 *   - the web port (web.port, 80): the same messages over WebSocket, and GET /query.cgi?request=ID
 *     for the file that a File Read with that RequestID named;
 *   - the binary protocol (binary.port, 9200).
 * Settings, given as key=value arguments: json.port, web.port, binary.port (0 takes a free port),
 * folder (stubs/device/files), registry (stubs/device/registry.properties), hostname (standin) and
 * users (name:password:administrator:control, comma separated; jnior:jnior:true:true).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn {

    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Path _folder;
    private final Properties _registry = new Properties();
    private final String _hostname;
    private final Map<String, String[]> _users = new HashMap<>();
    private final Map<Long, Path> _requests = new ConcurrentHashMap<>();
    private int _outputs;
    private final ServerSocket _jsonServer;
    private final ServerSocket _webServer;
    private final ServerSocket _binaryServer;

    public DeviceStandIn(Properties settings) throws IOException {
        _folder = Path.of(settings.getProperty("folder", "stubs/device/files")).toAbsolutePath().normalize();
        try (Reader reader = Files.newBufferedReader(Path.of(settings.getProperty("registry", "stubs/device/registry.properties")))) {
            _registry.load(reader);
        }
        _hostname = settings.getProperty("hostname", "standin");
        for (String user : settings.getProperty("users", "jnior:jnior:true:true").split(",")) {
            String[] parts = user.split(":");
            _users.put(parts[0], parts);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        _jsonServer = new ServerSocket(Integer.parseInt(settings.getProperty("json.port", "9220")), 50, loopback);
        _webServer = new ServerSocket(Integer.parseInt(settings.getProperty("web.port", "80")), 50, loopback);
        _binaryServer = new ServerSocket(Integer.parseInt(settings.getProperty("binary.port", "9200")), 50, loopback);
        accept(_jsonServer, socket -> new MessageSession.Tcp(this, socket).run());
        accept(_webServer, this::serveWeb);
        accept(_binaryServer, this::serveBinary);
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            settings.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
        }
        DeviceStandIn device = new DeviceStandIn(settings);
        System.out.printf("device stand-in on 127.0.0.1: json %d, web %d, binary %d, serving %s%n",
                device.getJsonPort(), device.getWebPort(), device.getBinaryPort(), device._folder);
    }

    public int getJsonPort() {
        return _jsonServer.getLocalPort();
    }

    public int getWebPort() {
        return _webServer.getLocalPort();
    }

    public int getBinaryPort() {
        return _binaryServer.getLocalPort();
    }

    interface Connection {
        void serve(Socket socket) throws Exception;
    }

    private void accept(ServerSocket server, Connection connection) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread thread = new Thread(() -> {
                        try (socket) {
                            connection.serve(socket);
                        } catch (Exception ex) {
                            // the peer went away
                        }
                    });
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException ex) {
                    // this connection was not accepted
                }
            }
        }).start();
    }

    String getHostname() {
        return _hostname;
    }

    /**
     * Gives the user's [name, password, administrator, control] when the password is right, else
     * null.
     */
    String[] checkUser(String username, String password) {
        String[] user = getUser(username);
        return null != user && user[1].equals(password) ? user : null;
    }

    String[] getUser(String username) {
        return _users.get(username);
    }

    /**
     * Gives the upper-case hex MD5 digest of "name:nonce:password" for the user.
     */
    static String digest(String[] user, String nonce) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest((user[0] + ":" + nonce + ":" + user[1]).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    String readRegistry(String key) {
        return _registry.getProperty(key);
    }

    /**
     * Maps a device path such as "/logs/boot.log" into the served folder; null when it would leave
     * it.
     */
    Path resolve(String devicePath) {
        Path path = _folder.resolve(devicePath.replaceFirst("^/+", "")).normalize();
        return path.startsWith(_folder) ? path : null;
    }

    void registerRequest(long requestId, Path file) {
        _requests.put(requestId, file);
    }

    /**
     * Changes the outputs under the mask to the given states (bit 0 is channel 1) and gives all
     * eight output states.
     */
    synchronized int setOutputs(int mask, int states) {
        _outputs = ((_outputs & ~mask) | (states & mask)) & 0xFF;
        return _outputs;
    }

    public synchronized int getOutputs() {
        return _outputs;
    }

    private void serveWeb(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((headers.get("sec-websocket-key") + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            new MessageSession.WebSocket(this, in, out).run();
            return;
        }
        Path file = null;
        String query = "/query.cgi?request=";
        if ("GET".equals(requestLine[0]) && requestLine[1].startsWith(query)) {
            try {
                file = _requests.get(Long.parseLong(requestLine[1].substring(query.length())));
            } catch (NumberFormatException ex) {
                // no such request
            }
        }
        if (null == file || !Files.isRegularFile(file)) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] bytes = Files.readAllBytes(file);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); '\n' != b; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if ('\r' != b) {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    /**
     * Frames are 0x01, the data length (2 bytes), a CRC (2 bytes, not checked) and the data, whose
     * first byte is the command. A wrong login closes the connection.
     */
    private void serveBinary(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        boolean loggedIn = false;
        while (true) {
            if (0x01 != in.readByte()) {
                continue;
            }
            byte[] data = new byte[in.readUnsignedShort()];
            in.readUnsignedShort();
            in.readFully(data);
            byte[] reply;
            if (0x7E == data[0]) {
                String username = new String(data, 2, data[1], StandardCharsets.US_ASCII);
                String password = new String(data, 3 + data[1], data[2 + data[1]], StandardCharsets.US_ASCII);
                if (null == checkUser(username, password)) {
                    return;
                }
                loggedIn = true;
                reply = new byte[] {0x7D};
            } else if (loggedIn && 0x0A == data[0] && (0x01 == data[1] || 0x02 == data[1])) {
                int bit = 1 << (data[3] - 1);
                reply = new byte[] {0x0A, (byte) setOutputs(bit, 0x01 == data[1] ? bit : 0)};
            } else {
                return;
            }
            out.writeByte(0x01);
            out.writeShort(reply.length);
            out.writeShort(0xFFFF);
            out.write(reply);
            out.flush();
        }
    }
}
