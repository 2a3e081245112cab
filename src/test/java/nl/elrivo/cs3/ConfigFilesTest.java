/*
 * Tests the configuration import and the settings against a loopback HTTP server. The server
 * answers three fixed configuration files by request path and sends 404 for any other path. Each
 * test starts a fresh server on a free port and keeps its address in host. A test either passes
 * host to the CS3Client constructor or sets it as the cs3.host system property before calling
 * CS3Client.createFromConfig. Every system property a test may set is cleared after each test, so
 * no value carries over to the next one.
 */
package nl.elrivo.cs3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import nl.elrivo.cs3.api.ApiFeedback;
import nl.elrivo.cs3.domain.ImportedAccessoryDefinition;
import nl.elrivo.cs3.domain.LocomotiveDefinition;
import nl.elrivo.cs3.domain.categorization.Protocol;

/**
 * The station's configuration files, served by an HTTP peer in the test, and the settings.
 */
class ConfigFilesTest {

    /**
     * Lists each system property a test here may set; stop clears all of them after every test.
     */
    private static final List<String> SETTINGS = List.of("cs3.host", "cs3.geraet", "cs3.feedback.direct.modules",
            "cs3.feedback.s88link.bus0.modules", "cs3.feedback.s88link.bus1.modules", "cs3.feedback.s88link.bus2.modules");

    private HttpServer http;
    private String host;

