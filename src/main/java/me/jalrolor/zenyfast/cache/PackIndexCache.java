/*
 * Stores, for each resource-pack ZIP, its sorted file paths and a map from type to namespace sets
 * in a binary file under the game directory, so a later launch can skip walking the ZIP. init must
 * run first; until then load, save and clearAll do nothing. The file is named after the ZIP's
 * last-modified time and length. load checks a header of magic, version, time and length, and
 * returns null on any mismatch or error so the caller rebuilds. save writes the fields in the same
 * order load reads them, through a temporary file.
 */
package me.jalrolor.zenyfast.cache;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import me.jalrolor.zenyfast.ZenyFast;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Disk-backed index cache for ZipFile resource packs.
 * Stores the file tree (for listResources) and namespace map
 * to avoid ZIP enumeration + sort on subsequent launches.
 *
 * Invalidates when the ZIP file's lastModified or size changes.
 * Cache files live in: {gameDir}/zenyfast-cache/
 */
public class PackIndexCache {
    private static final int MAGIC = 0x5A454E59;
    private static final int VERSION = 2;

    /**
     * Null until init runs; load, save and clearAll return early while it is null.
     */
    private static Path cacheDir;

    public static void init() {
        cacheDir = FabricLoader.getInstance().getGameDir().resolve("zenyfast-cache");
        try {
            // A failure is only logged and cacheDir stays set, so later loads find no file and
            // return null, and saves fail inside their own catch.
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            ZenyFast.LOGGER.error("[ZenyFast] couldn't create cache dir", e);
        }
    }

    /** Try to load cached index for this ZIP, or null if missing/stale. */
    public static CachedIndex load(ZipFile zipFile) {
        if (cacheDir == null) return null;
        // Example: a ZIP last modified at 1000 ms with length 2048 bytes maps to 1000-2048.bin, so
        // a changed ZIP usually resolves to a different file.
        Path cacheFile = cacheDir.resolve(getCacheKey(zipFile) + ".bin");
        if (!Files.exists(cacheFile)) return null;

        try {
            byte[] data = Files.readAllBytes(cacheFile);
            ByteBuffer buf = ByteBuffer.wrap(data);

            // Magic + version check
            if (buf.getInt() != MAGIC) return null;
            // A wrong magic or version returns null but keeps the file; a later save under the
            // same name replaces it.
            if (buf.getInt() != VERSION) return null;

            // Staleness check
            long storedLastModified = buf.getLong();
            // The stored time and length must equal the ZIP's current ones; a mismatch deletes the
            // entry and reports a miss.
            if (storedLastModified != getLastModified(zipFile)) {
                Files.deleteIfExists(cacheFile);
                return null;
            }
            long storedSize = buf.getLong();
            if (storedSize != getFileSize(zipFile)) {
                Files.deleteIfExists(cacheFile);
                return null;
            }

            // Read file tree
            int treeSize = buf.getInt();
            // Read in the order save wrote them: a count, then that many length-prefixed strings.
            String[] filePaths = new String[treeSize];
            for (int i = 0; i < treeSize; i++) {
                filePaths[i] = readString(buf);
            }
            // Rebuilt as a TreeSet so the result is in natural string order whatever order the
            // paths were stored in.
            TreeSet<String> fileTree = new TreeSet<>(Arrays.asList(filePaths));

            // Read namespace cache
            int nsTypes = buf.getInt();
            // Capacity is twice the count so the default 0.75 load factor never forces a resize
            // while filling.
            Map<String, Set<String>> namespaceCache = new HashMap<>(nsTypes * 2);
            for (int i = 0; i < nsTypes; i++) {
                String type = readString(buf);
                int nsCount = buf.getInt();
                Set<String> namespaces = new HashSet<>(nsCount * 2);
                for (int j = 0; j < nsCount; j++) {
                    namespaces.add(readString(buf));
                }
                namespaceCache.put(type, namespaces);
            }

            return new CachedIndex(fileTree, namespaceCache);
        } catch (Exception e) {
            // Any failure, such as a truncated file making the buffer underflow, lands here;
            // deleting the file makes the next save start fresh.
            ZenyFast.LOGGER.warn("[ZenyFast] cache read failed, rebuilding: {}", e.getMessage());
            try { Files.deleteIfExists(cacheFile); } catch (IOException ignored) {}
            return null;
        }
    }

