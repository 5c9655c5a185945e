// Stand-in for the game (Minecraft): a supplier that may throw an IOException.
package net.minecraft;

import java.io.IOException;

@FunctionalInterface
public interface class_7367<T> {
    T get() throws IOException;
}
