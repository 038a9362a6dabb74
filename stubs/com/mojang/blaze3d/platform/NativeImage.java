// Stand-in for Blaze3D's NativeImage: an ABGR pixel array held on the heap; PNG read and written through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        // Always zero-filled whatever useCalloc says; Blaze3D leaves the pixels uninitialised when
        // useCalloc is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream textureStream) throws IOException {
        BufferedImage image = ImageIO.read(textureStream);
        if (image == null) {
            throw new IOException("Could not load image: not a readable image");
        }
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++) {
            for (int x = 0; x < result.width; x++) {
                result.pixels[x + y * result.width] = argbToAbgr(image.getRGB(x, y));
            }
        }
        return result;
    }

    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16 & 0xFF);
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Accepts any format. Blaze3D's getPixelRGBA throws unless the image is RGBA, and setPixelRGBA
     * below also skips that check.
     */
    public int getPixelRGBA(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgrColor) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        pixels[x + y * width] = abgrColor;
    }

    public void copyFrom(NativeImage other) {
        checkAllocated();
        other.checkAllocated();
        if (other.format != format) {
            throw new UnsupportedOperationException("Image formats don't match.");
        }
        int w = Math.min(width, other.width);
        for (int y = 0; y < Math.min(height, other.height); y++) {
            System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
        }
    }

    public void downloadTexture(int level, boolean opaque) {
        // no GPU texture to read back here
        checkAllocated();
    }

    public void writeToFile(File file) throws IOException {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argbToAbgr(pixels[x + y * width]));
            }
        }
        ImageIO.write(image, "png", file);
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA,
        RGB,
        LUMINANCE_ALPHA,
        LUMINANCE
    }
}
