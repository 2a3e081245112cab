/*
 * Tests CS3Client end to end over a real socket. Each test gets a fresh FramePeer playing the
 * station and a client connected to it with GFP as its own UID. A test sets peer.responder to
 * answer the client's frames by command word, then drives the client. It checks the frames the
 * client sent with peer.next, and polls the client's state with await, because replies are handled
 * on another thread. Listeners collect events into CopyOnWriteArrayLists, since those threads
 * write to them while the test thread reads.
 */
package nl.elrivo.cs3;

import static nl.elrivo.cs3.FramePeer.await;
import static nl.elrivo.cs3.FramePeer.frame;
import static nl.elrivo.cs3.FramePeer.uid;
import static nl.elrivo.cs3.FramePeer.word;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nl.elrivo.cs3.accessory.AccessoryEvent;
import nl.elrivo.cs3.booster.BoosterEvent;
import nl.elrivo.cs3.booster.BoosterStatusChannel;
import nl.elrivo.cs3.domain.Device;
import nl.elrivo.cs3.domain.ImportedFeedbackDefinition;
import nl.elrivo.cs3.domain.LocomotiveDefinition;
import nl.elrivo.cs3.feedback.FeedbackEvent;
import nl.elrivo.cs3.feedback.FeedbackKey;
import nl.elrivo.cs3.feedback.FeedbackStateChange;
import nl.elrivo.cs3.protocol.CS3Protocol;
import nl.elrivo.cs3.protocol.DeviceCategory;

/**
 * CS3Client connected to a peer in the test that plays the station.
 */
class StationTest {

    /**
     * The client is built with GFP as its station UID; the tests use LINK as a further device that
     * answers a ping and BOOSTER as a booster.
     */
    private static final int GFP = 0x6373A1CE;
    private static final int LINK = 0x53384368;
    private static final int BOOSTER = 0x426F0001;

    private FramePeer peer;
    private CS3Client client;

    @BeforeEach
    void connect() throws Exception {
        peer = new FramePeer();
        client = new CS3Client("127.0.0.1", peer.port(), GFP);
        client.connect();
    }

    @AfterEach
    void close() throws Exception {
        // Closing the client ends the peer's read loop, which then exits quietly; closing the peer
        // then releases its server socket.
        client.close();
        peer.close();
    }

    @Test
    void pingRepliesRegisterDevicesAndStatusConfigClassifiesEachEvenWhenQueriesOverlap() throws Exception {
        Map<Integer, String> descriptions = Map.of(GFP, "Central Station 3 60216", BOOSTER, "Booster 60175");
        // A 0x0030 frame is answered with two 0x0031 frames, which register the station and the
        // booster. A 0x003A frame is answered with eight bytes of the addressed device's
        // description.
        peer.responder = f -> switch (word(f)) {
            case 0x0030 -> List.of(frame(0x0031, 8, GFP), frame(0x0031, 8, BOOSTER));
            // f[9] is the fragment index. Fragment n is bytes 8n to 8n+7 of the description,
            // padded with zeros to 40 bytes, so fragment 1 of "Booster 60175" is "60175" followed
            // by three zero bytes.
            case 0x003A -> List.of(CS3Protocol.buildFrame(0x003B, 8, Arrays.copyOfRange(
                    Arrays.copyOf(descriptions.get(uid(f)).getBytes(StandardCharsets.US_ASCII), 40), f[9] * 8, f[9] * 8 + 8)));
            default -> List.of();
        };

        client.hello();
        // The registry is filled from the replies on another thread, so the test waits for both
        // devices.
        await(() -> client.getDeviceRegistry().size() == 2);

        // A device that answers a ping while the devices are walked must not break the walk.
        for (Device device : client.getDeviceRegistry().allDevices()) {
            if (device.getUid() == GFP) {
                // This reply adds a device while allDevices is being iterated, and the loop must
                // still run to its end.
                peer.send(frame(0x0031, 8, LINK));
                await(() -> client.getDeviceRegistry().contains(LINK));
            }
        }

        // Two inspections at once, as the reader thread's S88 prime overlaps the console's
        // inspection: each reply must still reach the device it answers.
        Thread other = new Thread(() -> client.inspectDevice(BOOSTER));
        // The booster inspection runs on a second thread while the station inspection runs on this
        // one.
        other.start();
        client.inspectDevice(GFP);
        other.join();

        // Five fragments each, because each 40-byte padded description splits into five 8-byte
        // pieces.
        await(() -> client.getDeviceRegistry().get(GFP).getStatusFragments().size() == 5
                && client.getDeviceRegistry().get(BOOSTER).getStatusFragments().size() == 5);
        // The station is named at creation already; the name its fragments give shows they reached it.
        assertEquals("Central Station 3 plus", client.getDeviceRegistry().get(GFP).getDisplayName());
        // The booster's category comes from its own description, so its fragments were not mixed
        // with the station's.
        assertEquals(DeviceCategory.BOOSTER, client.getDeviceRegistry().get(BOOSTER).getCategory());
    }

