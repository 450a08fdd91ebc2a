// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

// Pixels are kept as ABGR ints (red in the low byte), as getPixelRGBA returns them.
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The zero flag is ignored, because a Java array always starts zeroed, while Minecraft's
     * NativeImage uses the flag to choose whether its native buffer is cleared.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Could not read image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), true);
        for (int y = 0; y < image.height; y++) for (int x = 0; x < image.width; x++) {
            int argb = read.getRGB(x, y);
            image.pixels[y * image.width + x] = (argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16);
        }
        return image;
    }

    public int m_84982_() { return width; }

    public int m_85084_() { return height; }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int row = y; row < y + h; row++) for (int col = x; col < x + w; col++) m_84988_(col, row, abgr);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    @Override
    public void close() { pixels = null; }
}
