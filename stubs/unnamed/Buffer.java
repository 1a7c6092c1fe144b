package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing settings (an outside service that is not part of this project).
 * It reads its values from the MIDlet's application properties: ChargeText1/ChargeNumber1 and
 * ChargeText2/ChargeNumber2 for the two charge kinds, and Version, Region, Carrier, Channel and
 * Country. A missing property reads as an empty string.
 */
public class Buffer {
    private static MIDlet midlet;

    public Buffer(MIDlet midlet) {
        Buffer.midlet = midlet;
    }

    private static String property(String name) {
        String value = midlet == null ? null : midlet.getAppProperty(name);
        return value == null ? "" : value;
    }

    /** The message text and the number to send it to for charge kind 1 or 2. */
    public static String[] getParts(int kind) {
        return new String[] {property("ChargeText" + kind), property("ChargeNumber" + kind)};
    }

    public static String getVersion() {
        return property("Version");
    }

    public static String getRegion() {
        return property("Region");
    }

    public static String getCarrier() {
        return property("Carrier");
    }

    public static String getChannel() {
        return property("Channel");
    }

    public static String getCountry() {
        return property("Country");
    }
}
