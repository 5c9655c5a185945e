/*
 * Reads the JSON config from the given directory into the shared static config field, or writes
 * the defaults there when no file exists; a read or parse error leaves the current values in
 * place.
 */
package me.jalrolor.zenyfast.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.jalrolor.zenyfast.ZenyFast;

public class ZenyFastConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String CONFIG_FILE_NAME = "zenyfast.json";

	/**
	 * Starts as defaults so callers get valid values before load runs or when it fails.
	 */
	public static ZenyFastConfig config = new ZenyFastConfig();

	public static void load(Path configDirectory) {
		Path configFile = configDirectory.resolve(CONFIG_FILE_NAME);

		if (Files.exists(configFile)) {
			try {
				String data = Files.readString(configFile);
				// Keys absent from the file keep their field defaults, because Gson builds the
				// object through its no-arg constructor.
				ZenyFastConfig loaded = GSON.fromJson(data, ZenyFastConfig.class);
				// An empty file parses to null; keep the defaults then
				if (loaded != null) {
					config = loaded;
				}
			} catch (JsonSyntaxException e) {
				ZenyFast.LOGGER.error("[ZenyFast] bad JSON in config, using defaults", e);
			} catch (IOException e) {
				ZenyFast.LOGGER.error("[ZenyFast] couldn't read config, using defaults", e);
			}
		} else {
			try {
				Files.writeString(configFile, GSON.toJson(config));
				ZenyFast.LOGGER.info("[ZenyFast] wrote default config to {}", configFile);
			} catch (IOException e) {
				ZenyFast.LOGGER.error("[ZenyFast] couldn't write default config", e);
			}
		}
	}
}
