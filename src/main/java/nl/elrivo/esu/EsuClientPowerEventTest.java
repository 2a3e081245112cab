/*
 * Command-line program that prints every event and subscribes to object 1. It then sends stop, go
 * and a status query with pauses in between, printing each response along with any events received
 * during the pauses.
 */
package nl.elrivo.esu;

public class EsuClientPowerEventTest {

	public static void main(String[] args) throws Exception {

		try (EsuClient client = new EsuClient(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

			client.addEventListener(event -> {
				System.out.println("EVENT: " + event);
			});

			client.connect();

			System.out.println("INFO:");
			System.out.println(client.getInfo());

			System.out.println("SUBSCRIBE POWER:");
			System.out.println(client.subscriptions().subscribe(1));

			Thread.sleep(500);

			System.out.println("STOP:");
			System.out.println(client.power().stop());

			Thread.sleep(1000);

			System.out.println("GO:");
			System.out.println(client.power().go());

			Thread.sleep(1000);

			System.out.println("STATUS:");
			System.out.println(client.power().getStatus());

			Thread.sleep(1000);
		}
	}
}
