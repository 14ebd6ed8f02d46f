package link.systemlukas.arenanet.game.world;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Template compression. Only the {@code region/} directory of a world is zipped and extracted.
 */
public final class TemplateIO {

    private TemplateIO() {
    }

    /** Only region files named {@code region/r.<x>.<z>.mca}. */
    private static boolean isRegionFile(final String name) {
        // Must match the whole name, and either coordinate may be negative. "region/r.-1.2.mca"
        // passes; nested paths and other files fail.
        return name.matches("region/r\\.-?\\d+\\.-?\\d+\\.mca");
    }

    /** Zips the region/ directory of a world into {@code zipFile}. Returns the number of region files written. */
    public static int zipRegions(final Path worldDir, final Path zipFile) throws IOException {
        final Path regionDir = worldDir.resolve("region");
        int count = 0;
        // toAbsolutePath makes getParent non-null even for a bare file name.
        Files.createDirectories(zipFile.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(zipFile);
                ZipOutputStream zip = new ZipOutputStream(out);
                Stream<Path> files = Files.isDirectory(regionDir)
                        ? Files.list(regionDir) : Stream.empty()) {
            zip.setLevel(9);
            // Only .mca files are taken, in sorted order, so entry order is deterministic.
            for (Path f : (Iterable<Path>) files.filter(p -> p.getFileName().toString().endsWith(".mca")).sorted()::iterator) {
                // Zero-length files are neither written nor counted.
                if (Files.size(f) == 0L) {
                    continue; // empty region file
                }
                zip.putNextEntry(new ZipEntry("region/" + f.getFileName()));
                Files.copy(f, zip);
                zip.closeEntry();
                count++;
            }
        }
        return count;
    }

    /**
     * Extracts a template's region files into a world directory. Each entry name is checked before
     * it is written. Returns the number of files extracted.
     */
    public static int unzip(final Path zipFile, final Path destDir) throws IOException {
        int count = 0;
        final Path regionDir = destDir.resolve("region").toAbsolutePath().normalize();
        Files.createDirectories(regionDir);
        try (InputStream in = Files.newInputStream(zipFile);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                final String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                // Any unexpected entry aborts the whole extraction. Files already written stay on
                // disk.
                if (!isRegionFile(name)) {
                    throw new IOException("template " + zipFile.getFileName()
                            + " contains an unexpected entry: " + name);
                }
                final Path target = destDir.resolve(name).toAbsolutePath().normalize();
                if (!target.startsWith(regionDir)) { // defense in depth against path traversal
                    throw new IOException("template entry escapes the world directory: " + name);
                }
                // Reads only the current entry. REPLACE_EXISTING lets a repeated entry overwrite
                // the earlier copy.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    /** Deletes a directory tree if it exists. */
    public static void deleteTree(final Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // its turn comes.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                try {
                    Files.deleteIfExists(p);
                } catch (DirectoryNotEmptyException e) {
                    throw new IOException("could not empty " + p, e);
                }
            }
        }
    }
}
