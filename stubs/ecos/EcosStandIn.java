/*
 * Stand-in for an ESU ECoS command station (a device, not rebuilt here), for manual runs of the
 * nl.elrivo.esu library on this machine. It speaks the station's line protocol as the library
 * uses it, keeps the objects of its objects file in memory and answers from that state.
 *
 * Start from the repository root: java stubs/ecos/EcosStandIn.java [port] [objects file]
 * (defaults 15471 and stubs/ecos/objects.txt). Listens on 127.0.0.1 only and prints one line for
 * every command it handles.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcosStandIn {

    private static final Pattern FIELD = Pattern.compile("(\\w+)\\[([^\\]]*)\\]");
    private static final Pattern COMMAND = Pattern.compile("(\\w+)\\((.*)\\)");
    private static final Pattern SWITCH = Pattern.compile("(MOT|DCC)(\\d+)([gr])([+-])");

    /** Object id to its fields in file order; a function n is kept under the key "func:n". */
    private final Map<Integer, Map<String, String>> objects = new TreeMap<>();
    /** Locomotive id to the connection that holds its control. */
    private final Map<Integer, Connection> controlHolders = new LinkedHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private int nextConnectionId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15471;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/ecos/objects.txt");

        EcosStandIn station = new EcosStandIn();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            station.loadObject(line.trim());
        }

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ECoS stand-in on 127.0.0.1:" + port + " with " + station.objects.size() + " objects from " + file);
            while (true) {
                Socket socket = server.accept();
                Connection connection = station.new Connection(socket);
                station.connections.add(connection);
                new Thread(connection::run, "ecos-connection-" + connection.id).start();
            }
        }
    }

    private void loadObject(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        int space = line.indexOf(' ');
        Map<String, String> fields = new LinkedHashMap<>();
        objects.put(Integer.parseInt(space < 0 ? line : line.substring(0, space)), fields);
        Matcher m = FIELD.matcher(line);
        while (m.find()) {
            put(fields, m.group(1), m.group(2));
        }
    }

    /** Stores a field and returns the key it is kept under: func[n,v] is kept as "func:n" = v. */
    private static String put(Map<String, String> fields, String key, String value) {
        if ("func".equals(key)) {
            String[] numberAndValue = value.split(",", 2);
            key = "func:" + numberAndValue[0].trim();
            value = numberAndValue.length > 1 ? numberAndValue[1].trim() : "0";
        }
        fields.put(key, value);
        return key;
    }

    private static String render(int id, String key, String value) {
        int colon = key.indexOf(':');
        return colon < 0 ? id + " " + key + "[" + value + "]" : id + " " + key.substring(0, colon) + "[" + key.substring(colon + 1) + "," + value + "]";
    }

    private static boolean isLocomotive(int id) {
        return id >= 1000 && id < 20000;
    }

    /** Splits at the commas that stand outside brackets and quotes. */
    private static List<String> splitArguments(String text) {
        List<String> result = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && c == '[') depth++;
            if (!quoted && c == ']') depth--;
            if (c == ',' && depth == 0 && !quoted) {
                result.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        result.add(current.toString().trim());
        return result;
    }

    /** One reply: its data lines and its end code; events for the objects it changed go out after it. */
    private static final class Reply {
        final List<String> lines = new ArrayList<>();
        final Map<Integer, List<String>> changes = new LinkedHashMap<>();
        int code;
        String text = "OK";

        Reply fail(int code, String text) {
            this.code = code;
            this.text = text;
            return this;
        }
    }

    private synchronized Reply handle(Connection connection, String command) {
        Reply reply = new Reply();
        Matcher m = COMMAND.matcher(command);
        if (!m.matches()) {
            return reply.fail(10, "unknown command");
        }
        List<String> args = splitArguments(m.group(2));
        int id;
        try {
            id = Integer.parseInt(args.get(0));
        } catch (NumberFormatException e) {
            return reply.fail(11, "bad object id");
        }
        boolean manager = id == 10 || id == 11;
        Map<String, String> object = objects.get(id);
        if (object == null && !manager) {
            return reply.fail(15, "unknown object");
        }

        switch (m.group(1)) {
            case "get" -> get(id, object, args, reply);
            case "set" -> set(connection, id, object, args, reply);
            case "queryObjects" -> {
                for (Map.Entry<Integer, Map<String, String>> entry : objects.entrySet()) {
                    int objectId = entry.getKey();
                    if (id == 10 ? isLocomotive(objectId) : id == 11 && objectId >= 20000) {
                        StringBuilder line = new StringBuilder(String.valueOf(objectId));
                        for (String field : args.subList(1, args.size())) {
                            String value = entry.getValue().get(field);
                            if (value != null) {
                                line.append(' ').append(field).append('[').append(value).append(']');
                            }
                        }
                        reply.lines.add(line.toString());
                    }
                }
            }
            case "request", "release" -> {
                boolean take = "request".equals(m.group(1));
                String what = args.size() > 1 ? args.get(1) : "";
                if ("view".equals(what)) {
                    if (take) connection.viewed.add(id); else connection.viewed.remove(id);
                } else if ("control".equals(what) && isLocomotive(id)) {
                    // Control is granted here whether or not force is given, even when another
                    // connection holds it; a real ECoS refuses a request without force while
                    // another client has control.
                    if (take) controlHolders.put(id, connection); else controlHolders.remove(id, connection);
                } else {
                    reply.fail(10, "unknown command");
                }
            }
            default -> reply.fail(10, "unknown command");
        }
        return reply;
    }

    private void get(int id, Map<String, String> object, List<String> args, Reply reply) {
        if (object == null) {
            reply.fail(10, "unknown command");
            return;
        }
        for (String field : args.subList(1, args.size())) {
            for (Map.Entry<String, String> entry : object.entrySet()) {
                String key = entry.getKey();
                // "info" lists every field of the object but its status.
                boolean wanted = "info".equals(field) ? !"status".equals(key) : key.equals(field) || key.startsWith(field + ":");
                if (wanted) {
                    reply.lines.add(render(id, key, entry.getValue()));
                }
            }
        }
    }

    private void set(Connection connection, int id, Map<String, String> object, List<String> args, Reply reply) {
        if (object == null && id != 11) {
            reply.fail(10, "unknown command");
            return;
        }
        if (isLocomotive(id) && controlHolders.get(id) != connection) {
            reply.fail(25, "no control");
            return;
        }
        for (String argument : args.subList(1, args.size())) {
            if (id == 1 && ("stop".equals(argument) || "go".equals(argument))) {
                change(reply, id, object, "status", argument.toUpperCase());
                continue;
            }
            Matcher field = FIELD.matcher(argument);
            if (!field.matches()) {
                reply.fail(11, "bad argument");
                return;
            }
            if (id == 11) {
                if (!"switch".equals(field.group(1))) {
                    reply.fail(11, "bad argument");
                    return;
                }
                switchAccessory(field.group(2), reply);
            } else {
                change(reply, id, object, field.group(1), field.group(2));
            }
        }
    }

    /** MOT26g+ records side g on the accessory whose addrext holds 26g; the release changes nothing. */
    private void switchAccessory(String value, Reply reply) {
        Matcher m = SWITCH.matcher(value);
        if (!m.matches()) {
            reply.fail(11, "bad argument");
            return;
        }
        String address = m.group(2) + m.group(3);
        for (Map.Entry<Integer, Map<String, String>> entry : objects.entrySet()) {
            String addrext = entry.getValue().get("addrext");
            if (entry.getKey() >= 20000 && addrext != null) {
                List<String> addresses = List.of(addrext.split(","));
                if (addresses.contains(address)) {
                    if ("+".equals(m.group(4))) {
                        change(reply, entry.getKey(), entry.getValue(), "state", String.valueOf(addresses.indexOf(address)));
                    }
                    return;
                }
            }
        }
        reply.fail(15, "unknown object");
    }

    private void change(Reply reply, int id, Map<String, String> object, String key, String value) {
        String stored = put(object, key, value);
        reply.changes.computeIfAbsent(id, k -> new ArrayList<>()).add(render(id, stored, object.get(stored)));
    }

    /** A connection viewing a manager (10, 11) also sees the events of its locomotives or accessories. */
    private void sendEvents(Map<Integer, List<String>> changes) {
        for (Map.Entry<Integer, List<String>> change : changes.entrySet()) {
            int id = change.getKey();
            int manager = isLocomotive(id) ? 10 : id >= 20000 ? 11 : id;
            for (Connection connection : connections) {
                if (connection.viewed.contains(id) || connection.viewed.contains(manager)) {
                    List<String> frame = new ArrayList<>();
                    frame.add("<EVENT " + id + ">");
                    frame.addAll(change.getValue());
                    frame.add("<END 0 (OK)>");
                    connection.write(frame);
                    System.out.println("[conn " + connection.id + "] EVENT " + change.getValue());
                }
            }
        }
    }

    private final class Connection {
        final int id;
        final Socket socket;
        final Set<Integer> viewed = ConcurrentHashMap.newKeySet();
        PrintWriter out;

        Connection(Socket socket) {
            synchronized (EcosStandIn.this) {
                this.id = nextConnectionId++;
            }
            this.socket = socket;
        }

        synchronized void write(List<String> lines) {
            for (String line : lines) {
                out.print(line + "\r\n");
            }
            out.flush();
        }

        void run() {
            System.out.println("[conn " + id + "] connected from " + socket.getRemoteSocketAddress());
            try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.trim();
                    if (command.isEmpty()) {
                        continue;
                    }
                    Reply reply = handle(this, command);
                    List<String> frame = new ArrayList<>();
                    frame.add("<REPLY " + command + ">");
                    frame.addAll(reply.lines);
                    frame.add("<END " + reply.code + " (" + reply.text + ")>");
                    write(frame);
                    System.out.println("[conn " + id + "] " + command + " -> " + reply.code + " (" + reply.text + ") " + reply.lines);
                    sendEvents(reply.changes);
                }
            } catch (IOException e) {
                System.out.println("[conn " + id + "] " + e);
            } finally {
                connections.remove(this);
                synchronized (EcosStandIn.this) {
                    controlHolders.values().removeIf(holder -> holder == this);
                }
                System.out.println("[conn " + id + "] closed");
            }
        }
    }
}