    @Test
    void feedbackSyncRequestsEachMappedContactThenFollowsS88Events() throws Exception {
        FeedbackKey s88Contact = new FeedbackKey(true, 0, 1, 1);
        FeedbackKey directContact = new FeedbackKey(false, 0, 1, 5);
        client.setFeedbackDefinitions(List.of(
                new ImportedFeedbackDefinition("s88.0.1.1", "S88_0_01_01", s88Contact),
                new ImportedFeedbackDefinition("cs3.direct.1.5", "CS3_01_05", directContact)));
        // Kenner 0x0100 for the station, 0x0200 for the link; the direct contact starts occupied.
        peer.responder = f -> {
            // Word 0x0000 with 0x0C in d4 is answered with the device's kenner in two bytes:
            // 0x0100 for the station and 0x0200 for any other UID.
            if (word(f) == 0x0000 && f[9] == 0x0C) {
                int kenner = uid(f) == GFP ? 0x0100 : 0x0200;
                return List.of(frame(0x0001, 7, uid(f), 0x0C, kenner >> 8, kenner));
            }
            if (word(f) == 0x0022) {
                // A 0x0022 request carries the kenner in the upper 16 bits and the contact in the
                // lower 16, so 0x0100 << 16 | 5 = 0x01000005 is direct contact 5. It is reported
                // occupied in d4 and d5 of the 0x0023 reply.
                int state = uid(f) == (0x0100 << 16 | 5) ? 1 : 0;
                return List.of(frame(0x0023, 8, uid(f), state, state, 0, 0));
            }
            return List.of();
        };
        List<FeedbackEvent> events = new CopyOnWriteArrayList<>();
        List<FeedbackStateChange> changes = new CopyOnWriteArrayList<>();
        client.addFeedbackListener(events::add);
        client.getFeedbackStateManager().addListener(changes::add);

        // Before the kenners are known an event is dropped.
        peer.send(frame(0x0023, 8, 0x0200 << 16 | 1, 0, 1, 0, 0));
        client.initFeedbackSystem();

        // The s88 contact under kenner 0x0200 is requested before the direct contact under 0x0100,
        // in the order the definitions were given.
        assertEquals(0x0200 << 16 | 1, uid(peer.next(0x0022)));
        assertEquals(0x0100 << 16 | 5, uid(peer.next(0x0022)));
        // Two events, one per requested contact; the event sent before initFeedbackSystem is not
        // among them.
        await(() -> events.size() == 2);
        assertEquals(Boolean.FALSE, client.getApiFeedback(s88Contact).getOccupied());
        assertEquals(Boolean.TRUE, client.getApiFeedback(directContact).getOccupied());

        // An unknown kenner pair matches nothing; the known contact then becomes occupied.
        peer.send(frame(0x0023, 8, 0x0999 << 16 | 3, 0, 1, 0, 0));
        peer.send(frame(0x0023, 8, 0x0200 << 16 | 1, 0, 1, 0, 0));
        await(() -> events.size() >= 3);
        // Exactly three events: the unknown kenner pair added none.
        assertEquals(3, events.size());
        assertTrue(events.get(2).isOccupied());
        assertTrue(client.getFeedbackStateManager().isOccupied(s88Contact));
        assertEquals(Boolean.TRUE, client.getApiFeedback(true, 0, 1, 1).getOccupied());
        // The state manager's last change names the s88 contact and reports that it became
        // occupied.
        assertTrue(changes.get(changes.size() - 1).becameOccupied());
        assertEquals(s88Contact, changes.get(changes.size() - 1).getKey());
    }

