/*
 * Mod entry point that loads the config, then prepares the pack index cache, and logs whether fast
 * ZIP packs are enabled.
 */
package me.jalrolor.zenyfast;

import me.jalrolor.zenyfast.cache.PackIndexCache;
import me.jalrolor.zenyfast.config.ZenyFastConfigManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenyFast implements ModInitializer {
    public static final String MOD_ID = "zenyfast";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("[ZenyFast] loading...");
        // Runs first so the mixin's fastZipPacks check sees the file's value instead of only the
        // field default.
        ZenyFastConfigManager.load(FabricLoader.getInstance().getConfigDir());
        PackIndexCache.init();
        LOGGER.info("[ZenyFast] ready. fastZipPacks={}", ZenyFastConfigManager.config.fastZipPacks);
    }
}
