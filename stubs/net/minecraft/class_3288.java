// Stand-in for the game (Minecraft): a pack, with its resources supplier and its metadata.
package net.minecraft;

import java.util.List;

public class class_3288 {
    public interface class_7680 {
        /** The primary pack, opened to read the metadata. */
        class_3262 method_52424(class_9224 info);

        /** The full pack, with the overlay folders that its metadata names. */
        class_3262 method_52425(class_9224 info, class_7679 metadata);
    }

    /** The pack's metadata: comp_1584 lists the overlay folders, in order. */
    public record class_7679(List<String> comp_1584) {}
}
