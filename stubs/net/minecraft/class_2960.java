// Stand-in for the game (Minecraft): a resource id, namespace and path. Only what ZenyFast calls.
package net.minecraft;

public record class_2960(String method_12836, String method_12832) {
    public static boolean method_20209(String namespace) {
        return namespace.matches("[a-z0-9_.-]+");
    }

    /** Builds an id, or gives null where the namespace or the path is not valid. */
    public static class_2960 method_60655(String namespace, String path) {
        // The game throws instead of null.
        return method_20209(namespace) && path.matches("[a-z0-9_./-]+") ? new class_2960(namespace, path) : null;
    }

    @Override
    public String toString() {
        return method_12836 + ":" + method_12832;
    }
}
