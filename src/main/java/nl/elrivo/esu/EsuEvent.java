/*
 * Immutable value for one event frame: the object id from its header, its data lines and the
 * status from its closing line.
 */
package nl.elrivo.esu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EsuEvent {

    /**
     * -1 when the header did not hold a plain integer.
     */
    private final int objectId;
    private final List<String> dataLines;
    /**
     * -1 when the frame had no readable end line, which makes isOk false.
     */
    private final int statusCode;
    private final String statusText;

    public EsuEvent(int objectId, List<String> dataLines, int statusCode, String statusText) {
        this.objectId = objectId;
        // Copies the list so later changes to the caller's list do not show here; null becomes an
        // empty list.
        this.dataLines = dataLines == null ? new ArrayList<>() : new ArrayList<>(dataLines);
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public int getObjectId() {
        return objectId;
    }

    /**
     * Read-only view, so callers cannot change the stored lines.
     */
    public List<String> getDataLines() {
        return Collections.unmodifiableList(dataLines);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isOk() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "EsuEvent{" +
                "objectId=" + objectId +
                ", statusCode=" + statusCode +
                ", statusText='" + statusText + '\'' +
                ", dataLines=" + dataLines +
                '}';
    }
}
