/*
 * Command-line program that connects the station and prints its info, power status and
 * locomotives. It then switches power on, runs DCC locomotive 714 forward at speed step 2 with
 * function 0 on for about three seconds, stops it and switches the function off.
 */
package nl.elrivo.esu;

public class EsuCommandStationTest {

	public static void main(String[] args) throws Exception {

		try (EsuCommandStation station = new EsuCommandStation(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

			station.connect();

			System.out.println(station.getInfo());
			System.out.println("Power: " + station.getPowerStatus());

			System.out.println("Locomotives:");
			for (EsuLocomotiveAdapter loco : station.getLocomotives()) {
				System.out.println("  " + loco);
			}

			station.go();

			station.setLocomotiveForward("DCC", 714);
			station.setLocomotiveFunction("DCC", 714, 0, true);
			station.setLocomotiveSpeedStep("DCC", 714, 2);

			Thread.sleep(3000);

			station.stopLocomotive("DCC", 714);

			Thread.sleep(500);

			station.setLocomotiveFunction("DCC", 714, 0, false);
		}
	}
}
