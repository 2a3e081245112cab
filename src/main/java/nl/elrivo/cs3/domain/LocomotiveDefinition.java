/*
 * Immutable record of one locomotive: naming and category text, decoder address, protocol and
 * speed steps, physical data, extended identity and live values, and a list of function
 * definitions. The three constructors chain into the widest one, and the shorter ones fill the
 * fields they lack with null, 0, false or an empty function list. summary and functionsSummary
 * turn the data into a single line for logs.
 */
package nl.elrivo.cs3.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocomotiveDefinition
{
    private final String name;
    private final String type;
    private final String gauge;
    private final String cabin;
    private final String polarity;
    private final String direction;

    private final String description;
    private final String comment;

    private final String interfaceName;
    private final int address;
    private final String protocol;
    private final int speedSteps;

    private final double lengthCm;
    private final String imageFile;
    /**
     * Stored as given and not derived from functions, so it can differ from getFunctions().size().
     * summary prints this number after "functions=" and the list itself after "functionDetails=".
     */
    private final int functionCount;

    /**
     * Nullable so a missing identifier stays distinct from 0. summary prints a null uid as "-",
     * while toString prints it as null.
     */
    private final Integer uid;
    private final String displayName;
    private final String icon;
    /**
     * The shortest constructor sets maxSpeed, currentSpeed and volume to 0 and reverse to false,
     * so 0 here can mean either a real value or one that was not supplied.
     */
    private final int maxSpeed;
    private final int currentSpeed;
    private final int volume;
    private final boolean reverse;
    private final Integer mfxUid;
    private final String rawType;

    /**
     * Never null and read-only after construction; see the copy in the full constructor.
     */
    private final List<LocomotiveFunctionDefinition> functions;

    /**
     * Basic constructor: uid, displayName, icon, mfxUid and rawType become null, maxSpeed,
     * currentSpeed and volume become 0, reverse becomes false and functions becomes an empty list.
     */
    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String description,
            String comment,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount)
    {
        this(
                name,
                type,
                gauge,
                cabin,
                polarity,
                direction,
                description,
                comment,
                interfaceName,
                address,
                protocol,
                speedSteps,
                lengthCm,
                imageFile,
                functionCount,
                null,
                null,
                null,
                0,
                0,
                0,
                false,
                null,
                null,
                Collections.emptyList());
    }

    /**
     * Takes every field except the function list, which it passes on as empty, so getFunctions()
     * on the result is always empty.
     */
    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String description,
            String comment,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount,
            Integer uid,
            String displayName,
            String icon,
            int maxSpeed,
            int currentSpeed,
            int volume,
            boolean reverse,
            Integer mfxUid,
            String rawType)
    {
        this(
                name,
                type,
                gauge,
                cabin,
                polarity,
                direction,
                description,
                comment,
                interfaceName,
                address,
                protocol,
                speedSteps,
                lengthCm,
                imageFile,
                functionCount,
                uid,
                displayName,
                icon,
                maxSpeed,
                currentSpeed,
                volume,
                reverse,
                mfxUid,
                rawType,
                Collections.emptyList());
    }

    /**
     * Full constructor that the other two delegate to. Every scalar is stored unchanged, with no
     * trimming or range checks, and only the function list is normalised.
     */
    public LocomotiveDefinition(
            String name,
            String type,
            String gauge,
            String cabin,
            String polarity,
            String direction,
            String description,
            String comment,
            String interfaceName,
            int address,
            String protocol,
            int speedSteps,
            double lengthCm,
            String imageFile,
            int functionCount,
            Integer uid,
            String displayName,
            String icon,
            int maxSpeed,
            int currentSpeed,
            int volume,
            boolean reverse,
            Integer mfxUid,
            String rawType,
            List<LocomotiveFunctionDefinition> functions)
    {
        this.name = name;
        this.type = type;
        this.gauge = gauge;
        this.cabin = cabin;
        this.polarity = polarity;
        this.direction = direction;
        this.description = description;
        this.comment = comment;
        this.interfaceName = interfaceName;
        this.address = address;
        this.protocol = protocol;
        this.speedSteps = speedSteps;
        this.lengthCm = lengthCm;
        this.imageFile = imageFile;
        this.functionCount = functionCount;
        this.uid = uid;
        this.displayName = displayName;
        this.icon = icon;
        this.maxSpeed = maxSpeed;
        this.currentSpeed = currentSpeed;
        this.volume = volume;
        this.reverse = reverse;
        this.mfxUid = mfxUid;
        this.rawType = rawType;
        // Copying into a new ArrayList before wrapping means later edits to the caller's list do
        // not show up here, and the wrapper blocks edits made through getFunctions. A null
        // argument becomes the empty list.
        this.functions = functions == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(functions));
    }

    /**
     * Returns the read-only list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<LocomotiveFunctionDefinition> getFunctions()
    {
        return functions;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getGauge()
    {
        return gauge;
    }

    public String getCabin()
    {
        return cabin;
    }

    public String getPolarity()
    {
        return polarity;
    }

    public String getDirection()
    {
        return direction;
    }

    public String getDescription()
    {
        return description;
    }

    public String getComment()
    {
        return comment;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public int getAddress()
    {
        return address;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public int getSpeedSteps()
    {
        return speedSteps;
    }

    public double getLengthCm()
    {
        return lengthCm;
    }

    public String getImageFile()
    {
        return imageFile;
    }

    public int getFunctionCount()
    {
        return functionCount;
    }

    public Integer getUid()
    {
        return uid;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getIcon()
    {
        return icon;
    }

    public int getMaxSpeed()
    {
        return maxSpeed;
    }

    public int getCurrentSpeed()
    {
        return currentSpeed;
    }

    public int getVolume()
    {
        return volume;
    }

    public boolean isReverse()
    {
        return reverse;
    }

    public Integer getMfxUid()
    {
        return mfxUid;
    }

    public String getRawType()
    {
        return rawType;
    }

    /**
     * Builds one log line from selected fields. uid goes through formatHex, so 16385 shows as
     * 0x4001 and null as "-", and functionDetails comes from functionsSummary. Other null text
     * fields print as null.
     */
    public String summary()
    {
        return "name=" + name
                + " displayName=" + displayName
                + " uid=" + formatHex(uid)
                + " address=" + address
                + " protocol=" + protocol
                + " speedSteps=" + speedSteps
                + " functions=" + functionCount
                + " functionDetails=" + functionsSummary()
                + " icon=" + icon
                + " rawType=" + rawType;
    }

    /**
     * Lists each function as F plus its number, adding ":type=" and ":value=" only when those are
     * set. For example, functions (0, type 1, no value) and (1, no type, value 5) give
     * "[F0:type=1, F1:value=5]".
     */
    public String functionsSummary()
    {
        // An empty list gives "[]" without building a StringBuilder.
        if (functions == null || functions.isEmpty())
        {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');

        for (int i = 0; i < functions.size(); i++)
        {
            LocomotiveFunctionDefinition function = functions.get(i);
            // The separator goes before every entry except the first, so there is no trailing
            // comma.
            if (i > 0)
            {
                sb.append(", ");
            }

            sb.append("F").append(function.getNumber());

            if (function.getType() != null)
            {
                sb.append(":type=").append(function.getType());
            }

            if (function.getValue() != null)
            {
                sb.append(":value=").append(function.getValue());
            }
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * Renders a nullable Integer as uppercase hex with a 0x prefix and no zero padding, so 255
     * gives 0xFF. Null gives "-", and a negative value shows its 32-bit two's complement, so -1
     * gives 0xFFFFFFFF.
     */
    private String formatHex(Integer value)
    {
        if (value == null)
        {
            return "-";
        }

        return "0x" + Integer.toHexString(value).toUpperCase();
    }

    /**
     * Prints every field except description and comment. uid and mfxUid appear in decimal here,
     * unlike in summary, and functions is printed through the list's toString, which uses each
     * LocomotiveFunctionDefinition.toString.
     */
    @Override
    public String toString()
    {
        return "LocomotiveDefinition{"
                + "name='" + name + '\''
                + ", type='" + type + '\''
                + ", gauge='" + gauge + '\''
                + ", cabin='" + cabin + '\''
                + ", polarity='" + polarity + '\''
                + ", direction='" + direction + '\''
                + ", interfaceName='" + interfaceName + '\''
                + ", address=" + address
                + ", protocol='" + protocol + '\''
                + ", speedSteps=" + speedSteps
                + ", lengthCm=" + lengthCm
                + ", imageFile='" + imageFile + '\''
                + ", functionCount=" + functionCount
                + ", uid=" + uid
                + ", displayName='" + displayName + '\''
                + ", icon='" + icon + '\''
                + ", maxSpeed=" + maxSpeed
                + ", currentSpeed=" + currentSpeed
                + ", volume=" + volume
                + ", reverse=" + reverse
                + ", mfxUid=" + mfxUid
                + ", rawType='" + rawType + '\''
                + ", functions=" + functions
                + '}';
    }
}
