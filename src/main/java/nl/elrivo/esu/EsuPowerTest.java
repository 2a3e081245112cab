/*
 * Manual run that stops, waits three seconds, sends go and prints the status reply, without
 * listening for events.
 */
package nl.elrivo.esu;

public class EsuPowerTest {

    public static void main(String[] args) throws Exception {
        try (EsuConnection connection =
                     new EsuConnection(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            // Each call is one blocking round trip on the same connection, which the first call
            // opens.
            EsuPowerController power = new EsuPowerController(connection);

            System.out.println("STOP:");
            System.out.println(power.stop());

            Thread.sleep(3000);

            System.out.println("GO:");
            System.out.println(power.go());

            Thread.sleep(1000);

            System.out.println("STATUS:");
            System.out.println(power.getStatus());
        }
    }
}
