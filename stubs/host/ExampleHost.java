// Example host: a stand-in for the game and Fabric Loader, doing their part and no more. It starts the
// mod from fabric.mod.json and hands each ZIP in <game folder>/resourcepacks to the mixin's supplier.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import me.jalrolor.zenyfast.mixin.FileResourcesSupplierMixin;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_3258;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_7677;
import net.minecraft.class_9224;

/** Usage: ExampleHost <game folder> <listing prefix, such as textures> */
public final class ExampleHost {
    /** The game's folder pack detector (class_3279$class_8620), into which Mixin merges the mixin's body. */
    private static final class FolderPackDetector extends FileResourcesSupplierMixin {
        class_3288.class_7680 createZipPack(Path path) {
            return method_52436(path);
        }
    }

    /** The overlays section of pack.mcmeta: {"entries": [{"directory": "..."}]}. */
    private static final class_7677<List<String>> OVERLAYS = new class_7677<>("overlays", section -> {
        List<String> directories = new ArrayList<>();
        // Takes every entry's directory in file order. The game also checks each entry's pack
        // format range and keeps only the overlays that match, which this host does not do.
        for (JsonElement entry : section.getAsJsonArray("entries")) {
            directories.add(entry.getAsJsonObject().get("directory").getAsString());
        }
        return directories;
    });

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args[0]);
        String prefix = args[1];
        System.setProperty("fabric.gameDir", gameDir.toString());

        JsonObject mod;
        try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();

        List<Path> zips;
        try (Stream<Path> files = Files.list(gameDir.resolve("resourcepacks"))) {
            zips = files.filter(path -> path.toString().endsWith(".zip")).sorted().toList();
        }
        FolderPackDetector detector = new FolderPackDetector();
        for (Path zip : zips) {
            System.out.println("pack " + zip.getFileName());
            class_3288.class_7680 supplier = detector.createZipPack(zip);
            // Here class_8615 throws UnsupportedOperationException when opened, unlike the game's
            // own ZIP supplier, which reads the pack. A pack handed back to it is therefore
            // skipped, not listed.
            if (supplier instanceof class_3258.class_8615) {
                System.out.println("  left to the game's own ZIP reader");
                continue;
            }
            class_9224 info = new class_9224(zip.getFileName().toString());
            List<String> overlays;
            try (class_3262 primary = supplier.method_52424(info)) {
                overlays = primary.method_14407(OVERLAYS);
            }
            if (overlays == null) {
                overlays = List.of();
            }
            try (class_3262 pack = supplier.method_52425(info, new class_3288.class_7679(overlays))) {
                System.out.println("  overlays " + overlays);
                for (class_3264 type : class_3264.values()) {
                    TreeSet<String> namespaces = new TreeSet<>(pack.method_14406(type));
                    System.out.println("  " + type.method_14413() + " namespaces " + namespaces);
                    for (String namespace : namespaces) {
                        pack.method_14408(type, namespace, prefix, (id, bytes) -> {
                            try (InputStream in = bytes.get()) {
                                System.out.println("    " + id + " " + in.readAllBytes().length + " bytes");
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
                    }
                }
            }
        }
    }
}
