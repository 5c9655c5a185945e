// Stand-in for the game (Minecraft): the abstract pack resources that keep the pack's location info.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class class_3255 implements class_3262 {
    private final class_9224 info;

    protected class_3255(class_9224 info) {
        this.info = info;
    }

    public class_9224 method_56926() {
        return info;
    }

    /** Reads one section out of a pack.mcmeta stream; null where the section is absent. */
    public static <T> T method_14392(class_7677<T> section, InputStream stream, class_9224 info) {
        // Bad JSON throws here; the game logs, gives null.
        JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject value = root.getAsJsonObject(section.name());
        return value == null ? null : section.reader().apply(value);
    }
}
