/*
 * Immutable value that holds a device's major and minor version, serial number, two 32-bit uids,
 * hardware version, article number, producer and product. The constructor stores every argument
 * unchanged, nulls included. toString prints both uids as eight hex digits.
 */
package nl.elrivo.cs3.domain;

public class GeraetInfo {

    /**
     * Major and minor are separate ints; nothing here combines or compares them.
     */
    private final int versionMajor;
    private final int versionMinor;
    private final String serialNumber;
    /**
     * Both uids are raw 32-bit ints; toString shows them with %08X, so -1 appears as 0xFFFFFFFF.
     */
    private final int gfpUid;
    private final int guiUid;
    private final String hardwareVersion;
    private final String articleNumber;
    private final String producer;
    private final String product;

    public GeraetInfo(
            int versionMajor,
            int versionMinor,
            String serialNumber,
            int gfpUid,
            int guiUid,
            String hardwareVersion,
            String articleNumber,
            String producer,
            String product
    ) {
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.serialNumber = serialNumber;
        this.gfpUid = gfpUid;
        this.guiUid = guiUid;
        this.hardwareVersion = hardwareVersion;
        this.articleNumber = articleNumber;
        this.producer = producer;
        this.product = product;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getGfpUid() {
        return gfpUid;
    }

    public int getGuiUid() {
        return guiUid;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public String getProducer() {
        return producer;
    }

    public String getProduct() {
        return product;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null field prints as 'null'.
        return "GeraetInfo{" +
                "versionMajor=" + versionMajor +
                ", versionMinor=" + versionMinor +
                ", serialNumber='" + serialNumber + '\'' +
                ", gfpUid=0x" + String.format("%08X", gfpUid) +
                ", guiUid=0x" + String.format("%08X", guiUid) +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", articleNumber='" + articleNumber + '\'' +
                ", producer='" + producer + '\'' +
                ", product='" + product + '\'' +
                '}';
    }
}
