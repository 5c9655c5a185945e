// Stand-in for the game (Minecraft): its own ZIP pack reader, which is not rebuilt here.
package net.minecraft;

import java.nio.file.Path;

public class class_3258 {
    /** The game's own supplier of a ZIP pack. */
    public static class class_8615 implements class_3288.class_7680 {
        private final Path path;

        public class_8615(Path path) {
            this.path = path;
        }

        @Override
        public class_3262 method_52424(class_9224 info) {
            // The game opens the ZIP; this throws.
            throw new UnsupportedOperationException("the game's own ZIP reader is not part of the stand-in: " + path);
        }

        @Override
        public class_3262 method_52425(class_9224 info, class_3288.class_7679 metadata) {
            return method_52424(info);
        }
    }
}
