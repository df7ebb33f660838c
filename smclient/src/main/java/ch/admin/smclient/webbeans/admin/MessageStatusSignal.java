/*
 * Status filter choices for message lists. Each constant pairs a lookup colour with a bundle key,
 * an icon path, the Message.SimpleStatus it maps to and a last-change criterion. Every constructor
 * registers its constant by colour in a nested holder map, so valueOfColor can turn a colour
 * string back into its constant. ALL is the default.
 */
package ch.admin.smclient.webbeans.admin;

import ch.admin.smclient.model.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum MessageStatusSignal {
    ALL("all", "listmsgs.select.all", "", Message.SimpleStatus.NOTSET),
    GREEN("green", "message.status.signal.green", "/img/statusicon-green.gif", Message.SimpleStatus.OK),
    RED("red", "message.status.signal.red", "/img/statusicon-red.gif", Message.SimpleStatus.FAILED),
    /**
     * YELLOW and BLUE both map to DELAYED and carry the same "P1D" criterion. The other constants
     * get an empty criterion from the shorter constructor.
     */
    YELLOW("yellow", "message.status.signal.yellow", "/img/statusicon-yellow.gif", Message.SimpleStatus.DELAYED, "P1D"),
    BLUE("blue", "message.status.signal.blue", "/img/statusicon-blue.gif", Message.SimpleStatus.DELAYED, "P1D");

    private String color;
    private String bundleKey;
    private String statusIcon;
    private Message.SimpleStatus simpleStatus;
    private String lastChangeCriteria;

    /**
     * Declared after the constants, so ALL is already constructed when this is assigned.
     */
    private static final MessageStatusSignal DEFAULT = ALL;

    MessageStatusSignal(String color, String bundleKey, String statusIcon, Message.SimpleStatus simpleStatus) {
        this(color, bundleKey, statusIcon, simpleStatus, "");
    }

    MessageStatusSignal(String color, String bundleKey, String statusIcon, Message.SimpleStatus simpleStatus, String lastChangeCriteria) {
        this.color = color;
        this.bundleKey = bundleKey;
        this.statusIcon = statusIcon;
        this.simpleStatus = simpleStatus;
        this.lastChangeCriteria = lastChangeCriteria;
        // An enum constructor cannot use the enum's own static fields, because they are not yet
        // initialised. Touching Finder initialises that nested class on first access, so its map
        // exists before the first constant registers. A repeated colour would replace the earlier
        // entry.
        Finder.byColorMap.put(color, this);
    }

    /**
     * The lookup is case-sensitive: "green" returns GREEN, while "Green", null or any unknown
     * colour throws IllegalArgumentException.
     */
    public static MessageStatusSignal valueOfColor(String color) {
        return Optional.ofNullable(Finder.byColorMap.get(color))
                .orElseThrow(() -> new IllegalArgumentException(String.format("Unsupported type %s.", color)));
    }

    public static MessageStatusSignal getDefault() {
        return DEFAULT;
    }

    public String getColor() {
        return color;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public String getStatusIcon() {
        return statusIcon;
    }

    public Message.SimpleStatus getSimpleStatus() {
        return simpleStatus;
    }

    public String getLastChangeCriteria() {
        return lastChangeCriteria;
    }

    private static class Finder {
        private static Map<String, MessageStatusSignal> byColorMap = new HashMap<>();
    }

}
