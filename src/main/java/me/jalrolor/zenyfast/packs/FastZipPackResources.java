package me.jalrolor.zenyfast.packs;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.jalrolor.zenyfast.cache.PackIndexCache;

import net.minecraft.class_2960;
import net.minecraft.class_3255;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_7367;
import net.minecraft.class_7677;
import net.minecraft.class_9224;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * ZIP resource pack that indexes entries once in a sorted set so listing uses range queries
 * instead of a full scan.
 */
public class FastZipPackResources extends class_3255 {
	public static final Logger LOGGER = LogUtils.getLogger();

	private final List<String> overlays;
	private final Set<String> overlaySet;

	// TreeSet for sorted subSet() queries
	private volatile TreeSet<String> fileTree;
	// path -> entry cache
	private volatile Map<String, ZipEntry> entryCache;
	// Pre-computed namespace cache: type -> valid namespaces
	private volatile Map<String, Set<String>> namespaceCache;

	private ZipFile zipFile;
	private volatile boolean indexed = false;

	public FastZipPackResources(class_9224 info, ZipFile zipFile, List<String> overlays) {
		super(info);
		this.zipFile = zipFile;
		this.overlays = new ArrayList<>(overlays);
		this.overlaySet = new HashSet<>(overlays);
	}

	/**
	 * Build TreeSet index + entry cache + namespace cache once.
	 * TreeSet gives us sorted iteration and subSet() range queries.
	 * Uses disk cache when available to skip ZIP enumeration + sort.
	 */
	private void buildIndex() {
		// Double-checked locking; indexed is volatile so the unlocked read is valid.
		if (indexed) return;
		synchronized (this) {
			if (indexed) return;
			// indexed is set only after the indexes are published, so no thread sees it true with
			// them still null.

			// A pack whose ZIP failed to open gets empty indexes, so listings and namespaces
			// return nothing.
			if (zipFile == null) {
				fileTree = new TreeSet<>();
				entryCache = Collections.emptyMap();
				namespaceCache = Collections.emptyMap();
				indexed = true;
				return;
			}

			long t0 = System.currentTimeMillis();

			// Try loading from disk cache first
			PackIndexCache.CachedIndex cached = PackIndexCache.load(zipFile);
			if (cached != null) {
				long t1 = System.currentTimeMillis();
				int size = zipFile.size();
				// The disk cache stores only paths, so ZipEntry objects are re-enumerated from
				// this instance.
				Map<String, ZipEntry> cache = new HashMap<>(size * 2);
				Enumeration<? extends ZipEntry> en = zipFile.entries();
				while (en.hasMoreElements()) {
					ZipEntry entry = en.nextElement();
					if (!entry.isDirectory()) {
						cache.put(entry.getName(), entry);
					}
				}

				fileTree = cached.fileTree();
				entryCache = cache;
				namespaceCache = cached.namespaceCache();
				indexed = true;

				long t2 = System.currentTimeMillis();
				LOGGER.info("[ZenyFast] [CACHE HIT] {} — cache read: {}ms, entry map: {}ms, total: {}ms ({} entries)",
						zipFile.getName(), t1 - t0, t2 - t1, t2 - t0, fileTree.size());
				return;
			}

			// Cache miss — build from scratch
			// Phase 1: Collect paths + entry cache
			int size = zipFile.size();
			Map<String, ZipEntry> cache = new HashMap<>(size * 2);
			// Concurrent map because the parallel stream below writes to it from several threads.
			Map<String, Set<String>> nsCache = new ConcurrentHashMap<>();
			List<String> paths = new ArrayList<>(size);

			Enumeration<? extends ZipEntry> en = zipFile.entries();
			while (en.hasMoreElements()) {
				ZipEntry entry = en.nextElement();
				if (entry.isDirectory()) continue;
				String path = entry.getName();
				paths.add(path);
				cache.put(path, entry);
			}

			long t1 = System.currentTimeMillis();

			String[] sorted = paths.toArray(new String[0]);
			Arrays.sort(sorted);
			TreeSet<String> tree = new TreeSet<>(Arrays.asList(sorted));

			long t2 = System.currentTimeMillis();

			// Phase 2: Namespace cache — parallelize for packs with more than 500 entries
			if (paths.size() > 500) {
				paths.parallelStream().forEach(path -> extractNamespace(path, nsCache));
			} else {
				for (String path : paths) {
					extractNamespace(path, nsCache);
				}
			}

			long t3 = System.currentTimeMillis();

			// Publish in-memory indexes immediately (volatile write ensures happens-before)
			this.fileTree = tree;
			this.entryCache = cache;
			this.namespaceCache = nsCache;
			indexed = true;

			// Async disk cache write
			final ZipFile zipRef = zipFile;
			// The save thread reads the same tree and map objects that were just published.
			Thread.ofVirtual().name("zenyfast-cache-save").start(() -> {
				PackIndexCache.save(zipRef, tree, nsCache);
			});

			long t4 = System.currentTimeMillis();
			LOGGER.info("[ZenyFast] [CACHE MISS] {} — enum: {}ms, sort+tree: {}ms, namespace: {}ms, save: async, total: {}ms ({} entries)",
					zipFile.getName(), t1 - t0, t2 - t1, t3 - t2, t4 - t0, tree.size());
		}
	}

