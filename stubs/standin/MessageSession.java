/*
 * Device stand-in (see DeviceStandIn): one connection of the JSON message protocol, over TCP or
 * WebSocket. It checks the login, answers each request from the stand-in's folder, registry and
 * outputs, copying the request's Meta into the reply, and runs the console.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each subclass only reads and writes whole message strings, while run parses every message and
 * hands it to handle until read gives null. Before login, any request that does not carry a
 * matching Auth-Digest gets a 401 error with a fresh nonce, and a later digest must be built from
 * the latest nonce sent on this session. Replies go through send, which is synchronized because
 * the pulse thread started by a timed Close also writes a Monitor message on the same connection.
 * Console Stdin text is buffered and split at newlines, and each line moves the console from login
 * to password, and then either to shell or back to closed.
 */
abstract class MessageSession {

    private static final Random RANDOM = new Random();

    private final DeviceStandIn _device;
    private String _nonce;
    private boolean _loggedIn;
    /**
     * Console state: null while closed, then "login", "password" and "shell".
     */
    private String _console;
    private String _consoleUser;
    private final StringBuilder _consoleInput = new StringBuilder();

    MessageSession(DeviceStandIn device) {
        _device = device;
    }

    /**
     * Reads the next message, or gives null once the peer has closed the connection.
     */
    abstract String read() throws IOException;

    abstract void write(String message) throws IOException;

    void run() throws Exception {
        for (String message = read(); null != message; message = read()) {
            handle(new JSONObject(message));
        }
    }

    synchronized void send(JSONObject message) throws IOException {
        write(message.toString());
    }

    private void reply(JSONObject request, JSONObject reply) throws IOException {
        if (request.has("Meta")) {
            reply.put("Meta", request.get("Meta"));
        }
        send(reply);
    }

    private void handle(JSONObject request) throws Exception {
        if (request.has("Auth-Digest")) {
            String[] digest = request.getString("Auth-Digest").split(":", 2);
            String[] user = _device.getUser(digest[0]);
            if (null != user && null != _nonce && 2 == digest.length && DeviceStandIn.digest(user, _nonce).equals(digest[1])) {
                _loggedIn = true;
                send(new JSONObject().put("Message", "Authenticated")
                        .put("Administrator", Boolean.parseBoolean(user[2])).put("Control", Boolean.parseBoolean(user[3])));
                return;
            }
        }
        if (!_loggedIn) {
            _nonce = String.format("%016x", RANDOM.nextLong());
            reply(request, new JSONObject().put("Message", "Error").put("Text", "401 Unauthorized").put("Nonce", _nonce));
            return;
        }
        String message = request.optString("Message");
        switch (message) {
            case "Control":
                control(request);
                break;
            case "Registry Read":
                JSONObject keys = new JSONObject();
                for (Object key : request.getJSONArray("Keys")) {
                    String value = _device.readRegistry(key.toString());
                    if (null != value) {
                        keys.put(key.toString(), value);
                    }
                }
                reply(request, new JSONObject().put("Message", "Registry Read Response").put("Keys", keys));
                break;
            case "File List":
                reply(request, list(request.getString("Folder")));
                break;
            case "File Read":
                reply(request, read(request));
                break;
            case "File Write":
                reply(request, write(request));
                break;
            case "File Mkdir":
                Path folder = _device.resolve(request.getString("Folder"));
                String result = "Fail";
                try {
                    if (null != folder) {
                        Files.createDirectory(folder);
                        result = "Succeed";
                    }
                } catch (IOException ex) {
                    // a missing parent or an existing name
                }
                reply(request, new JSONObject().put("Message", "File Mkdir Response").put("Folder", request.getString("Folder")).put("Result", result));
                break;
            case "Console Open":
                _console = "login";
                _consoleInput.setLength(0);
                reply(request, new JSONObject().put("Message", "Console Response").put("Status", "Established"));
                stdout("\r\n" + _device.getHostname() + " login: ");
                break;
            case "Console Stdin":
                _consoleInput.append(request.getString("Data"));
                for (int end = _consoleInput.indexOf("\n"); null != _console && 0 <= end; end = _consoleInput.indexOf("\n")) {
                    String line = _consoleInput.substring(0, end).replace("\r", "");
                    _consoleInput.delete(0, end + 1);
                    console(line);
                }
                break;
            case "Console Close":
                _console = null;
                reply(request, new JSONObject().put("Message", "Console Response").put("Status", "Closed"));
                break;
            default:
                reply(request, new JSONObject().put("Message", "Error").put("Text", "Unsupported message: " + message));
        }
    }

