/*
 * Immutable holder for one locomotive entry parsed from a query reply: the object id plus an
 * optional address, name and protocol.
 */
package nl.elrivo.esu;

public class EsuLocomotiveInfo {

    private final int objectId;
    /**
     * Boxed so a missing or unreadable addr can be null; EsuLocomotiveAdapter.matches never
     * matches a null address.
     */
    private final Integer address;
    private final String name;
    /**
     * Kept as written in the reply; normalization happens only in EsuLocomotiveAdapter.
     */
    private final String protocol;

    public EsuLocomotiveInfo(int objectId, Integer address, String name, String protocol) {
        this.objectId = objectId;
        this.address = address;
        this.name = name;
        this.protocol = protocol;
    }

    public int getObjectId() {
        return objectId;
    }

    public Integer getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "EsuLocomotiveInfo{" +
                "objectId=" + objectId +
                ", address=" + address +
                ", name='" + name + '\'' +
                ", protocol='" + protocol + '\'' +
                '}';
    }
}