    @Test
    void boosterStatusIsRecordedWithoutUnsupportedChannelsOrTransientZeroAndOverloadFires() throws Exception {
        // Channels 1 and 3 report 500 and 40. Any other channel is answered with 0xFFFF, which
        // must not appear in the snapshot.
        Map<Integer, Integer> values = Map.of(1, 500, 3, 40);
        peer.responder = f -> {
            if (word(f) == 0x0030) {
                return List.of(frame(0x0031, 8, BOOSTER));
            }
            if (word(f) == 0x0000 && f[9] == 0x0B) {
                // f[10] is the channel number requested in d5.
                int value = values.getOrDefault((int) f[10], 0xFFFF);
                return List.of(frame(0x0001, 8, BOOSTER, 0x0B, f[10], value >> 8, value));
            }
            return List.of();
        };
        List<BoosterEvent> events = new CopyOnWriteArrayList<>();
        client.addBoosterListener(events::add);

        client.hello();
        await(() -> client.getDeviceRegistry().contains(BOOSTER));
        assertEquals(BOOSTER, client.getBoosters().get(0).getUid());
        client.requestBoosterStatusForAllBoosters();
        // Only the two channels with real readings raise events.
        await(() -> events.size() == 2);
        assertEquals(Map.of(1, 500, 3, 40), snapshot());

        // A zero right after a positive reading on channel 1 is dropped.
        peer.send(frame(0x0001, 8, BOOSTER, 0x0B, 1, 0, 0));
        // Sub-command 0x0A with channel 2 in d5 reports an overload. Waiting for exactly three
        // events shows that the dropped zero raised none, and the snapshot is unchanged.
        peer.send(frame(0x0001, 6, BOOSTER, 0x0A, 2));
        await(() -> events.size() == 3);
        assertEquals(BoosterEvent.Type.OVERLOAD, events.get(2).getType());
        assertEquals(2, events.get(2).getChannel());
        assertEquals(Map.of(1, 500, 3, 40), snapshot());
    }

    /**
     * Collapses the snapshot into a channel-to-value map, so it compares with Map.of whatever
     * order the channels come in.
     */
    private Map<Integer, Integer> snapshot() {
        Map<Integer, Integer> result = new TreeMap<>();
        for (BoosterStatusChannel channel : client.getBoosterStatusSnapshot()) {
            result.put(channel.getChannel(), channel.getValue());
        }
        return result;
    }

    @Test
    void accessoryProbeConfirmsOnlyEchoedUids() throws Exception {
        // Only UID 0x3000 is echoed, as word 0x0017, with the request's frame byte 4 passed back
        // as the dlc and its data bytes copied.
        peer.responder = f -> word(f) == 0x0016 && uid(f) == 0x3000
                ? List.of(CS3Protocol.buildFrame(0x0017, f[4], Arrays.copyOfRange(f, 5, 13)))
                : List.of();

        // The range is inclusive: each UID is probed on ports 0 and 1, four frames in all, checked
        // below in send order.
        client.probeAccessoryUidRange(0x3000, 0x3001);

        for (int uid = 0x3000; uid <= 0x3001; uid++) {
            for (int port = 0; port <= 1; port++) {
                byte[] frame = peer.next(0x0016);
                assertEquals(uid, uid(frame));
                assertEquals(port, frame[9]);
                assertEquals(CS3Protocol.ACCESSORY_CONTROL_RELEASE, frame[4]);
            }
        }
        // Only 0x3000 is confirmed, because 0x3001 got no echo.
        assertEquals(List.of(0x3000), client.getConfirmedAccessoryObservations().stream()
                .map(CS3Client.AccessoryObservation::getAccessoryId).toList());
        // A start above the end is rejected.
        assertThrows(IllegalArgumentException.class, () -> client.probeAccessoryUidRange(0x3001, 0x3000));
    }

