/*
 * Runs EsuClient and EsuCommandStation over loopback sockets against LinePeer, which records each
 * command line in peer.commands and writes whatever the current responder function returns for it.
 * Each test replaces the responder to script the station, drives the client, and then checks both
 * the parsed responses and the exact order of lines sent. connect gives every test a fresh peer
 * and a connected client, and close shuts both afterwards. Asynchronous effects, such as a dropped
 * connection or an event, are awaited by polling in 10 ms steps for up to about two seconds.
 */
package nl.elrivo.esu;

import static nl.elrivo.esu.LinePeer.CLOSE;
import static nl.elrivo.esu.LinePeer.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * EsuClient and EsuCommandStation against a peer in the test that plays the station.
 */
class EsuClientTest {

    private LinePeer peer;
    private EsuClient client;

    @BeforeEach
    void connect() throws Exception {
        peer = new LinePeer();
        client = new EsuClient("127.0.0.1", peer.port(), 500);
        client.connect();
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        peer.close();
    }

    @Test
    void infoAndPowerStatusFollowStopAndGo() throws Exception {
        // Holds the power state the scripted station reports; stop and go overwrite it, so each
        // status query shows the last one.
        AtomicReference<String> status = new AtomicReference<>("GO");
        peer.responder = c -> switch (c) {
            case "get(1,info)" -> reply(c, 0, "1 ProtocolVersion[0.5]", "1 ApplicationVersion[4.2.0]");
            case "set(1,stop)", "set(1,go)" -> {
                // Example: "set(1,stop)" has length 11, so substring(6, 10) is "stop", which is
                // stored as "STOP".
                status.set(c.substring(6, c.length() - 1).toUpperCase());
                yield reply(c, 0);
            }
            case "get(1,status)" -> reply(c, 0, "1 status[" + status.get() + "]");
            default -> reply(c, 11);
        };

        EsuResponse info = client.getInfo();
        assertEquals("get(1,info)", info.getCommand());
        assertEquals(List.of("1 ProtocolVersion[0.5]", "1 ApplicationVersion[4.2.0]"), info.getDataLines());
        assertEquals("(OK)", info.getStatusText());

        assertTrue(client.power().stop().isOk());
        assertEquals(List.of("1 status[STOP]"), client.power().getStatus().getDataLines());
        assertTrue(client.power().go().isOk());
        assertEquals(List.of("1 status[GO]"), client.power().getStatus().getDataLines());
        // Connecting sent no line of its own: the list starts with the first command and holds one
        // line per call.
        assertEquals(List.of("get(1,info)", "set(1,stop)", "get(1,status)", "set(1,go)", "get(1,status)"), peer.commands);

        // The station drops the connection: the client's side is closed and the next command connects again.
        peer.responder = c -> reply(c, 0) + CLOSE;
        assertTrue(client.getInfo().isOk());
        // The client may notice the closed connection only after the reply returns, so the test
        // waits up to 200 × 10 ms.
        for (int i = 0; i < 200 && client.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(client.isConnected());
        assertTrue(client.power().getStatus().isOk());
    }

    @Test
    void unreadableEndNoReplyAndACutReplyAreFailures() throws Exception {
        peer.responder = c -> switch (c) {
            // An end line without a code gives status code -1 and a response that is not OK.
            case "get(1,a)" -> "<REPLY get(1,a)>\n<END>\n";
            // Null makes the peer write nothing, so sendCommand throws instead of returning a
            // response.
            case "get(1,b)" -> null;
            default -> "<REPLY " + c + ">\n1 partial\n" + CLOSE;
        };

        EsuResponse noNumber = client.sendCommand("get(1,a)");
        assertEquals(-1, noNumber.getStatusCode());
        assertFalse(noNumber.isOk());
        assertThrows(IOException.class, () -> client.sendCommand("get(1,b)"));
        EsuResponse cut = client.sendCommand("get(1,c)");
        // Here the peer closes after one data line and no end line; the lines read so far are
        // still returned, with status text "missing-end".
        assertEquals("missing-end", cut.getStatusText());
        assertEquals(List.of("1 partial"), cut.getDataLines());
    }

    @Test
    void viewsAreRequestedOnceUnlessRefusedAndEventsReachEveryListener() throws Exception {
        peer.responder = c -> reply(c, "request(7,view)".equals(c) ? 15 : 0);
        EsuObjectSubscriptionManager subscriptions = client.subscriptions();

        assertTrue(subscriptions.subscribe(5).isOk());
        // Object 5 is already viewed, so the second call sends nothing and returns null.
        assertNull(subscriptions.subscribe(5));
        assertFalse(subscriptions.subscribe(7).isOk());
        assertFalse(subscriptions.isSubscribed(7));
        // Code 15 refused the view, so 7 is not remembered and the request is sent again.
        assertNotNull(subscriptions.subscribe(7));
        assertEquals(List.of("request(5,view)", "request(7,view)", "request(7,view)"), peer.commands);

        List<EsuEvent> events = new CopyOnWriteArrayList<>();
        // This listener throws; the event must still reach the second one.
        client.addEventListener(event -> {
            throw new IllegalStateException("listener fails");
        });
        client.addEventListener(events::add);
        // An unsolicited event on the open connection; the client delivers it away from the test
        // thread, hence the thread-safe list and the poll.
        peer.write("<EVENT 5>\n5 speed[10]\n<END 0 (OK)>\n");
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, events.size());
        assertEquals(5, events.get(0).getObjectId());
        assertEquals(List.of("5 speed[10]"), events.get(0).getDataLines());
    }

