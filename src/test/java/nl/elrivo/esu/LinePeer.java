package nl.elrivo.esu;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The station's side of one text connection in a test: records each command line and writes what
 * the test's responder returns for it (nothing for null). A reply ending in CLOSE is written
 * without that word and the connection is closed after it; the next connection is served again.
 */
final class LinePeer implements Closeable {

    static final String CLOSE = "CLOSE";

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final CompletableFuture<PrintWriter> out = new CompletableFuture<>();
    final List<String> commands = new CopyOnWriteArrayList<>();
    volatile Function<String, String> responder = command -> reply(command, 0);

    LinePeer() throws IOException {
        Thread thread = new Thread(this::serve, "line-peer");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        // A client that connects again after a connection ends is served too.
        while (!server.isClosed()) {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out.obtrudeValue(new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line);
                    String reply = responder.apply(line);
                    if (reply != null) {
                        write(reply.replace(CLOSE, ""));
                        if (reply.endsWith(CLOSE)) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // the client closed the connection
            }
        }
    }

    void write(String text) throws Exception {
        PrintWriter writer = out.get(2, TimeUnit.SECONDS);
        synchronized (writer) {
            writer.print(text);
            writer.flush();
        }
    }

    static String reply(String command, int code, String... lines) {
        StringBuilder sb = new StringBuilder("<REPLY " + command + ">\n");
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.append("<END ").append(code).append(code == 0 ? " (OK)" : " (ERROR)").append(">\n").toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
