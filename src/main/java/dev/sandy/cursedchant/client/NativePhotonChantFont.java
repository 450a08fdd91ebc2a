/*
 * Builds white, outlined text images from letter shapes cut out of four particle atlases, and
 * caches each rendered phrase as a dynamic texture. render() normalizes the label and gets the
 * glyph map lazily through source(), which reads each atlas once with read(). Letters that no
 * atlas provides come from a fixed 7-by-5 pattern table. It then paints the phrase, registers the
 * image and stores the result in an access-ordered cache bounded by entry count and by bytes. The
 * glyph map and the cache are static shared state; clear() releases every cached texture and drops
 * the glyph map, so the next render reads the atlases again.
 */
package dev.sandy.cursedchant.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Bitmap font cut from the chant particle atlases; rendered phrases are cached
 * as dynamic textures.
 */
public final class NativePhotonChantFont {
    /**
     * Every atlas strip, glyph and output image is exactly this many rows tall; read() copies
     * HEIGHT rows starting at each atlas's y offset.
     */
    private static final int HEIGHT = 80;
    private static final int LETTER_GAP = 11;
    private static final int SPACE_WIDTH = 32;
    /**
     * Both limits drive eviction in render(): the widest allowed image, 8192 by 80 at 4 bytes per
     * pixel, costs 2,621,440 bytes, so the byte limit holds six such images.
     */
    private static final int MAX_CACHE = 48;
    private static final long MAX_CACHE_BYTES = 16L * 1024L * 1024L;

    /**
     * alpha is a row-major coverage mask of width * HEIGHT bytes, where 0 means an empty pixel.
     */
    private record Glyph(int width, byte[] alpha) {}
    public record RenderData(ResourceLocation texture, int width, int height) {}

    private static Map<Character, Glyph> glyphs;
    /**
     * Access order is enabled, so get() moves an entry to the end and iteration starts at the
     * least recently used phrase, which is the one eviction removes.
     */
    private static final Map<String, RenderData> rendered = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Running sum of textureBytes over the cache entries, kept in step on every put and eviction.
     */
    private static long cachedBytes;

    private NativePhotonChantFont() {}

