/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Draws through MIDP 2.0: pixels become an alpha RGB image (so the clip, translation and blending
 * of the Graphics apply) and flips become drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // Format 4444 only: 4 bits each of alpha, red, green and blue.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                // Manipulation and format are ignored here; Nokia's drawPixels applies them.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int pixel = pixels[offset + row * scanlength + column];
                        int alpha = transparency ? (pixel >> 12 & 0xf) * 0x11 : 0xff;
                        argb[row * width + column] = alpha << 24 | (pixel >> 8 & 0xf) * 0x110000
                                | (pixel >> 4 & 0xf) * 0x1100 | (pixel & 0xf) * 0x11;
                    }
                }
                graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }

            // Manipulation 8192 mirrors horizontally, 16384 vertically and 180 turns half round.
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Other values, such as 90, 270 or combined flips, draw unturned here, unlike
                // Nokia's API.
                int transform = manipulation == 8192 ? Sprite.TRANS_MIRROR
                        : manipulation == 16384 ? Sprite.TRANS_MIRROR_ROT180
                        : manipulation == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