	private void ensureIndexed() {
		if (!indexed) {
			buildIndex();
		}
	}

	/** Extract type -> namespace mapping from a path */
	private void extractNamespace(String path, Map<String, Set<String>> nsCache) {
		// Paths without a slash, like pack.mcmeta, carry no namespace.
		int first = path.indexOf('/');
		if (first < 0) return;
		String firstSegment = path.substring(0, first);

		// Overlay paths have one more leading segment: overlay/type/namespace/...
		boolean isOverlay = overlaySet.contains(firstSegment);
		String type;
		String namespace;

		if (isOverlay) {
			int second = path.indexOf('/', first + 1);
			if (second < 0) return;
			int third = path.indexOf('/', second + 1);
			if (third < 0) return;
			type = path.substring(first + 1, second);
			namespace = path.substring(second + 1, third);
		} else {
			int second = path.indexOf('/', first + 1);
			if (second < 0) return;
			type = firstSegment;
			namespace = path.substring(first + 1, second);
		}

		// Only namespaces valid for identifiers are recorded.
		if (class_2960.method_20209(namespace)) {
			nsCache.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet()).add(namespace);
		}
	}

	/**
	 * Read a ZIP entry, using the entry cache once the index is built.
	 */
	@Nullable
	private class_7367<InputStream> openEntry(String path) {
		if (zipFile == null) return null;

		// Fast path: ZipEntry lookup from cache
		if (indexed && entryCache != null) {
			ZipEntry entry = entryCache.get(path);
			if (entry == null) return null;
			return () -> {
				try {
					return zipFile.getInputStream(entry);
				} catch (Throwable t) {
					// Rethrows checked IOException from the supplier without wrapping it.
					throw rethrowUnchecked(t);
				}
			};
		}

		// Fallback: use ZipFile.getEntry() directly
		ZipEntry entry = zipFile.getEntry(path);
		if (entry == null) return null;
		return () -> {
			try {
				return zipFile.getInputStream(entry);
			} catch (Throwable t) {
				throw rethrowUnchecked(t);
			}
		};
	}

	@Nullable
	@Override
	public class_7367<InputStream> method_14410(String... segments) {
		return openEntry(String.join("/", segments));
	}

	@Nullable
	@Override
	public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
		// Search overlays backwards (later overlays take priority)
		for (int i = overlays.size() - 1; i >= 0; i--) {
			String path = overlays.get(i) + "/" + type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832();
			class_7367<InputStream> s = openEntry(path);
			if (s != null) return s;
		}
		return openEntry(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
	}

	@Override
	public void method_14408(class_3264 type, String namespace, String prefix, class_3262.class_7664 consumer) {
		ensureIndexed();

		// Collect results keyed by identifier; later prefixes override earlier ones
		Map<class_2960, class_7367<InputStream>> results = new LinkedHashMap<>();

		// Gather all prefixes to scan: base + overlays in order
		List<String> prefixes = new ArrayList<>(overlays.size() + 1);
		// Base comes first so overlay entries, inserted later, replace it in the map.
		prefixes.add(""); // base pack first (lowest priority)
		for (String overlay : overlays) {
			prefixes.add(overlay + "/"); // overlays (highest priority)
		}

		for (String pfx : prefixes) {
			String nsPrefix = pfx + type.method_14413() + "/" + namespace + "/";
			// subSet gives sorted entries — no sorting needed
			String dirPrefix = nsPrefix + prefix + "/";
			String ceiling = dirPrefix + "\uFFFF";
			fileTree.subSet(dirPrefix, ceiling).forEach(filePath -> {
				String relPath = filePath.substring(nsPrefix.length());
				// Returns null for an invalid path, which is logged and skipped.
				class_2960 id = class_2960.method_60655(namespace, relPath);
				if (id != null) {
					// Overlays override base: later insert wins in LinkedHashMap
					results.put(id, openEntry(filePath));
				} else {
					LOGGER.warn("[ZenyFast] skipping bad path {}:{}", namespace, relPath);
				}
			});
		}

		// Passes each id and supplier to the consumer in insertion order.
		results.forEach(consumer);
	}

	@Override
	public Set<String> method_14406(class_3264 type) {
		ensureIndexed();
		return namespaceCache.getOrDefault(type.method_14413(), Collections.emptySet());
	}

	@Nullable
	@Override
	public <T> T method_14407(class_7677<T> metaSerializer) throws IOException {
		class_7367<InputStream> supplier = method_14410("pack.mcmeta");
		if (supplier == null) return null;

		try (InputStream stream = supplier.get()) {
			return class_3255.method_14392(metaSerializer, stream, method_56926());
		}
	}

	@Override
	public void close() {
		// After close, openEntry returns null and later listings would hit a null fileTree.
		if (zipFile != null) {
			IOUtils.closeQuietly(zipFile);
			zipFile = null;
			fileTree = null;
			entryCache = null;
			namespaceCache = null;
		}
	}

	/**
	 * Generic throws lets a checked exception escape untyped; the RuntimeException return type
	 * only satisfies the throw at call sites.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