    @BeforeEach
    void serveFiles() throws Exception {
        // Keys are request paths. The texts use the indented ".key" and "..key" layout that the
        // parsers trim, and the geraet UIDs are plain hex without a "0x" prefix.
        Map<String, String> files = Map.of(
                "/config/geraet.vrs", """
                        [geraet]
                        version
                         .major=1
                         .minor=2
                        geraet
                         .sernum=4711
                         .gfpuid=63734590
                         .guiuid=e3734591
                         .articleno=60216
                        """,
                "/config/lokomotive.cs2", """
                        [lokomotive]
                        version
                         .minor=3
                        lokomotive
                         .name=BR 218
                         .uid=0xc003
                         .adresse=0x3
                         .typ=dcc
                         .funktionen
                         ..nr=0
                         ..typ=1
                         ..wert=1
                         .funktionen
                         ..nr=1
                         ..typ=8
                        lokomotive
                         .name=BR 110
                         .adresse=0x18
                         .typ=mm2_dil8
                         .richtung=1
                        lokomotive
                         .name=ICE 3
                         .uid=0x4006
                         .adresse=0x6
                         .typ=mfx
                         .mfxuid=0xf3a1b2c4
                        """,
                "/config/magnetartikel.cs2", """
                        [magnetartikel]
                        artikel
                         .id=5
                         .typ=std_rot_gruen
                         .dectyp=mm2
                        artikel
                         .id=1
                         .typ=std_rot_gruen
                         .dectyp=dcc
                        artikel
                         .id=2
                         .typ=std_rot_gruen
                         .dectyp=mfx
                        artikel
                         .id=3
                         .typ=lichtsignal_HP01
                         .dectyp=dcc
                         .sid=7
                        artikel
                         .id=4
                         .typ=drehscheibe_alt
                         .dectyp=mm2
                        """);
        // Port 0 lets the system pick a free port, and the backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 means the 404 carries no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count, which is the number of bytes
                // actually written.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            // Closing the exchange completes the response, for the 404 as well as the 200.
            exchange.close();
        });
        http.start();
        // Only the port differs between runs; this host:port is what the tests pass as the station
        // address.
        host = "127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        http.stop(0);
        SETTINGS.forEach(System::clearProperty);
    }

    @Test
    void startUpTakesTheGfpUidFromTheGeraetFileAndFallsBackWithoutIt() throws Exception {
        System.setProperty("cs3.host", host);
        // The expected value is the served gfpuid line "63734590" read as hex.
        assertEquals(0x63734590, CS3Client.createFromConfig().getCs3GfpUid());

        var info = new GeraetParser().parse(java.net.URI.create("http://" + host + "/config/geraet.vrs"));
        assertEquals(0xE3734591, info.getGuiUid());
        assertEquals(2, info.getVersionMinor());
        assertEquals("60216", info.getArticleNumber());

        // The server answers this path with 404, so the client falls back to its own UID, which is
        // the value asserted next.
        System.setProperty("cs3.geraet", "/config/missing.vrs");
        assertEquals(0x6373A1CE, CS3Client.createFromConfig().getCs3GfpUid());
    }

    @Test
    void locomotivesAreImportedWithProtocolAndFunctions() throws Exception {
        CS3Client client = new CS3Client(host, 0, 0);
        client.loadLocomotivesFromConfig();

        List<LocomotiveDefinition> locomotives = client.getImportedLocomotives();
        // The "version" record yields no locomotive, so three come back in file order. "mm2_dil8"
        // is reported as MOTOROLA, while getRawType keeps the text.
        assertEquals(List.of("DCC", "MOTOROLA", "MFX"), locomotives.stream().map(LocomotiveDefinition::getProtocol).toList());
        assertEquals(List.of("dcc", "mm2_dil8", "mfx"), locomotives.stream().map(LocomotiveDefinition::getRawType).toList());
        // The addresses are hex: 0x3, 0x18 and 0x6 give 3, 24 and 6.
        assertEquals(List.of(3, 24, 6), locomotives.stream().map(LocomotiveDefinition::getAddress).toList());

        LocomotiveDefinition dcc = locomotives.get(0);
        assertEquals(0xC003, dcc.getUid());
        assertEquals(2, dcc.getFunctionCount());
        // The second function has no "..wert" line, so only its type appears in the summary.
        assertEquals("[F0:type=1:value=1, F1:type=8]", dcc.functionsSummary());
        assertTrue(locomotives.get(1).isReverse());
        // 0xf3a1b2c4 is above Integer.MAX_VALUE and only fits because all 32 bits are read
        // unsigned.
        assertEquals(0xF3A1B2C4, locomotives.get(2).getMfxUid());
    }

    @Test
    void accessoriesAreImportedAndOnlyStandardOnesGetACs3Uid() throws Exception {
        CS3Client client = new CS3Client(host, 0, 0);
        client.loadAccessoriesFromConfig();

        List<ImportedAccessoryDefinition> accessories = client.getImportedAccessories();
        // All five "artikel" records are imported, including those that get no station UID.
        assertEquals(5, accessories.size());
        assertEquals(0x3004, client.calculateCs3Uid(5, Protocol.MOTOROLA));
        assertEquals(0x3800, client.calculateCs3Uid(1, Protocol.DCC));
        // MFX, an accessory with a SID and a turntable are skipped.
        assertNull(client.calculateCs3Uid(accessories.get(2)));
        assertNull(client.calculateCs3Uid(accessories.get(3)));
        assertNull(client.calculateCs3Uid(accessories.get(4)));
    }

    @Test
    void feedbackDefinitionsFollowTheSettingsAndListSortedWithUnknownState() {
        // Two direct modules, and one module each on s88 buses 0 and 2. The blank value for bus 1
        // is expected to add no contacts.
        System.setProperty("cs3.feedback.direct.modules", "2");
        System.setProperty("cs3.feedback.s88link.bus0.modules", "1");
        System.setProperty("cs3.feedback.s88link.bus1.modules", " ");
        System.setProperty("cs3.feedback.s88link.bus2.modules", "1");
        CS3Client client = new CS3Client(host, 0, 0);

        client.loadFeedbacksFromCs3Config();

        List<ApiFeedback> feedbacks = client.getApiFeedbacks();
        // 16 contacts per module: two direct modules, plus one module each on buses 0 and 2.
        assertEquals(2 * 16 + 16 + 16, feedbacks.size());
        // The sorted list interleaves sources by contact number, so CS3_01_01 comes first, then
        // S88_0_01_01, then CS3_01_02.
        assertEquals(List.of("CS3_01_01", "S88_0_01_01", "CS3_01_02"),
                feedbacks.subList(0, 3).stream().map(ApiFeedback::getName).toList());
        // The last entry is contact 16 of the highest bus.
        assertEquals("S88_2_01_16", feedbacks.get(feedbacks.size() - 1).getName());
        // Nothing has been read from the station, so no contact has a known state yet.
        assertTrue(feedbacks.stream().noneMatch(ApiFeedback::hasKnownState));
    }
}
