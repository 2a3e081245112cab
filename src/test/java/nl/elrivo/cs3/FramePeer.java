package nl.elrivo.cs3;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import nl.elrivo.cs3.protocol.CS3Protocol;

/**
 * The station's side of one client connection in a test: records the 13-byte frames the client
 * sends, answers each with what the test's responder returns, and sends frames of its own.
 */
final class FramePeer implements Closeable {

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final CompletableFuture<OutputStream> out = new CompletableFuture<>();
    volatile Function<byte[], List<byte[]>> responder = frame -> List.of();

    FramePeer() throws IOException {
        Thread thread = new Thread(this::serve, "frame-peer");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
            out.complete(socket.getOutputStream());
            byte[] frame;
            while ((frame = in.readNBytes(13)).length == 13) {
                received.add(frame);
                for (byte[] reply : responder.apply(frame)) {
                    send(reply);
                }
            }
        } catch (Exception e) {
            // the client closed the connection
        }
    }

    void send(byte[] frame) throws Exception {
        OutputStream stream = out.get(2, TimeUnit.SECONDS);
        synchronized (stream) {
            stream.write(frame);
            stream.flush();
        }
    }

    /** The next frame the client sent with this command word; other frames are passed over. */
    byte[] next(int word) throws InterruptedException {
        while (true) {
            byte[] frame = received.poll(3, TimeUnit.SECONDS);
            assertNotNull(frame, String.format("no frame 0x%04X", word));
            if (word(frame) == word) {
                return frame;
            }
        }
    }

    static int word(byte[] frame) {
        return CS3Protocol.u16(frame[0], frame[1]);
    }

    /** Data bytes 0-3 of a frame, read as one number. */
    static int uid(byte[] frame) {
        return CS3Protocol.u32(frame[5], frame[6], frame[7], frame[8]);
    }

    /** A frame with the UID (or two 16-bit kenners) in d0-d3 and the given bytes from d4 on. */
    static byte[] frame(int word, int dlc, int uid, int... d4on) {
        byte[] data = {(byte) (uid >> 24), (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid, 0, 0, 0, 0};
        for (int i = 0; i < d4on.length; i++) {
            data[4 + i] = (byte) d4on[i];
        }
        return CS3Protocol.buildFrame(word, dlc, data);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
