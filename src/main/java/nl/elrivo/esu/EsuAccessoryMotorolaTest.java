/*
 * Command-line program that connects to the host named by the esu.host property, prints every
 * event, subscribes to object 11 and then sends the raw commands for Motorola address 26 green and
 * red, each followed by its "-" command.
 */
package nl.elrivo.esu;

public class EsuAccessoryMotorolaTest {

	public static void main(String[] args) throws Exception {

		try (EsuClient client = new EsuClient(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

			// 1. events tonen
			client.addEventListener(event -> {
				System.out.println("EVENT: " + event);
			});

			// 2. connect
			client.connect();

			// 3. subscribe op accessories (belangrijk!)
			client.subscriptions().subscribe(11);

			// 4. schakel Motorola accessory (BIJV. addres 26)

			System.out.println(client.sendCommand("set(11,switch[MOT26g+])")); // groen
			Thread.sleep(250);
			System.out.println(client.sendCommand("set(11,switch[MOT26g-])")); // terug
			Thread.sleep(2000);

			System.out.println(client.sendCommand("set(11,switch[MOT26r+])")); // rood
			Thread.sleep(250);
			System.out.println(client.sendCommand("set(11,switch[MOT26r-])")); // terug
		}
	}
}
