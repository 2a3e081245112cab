/*
 * Manual run that queries all locomotive objects once over a fresh connection and prints the count
 * and each entry.
 */
package nl.elrivo.esu;

import java.util.List;

public class EsuLocomotiveQueryTest {

    public static void main(String[] args) throws Exception {
        try (EsuConnection connection =
                     new EsuConnection(System.getProperty("esu.host", "192.168.178.97"), 15471, 3000)) {

            EsuLocomotiveClient client =
                    new EsuLocomotiveClient(connection);

            // Throws IOException if the reply status is not zero or no reply arrives within 3000
            // ms.
            List<EsuLocomotiveInfo> locomotives =
                    client.queryLocomotives();

            System.out.println("Found locomotives: " + locomotives.size());

            for (EsuLocomotiveInfo locomotive : locomotives) {
                System.out.println(locomotive);
            }
        }
    }
}