    private void control(JSONObject request) throws IOException {
        String command = request.getString("Command");
        int bit = "Block".equals(command) ? 0 : 1 << (request.getInt("Channel") - 1);
        int states;
        if ("Toggle".equals(command)) {
            states = _device.setOutputs(bit, ~_device.getOutputs());
        } else if ("Close".equals(command)) {
            states = _device.setOutputs(bit, bit);
            int duration = request.optInt("Duration", 0);
            if (0 < duration) {
                Thread pulse = new Thread(() -> {
                    try {
                        Thread.sleep(duration);
                        send(monitor(_device.setOutputs(bit, 0)));
                    } catch (Exception ex) {
                        // the connection is gone
                    }
                });
                pulse.setDaemon(true);
                pulse.start();
            }
        } else if ("Block".equals(command)) {
            states = _device.setOutputs(request.getInt("Mask"), request.getInt("States"));
        } else {
            reply(request, new JSONObject().put("Message", "Error").put("Text", "Unsupported command: " + command));
            return;
        }
        reply(request, monitor(states));
    }

    private static JSONObject monitor(int states) {
        return new JSONObject().put("Message", "Monitor").put("Outputs", new JSONObject().put("States", states));
    }

    private JSONObject list(String folderName) throws IOException {
        JSONArray content = new JSONArray();
        Path folder = _device.resolve(folderName);
        if (null != folder && Files.isDirectory(folder)) {
            SimpleDateFormat mod = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
            try (Stream<Path> paths = Files.list(folder)) {
                for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                    boolean isFolder = Files.isDirectory(path);
                    content.put(new JSONObject()
                            .put("Name", path.getFileName() + (isFolder ? "/" : ""))
                            .put("Size", isFolder ? 0 : Files.size(path))
                            .put("Mod", mod.format(new Date(Files.getLastModifiedTime(path).toMillis()))));
                }
            }
        }
        return new JSONObject().put("Message", "File List Response").put("Folder", folderName).put("Content", content);
    }

    private JSONObject read(JSONObject request) throws IOException {
        JSONObject reply = new JSONObject().put("Message", "File Read Response").put("File", request.getString("File"));
        Path file = _device.resolve(request.getString("File"));
        if (request.has("RequestID")) {
            reply.put("RequestID", request.getLong("RequestID"));
        }
        if (null == file || !Files.isRegularFile(file)) {
            return reply.put("Status", "Fail");
        }
        if (request.has("RequestID")) {
            _device.registerRequest(request.getLong("RequestID"), file);
            return reply.put("Status", "Ready");
        }
        byte[] bytes = Files.readAllBytes(file);
        int offset = Math.min(request.optInt("Offset", 0), bytes.length);
        int end = Math.min(bytes.length, offset + request.optInt("Limit", 4096));
        return reply.put("Status", "Succeed").put("Offset", offset).put("NumRead", end - offset).put("Size", bytes.length)
                .put("Data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, offset, end)));
    }

    private JSONObject write(JSONObject request) {
        JSONObject reply = new JSONObject().put("Message", "File Write Response").put("File", request.getString("File"));
        Path file = _device.resolve(request.getString("File"));
        try {
            byte[] data = Base64.getDecoder().decode(request.getString("Data"));
            if (null == file || !Files.isDirectory(file.getParent())) {
                throw new IOException("no such folder");
            }
            if (request.optBoolean("Append")) {
                Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.write(file, data);
            }
            return reply.put("Status", "Succeed").put("Size", Files.size(file));
        } catch (IOException | IllegalArgumentException ex) {
            return reply.put("Status", "Fail").put("Text", ex.getMessage());
        }
    }

    private void stdout(String data) throws IOException {
        send(new JSONObject().put("Message", "Console Stdout").put("Data", data));
    }

    private void console(String line) throws IOException {
        String hostname = _device.getHostname();
        if ("login".equals(_console)) {
            _consoleUser = line;
            _console = "password";
            stdout(line + "\r\n" + hostname + " password: ");
        } else if ("password".equals(_console)) {
            if (null == _device.checkUser(_consoleUser, line)) {
                _console = null;
                stdout("\r\nlogin failed\r\n");
                send(new JSONObject().put("Message", "Console Response").put("Status", "Closed"));
            } else {
                _console = "shell";
                stdout("\r\n" + hostname + " /> ");
            }
        } else {
            stdout(line + "\r\n" + command(line) + hostname + " /> ");
        }
    }

    /**
     * Runs a shell line on the served folder: echo, ls and cat. Each output line ends in "\r\n".
     */
    private String command(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        String argument = 1 < words.length ? words[1] : "";
        switch (words[0]) {
            case "":
                return "";
            case "echo":
                return argument + "\r\n";
            case "ls":
                StringBuilder names = new StringBuilder();
                for (Object entry : list(argument.isEmpty() ? "/" : argument).getJSONArray("Content")) {
                    names.append(((JSONObject) entry).getString("Name")).append("\r\n");
                }
                return names.toString();
            case "cat":
                Path file = _device.resolve(argument);
                if (null == file || !Files.isRegularFile(file)) {
                    return "cat: " + argument + ": no such file\r\n";
                }
                String text = Files.readString(file, StandardCharsets.ISO_8859_1).replaceAll("\r?\n", "\r\n");
                return text.endsWith("\r\n") ? text : text + "\r\n";
            default:
                return words[0] + ": command not found\r\n";
        }
    }

    /**
     * Messages over TCP, each framed as [N,json] with N the JSON's length in bytes.
     */
    static class Tcp extends MessageSession {
        private final DataInputStream _in;
        private final OutputStream _out;

        Tcp(DeviceStandIn device, Socket socket) throws IOException {
            super(device);
            _in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            _out = socket.getOutputStream();
        }

        @Override
        String read() throws IOException {
            int b = _in.read();
            if (b < 0) {
                return null;
            }
            if ('[' != b) {
                throw new IOException("left bracket expected");
            }
            int length = 0;
            for (b = _in.readByte(); '0' <= b && b <= '9'; b = _in.readByte()) {
                length = length * 10 + b - '0';
            }
            if (',' != b) {
                throw new IOException("comma expected");
            }
            byte[] json = new byte[length];
            _in.readFully(json);
            if (']' != _in.readByte()) {
                throw new IOException("right bracket expected");
            }
            return new String(json, StandardCharsets.UTF_8);
        }

        @Override
        void write(String message) throws IOException {
            byte[] json = message.getBytes(StandardCharsets.UTF_8);
            _out.write(("[" + json.length + ",").getBytes(StandardCharsets.US_ASCII));
            _out.write(json);
            _out.write(']');
            _out.flush();
        }
    }

    /**
     * Messages over an upgraded web connection: masked text frames in, unmasked text frames out.
     */
    static class WebSocket extends MessageSession {
        private final DataInputStream _in;
        private final OutputStream _out;

        WebSocket(DeviceStandIn device, InputStream in, OutputStream out) {
            super(device);
            _in = new DataInputStream(in);
            _out = out;
        }

        /**
         * Unlike RFC 6455, this reader sends no Pong for a Ping and no Close in answer to a Close
         * frame, and it accepts unmasked client frames. It also drops continuation frames, so a
         * fragmented text message comes back as its first frame only.
         */
        @Override
        String read() throws IOException {
            while (true) {
                int first = _in.read();
                if (first < 0) {
                    return null;
                }
                int second = _in.readUnsignedByte();
                long length = second & 0x7F;
                if (126 == length) {
                    length = _in.readUnsignedShort();
                } else if (127 == length) {
                    length = _in.readLong();
                }
                byte[] mask = new byte[4];
                if (0 != (second & 0x80)) {
                    _in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                _in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opCode = first & 0x0F;
                if (0x8 == opCode) {
                    return null;
                }
                if (0x1 == opCode) {
                    return new String(payload, StandardCharsets.UTF_8);
                }
            }
        }

        @Override
        void write(String message) throws IOException {
            byte[] payload = message.getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(_out);
            out.writeByte(0x81);
            if (payload.length <= 125) {
                out.writeByte(payload.length);
            } else if (payload.length <= 0xFFFF) {
                out.writeByte(126);
                out.writeShort(payload.length);
            } else {
                out.writeByte(127);
                out.writeLong(payload.length);
            }
            out.write(payload);
            out.flush();
        }
    }
}
