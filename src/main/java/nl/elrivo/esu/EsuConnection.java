/*
 * Keeps one line-based TCP text connection in UTF-8 and turns it into request/reply calls plus
 * pushed events. Callers send one command line through sendCommand, which connects on demand and
 * then blocks on a queue. A daemon reader thread reads frames, puts each reply frame into that
 * queue and hands each event frame to the registered listeners. A frame is a header line starting
 * with <REPLY or <EVENT, any data lines, and a closing line starting with <END that carries a
 * numeric status and optional text. The instance monitor guards connect, sendCommand and close,
 * while the running flag and the reply queue are shared with the reader thread.
 */
package nl.elrivo.esu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EsuConnection implements Closeable {

    private final String host;
    private final int port;
    /**
     * Used as the total wait budget of one sendCommand call, counted from just before the write.
     * It is not set as a socket read timeout, so the reader thread blocks on readLine without a
     * limit.
     */
    private final int readTimeoutMillis;

    /**
     * Null until connect and again after close; isConnected requires it to be non-null and open.
     */
    private Socket socket;

    private BufferedWriter out;
    private BufferedReader in;

    /**
     * Volatile because close, running on a caller thread, clears it while the reader thread tests
     * it between header lines and between frame lines.
     */
    private volatile boolean running = false;
    /**
     * The reader started by the latest connect; close sets it to null, which is how an older
     * reader knows not to close the connection again.
     */
    private Thread readerThread;

    /**
     * Filled only by the reader thread with completed reply frames and drained by sendCommand; it
     * is unbounded, so offer never rejects a reply.
     */
    private final LinkedBlockingQueue<EsuResponse> replyQueue =
            new LinkedBlockingQueue<>();

    /**
     * Copy-on-write, so the reader thread can iterate a snapshot while other threads add or remove
     * listeners.
     */
    private final List<EsuEventListener> eventListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Only stores the settings; no socket is opened until connect or the first sendCommand.
     */
    public EsuConnection(String host, int port, int readTimeoutMillis) {
        this.host = host;
        this.port = port;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * Returns at once when a socket is already open, so sendCommand can call it before every
     * command. Otherwise it opens a new socket, wraps both streams as UTF-8 text and starts a
     * fresh reader. If new Socket throws, running stays false and no reader starts.
     */
    public synchronized void connect() throws IOException {
        if (isConnected()) {
            return;
        }

        socket = new Socket(host, port);
        out = new BufferedWriter(
                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        // Set before the reader starts, because readerLoop exits immediately when it reads false.
        running = true;
        startReaderThread();
    }

    /**
     * Not synchronized, so it reads fields that connect and close change under the lock; it turns
     * false after close because close nulls the socket.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Listeners run on the reader thread, one after another, for each event frame. A null listener
     * is ignored, and adding the same listener twice makes it run twice per event.
     */
    public void addEventListener(EsuEventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(EsuEventListener listener) {
        if (listener != null) {
            eventListeners.remove(listener);
        }
    }

    /**
     * Synchronized so only one command is in flight. The first reply frame that echoes this command
     * is taken as its answer. A null or blank command is rejected before any connect.
     */
    public synchronized EsuResponse sendCommand(String command) throws IOException {
        if (command == null || command.isBlank()) {
            throw new IllegalArgumentException("command must not be blank");
        }

        // Reopens the connection here if the reader closed it after the stream ended.
        connect();

        // clear stale replies from old timed-out requests
        replyQueue.clear();
        // The deadline is fixed before the write, so the write and any dropped mismatched replies
        // all count against readTimeoutMillis. With 3000 ms, a poll that starts 2900 ms after this
        // line waits at most 100 ms.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(readTimeoutMillis);

        // Each command goes out as one line. Without the flush it could sit in the BufferedWriter
        // buffer while the poll below waits for a reply.
        out.write(command);
        out.write("\n");
        out.flush();

        try {
            EsuResponse response;
            // A reply to another command is a late one of a timed-out request and is dropped.
            do {
                // The trimmed command is compared with the text between <REPLY and >: sending
                // "get(1,status)" matches a header "<REPLY get(1,status)>". Once the remaining
                // time is zero or negative, poll returns null at once if the queue is empty.
                response = replyQueue.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } while (response != null && !command.trim().equals(response.getCommand()));

            // poll returns null when readTimeoutMillis runs out.
            if (response == null) {
                throw new IOException("Timeout while waiting for ESU reply to command: " + command);
            }

            return response;

        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the interruption in an IOException, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for ESU reply to command: " + command, ex);
        }
    }

    private void startReaderThread() {
        readerThread = new Thread(this::readerLoop, "ESU-ECoS-Reader");
        // Daemon, so an open connection does not keep the JVM alive after main returns.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Runs on the reader thread for the life of one socket. It dispatches each header to its frame
     * reader and ends on end of stream, on any IOException (including the one a blocked readLine
     * throws when close shuts the socket), or when running is false.
     */
    private void readerLoop() {
        while (running) {
            try {
                String header = in.readLine();

                if (header == null) {
                    break;
                }

                // Surrounding spaces are dropped before the prefix tests, so " <REPLY x>" still
                // counts as a reply header.
                header = header.trim();

                if (header.isBlank()) {
                    continue;
                }

                if (header.startsWith("<REPLY")) {
                    readReplyFrame(header);
                    continue;
                }

                if (header.startsWith("<EVENT")) {
                    readEventFrame(header);
                    continue;
                }

                // ignore unknown lines for now

            } catch (IOException ex) {
                break;
            }
        }

        // Only the current reader ends the connection, so a reader left from before a reconnect
        // stops no other. Closing makes isConnected false, and the next command connects again.
        synchronized (this) {
            // Taking the lock means this waits while another thread is inside sendCommand, connect
            // or close, which hold the same monitor.
            if (readerThread == Thread.currentThread()) {
                try {
                    close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Collects every line before the first one starting with <END as data, and queues exactly one
     * EsuResponse per header, even when the stream ends or running turns false first. Unlike the
     * header, data lines are not trimmed.
     */
    private void readReplyFrame(String header) throws IOException {
        List<String> dataLines = new ArrayList<>();
        String endLine = null;

        while (running) {
            String line = in.readLine();

            if (line == null) {
                break;
            }

            // The end test runs on the untrimmed line, so an <END line with leading spaces is kept
            // as data.
            if (line.startsWith("<END")) {
                endLine = line;
                break;
            }

            // ignore nested <REPLY ...> for now and treat them as data lines
            dataLines.add(line);
        }

        // protocol violation / connection issue
        if (endLine == null) {
            // A cut-off reply gets status -1, so isOk is false, and it keeps the lines read so
            // far; sendCommand can still match it by its header.
            replyQueue.offer(new EsuResponse(
                    parseReplyCommand(header),
                    dataLines,
                    -1,
                    "missing-end"
            ));
            return;
        }

        EndStatus status = parseEndStatus(endLine);

        replyQueue.offer(new EsuResponse(
                parseReplyCommand(header),
                dataLines,
                status.code,
                status.text
        ));
    }

    /**
     * Reads the same frame shape as a reply, but hands the result to the listeners on this thread
     * instead of the queue. A listener that blocks therefore holds up reading of all later frames,
     * replies included.
     */
    private void readEventFrame(String header) throws IOException {
        List<String> dataLines = new ArrayList<>();
        String endLine = null;

        while (running) {
            String line = in.readLine();

            if (line == null) {
                break;
            }

            if (line.startsWith("<END")) {
                endLine = line;
                break;
            }

            dataLines.add(line);
        }

        EndStatus status;

        // An event cut off before its <END line is still delivered, with status -1 and text
        // missing-end.
        if (endLine == null) {
            status = new EndStatus(-1, "missing-end");
        } else {
            status = parseEndStatus(endLine);
        }

        EsuEvent event = new EsuEvent(
                parseEventObjectId(header),
                dataLines,
                status.code,
                status.text
        );

        fireEvent(event);
    }

    /**
     * Exceptions from a listener are swallowed so the rest still run and the reader keeps going;
     * Errors are not caught.
     */
    private void fireEvent(EsuEvent event) {
        for (EsuEventListener listener : eventListeners) {
            try {
                listener.onEsuEvent(event);
            } catch (Exception ignored) {
                // prevent one bad listener from breaking event delivery
            }
        }
    }

    /**
     * Returns the text between <REPLY and the final >, trimmed, which is the key sendCommand
     * matches against. Example: "<REPLY queryObjects(10, addr, name, protocol)>" gives
     * "queryObjects(10, addr, name, protocol)".
     */
    private String parseReplyCommand(String header) {
        if (header == null) {
            return "";
        }

        String value = header.trim();

        if (value.startsWith("<REPLY")) {
            value = value.substring("<REPLY".length()).trim();
        }

        if (value.endsWith(">")) {
            value = value.substring(0, value.length() - 1).trim();
        }

        return value;
    }

    /**
     * Strips the header the same way as parseReplyCommand, then the rest must be a whole integer.
     * "<EVENT 1001>" gives 1001, while "<EVENT 1001 x>" or a header with nothing after <EVENT
     * gives -1.
     */
    private int parseEventObjectId(String header) {
        if (header == null) {
            return -1;
        }

        try {
            String value = header.trim();

            if (value.startsWith("<EVENT")) {
                value = value.substring("<EVENT".length()).trim();
            }

            if (value.endsWith(">")) {
                value = value.substring(0, value.length() - 1).trim();
            }

            return Integer.parseInt(value);

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Splits the text inside the end line at its first space into a numeric code and the rest.
     * Example: "<END 0 (OK)>" becomes "0 (OK)", giving code 0 and text "(OK)"; "<END 5>" gives
     * code 5 and empty text. If the first word is not a number, the code stays -1 and the whole
     * line becomes the text.
     */
    private EndStatus parseEndStatus(String endLine) {
        int code = -1;
        String text = "";

        try {
            String inner = endLine.replace("<END", "").replace(">", "").trim();

            int firstSpace = inner.indexOf(' ');
            if (firstSpace < 0) {
                code = Integer.parseInt(inner.trim());
            } else {
                code = Integer.parseInt(inner.substring(0, firstSpace).trim());
                text = inner.substring(firstSpace + 1).trim();
            }
        } catch (Exception ignored) {
            text = endLine;
        }

        return new EndStatus(code, text);
    }

    /**
     * Can run repeatedly because each field is null-checked. It closes the socket first, which
     * also unblocks the reader's readLine, then both streams, keeping the first IOException and
     * throwing it only after every field is reset.
     */
    @Override
    public synchronized void close() throws IOException {
        running = false;

        IOException failure = null;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            failure = ex;
        }

        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
            if (failure == null) {
                failure = ex;
            }
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
            if (failure == null) {
                failure = ex;
            }
        }

        // Fields are reset even when a close failed, so isConnected turns false and the next
        // connect opens a new socket.
        socket = null;
        in = null;
        out = null;
        // With this null, the reader that wakes from this close sees it is no longer current and
        // does not call close again.
        readerThread = null;
        // Replies queued but not yet taken are dropped along with the connection.
        replyQueue.clear();

        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Carries the parsed status of an <END line; code -1 marks an absent or unreadable end line.
     */
    private static class EndStatus {
        private final int code;
        private final String text;

        private EndStatus(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
