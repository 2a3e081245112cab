package nl.elrivo.esu;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for one parsed accessory line: its names and its addrext addresses, in the order given.
 * Names are null when the line lacked them.
 */
public class EsuAccessoryInfo {

    private final int objectId;
    private String name1;
    private String name2;
    private String name3;
    private final List<String> addresses = new ArrayList<>();

    public EsuAccessoryInfo(int objectId) {
        this.objectId = objectId;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public void addAddress(String address) {
        addresses.add(address);
    }

    @Override
    public String toString() {
        return "EsuAccessoryInfo{" +
                "objectId=" + objectId +
                ", name1='" + name1 + '\'' +
                ", name2='" + name2 + '\'' +
                ", name3='" + name3 + '\'' +
                ", addresses=" + addresses +
                '}';
    }
}