    @Test
    void locomotivesAreListedFromParsableLinesAndAFailedQueryThrows() throws Exception {
        // Of these four lines only two become locomotives: the field-less line and the one with id
        // "abc" are dropped, while an unparsable addr only leaves the address null.
        peer.responder = c -> reply(c, 0, "1000 addr[3] name[\"BR 218\"] protocol[DCC28]",
                "1001 addr[x] name[\"Taurus\"] protocol[MM14]", "junk", "abc addr[1]");

        List<EsuLocomotiveInfo> locomotives = client.queryLocomotives();

        assertEquals("queryObjects(10, addr, name, protocol)", peer.commands.get(0));
        assertEquals(2, locomotives.size());
        assertEquals(1000, locomotives.get(0).getObjectId());
        assertEquals(3, locomotives.get(0).getAddress());
        assertEquals("BR 218", locomotives.get(0).getName());
        assertEquals("DCC28", locomotives.get(0).getProtocol());
        assertNull(locomotives.get(1).getAddress());

        peer.responder = c -> reply(c, 11);
        assertThrows(IOException.class, () -> client.queryLocomotives());
    }

    @Test
    void locomotiveCommandsRunUnderControlAndBadArgumentsAreRefused() throws Exception {
        peer.responder = c -> reply(c, "request(1001,control,force)".equals(c) ? 25 : 0);
        EsuLocomotiveController locomotive = client.locomotiveControl();

        assertTrue(locomotive.setSpeedStep(1000, 5).isOk());
        assertTrue(locomotive.setFunction(1000, 2, true).isOk());
        // Control for 1001 is refused with code 25, so setDirection returns a failed response and
        // sends no set or release.
        assertFalse(locomotive.setDirection(1001, 1).isOk());
        // These arguments are rejected before anything is sent: the command list has no line for
        // them.
        assertThrows(IllegalArgumentException.class, () -> locomotive.setDirection(1000, 2));
        assertThrows(IllegalArgumentException.class, () -> locomotive.setSpeedStep(1000, -1));
        assertThrows(IllegalArgumentException.class, () -> locomotive.setFunction(1000, -1, true));

        // Each accepted command is wrapped in a forced control request and a release; true is sent
        // as 1 in func[2,1].
        assertEquals(List.of("request(1000,control,force)", "set(1000,speedstep[5])", "release(1000,control)",
                "request(1000,control,force)", "set(1000,func[2,1])", "release(1000,control)",
                "request(1001,control,force)"), peer.commands);
    }

    @Test
    void commandStationFindsLocomotivesByProtocolFamilyAndRefreshesOnceOnAMiss() throws Exception {
        LinePeer stationPeer = new LinePeer();
        stationPeer.responder = c -> c.startsWith("queryObjects")
                ? reply(c, 0, "1002 addr[714] name[\"V 200\"] protocol[DCC128]", "1003 addr[12] name[\"Shunter\"] protocol[MFX]")
                : reply(c, 0);
        try (stationPeer; EsuCommandStation station = new EsuCommandStation("127.0.0.1", stationPeer.port(), 500)) {
            station.connect();

            assertTrue(station.setLocomotiveSpeedStep("DCC", 714, 2).isOk());
            // No MFX locomotive has address 99: the list is queried once more on this miss and the
            // call then throws, giving two queryObjects lines in all.
            assertThrows(IOException.class, () -> station.setLocomotiveSpeedStep("MFX", 99, 1));

            List<String> commands = stationPeer.commands;
            assertTrue(commands.contains("set(1002,speedstep[2])"));
            assertEquals(2, commands.stream().filter(c -> c.startsWith("queryObjects")).count());
            // Views go to object 1 and once to each listed locomotive, even though the list was
            // queried twice.
            assertEquals(List.of("request(1,view)", "request(1002,view)", "request(1003,view)"),
                    commands.stream().filter(c -> c.endsWith(",view)")).toList());
        }
    }

    @Test
    void accessoriesAreListedWithNamesAndAddresses() throws Exception {
        peer.responder = c -> reply(c, 0, "20000 name1[\"Switch 26\"] name2[\"Entry\"] name3[\"\"] addrext[26g,26r]",
                "20001", "x name1[\"y\"]");

        List<EsuAccessoryInfo> accessories = client.accessories().queryAccessories();

        assertEquals("queryObjects(11,name1,name2,name3,addrext)", peer.commands.get(0));
        assertEquals(1, accessories.size());
        // An empty quoted name gives an empty string, and addrext splits at the comma into two
        // addresses.
        assertEquals("EsuAccessoryInfo{objectId=20000, name1='Switch 26', name2='Entry', name3='', addresses=[26g, 26r]}",
                accessories.get(0).toString());

        peer.responder = c -> reply(c, 11);
        assertThrows(IOException.class, () -> client.accessories().queryAccessories());
    }

    @Test
    void accessoriesSwitchAsPressThenReleaseUnlessThePressFails() throws Exception {
        peer.responder = c -> reply(c, "set(11,switch[DCC12r+])".equals(c) ? 15 : 0);
        EsuAccessoryController accessories = client.accessoryControl();

        // A successful switch is a press (+) followed by a release (-) of the same address; the
        // failed DCC press below gets no release, and address 0 sends nothing.
        assertTrue(accessories.switchMotorolaGreen(26).isOk());
        assertFalse(accessories.switchDccRed(12).isOk());
        assertThrows(IllegalArgumentException.class, () -> accessories.switchMotorolaRed(0));

        assertEquals(List.of("set(11,switch[MOT26g+])", "set(11,switch[MOT26g-])", "set(11,switch[DCC12r+])"), peer.commands);
    }
}
