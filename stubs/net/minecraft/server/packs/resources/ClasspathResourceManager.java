// Stand-in only (no such class in the game): the loader's ResourceManager over <type>/<namespace>/<path> files
// (type "data" or "assets") found in directories or jars, e.g. the mod's own resources on the classpath.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ClasspathResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> roots;
    /**
     * Every resource is tagged with this one pack, whatever root it was read from. In the game, a
     * resource names the pack it actually came from.
     */
    private final PackResources pack = new PackResources() {
        @Override
        public String packId() {
            return "mod_resources";
        }

        @Override
        public void close() {
        }
    };

    /** @param roots folders (or jar roots) that each hold a {@code <type>/} folder */
    public ClasspathResourceManager(String type, List<Path> roots) {
        this.type = type;
        this.roots = List.copyOf(roots);
    }

    /** Every classpath entry of the loader that holds a {@code <type>/} folder. */
    public static ClasspathResourceManager fromClassLoader(ClassLoader loader, String type) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources(type);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Path root = rootOf(url);
                if (root != null && !roots.contains(root)) {
                    roots.add(root);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ClasspathResourceManager(type, roots);
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI()).getParent();
            }
            if ("jar".equals(url.getProtocol())) {
                String spec = url.getPath();
                Path jar = Paths.get(new URL(spec.substring(0, spec.indexOf("!/"))).toURI());
                FileSystem fs = FileSystems.newFileSystem(jar);
                return fs.getRootDirectories().iterator().next();
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return null;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // Roots are searched in classloader order, and the first one holding the file wins. The
        // game's resource manager instead takes the file from the highest-priority pack that has
        // it.
        for (Path root : roots) {
            Path file = root.resolve(type).resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(pack, () -> Files.newInputStream(file)));
            }
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (Path root : roots) {
            Path base = root.resolve(type);
            if (Files.isDirectory(base)) {
                try (Stream<Path> dirs = Files.list(base)) {
                    dirs.filter(Files::isDirectory).forEach(d -> out.add(stripSlash(d.getFileName().toString())));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String namespace : getNamespaces()) {
            for (Path root : roots) {
                Path base = root.resolve(type).resolve(namespace);
                Path folder = base.resolve(path);
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String relative = base.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                        if (id != null && filter.test(id)) {
                            // putIfAbsent keeps the copy from the earliest root when two roots
                            // hold the same id, so listing and getResource agree on which file an
                            // id means.
                            out.putIfAbsent(id, new Resource(pack, () -> Files.newInputStream(file)));
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return out;
    }

    private static String stripSlash(String name) {
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
