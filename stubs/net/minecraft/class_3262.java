// Stand-in for the game (Minecraft): the pack resources interface.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

public interface class_3262 extends AutoCloseable {
    @Nullable
    class_7367<InputStream> method_14410(String... segments);

    @Nullable
    class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

    void method_14408(class_3264 type, String namespace, String prefix, class_7664 output);

    Set<String> method_14406(class_3264 type);

    @Nullable
    <T> T method_14407(class_7677<T> section) throws IOException;

    @Override
    void close();

    /** The output of a listing: each id with the supplier of its bytes. */
    interface class_7664 extends BiConsumer<class_2960, class_7367<InputStream>> {}
}
