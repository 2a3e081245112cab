/*
 * Builds locomotive commands as text, sends them through one shared EsuConnection and returns the
 * raw reply. Each set command is wrapped by withControl, which requests control of the object,
 * sends the command and then releases control, so one call costs three round trips. A refused
 * control request is returned to the caller as is, and the command is not sent.
 */
package nl.elrivo.esu;

import java.io.IOException;

public class EsuLocomotiveController {

    private final EsuConnection connection;

    public EsuLocomotiveController(EsuConnection connection) {
        this.connection = connection;
    }

    /**
     * Read only, so no control request is made around it.
     */
    public EsuResponse getSpeed(int objectId) throws IOException {
        return connection.sendCommand(
                "get(" + objectId + ", speed, speedstep, dir)"
        );
    }

    /**
     * The first step of withControl; its reply decides whether the set command is sent at all.
     */
    public EsuResponse requestControl(int objectId) throws IOException {
        return connection.sendCommand("request(" + objectId + ",control,force)");
    }

    public EsuResponse releaseControl(int objectId) throws IOException {
        return connection.sendCommand("release(" + objectId + ",control)");
    }

    /**
     * Only negative steps are rejected; no upper bound is checked locally. Step 10 on object 1001
     * becomes set(1001,speedstep[10]).
     */
    public EsuResponse setSpeedStep(int objectId, int speedStep) throws IOException {
        if (speedStep < 0) {
            throw new IllegalArgumentException("speedStep must be >= 0");
        }

        return withControl(
                objectId,
                "set(" + objectId + ",speedstep[" + speedStep + "])"
        );
    }

    /**
     * Stopping is step 0 and goes through the same control request and release.
     */
    public EsuResponse stop(int objectId) throws IOException {
        return setSpeedStep(objectId, 0);
    }

    public EsuResponse setDirectionForward(int objectId) throws IOException {
        return setDirection(objectId, 0);
    }

    public EsuResponse setDirectionReverse(int objectId) throws IOException {
        return setDirection(objectId, 1);
    }

    /**
     * 0 is forward and 1 is reverse, as the two wrappers above pass them; any other value fails
     * before anything is sent.
     */
    public EsuResponse setDirection(int objectId, int direction) throws IOException {
        if (direction != 0 && direction != 1) {
            throw new IllegalArgumentException("direction must be 0 or 1");
        }

        return withControl(
                objectId,
                "set(" + objectId + ",dir[" + direction + "])"
        );
    }

    /**
     * true is sent as 1 and false as 0.
     */
    public EsuResponse setFunction(int objectId, int functionNumber, boolean active) throws IOException {
        return setFunction(objectId, functionNumber, active ? 1 : 0);
    }

    /**
     * Example: function 0 with value 1 on object 1001 sends set(1001,func[0,1]).
     */
    public EsuResponse setFunction(int objectId, int functionNumber, int value) throws IOException {
        if (functionNumber < 0) {
            throw new IllegalArgumentException("functionNumber must be >= 0");
        }

        if (value < 0) {
            throw new IllegalArgumentException("value must be >= 0");
        }

        return withControl(
                objectId,
                "set(" + objectId + ",func[" + functionNumber + "," + value + "])"
        );
    }

    /**
     * The release runs in finally whenever control was granted, whether the command succeeds,
     * returns an error status or throws.
     */
    private EsuResponse withControl(int objectId, String command) throws IOException {
        EsuResponse controlResponse = requestControl(objectId);
        if (!controlResponse.isOk()) {
            return controlResponse;
        }

        // These two locals let the finally block tell the outcomes apart when the release fails.
        IOException commandFailure = null;
        EsuResponse commandResponse = null;

        try {
            commandResponse = connection.sendCommand(command);
            return commandResponse;
        } catch (IOException ex) {
            commandFailure = ex;
            throw ex;
        } finally {
            try {
                releaseControl(objectId);
            } catch (IOException releaseFailure) {
                // If the command threw an IOException, the release failure is attached as
                // suppressed and the command's exception wins. After an error reply, the release
                // failure is dropped and that reply is returned. After a successful reply, the
                // release failure propagates. The response stays null only when sendCommand threw
                // something other than IOException, and then the release failure replaces it.
                if (commandFailure != null) {
                    commandFailure.addSuppressed(releaseFailure);
                } else if (commandResponse == null || commandResponse.isOk()) {
                    throw releaseFailure;
                }
            }
        }
    }
}