    /** Save index to disk cache. */
    public static void save(ZipFile zipFile, TreeSet<String> fileTree,
                            Map<String, Set<String>> namespaceCache) {
        if (cacheDir == null) return;
        Path cacheFile = cacheDir.resolve(getCacheKey(zipFile) + ".bin");

        try {
            // Estimate buffer size
            int totalBytes = 4 + 4 + 8 + 8; // magic + version + lastModified + size
            // Strings are counted in UTF-8 bytes, as writeString writes them.
            for (String path : fileTree) totalBytes += 2 + path.getBytes(StandardCharsets.UTF_8).length;
            // Running total: 24 header bytes plus, per path, a 2-byte length and its bytes, e.g.
            // assets/a.png adds 2 + 12 = 14; this 4 is the namespace-type count.
            totalBytes += 4; // nsTypes count
            for (var e : namespaceCache.entrySet()) {
                totalBytes += 2 + e.getKey().getBytes(StandardCharsets.UTF_8).length; // type string
                totalBytes += 4; // ns count
                for (String ns : e.getValue()) totalBytes += 2 + ns.length();
            }

            // 1024 bytes of slack go over the estimate; if the buffer still overflows, the catch
            // below logs it and deletes the cache file.
            ByteBuffer buf = ByteBuffer.allocate(totalBytes + 1024);
            buf.putInt(MAGIC);
            buf.putInt(VERSION);
            buf.putLong(getLastModified(zipFile));
            buf.putLong(getFileSize(zipFile));

            // File tree
            buf.putInt(fileTree.size());
            for (String path : fileTree) writeString(buf, path);

            // Namespace cache
            buf.putInt(namespaceCache.size());
            for (var entry : namespaceCache.entrySet()) {
                writeString(buf, entry.getKey());
                buf.putInt(entry.getValue().size());
                for (String ns : entry.getValue()) writeString(buf, ns);
            }

            // Flip sets the limit to the bytes written and rewinds, so the channel writes exactly
            // those and buf.limit() later gives the saved size.
            buf.flip();

            // Atomic write: write to temp file, then rename
            Path tmp = cacheFile.resolveSibling(cacheFile.getFileName() + ".tmp");
            // TRUNCATE_EXISTING clears any leftover temp file; the loop repeats because one write
            // call may not drain the buffer.
            try (FileChannel ch = FileChannel.open(tmp,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                while (buf.hasRemaining()) ch.write(buf);
            }
            // With ATOMIC_MOVE, load sees either the old file or the complete new one, never a
            // half-written file; if the move cannot be atomic it throws.
            Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            ZenyFast.LOGGER.info("[ZenyFast] cache saved ({} entries, {} KB)",
                    fileTree.size(), buf.limit() / 1024);
        } catch (Exception e) {
            ZenyFast.LOGGER.warn("[ZenyFast] cache save failed: {}", e.getMessage());
            // Deletes the target, so a failed save leaves no cache entry for this ZIP.
            try { Files.deleteIfExists(cacheFile); } catch (IOException ignored) {}
        }
    }

    private static void writeString(ByteBuffer buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    private static String readString(ByteBuffer buf) {
        // The mask reads the two-byte prefix as unsigned, giving lengths 0 to 65535.
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * load and save both build the file name from this key, so they always resolve the same file
     * for the same ZIP state.
     */
    private static String getCacheKey(ZipFile zipFile) {
        // Use lastModified + size as cache key for staleness detection
        return getLastModified(zipFile) + "-" + getFileSize(zipFile);
    }

    /**
     * File.lastModified and File.length return 0 for a missing file, as the catches do, so such a
     * ZIP gets the key 0-0.
     */
    private static long getLastModified(ZipFile zipFile) {
        try {
            return new File(zipFile.getName()).lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long getFileSize(ZipFile zipFile) {
        try {
            return new File(zipFile.getName()).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Clear all cached indexes. */
    public static void clearAll() {
        if (cacheDir == null) return;
        try (var files = Files.list(cacheDir)) {
            // Only names ending in .bin are removed; the directory and any other files stay.
            files.filter(p -> p.toString().endsWith(".bin"))
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
            ZenyFast.LOGGER.info("[ZenyFast] cache cleared");
        } catch (IOException e) {
            ZenyFast.LOGGER.warn("[ZenyFast] couldn't clear cache", e);
        }
    }

    /**
     * Result of load: fileTree is sorted, and namespaceCache maps a type string to its namespaces.
     */
    public record CachedIndex(TreeSet<String> fileTree, Map<String, Set<String>> namespaceCache) {}
}
