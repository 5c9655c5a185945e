/*
 * Replaces a game method that turns a pack path into a resources supplier: with fastZipPacks on,
 * both methods of the returned supplier open the ZIP anew and wrap it in FastZipPackResources;
 * otherwise the game's own supplier is returned.
 */
package me.jalrolor.zenyfast.mixin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import me.jalrolor.zenyfast.ZenyFast;
import me.jalrolor.zenyfast.config.ZenyFastConfigManager;
import me.jalrolor.zenyfast.packs.FastZipPackResources;

import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3288;
import net.minecraft.class_9224;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(targets = "net/minecraft/class_3279$class_8620", remap = false)
public abstract class FileResourcesSupplierMixin {

    @Overwrite(remap = false)
    protected class_3288.class_7680 method_52436(Path path) {
        if (!ZenyFastConfigManager.config.fastZipPacks) {
            // Disabled config leaves the pack to the game's own ZIP supplier.
            return new class_3258.class_8615(path);
        }

        return new class_3288.class_7680() {
            @Override public class_3262 method_52424(class_9224 info) {
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(path.toFile());
                } catch (IOException e) {
                    ZenyFast.LOGGER.error("[ZenyFast] couldn't open zip {}", path, e);
                }
                // A ZIP that fails to open is passed as null, and FastZipPackResources then builds
                // empty indexes and finds no entries, so the pack loads empty instead of throwing.
                return new FastZipPackResources(info, zipFile, List.of());
            }

            @Override public class_3262 method_52425(class_9224 info, class_3288.class_7679 metadata) {
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(path.toFile());
                } catch (IOException e) {
                    ZenyFast.LOGGER.error("[ZenyFast] couldn't open zip {}", path, e);
                }
                // Same as above, but passes the overlay list from the metadata, which the
                // resources search before the base paths.
                return new FastZipPackResources(info, zipFile, metadata.comp_1584());
            }
        };
    }
}
