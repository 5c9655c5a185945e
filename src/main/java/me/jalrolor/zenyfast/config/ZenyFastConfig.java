package me.jalrolor.zenyfast.config;

public class ZenyFastConfig {
	/**
	 * When false, the supplier mixin returns the game's own ZIP supplier instead of a fast-pack factory.
	 */
	public boolean fastZipPacks = true;
}
