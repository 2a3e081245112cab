/*
 * Short manual run that prints the speed state of object 1000, then sets object 1001 to speed step
 * 10, waits three seconds and brings it to step 0.
 */
package nl.elrivo.esu;

public class EsuDriveTest {

    public static void main(String[] args) throws Exception {
        // The host comes from the esu.host system property with a fixed fallback, on port 15471
        // with a 3000 ms reply budget; try-with-resources closes the connection even if a step
        // throws.
        try (EsuConnection connection =
                     new EsuConnection(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            EsuLocomotiveController controller =
                    new EsuLocomotiveController(connection);

            System.out.println(controller.getSpeed(1000));

            // start rijden
            controller.setSpeedStep(1001, 10);

            Thread.sleep(3000);

            // stop
            controller.stop(1001);

            System.out.println("Done.");
        }
    }
}
