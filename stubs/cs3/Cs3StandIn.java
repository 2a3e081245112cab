/*
 * Stand-in for a Central Station 3 (a device, not rebuilt here), for runs of CS3Client on this
 * machine. It answers the client's 13-byte frames from its own state and serves the station's
 * configuration files from stubs/cs3/config over HTTP. Its devices: the station itself (the
 * gfpuid of config/geraet.vrs, 0x6373A1CE), a Link S88 (0x53384368) and one booster
 * (0x426F0001), each with a kenner of its own.
 *
 * Start from the repository root (port 80 needs root):
 *   java stubs/cs3/Cs3StandIn.java [tcp port] [http port]     (defaults 15731 and 80)
 * Listens on 127.0.0.1 only and prints one line for every frame or request it handles.
 * Typed on its standard input, sent to every connected client:
 *   s88 <deviceKenner> <contactKenner> <0|1>   a contact changes (numbers decimal or 0x hex)
 *   overload <channel>                          the booster reports an overload
 *   booster <channel> <value>                   the booster channel's next status value
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class Cs3StandIn {

    private static final Path CONFIG = Path.of("stubs/cs3/config");
    private static final Set<String> FILES = Set.of("geraet.vrs", "lokomotive.cs2", "magnetartikel.cs2");
    /**
     * Every frame sent carries this fixed hash, whereas a real station puts a hash derived from
     * its own UID into its frames.
     */
    private static final int HASH = 0x4711;
    private static final int UID_S88_LINK = 0x53384368;
    private static final int UID_BOOSTER = 0x426F0001;

    private record Device(int uid, int kenner, String description) {
    }

    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Booster channel to its status value; a channel not here answers 0xFFFF. */
    private final Map<Integer, Integer> boosterChannels = new TreeMap<>(Map.of(1, 850, 2, 1820, 3, 38));
    /** (deviceKenner << 16 | contactKenner) to 0 free or 1 occupied. */
    private final Map<Integer, Integer> contacts = new HashMap<>();
    private final Set<Integer> accessoryUids = new HashSet<>();
    /** Accessory UID and port to the last state switched; locId and command to the last data. */
    private final Map<String, Integer> accessoryStates = new HashMap<>();
    private final Map<String, String> locomotiveStates = new HashMap<>();
    private boolean trackPower;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final long started = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 15731;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        Cs3StandIn station = new Cs3StandIn();
        station.load();
        station.startHttp(httpPort);

        ServerSocket server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        System.out.println("CS3 stand-in: frames on 127.0.0.1:" + tcpPort + ", files on http://127.0.0.1:" + httpPort + "/config/");
        for (Device device : station.devices.values()) {
            System.out.printf("  device uid=0x%08X kenner=0x%04X %s%n", device.uid(), device.kenner(), device.description());
        }
        Thread acceptor = new Thread(() -> station.accept(server), "cs3-accept");
        acceptor.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            station.command(line.trim().split("\\s+"));
        }
        acceptor.join();
    }

    private void load() throws IOException {
        int gfpUid = 0;
        Integer id = null;
        for (String raw : Files.readAllLines(CONFIG.resolve("geraet.vrs"), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.startsWith(".gfpuid=")) {
                gfpUid = Integer.parseUnsignedInt(line.substring(8).trim(), 16);
            }
        }
        devices.put(gfpUid, new Device(gfpUid, 0x0100, "Central Station 3 60216"));
        devices.put(UID_S88_LINK, new Device(UID_S88_LINK, 0x0200, "Link S88 60883"));
        devices.put(UID_BOOSTER, new Device(UID_BOOSTER, 0x0300, "Booster 60175"));

        // Motorola article n answers as UID 0x3000 + n - 1, DCC article n as 0x3800 + n - 1.
        for (String raw : Files.readAllLines(CONFIG.resolve("magnetartikel.cs2"), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if ("artikel".equals(line)) {
                id = null;
            } else if (line.startsWith(".id=")) {
                id = Integer.parseInt(line.substring(4).trim());
            } else if (line.startsWith(".dectyp=") && id != null) {
                String type = line.substring(8).trim().toLowerCase();
                if (type.startsWith("mm")) accessoryUids.add(0x3000 + id - 1);
                if (type.equals("dcc")) accessoryUids.add(0x3800 + id - 1);
            }
        }
        System.out.println("  accessory UIDs echoed: " + accessoryUids.stream().sorted().map(uid -> String.format("0x%04X", uid)).toList());
    }

    private void startHttp(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith("/config/") ? path.substring(8) : "";
            byte[] body = FILES.contains(name) ? Files.readAllBytes(CONFIG.resolve(name)) : null;
            System.out.println("HTTP " + exchange.getRequestMethod() + " " + path + " -> " + (body == null ? 404 : 200));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                System.out.println("client connected from " + socket.getRemoteSocketAddress());
                new Thread(() -> serve(socket), "cs3-client").start();
            } catch (IOException e) {
                System.out.println("accept failed: " + e);
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            clients.add(out);
            byte[] frame;
            while ((frame = in.readNBytes(13)).length == 13) {
                handle(frame, out);
            }
        } catch (IOException e) {
            System.out.println("client failed: " + e);
        } finally {
            System.out.println("client disconnected");
        }
    }

    private synchronized void handle(byte[] f, OutputStream out) throws IOException {
        int word = ((f[0] & 0xFF) << 8) | (f[1] & 0xFF);
        byte[] d = new byte[8];
        System.arraycopy(f, 5, d, 0, 8);
        int uid = u32(d, 0);
        Device device = devices.get(uid);
        String note;

        switch (word) {
            case 0x0036 -> note = "init";
            case 0x0030 -> {
                for (Device each : devices.values()) {
                    // Each ping reply holds only the UID, with zeros in d4-d7; real devices report
                    // their software version and device type there.
                    send(out, 0x0031, 8, bytes(each.uid(), 0, 0, 0, 0));
                }
                note = "ping, " + devices.size() + " replies";
            }
            case 0x0000 -> note = system(out, d, uid, device);
            case 0x003A -> {
                int index = d[4] & 0xFF;
                if (device == null) {
                    note = "status config for unknown uid";
                } else {
                    byte[] piece = new byte[8];
                    byte[] text = device.description().getBytes(StandardCharsets.US_ASCII);
                    for (int i = 0; i < 8 && index * 8 + i < text.length; i++) {
                        piece[i] = text[index * 8 + i];
                    }
                    send(out, 0x003B, 8, piece);
                    note = "status config index " + index + " of " + device.description();
                }
            }
            case 0x0016 -> {
                int port = d[4] & 0xFF;
                int state = d[5] & 0xFF;
                if (accessoryUids.contains(uid)) {
                    accessoryStates.put(uid + ":" + port, state);
                    send(out, 0x0017, f[4] & 0xFF, d);
                    note = "accessory port " + port + " state " + state + ", echoed";
                } else {
                    note = "accessory not in magnetartikel.cs2, no echo";
                }
            }
            case 0x0008, 0x000A, 0x000C -> {
                locomotiveStates.put(uid + ":" + word, hex(d));
                send(out, word + 1, f[4] & 0xFF, d);
                note = (word == 0x0008 ? "speed " + (((d[4] & 0xFF) << 8) | (d[5] & 0xFF))
                        : word == 0x000A ? "direction " + (d[4] & 0xFF) : "function " + (d[4] & 0xFF) + "=" + (d[5] & 0xFF)) + ", echoed";
            }
            case 0x0022 -> {
                int deviceKenner = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
                int contactKenner = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
                if (devices.values().stream().noneMatch(each -> each.kenner() == deviceKenner)) {
                    note = "s88 status for unknown device kenner";
                } else {
                    int state = contacts.getOrDefault(deviceKenner << 16 | contactKenner, 0);
                    send(out, 0x0023, 8, s88(deviceKenner, contactKenner, state, state));
                    note = String.format("s88 status 0x%04X/0x%04X = %d", deviceKenner, contactKenner, state);
                }
            }
            default -> note = "not handled";
        }
        System.out.printf("RECV 0x%04X uid=0x%08X data=%s: %s%n", word, uid, hex(d), note);
    }

    private String system(OutputStream out, byte[] d, int uid, Device device) throws IOException {
        int sub = d[4] & 0xFF;
        if (uid == 0 && (sub == 0x00 || sub == 0x01)) {
            trackPower = sub == 0x01;
            send(out, 0x0001, 5, d);
            return "track power " + (trackPower ? "GO" : "STOP") + ", echoed";
        }
        if (device == null) {
            return "system command for unknown uid";
        }
        if (sub == 0x0C) {
            byte[] reply = bytes(uid, 0x0C, device.kenner() >> 8, device.kenner(), 0);
            send(out, 0x0001, 7, reply);
            return String.format("kenner 0x%04X", device.kenner());
        }
        if (sub == 0x0B && uid == UID_BOOSTER) {
            int channel = d[5] & 0xFF;
            int value = boosterChannels.getOrDefault(channel, 0xFFFF);
            send(out, 0x0001, 8, bytes(uid, 0x0B, channel, value >> 8, value));
            return "booster channel " + channel + " status " + value;
        }
        return "system subcommand 0x" + Integer.toHexString(sub) + " not handled";
    }

    private synchronized void command(String[] words) throws IOException {
        try {
            switch (words[0]) {
                case "s88" -> {
                    int deviceKenner = Integer.decode(words[1]);
                    int contactKenner = Integer.decode(words[2]);
                    int state = Integer.parseInt(words[3]);
                    Integer old = contacts.put(deviceKenner << 16 | contactKenner, state);
                    broadcast(0x0023, 8, s88(deviceKenner, contactKenner, old == null ? 0 : old, state));
                    System.out.printf("SENT s88 event 0x%04X/0x%04X %d -> %d%n", deviceKenner, contactKenner, old == null ? 0 : old, state);
                }
                case "overload" -> {
                    int channel = Integer.parseInt(words[1]);
                    broadcast(0x0001, 6, bytes(UID_BOOSTER, 0x0A, channel, 0, 0));
                    System.out.println("SENT booster overload channel " + channel);
                }
                case "booster" -> {
                    int channel = Integer.parseInt(words[1]);
                    int value = Integer.parseInt(words[2]);
                    boosterChannels.put(channel, value);
                    broadcast(0x0001, 8, bytes(UID_BOOSTER, 0x0B, channel, value >> 8, value));
                    System.out.println("SENT booster channel " + channel + " status " + value);
                }
                default -> System.out.println("commands: s88 <deviceKenner> <contactKenner> <0|1>, overload <channel>, booster <channel> <value>");
            }
        } catch (RuntimeException e) {
            System.out.println("bad command: " + String.join(" ", words) + " (" + e + ")");
        }
    }

    private byte[] s88(int deviceKenner, int contactKenner, int oldState, int newState) {
        int time = (int) ((System.currentTimeMillis() - started) / 10) & 0xFFFF;
        return new byte[] {(byte) (deviceKenner >> 8), (byte) deviceKenner, (byte) (contactKenner >> 8), (byte) contactKenner,
                (byte) oldState, (byte) newState, (byte) (time >> 8), (byte) time};
    }

    private void broadcast(int word, int dlc, byte[] data) {
        for (OutputStream out : clients) {
            try {
                send(out, word, dlc, data);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    private static void send(OutputStream out, int word, int dlc, byte[] data) throws IOException {
        byte[] frame = new byte[13];
        frame[0] = (byte) (word >> 8);
        frame[1] = (byte) word;
        frame[2] = (byte) (HASH >> 8);
        frame[3] = (byte) HASH;
        frame[4] = (byte) dlc;
        System.arraycopy(data, 0, frame, 5, 8);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** A UID in d0-d3, then the given values in d4-d7, each cut to its low byte. */
    private static byte[] bytes(int uid, int d4, int d5, int d6, int d7) {
        return new byte[] {(byte) (uid >> 24), (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid, (byte) d4, (byte) d5, (byte) d6, (byte) d7};
    }

    private static int u32(byte[] d, int offset) {
        return ((d[offset] & 0xFF) << 24) | ((d[offset + 1] & 0xFF) << 16) | ((d[offset + 2] & 0xFF) << 8) | (d[offset + 3] & 0xFF);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