    @Test
    void accessoriesSwitchAsPulseOrReleaseAndEchoesReachListeners() throws Exception {
        List<AccessoryEvent> events = new CopyOnWriteArrayList<>();
        client.addAccessoryListener(events::add);

        // The five-argument call sends a pulse and the three-argument call a release. The two are
        // told apart by frame byte 4, checked in send order.
        client.setAccessory(0x3004, 1, 1, 0, 0);
        client.setAccessory(0x3004, 1, 0);
        byte[] pulse = peer.next(0x0016);
        assertEquals(CS3Protocol.ACCESSORY_CONTROL_PULSE, pulse[4]);
        assertEquals(0x3004, uid(pulse));
        assertEquals(1, pulse[9]);
        assertEquals(1, pulse[10]);
        assertEquals(CS3Protocol.ACCESSORY_CONTROL_RELEASE, peer.next(0x0016)[4]);

        // An echo for UID 0x3805 with state 1 in d5 and 0xFA in d7. getExtra7 must return 250, so
        // the byte is read unsigned.
        peer.send(frame(0x0017, 8, 0x3805, 0, 1, 0, 0xFA));
        await(() -> events.stream().anyMatch(e -> e.getAccessoryUid() == 0x3805));
        AccessoryEvent echo = events.stream().filter(e -> e.getAccessoryUid() == 0x3805).findFirst().orElseThrow();
        assertEquals(1, echo.getState());
        assertEquals(0xFA, echo.getExtra7());
    }

    @Test
    void locomotiveCommandsCarryTheLocIdOfTheirProtocol() throws Exception {
        // The loc id depends on the protocol: DCC address 3 becomes 0xC003, MOTOROLA address 1025
        // goes out as 1, and MFX address 5 becomes 0x4005.
        client.setLocomotiveSpeed(locomotive("DCC", 3), 500);
        byte[] speed = peer.next(0x0008);
        assertEquals(0xC003, uid(speed));
        // The speed is read as an unsigned 16-bit value from d4 and d5.
        assertEquals(500, CS3Protocol.u16(speed[9], speed[10]));

        client.setLocomotiveDirection(locomotive("MOTOROLA", 1025), 1);
        byte[] direction = peer.next(0x000A);
        assertEquals(1, uid(direction));
        assertEquals(1, direction[9]);

        client.setLocomotiveFunction(locomotive("MFX", 5), 3, true);
        byte[] function = peer.next(0x000C);
        assertEquals(0x4005, uid(function));
        assertEquals(3, function[9]);
        assertEquals(1, function[10]);

        // A protocol outside DCC, MOTOROLA and MFX is rejected, and so is function number 32.
        assertThrows(IllegalArgumentException.class, () -> client.setLocomotiveSpeed(locomotive("SX", 3), 10));
        assertThrows(IllegalArgumentException.class, () -> client.setLocomotiveFunction(locomotive("DCC", 3), 32, true));
    }

    private static LocomotiveDefinition locomotive(String protocol, int address) {
        return new LocomotiveDefinition("loco", null, null, null, null, null, null, null, null, address, protocol, 0, 0, null, 0);
    }

    @Test
    void goAndStopSendTheSystemFrames() throws Exception {
        // Both are sent as word 0x0000 with UID 0 and differ only in d4: 0x01 for go and 0x00 for
        // stop.
        client.go();
        byte[] go = peer.next(0x0000);
        client.stop();
        byte[] stop = peer.next(0x0000);

        assertEquals(0, uid(go));
        assertEquals(0x01, go[9]);
        assertEquals(0, uid(stop));
        assertEquals(0x00, stop[9]);
    }

    @Test
    void consoleRunsItsCommandsAndLogsOtherWordsAsUnknown() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Collects the formatted messages logged through the CS3Client logger, so the console's
        // output can be checked.
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                messages.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        Logger logger = (Logger) LogManager.getLogger(CS3Client.class);
        logger.addAppender(capture);
        InputStream console = System.in;
        // "s" and "a" are expected to be known commands and "help" not; "help" is the last line,
        // so its message is what the test waits for.
        System.setIn(new ByteArrayInputStream("s\na\nhelp\n".getBytes(StandardCharsets.UTF_8)));
        try {
            client.startConsoleListener();
            await(() -> messages.contains("Unknown command: help"));
        } finally {
            // The real System.in and the logger's appenders are restored even if the await fails,
            // so later tests are not affected.
            System.setIn(console);
            logger.removeAppender(capture);
        }

        // "s" is expected to log the feedback summary and "a" the accessory-discovery summary.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("FEEDBACK SUMMARY")));
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("[ACCESSORY-DISCOVERY] SUMMARY")));
        assertFalse(messages.contains("Unknown command: s"));
    }
}
