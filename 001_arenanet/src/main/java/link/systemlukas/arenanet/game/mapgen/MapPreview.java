/*
 * Reads the blocks of a map's zone from the world and writes two PNG previews into a directory.
 * render copies chunk snapshots into two flat arrays, ordered by height, then z, then x, where a
 * null material marks air. iso and plan read only those arrays. iso draws shaded cubes from back
 * to front, uses solid to skip hidden faces, and crops to what it drew. plan colours each column
 * by its highest block. Both images use shade and the same dark background.
 */
package link.systemlukas.arenanet.game.mapgen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import link.systemlukas.arenanet.game.map.MapDefinition;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Renders a built map as PNG previews: an oblique isometric view
 * ({@code iso.png}) and a top-down plan ({@code preview.png}). Faces whose
 * neighbour is solid are culled.
 */
public final class MapPreview {
    /**
     * Half the on-screen width of an isometric cube in pixels, and the height of its side faces;
     * the top face is TILE/2 = 3 pixels half-high.
     */
    private static final int TILE = 7;
    /**
     * Extra multiplier shade applies on top of each face factor, so map colours come out lighter.
     */
    private static final double BRIGHTEN = 2.1;

    private MapPreview() {
    }

    public static void render(World world, MapDefinition map, Path dir) throws IOException {
        int radius = (int) Math.ceil(map.zoneRadius());
        int cx = (int) Math.round(map.zoneCenter().x());
        int cz = (int) Math.round(map.zoneCenter().z());
        // The sampled slab runs from 20 blocks below the build floor to 10 above the build
        // ceiling, clamped to the world's height limits.
        int minY = Math.max(world.getMinHeight(), map.minBuildY() - 20);
        int maxY = Math.min(world.getMaxHeight() - 1, map.maxBuildY() + 10);
        int size = radius * 2 + 1;
        int height = maxY - minY + 1;
        int x0 = cx - radius;
        int z0 = cz - radius;

        Material[] blocks = new Material[size * height * size];
        int[] colors = new int[size * height * size];

        List<ChunkSnapshot> snaps = new ArrayList<>();
        // The shift floors to chunk coordinates, also for negative x0. Because x0 + size is one
        // past the last column, an extra chunk may be read; the bounds check below drops its
        // columns.
        for (int chx = x0 >> 4; chx <= (x0 + size) >> 4; chx++) {
            for (int chz = z0 >> 4; chz <= (z0 + size) >> 4; chz++) {
                snaps.add(world.getChunkAt(chx, chz).getChunkSnapshot(false, false, false));
            }
        }
        for (ChunkSnapshot s : snaps) {
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = (s.getX() << 4) + lx - x0;
                    int z = (s.getZ() << 4) + lz - z0;
                    if (x < 0 || z < 0 || x >= size || z >= size) {
                        continue;
                    }
                    for (int y = minY; y <= maxY; y++) {
                        Material m = s.getBlockType(lx, y, lz);
                        if (!m.isAir()) {
                            // Each layer holds size*size cells, so relative (x, y, z) maps to
                            // y*size*size + z*size + x, the same layout solid, iso and plan use.
                            int i = (y - minY) * size * size + z * size + x;
                            blocks[i] = m;
                            colors[i] = s.getBlockData(lx, y, lz).getMapColor().asRGB();
                        }
                    }
                }
            }
        }

        Files.createDirectories(dir);
        ImageIO.write(iso(blocks, colors, size, height), "png", dir.resolve("iso.png").toFile());
        ImageIO.write(plan(blocks, colors, size, height), "png", dir.resolve("preview.png").toFile());
    }

    /**
     * Cells outside the sampled box count as not solid, so faces on its edges are drawn.
     * Non-occluding blocks hide nothing behind them.
     */
    private static boolean solid(Material[] b, int size, int height, int x, int y, int z) {
        if (x < 0 || z < 0 || y < 0 || x >= size || z >= size || y >= height) {
            return false;
        }
        Material m = b[y * size * size + z * size + x];
        return m != null && m.isOccluding();
    }

    private static BufferedImage iso(Material[] b, int[] colors, int size, int height) {
        // Example: size 43 gives 43*2*7 = 602 pixels plus a 40-pixel margin. Halving and then
        // doubling is exact because the product is always even.
        int w = size * 2 * TILE / 2 * 2 + 40;
        int h = size * TILE / 2 + height * TILE + size * TILE / 2 + 40;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(new Color(0x14110F));
        g.fillRect(0, 0, w, h);

        int originX = w / 2;
        // Draw diagonal by diagonal, back to front, so nearer blocks cover farther ones.
        int[] box = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        // Places the ground plane so that the front corner, at x+z = 2*size-2 and y = 0, still
        // lands above the 20-pixel bottom margin.
        int originY = h - 20 - size * TILE;
        for (int sum = 0; sum <= size * 2 - 2; sum++) {
            for (int y = 0; y < height; y++) {
                // Bounds x so that z = sum - x stays within 0..size-1.
                for (int x = Math.max(0, sum - size + 1); x <= Math.min(size - 1, sum); x++) {
                    int z = sum - x;
                    int i = y * size * size + z * size + x;
                    Material m = b[i];
                    if (m == null) {
                        continue;
                    }
                    // Only the top, +z and +x faces point at the viewer, so only those neighbours
                    // are tested.
                    boolean top = !solid(b, size, height, x, y + 1, z);
                    boolean left = !solid(b, size, height, x, y, z + 1);
                    boolean right = !solid(b, size, height, x + 1, y, z);
                    if (!top && !left && !right) {
                        continue;
                    }
                    // Example: x=2, z=0, y=1 lands at originX + 14 and originY + 7 - 7 = originY.
                    int sx = originX + (x - z) * TILE;
                    int sy = originY + (x + z) * TILE / 2 - y * TILE;
                    drawBlock(g, sx, sy, colors[i], top, left, right);
                    // Grows a loose bounding box of drawn pixels, from one tile above the anchor
                    // to two tiles below it.
                    box[0] = Math.min(box[0], sx - TILE);
                    box[1] = Math.min(box[1], sy - TILE);
                    box[2] = Math.max(box[2], sx + TILE);
                    box[3] = Math.max(box[3], sy + TILE * 2);
                }
            }
        }
        g.dispose();
        // If no block was drawn, the box is still inverted, so the uncropped image is returned.
        if (box[0] > box[2]) {
            return img;
        }
        int pad = 30;
        int bx = Math.max(0, box[0] - pad);
        int by = Math.max(0, box[1] - pad);
        // Crops with 30 pixels of padding, clamped to the image. getSubimage shares pixel data
        // with img rather than copying it.
        return img.getSubimage(bx, by, Math.min(w - bx, box[2] - bx + pad), Math.min(h - by, box[3] - by + pad));
    }

    /**
     * The top face is a diamond centred on (sx, sy). The left and right faces hang TILE pixels
     * below its lower edges and are shaded darker, so the three sides can be told apart.
     */
    private static void drawBlock(Graphics2D g, int sx, int sy, int rgb, boolean top, boolean left, boolean right) {
        int hw = TILE;
        int hh = TILE / 2;
        if (top) {
            g.setColor(shade(rgb, 1.0));
            g.fillPolygon(new int[] {sx, sx + hw, sx, sx - hw}, new int[] {sy - hh, sy, sy + hh, sy}, 4);
        }
        if (left) {
            g.setColor(shade(rgb, 0.72));
            g.fillPolygon(new int[] {sx - hw, sx, sx, sx - hw}, new int[] {sy, sy + hh, sy + hh + TILE, sy + TILE}, 4);
        }
        if (right) {
            g.setColor(shade(rgb, 0.52));
            g.fillPolygon(new int[] {sx, sx + hw, sx + hw, sx}, new int[] {sy + hh, sy, sy + TILE, sy + hh + TILE}, 4);
        }
    }

    /**
     * Scales each channel by f*BRIGHTEN, adds 14, 12 and 10 to red, green and blue, and clamps at
     * 255. Example: red 100 with f = 0.72 gives 100*1.512 = 151, plus 14 = 165.
     */
    private static Color shade(int rgb, double f) {
        double k = f * BRIGHTEN;
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k) + 14);
        int gr = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k) + 12);
        int bl = Math.min(255, (int) ((rgb & 0xFF) * k) + 10);
        return new Color(r, gr, bl);
    }

    private static BufferedImage plan(Material[] b, int[] colors, int size, int height) {
        int scale = 5;
        BufferedImage img = new BufferedImage(size * scale, size * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x14110F));
        g.fillRect(0, 0, size * scale, size * scale);
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                // Scans each column from the top; only the first non-air cell is drawn, and the
                // break below ends the scan.
                for (int y = height - 1; y >= 0; y--) {
                    Material m = b[y * size * size + z * size + x];
                    if (m != null) {
                        // Height shading against the northern neighbour: higher cells lighter, lower darker.
                        int north = 0;
                        // north is the highest non-air layer in the column at z-1. It stays 0 for
                        // the first row or for an empty column.
                        for (int yy = height - 1; yy >= 0; yy--) {
                            if (z > 0 && b[yy * size * size + (z - 1) * size + x] != null) {
                                north = yy;
                                break;
                            }
                        }
                        // Example: a top at layer 12 beside a northern top at 10 uses 1.1; a top
                        // at 8 beside the same neighbour uses 0.8.
                        g.setColor(shade(colors[y * size * size + z * size + x], y > north ? 1.1 : y < north ? 0.8 : 0.95));
                        g.fillRect(x * scale, z * scale, scale, scale);
                        break;
                    }
                }
            }
        }
        g.dispose();
        return img;
    }

}
