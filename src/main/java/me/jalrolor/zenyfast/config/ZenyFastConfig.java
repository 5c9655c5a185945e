package me.jalrolor.zenyfast.config;

public class ZenyFastConfig {
	/**
	 * When false, the supplier mixin returns null instead of a fast-pack factory.
	 */
	public boolean fastZipPacks = true;
}
