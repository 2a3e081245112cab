/*
 * Manual sequence for one locomotive object that prints each reply and every event. It subscribes
 * to the object's view, sets forward, turns function 0 on and runs at step 2 for three seconds.
 * Then it stops, reverses, runs at step 2 again, stops and turns function 0 off, with pauses
 * between commands.
 */
package nl.elrivo.esu;

public class EsuLocoControlTest {

    public static void main(String[] args) throws Exception {
        final int locoObjectId = 1001;

        try (EsuClient client =
                     new EsuClient(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            // The lambda prints every event passed to it, so event lines can appear between the
            // printed replies.
            client.addEventListener(event ->
                    System.out.println("EVENT: " + event)
            );

            client.connect();

            System.out.println("SUBSCRIBE LOCO:");
            System.out.println(client.subscriptions().subscribe(locoObjectId));

            EsuLocomotiveController loco = client.locomotiveControl();

            Thread.sleep(500);

            System.out.println("FORWARD:");
            // Each controller call requests control, sends the set command and releases control,
            // so the printed reply is either the set command's answer or a refused control
            // request.
            System.out.println(loco.setDirectionForward(locoObjectId));

            Thread.sleep(500);

            System.out.println("F0 ON:");
            System.out.println(loco.setFunction(locoObjectId, 0, true));

            Thread.sleep(500);

            System.out.println("SPEEDSTEP 2:");
            System.out.println(loco.setSpeedStep(locoObjectId, 2));

            Thread.sleep(3000);

            System.out.println("STOP:");
            // Stop is speed step 0 and goes through the same request, set and release path.
            System.out.println(loco.stop(locoObjectId));

            Thread.sleep(1000);

            System.out.println("REVERSE:");
            // The direction changes only after the stop and a one-second pause, while the object
            // is at step 0.
            System.out.println(loco.setDirectionReverse(locoObjectId));

            Thread.sleep(500);

            System.out.println("SPEEDSTEP 2:");
            System.out.println(loco.setSpeedStep(locoObjectId, 2));

            Thread.sleep(3000);

            System.out.println("STOP:");
            System.out.println(loco.stop(locoObjectId));

            Thread.sleep(500);

            System.out.println("F0 OFF:");
            // Passing false makes setFunction send value 0.
            System.out.println(loco.setFunction(locoObjectId, 0, false));

            Thread.sleep(1000);
        }
    }
}
