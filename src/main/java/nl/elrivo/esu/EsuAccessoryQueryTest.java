/*
 * Command-line program that connects, runs the accessory query once and prints the count followed
 * by each accessory.
 */
package nl.elrivo.esu;

import java.util.List;

public class EsuAccessoryQueryTest {

    public static void main(String[] args) throws Exception {
        try (EsuClient client = new EsuClient(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {
            client.connect();

            List<EsuAccessoryInfo> accessories = client.accessories().queryAccessories();
            System.out.println("Accessories found: " + accessories.size());

            for (EsuAccessoryInfo accessory : accessories) {
                System.out.println(accessory);
            }
        }
    }
}
