/*
 * Manual run that prints every event the connection delivers while it sends stop, go and a status
 * query, one second apart.
 */
package nl.elrivo.esu;

public class EsuPowerEventTest {

    public static void main(String[] args) throws Exception {
        try (EsuConnection connection =
                     new EsuConnection(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            // Registered before the first command opens the connection, so every event frame read
            // on this connection reaches it.
            connection.addEventListener(event ->
                    System.out.println("EVENT: " + event)
            );

            EsuPowerController power = new EsuPowerController(connection);

            System.out.println("STOP:");
            System.out.println(power.stop());

            Thread.sleep(1000);

            System.out.println("GO:");
            System.out.println(power.go());

            Thread.sleep(1000);

            System.out.println("STATUS:");
            System.out.println(power.getStatus());

            // luister even naar events
            Thread.sleep(1000);
        }
    }
}