    /**
     * Hands each cached texture location to m_118513_ before emptying the cache, then nulls glyphs
     * so source() rebuilds the map from the atlases.
     */
    public static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (RenderData data : rendered.values()) mc.m_91097_().m_118513_(data.texture());
        rendered.clear();
        cachedBytes = 0;
        glyphs = null;
    }

    private static long textureBytes(RenderData data) {
        // Four bytes per pixel; for example, a 171-pixel-wide phrase costs 171 * 80 * 4 = 54,720
        // bytes.
        return (long) data.width() * data.height() * 4L;
    }

    private static void read(Minecraft mc, String file, String letters, int y, int[] x, int[] widths, Map<Character, Glyph> into) {
        // letters, x and widths are parallel arrays. This check throws before the try block, so a
        // mismatch propagates out of source() and render() instead of being swallowed.
        if (letters.length() != x.length || x.length != widths.length) throw new IllegalArgumentException("bad native chant glyph map");
        ResourceLocation atlas = new ResourceLocation("cursedfate", "textures/particle/" + file + ".png");
        try {
            Optional<Resource> resource = mc.m_91098_().m_213713_(atlas);
            // A missing atlas is skipped silently, and the map simply lacks its letters.
            if (resource.isEmpty()) return;
            try (InputStream input = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(input)) {
                for (int i = 0; i < letters.length(); i++) {
                    char letter = letters.charAt(i);
                    // The first reading of a letter wins. S appears twice in the first atlas and
                    // again in later ones, but only its first cell is used, so the order of the
                    // calls in source() decides the shapes.
                    if (into.containsKey(letter)) continue;
                    int w = widths[i];
                    // A cell reaching past the image edge is skipped rather than clipped, which
                    // leaves that letter to the pattern table or makes it unrenderable.
                    if (x[i] + w > image.m_84982_() || y + HEIGHT > image.m_85084_()) continue;
                    byte[] mask = new byte[w * HEIGHT];
                    for (int row = 0; row < HEIGHT; row++) for (int col = 0; col < w; col++) {
                        // Glyph coverage is the smaller of the red channel and alpha.
                        int rgba = image.m_84985_(x[i] + col, y + row);
                        int red = rgba & 0xff;
                        int alpha = (rgba >>> 24) & 0xff;
                        mask[row * w + col] = (byte) (Math.min(red, alpha) & 0xff);
                    }
                    into.put(letter, new Glyph(w, mask));
                }
            }
        } catch (Exception ignored) {
            // A failing atlas is skipped; glyphs from the other atlases are unaffected.
        }
    }

    private static Map<Character, Glyph> source(Minecraft mc) {
        // The map is built once and then reused; glyph() also adds generated letters to it.
        if (glyphs != null) return glyphs;
        Map<Character, Glyph> map = new HashMap<>();

        // Word: SCALES OF THE DRAGON
        read(mc, "scales_of_the_dragon", "SCALESOFTHEDRAGON",
            760, new int[] {6, 96, 187, 277, 367, 457, 567, 658, 768, 858, 948, 1058, 1149, 1239, 1329, 1419, 1509},
            new int[] {80, 80, 79, 79, 79, 80, 80, 79, 79, 79, 80, 80, 79, 79, 79, 80, 80}, map);
        // Word: TWILIGHT
        read(mc, "twilight", "TWILIGHT", 285, new int[] {6, 96, 187, 247, 337, 397, 487, 577},
            new int[] {80, 80, 49, 79, 49, 79, 80, 80}, map);
        // Word: EYES OF WISDOM
        read(mc, "eyes_of_wisdom", "EYESOFWISDOM", 517, new int[] {6, 96, 186, 276, 387, 477, 587, 677, 737, 827, 918, 1008},
            new int[] {79, 79, 80, 80, 79, 79, 79, 49, 80, 80, 79, 79}, map);
        // Word: POLARIZED LIGHT
        read(mc, "polarized_light", "POLARIZEDLIGHT", 569, new int[] {6, 96, 186, 276, 366, 457, 517, 607, 697, 807, 897, 958, 1048, 1138},
            new int[] {79, 79, 79, 80, 80, 49, 79, 79, 79, 80, 50, 79, 79, 79}, map);

        // The map is stored even when some atlases failed to load, and it is not re-read until
        // clear().
        glyphs = map;
        return map;
    }

    // The B/J/K/Q/U/V/X glyphs are absent from the four atlases.
    // Deterministic stand-ins keep arbitrary names renderable without a runtime font.
    private static final Map<Character, String[]> STAND_INS = Map.of(
        'B', new String[] {"11110","10001","10001","11110","10001","10001","11110"},
        'J', new String[] {"00111","00010","00010","00010","10010","10010","01100"},
        'K', new String[] {"10001","10010","10100","11000","10100","10010","10001"},
        'Q', new String[] {"01110","10001","10001","10001","10101","10010","01101"},
        'U', new String[] {"10001","10001","10001","10001","10001","10001","01110"},
        'V', new String[] {"10001","10001","10001","10001","01010","01010","00100"},
        'X', new String[] {"10001","10001","01010","00100","01010","10001","10001"});

    /**
     * Each '1' cell of the 7-by-5 pattern becomes an opaque 12-by-10 pixel block, offset 10 pixels
     * from the left and 5 from the top of an 80-by-80 cell. The pattern therefore covers columns
     * 10 to 69 and rows 5 to 74. Letters without a pattern return null.
     */
    private static Glyph standIn(char letter) {
        String[] pattern = STAND_INS.get(letter);
        if (pattern == null) return null;
        byte[] mask = new byte[80 * HEIGHT];
        for (int gy = 0; gy < 7; gy++) for (int gx = 0; gx < 5; gx++) if (pattern[gy].charAt(gx) == '1') {
            for (int py = 0; py < 10; py++) for (int px = 0; px < 12; px++) {
                mask[(5 + gy * 10 + py) * 80 + 10 + gx * 12 + px] = (byte) 255;
            }
        }
        return new Glyph(80, mask);
    }

    private static Glyph glyph(Map<Character, Glyph> original, char letter) {
        // The generated glyph is stored in the shared map, so each pattern is built once. A null
        // result stores nothing, so a character such as a digit is looked up again each time and
        // makes render() return null.
        return original.computeIfAbsent(letter, NativePhotonChantFont::standIn);
    }

    public static RenderData render(Minecraft mc, String label) {
        // Null, blank, or longer than 72 characters after stripping yields null and creates no
        // texture.
        if (label == null || label.isBlank()) return null;
        String text = label.strip().toUpperCase(Locale.ROOT);
        if (text.length() > 72) return null;
        // The cache key is the stripped, upper-cased text, so " dragon" and "DRAGON" share one
        // texture; this get also refreshes the entry's recency.
        RenderData cached = rendered.get(text);
        if (cached != null) return cached;

        Map<Character, Glyph> original = source(mc);
        int width = 0;
        // Width is summed first. For example, "SO" is 80 + 11 + 80 + 11 = 182, and "S O" adds 32
        // for the space, giving 214.
        for (char ch : text.toCharArray()) {
            if (ch == ' ') width += SPACE_WIDTH;
            else {
                Glyph glyphData = glyph(original, ch);
                if (glyphData == null) return null;
                width += glyphData.width() + LETTER_GAP;
            }
        }
        // Removes the gap counted after the last letter, so "SO" ends at 171.
        width = Math.max(1, width - LETTER_GAP);
        if (width > 8192) return null;

        NativeImage output = new NativeImage(width, HEIGHT, true);
        // The image starts fully transparent, so pixels that are neither stroke nor outline stay
        // empty.
        output.m_84997_(0, 0, width, HEIGHT, 0);
        int cursor = 0;
        for (char ch : text.toCharArray()) {
            if (ch == ' ') { cursor += SPACE_WIDTH; continue; }
            Glyph glyphData = glyph(original, ch);
            if (glyphData == null) continue;

            // Draw the letter in white with a one-pixel dark outline around the filled stroke;
            // other empty pixels stay transparent.
            for (int y = 0; y < HEIGHT; y++) for (int x = -1; x <= glyphData.width(); x++) {
                int tx = cursor + x;
                if (tx < 0 || tx >= width) continue;
                int value = x >= 0 && x < glyphData.width() ? Byte.toUnsignedInt(glyphData.alpha()[y * glyphData.width() + x]) : 0;
                if (value > 0) {
                    // Coverage becomes the alpha of a white pixel.
                    output.m_84988_(tx, y, (value << 24) | 0xffffff);
                } else {
                    boolean edge = false;
                    for (int dy = -1; dy <= 1 && !edge; dy++) {
                        int sy = y + dy;
                        if (sy < 0 || sy >= HEIGHT) continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            int sx = x + dx;
                            if (sx >= 0 && sx < glyphData.width() && glyphData.alpha()[sy * glyphData.width() + sx] != 0) { edge = true; break; }
                        }
                    }
                    // An empty pixel next to any covered pixel in its 3-by-3 neighbourhood becomes
                    // black at alpha 0xcc.
                    if (edge) output.m_84988_(tx, y, 0xcc000000);
                }
            }
            // This advance matches the width pass exactly, so the last letter ends at the image's
            // right edge.
            cursor += glyphData.width() + LETTER_GAP;
        }
        String name = "cursedfatevc-native-chant";
        ResourceLocation location = mc.m_91097_().m_118490_(name, new DynamicTexture(output));
        RenderData renderedText = new RenderData(location, width, HEIGHT);
        long bytes = textureBytes(renderedText);
        // Least recently used entries are evicted and released until there are fewer than
        // MAX_CACHE entries and the new image fits the byte limit. The loop also stops when the
        // cache is empty, so a new image is always stored.
        while (!rendered.isEmpty() && (rendered.size() >= MAX_CACHE || cachedBytes + bytes > MAX_CACHE_BYTES)) {
            String oldest = rendered.keySet().iterator().next();
            RenderData evicted = rendered.remove(oldest);
            cachedBytes -= textureBytes(evicted);
            mc.m_91097_().m_118513_(evicted.texture());
        }
        rendered.put(text, renderedText);
        cachedBytes += bytes;
        return renderedText;
    }
}
