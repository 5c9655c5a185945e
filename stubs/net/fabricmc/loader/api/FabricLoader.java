// Stand-in for Fabric Loader: the game folder is the one that the launch names in the system
// property fabric.gameDir (else the working folder).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath();
    }

    /** The game folder's config folder, created when asked for. */
    public Path getConfigDir() {
        try {
            return Files.createDirectories(getGameDir().resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
