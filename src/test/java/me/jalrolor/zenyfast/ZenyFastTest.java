/*
 * Tests the mod from start to finish. Before each test it gets a fresh config object and an empty
 * temporary game folder, and the mod is started through the main entrypoint named in
 * fabric.mod.json. Each test then writes a ZIP with zip and opens it through the mixin's
 * method_52436, by way of FolderPackDetector. It checks root files, resources, listings,
 * namespaces and metadata sections against PACK. Several tests then wait for the index file saved
 * in the background under zenyfast-cache and check how a later open of the same or a changed ZIP
 * uses it.
 */
package me.jalrolor.zenyfast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import me.jalrolor.zenyfast.cache.PackIndexCache;
import me.jalrolor.zenyfast.config.ZenyFastConfig;
import me.jalrolor.zenyfast.config.ZenyFastConfigManager;
import me.jalrolor.zenyfast.mixin.FileResourcesSupplierMixin;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;
import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_7367;
import net.minecraft.class_7677;
import net.minecraft.class_9224;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZenyFastTest {
    /** A pack with two overlays, a sibling folder of textures, an invalid path and an invalid namespace. */
    private static final String[] PACK = {
            "pack.mcmeta", "{\"pack\": {\"description\": \"demo\"}}",
            "assets/demo/textures/a.png", "base a",
            "assets/demo/textures/b/c.png", "base c",
            "assets/demo/textures/Bad.png", "bad",
            "assets/demo/textures2/x.png", "sibling",
            "assets/Bad_NS/textures/n.png", "bad namespace",
            "o1/assets/demo/textures/a.png", "o1 a",
            "o1/assets/demo/textures/b/c.png", "o1 c",
            "o2/assets/demo/textures/a.png", "o2 a",
            "o2/assets/extra/textures/e.png", "e",
            "data/demo/tags/t.json", "{}",
    };
    /**
     * Expected listing of demo textures with overlays o1 then o2. a.png comes from o2, the later
     * overlay, and b/c.png from o1, since o2 has none. Bad.png (upper case), textures2/x.png (a
     * sibling folder whose name starts with the prefix text) and the Bad_NS namespace must not
     * appear. Map.of ignores order, so order is checked apart from this map.
     */
    private static final Map<String, String> TEXTURES = Map.of("demo:textures/a.png", "o2 a", "demo:textures/b/c.png", "o1 c");

    /**
     * JUnit gives each test a new empty folder, and start points fabric.gameDir at it, so config
     * and cache files written by one test are not seen by the next.
     */
    @TempDir
    Path game;

    /** The game's folder pack detector, into which Mixin merges the mixin's body. */
    private static final class FolderPackDetector extends FileResourcesSupplierMixin {
        /**
         * method_52436 is inherited from the mixin class, so calling it runs the mixin's body
         * directly and gives the ZIP supplier under test.
         */
        class_3288.class_7680 createZipPack(Path path) {
            return method_52436(path);
        }
    }

    /** Starts the mod as Fabric does, through the main entrypoint of fabric.mod.json, in a fresh game. */
    @BeforeEach
    void start() throws Exception {
        // Resets the static config first, so a value read in an earlier test, such as fastZipPacks
        // false, cannot carry over into this one.
        ZenyFastConfigManager.config = new ZenyFastConfig();
        // Must be set before onInitialize, because FabricLoader.getGameDir reads this property,
        // and the tests expect config and zenyfast-cache under it.
        System.setProperty("fabric.gameDir", game.toString());
        // The class name comes from the first main entrypoint, so a wrong name in fabric.mod.json
        // fails every test here.
        String main = json("fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance()).onInitialize();
    }

    private static JsonObject json(String resource) throws IOException {
        // A resource missing from the classpath gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = ZenyFastTest.class.getResourceAsStream("/" + resource)) {
            return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
        }
    }

    private Path zip(String... pathsAndTexts) throws IOException {
        // Every call writes the same pack.zip, and newOutputStream truncates it; the cache-miss
        // test relies on this to change the ZIP in place.
        Path zip = game.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Arguments come in path, text pairs. An odd count throws
            // ArrayIndexOutOfBoundsException after the last path's entry is opened.
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                out.write(pathsAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return zip;
    }

    private static class_3262 open(Path zip, String... overlays) {
        // Opens the full pack with these overlay folders, in the given order. With no overlays,
        // only the base folders count.
        return new FolderPackDetector().createZipPack(zip).method_52425(new class_9224("test"), new class_3288.class_7679(List.of(overlays)));
    }

    private static String read(class_7367<InputStream> supplier) {
        // A missing resource gives a null supplier, which stays null so tests can assertNull it.
        if (supplier == null) return null;
        try (InputStream in = supplier.get()) {
            return new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            // The IOException is rethrown unchecked because read is also called inside the listing
            // callback, a BiConsumer, which cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> list(class_3262 pack, String namespace, String prefix) {
        // A LinkedHashMap keeps the order in which the pack hands out ids, which the listing test
        // checks.
        Map<String, String> ids = new LinkedHashMap<>();
        pack.method_14408(class_3264.field_14188, namespace, prefix, (id, supplier) -> ids.put(id.toString(), read(supplier)));
        return ids;
    }

    /** Waits for the background save of the index of this ZIP, under its lastModified-size name. */
    private Path awaitCacheFile(Path zip) throws Exception {
        // The file name is the ZIP's modification time in milliseconds, a dash, then its size in
        // bytes. For example, a 512-byte ZIP gives <millis>-512.bin.
        Path file = game.resolve("zenyfast-cache").resolve(Files.getLastModifiedTime(zip).toMillis() + "-" + Files.size(zip) + ".bin");
        // Polls at most 1000 times at 10 ms, about ten seconds, because the save runs on another
        // thread after the call that built the index returns.
        for (int i = 0; i < 1000 && !Files.exists(file); i++) Thread.sleep(10);
        assertTrue(Files.exists(file), "cache saved");
        return file;
    }

    @Test
    void startWritesDefaultConfigAndCacheFolder() throws Exception {
        // On first start, the config file is written with fastZipPacks true, and the cache folder
        // is created.
        assertTrue(JsonParser.parseString(Files.readString(game.resolve("config/zenyfast.json"))).getAsJsonObject().get("fastZipPacks").getAsBoolean());
        assertTrue(Files.isDirectory(game.resolve("zenyfast-cache")));
        assertTrue(ZenyFastConfigManager.config.fastZipPacks);
    }

    @Test
    void configIsReadAndBadOrEmptyFileKeepsDefaults() throws Exception {
        Path config = game.resolve("config/zenyfast.json");
        Files.writeString(config, "{\"fastZipPacks\": false}");
        // Runs the mod again over the same game folder, so it reads the file written just above.
        start();
        assertFalse(ZenyFastConfigManager.config.fastZipPacks);
        // A cut-off JSON and an empty file must each leave the fresh defaults in place rather than
        // fail start.
        for (String bad : List.of("{\"fastZipPacks\": ", "")) {
            Files.writeString(config, bad);
            start();
            assertTrue(ZenyFastConfigManager.config.fastZipPacks);
        }
    }

    @Test
    void mixinConfigNamesTheMixinInItsPackage() throws Exception {
        assertEquals("zenyfast.mixins.json", json("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        JsonObject mixins = json("zenyfast.mixins.json");
        // The mixin class is resolved from the package and first mixin name in
        // zenyfast.mixins.json. A renamed class or package that the JSON does not follow fails
        // here.
        String name = mixins.get("package").getAsString() + "." + mixins.getAsJsonArray("mixins").get(0).getAsString();
        assertEquals(FileResourcesSupplierMixin.class, Class.forName(name));
    }

    @Test
    void supplierGivesPrimaryPackWithoutOverlaysAndFullPackWithThem() throws Exception {
        class_3288.class_7680 supplier = new FolderPackDetector().createZipPack(zip(PACK));
        class_2960 a = class_2960.method_60655("demo", "textures/a.png");
        // method_52424 gives the primary pack, which ignores overlays, so a.png is the base copy.
        // method_52425 with o1 and o2 gives o2's copy.
        try (class_3262 primary = supplier.method_52424(new class_9224("test"));
             class_3262 full = supplier.method_52425(new class_9224("test"), new class_3288.class_7679(List.of("o1", "o2")))) {
            assertEquals("base a", read(primary.method_14405(class_3264.field_14188, a)));
            assertEquals("o2 a", read(full.method_14405(class_3264.field_14188, a)));
        }
    }

    @Test
    void supplierIsTheGamesWhenOffAndEmptyForNoZip() throws Exception {
        // A file that ends in .zip but is not a ZIP must still open, as an empty pack: no
        // pack.mcmeta, no namespaces and no ids, rather than an exception.
        Path notZip = Files.writeString(game.resolve("broken.zip"), "not a zip");
        try (class_3262 pack = open(notZip)) {
            assertNull(pack.method_14410("pack.mcmeta"));
            assertEquals(Set.of(), pack.method_14406(class_3264.field_14188));
            assertEquals(Map.of(), list(pack, "demo", "textures"));
        }
        Files.writeString(game.resolve("config/zenyfast.json"), "{\"fastZipPacks\": false}");
        start();
        // With fastZipPacks false, the mixin must hand back the game's own supplier
        // class_3258.class_8615 instead of its own.
        assertInstanceOf(class_3258.class_8615.class, new FolderPackDetector().createZipPack(zip(PACK)));
    }

    @Test
    void readsRootFilesResourcesAndSectionsWithTheLaterOverlayWinning() throws Exception {
        try (class_3262 pack = open(zip(PACK), "o1", "o2")) {
            // PACK[1] is the text written for pack.mcmeta, so the root file must come back byte
            // for byte.
            assertEquals(PACK[1], read(pack.method_14410("pack.mcmeta")));
            assertEquals("o2 a", read(pack.method_14405(class_3264.field_14188, class_2960.method_60655("demo", "textures/a.png"))));
            assertEquals("o1 c", read(pack.method_14405(class_3264.field_14188, class_2960.method_60655("demo", "textures/b/c.png"))));
            assertNull(pack.method_14405(class_3264.field_14188, class_2960.method_60655("demo", "textures/missing.png")));
            // The section's reader gets the pack object from pack.mcmeta. A section that
            // pack.mcmeta lacks gives null.
            assertEquals("demo", pack.method_14407(new class_7677<>("pack", section -> section.get("description").getAsString())));
            assertNull(pack.method_14407(new class_7677<>("absent", section -> section)));
        }
    }

    @Test
    void listsSortedIdsUnderThePrefixWithOverlaysAndSkipsInvalidPaths() throws Exception {
        Path zip = zip(PACK);
        try (class_3262 pack = open(zip, "o1", "o2")) {
            Map<String, String> ids = list(pack, "demo", "textures");
            // Ids must come sorted, a.png before b/c.png.
            assertEquals(List.of("demo:textures/a.png", "demo:textures/b/c.png"), List.copyOf(ids.keySet()));
            assertEquals(TEXTURES, ids);
        }
        // Listing a pack not seen before is expected to save its index in the background.
        awaitCacheFile(zip);
    }

    @Test
    void namespacesIncludeOverlaysAndLeaveInvalidOnesOut() throws Exception {
        Path zip = zip(PACK);
        try (class_3262 pack = open(zip, "o1", "o2")) {
            // field_14188 looks under assets and field_14190 under data. extra exists only in
            // overlay o2, and Bad_NS is left out because it is not a valid namespace.
            assertEquals(Set.of("demo", "extra"), pack.method_14406(class_3264.field_14188));
            assertEquals(Set.of("demo"), pack.method_14406(class_3264.field_14190));
        }
        awaitCacheFile(zip);
    }

    @Test
    void twoThreadsListingANewPackAtOnceBothGetItsIndex() throws Exception {
        // Arrays.copyOf pads with nulls, which the loop fills with 20000 model entries. The bigger
        // pack makes it likely that both threads ask for the index before it is built.
        String[] big = Arrays.copyOf(PACK, PACK.length + 40000);
        for (int i = PACK.length; i < big.length; i += 2) {
            big[i] = "assets/demo/models/m" + i + ".json";
            big[i + 1] = "{}";
        }
        Path zip = zip(big);
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try (class_3262 pack = open(zip, "o1", "o2")) {
            // The latch holds both tasks until both are queued. The listing and the namespace
            // query then start together on a pack with no index yet.
            CountDownLatch go = new CountDownLatch(1);
            Future<Map<String, String>> ids = threads.submit(() -> { go.await(); return list(pack, "demo", "textures"); });
            Future<Set<String>> namespaces = threads.submit(() -> { go.await(); return pack.method_14406(class_3264.field_14188); });
            go.countDown();
            assertEquals(TEXTURES, ids.get());
            assertEquals(Set.of("demo", "extra"), namespaces.get());
        } finally {
            // In finally, so the pool's threads stop even when an assertion fails.
            threads.shutdown();
        }
        awaitCacheFile(zip);
    }

    @Test
    void savedIndexIsReadByTheNextOpenOfTheSameZip() throws Exception {
        Path zip = zip(PACK);
        try (class_3262 pack = open(zip, "o1", "o2")) {
            list(pack, "demo", "textures");
        }
        awaitCacheFile(zip);
        PrintStream err = System.err;
        // Standard error is captured only around the second open. The [CACHE HIT] line must
        // therefore come from reading the saved index. It is restored in finally even on failure.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try (class_3262 pack = open(zip, "o1", "o2")) {
            assertEquals(TEXTURES, list(pack, "demo", "textures"));
            assertEquals(Set.of("demo", "extra"), pack.method_14406(class_3264.field_14188));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(UTF_8).contains("[CACHE HIT]"), log.toString(UTF_8));
    }

    @Test
    void cacheMissesAChangedZipAndDeletesAnUnreadableFile() throws Exception {
        Path zip = zip(PACK);
        try (class_3262 pack = open(zip)) {
            list(pack, "demo", "textures");
        }
        awaitCacheFile(zip);
        // Rewrites pack.zip with one entry. Its size changes, so its cache file name differs and
        // the old index is not used; only new.png is listed.
        zip("assets/demo/textures/new.png", "new");
        try (class_3262 pack = open(zip)) {
            assertEquals(Map.of("demo:textures/new.png", "new"), list(pack, "demo", "textures"));
        }

        Path cacheFile = awaitCacheFile(zip);
        // Keeps only the first 12 bytes of the new cache file. load must then give null and delete
        // the file.
        Files.write(cacheFile, Arrays.copyOf(Files.readAllBytes(cacheFile), 12));
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertNull(PackIndexCache.load(zipFile));
        }
        assertFalse(Files.exists(cacheFile));
    }

    @Test
    void clearAllRemovesTheCacheFiles() throws Exception {
        Path zip = zip(PACK);
        try (class_3262 pack = open(zip)) {
            // Asking for namespaces alone is enough to build the index and save it.
            pack.method_14406(class_3264.field_14188);
        }
        Path cacheFile = awaitCacheFile(zip);
        PackIndexCache.clearAll();
        assertFalse(Files.exists(cacheFile));
    }

    @Test
    void closedPackReadsNothing() throws Exception {
        class_3262 pack = open(zip(PACK), "o1", "o2");
        pack.close();
        // After close, reads must give null rather than throw.
        assertNull(pack.method_14410("pack.mcmeta"));
        assertNull(pack.method_14405(class_3264.field_14188, class_2960.method_60655("demo", "textures/a.png")));
    }
}
