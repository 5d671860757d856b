/*
 * Collects static helpers for loading and drawing game graphics. Images come from packed resource
 * files holding PNG data without its fixed prefix and suffix bytes. loadImage picks the pack from
 * the path prefix, loadPackedImage seeks the entry through the pack's offset table, and
 * createImageFromStream rebuilds the full bytes. Loaders share the static stream field and clear
 * it after a successful read. The images and animations arrays must be allocated by the caller
 * before drawSprite or the animation loaders use them. Also here are fixed-point sine and cosine,
 * short-matrix readers, digit drawing and rectangle tests.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteUtil {

    /**
     * Loaders overwrite this on entry, so one loader's read must finish before another starts.
     */
    private static DataInputStream stream;

    static Image[] images;
    static Animation[] animations;

    /**
     * Written in front of every rebuilt image, while pngFooter fills its last 12 bytes.
     */
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // Sine of 0..90 degrees, scaled by 1024
    private static short[] sineTable = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
        350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
        644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
        868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994,
        998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    static DataInputStream openResource(String path) {
        // Resolves an absolute resource path through String's class; a missing resource surfaces
        // as an exception at the first read, which callers catch.
        return new DataInputStream("a".getClass().getResourceAsStream(path));
    }

    static Image loadImage(String name) {
        try {
            // Example: "/item/itm5.png" yields key "itm5" and entry 5 of the item pack; keys
            // outside itm0 to itm25 return null.
            if (name.startsWith("/item")) {
                String key = name.substring(6, name.indexOf("."));
                for (int i = 0; i < 26; i++) {
                    if (key.compareTo(new StringBuffer().append("itm").append(i).toString()) == 0) {
                        return loadPackedImage("/item/itm.dat", i);
                    }
                }
                return null;
            }
            // "/ani/a1.png" is excluded here and falls through to the plain resource load at the
            // end.
            if (name.startsWith("/ani") && !name.equals("/ani/a1.png")) {
                return loadAnimationImage(name);
            }
            if (name.startsWith("/logo")) {
                return loadLogoImage(name);
            }
            if (name.startsWith("/t")) {
                return loadTileImage(name);
            }
            // The resource has no extension, so "/x.png" opens "/x".
            Image image = createImageFromStream(stream = openResource(name.substring(0, name.lastIndexOf('.'))));
            stream.close();
            stream = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Packed file: entry count, then an offset table of ints, then the entries
    private static Image loadPackedImage(String path, int index) {
        try {
            // Layout: a short count, then count int offsets measured from the end of that table.
            // After reading this entry's offset, the stream skips the remaining table ints plus
            // the offset. Example count 4, index 1: skip 4 bytes, read the offset, then skip 8
            // plus the offset.
            short count = (stream = openResource(path)).readShort();
            // An index past the table returns null without reading further.
            if (index >= count) {
                stream.close();
                return null;
            }
            stream.skipBytes(index << 2);
            int offset = stream.readInt();
            stream.skipBytes(((count - index - 1) << 2) + offset);
            // Discards an int stored in front of each entry; createImageFromStream then reads the
            // next int as the full image length.
            stream.readInt();
            Image image = createImageFromStream(stream);
            stream.close();
            stream = null;
            return image;
        } catch (Exception e) {
            stream = null;
            return null;
        }
    }

    // Rebuilds a PNG whose signature and IEND chunk were stripped
    private static Image createImageFromStream(DataInputStream stream) {
        try {
            if (stream == null) {
                return null;
            }
            // The stored int is the full PNG length L, but only L - 20 bytes follow in the stream,
            // because the 8 prefix and 12 suffix bytes are supplied here. A length below 20 fails
            // and returns null.
            byte[] data = new byte[stream.readInt()];
            System.arraycopy(pngHeader, 0, data, 0, 8);
            stream.readFully(data, 8, data.length - 20);
            System.arraycopy(pngFooter, 0, data, data.length - 12, 12);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static Image loadAnimationImage(String name) {
        String[] names = {"a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10", "a11", "a12", "a13", "a14", "a15", "a16", "a17", "a18", "a19", "a20", "a21", "a22", "a23", "a24", "a25", "a26", "a27", "a28", "a29", "a30", "a31", "a33", "a34", "a35", "a36", "a37", "a38", "a39", "a40", "a41"};
        // The entry number is the name's position in this list, not its digits: "a2" is entry 0
        // and "a33" is entry 30.
        String key = name.substring(5, name.indexOf("."));
        for (int i = 0; i < names.length; i++) {
            if (key.compareTo(names[i]) == 0) {
                return loadPackedImage("/ani/ani.dat", i);
            }
        }
        return null;
    }

    private static Image loadLogoImage(String name) {
        String[] names = {"sp0", "sp3", "sp4", "sp5"};
        // Only these four names resolve; "sp3", for example, is entry 1 of the logo pack.
        String key = name.substring(6, name.indexOf("."));
        for (int i = 0; i < names.length; i++) {
            if (key.compareTo(names[i]) == 0) {
                return loadPackedImage("/logo/sp.dat", i);
            }
        }
        return null;
    }

    private static Image loadTileImage(String name) {
        // "/t/t5.png" gives key "t5" and entry 5 of the tile pack; only t0 to t8 resolve.
        String key = name.substring(3, name.indexOf("."));
        for (int i = 0; i < 9; i++) {
            if (key.compareTo(new StringBuffer().append("t").append(i).toString()) == 0) {
                return loadPackedImage("/t/t.dat", i);
            }
        }
        return null;
    }

    /**
     * Nulls every element whose index is not listed in marks. For example, marks {1, 3} on four
     * items clears 0 and 2, and a null marks clears all. Marks are bytes, so indices above 127 can
     * never be kept.
     */
    static void clearUnmarked(Object[] items, byte[] marks) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (marks != null) {
                int j;
                // Linear search of marks for index i; stopping before the end means i is kept.
                for (j = 0; j < marks.length && i != marks[j]; j++) {
                }
                if (j < marks.length) {
                    continue;
                }
            }
            items[i] = null;
        }
    }

    static void drawTransformedImage(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        int trans = 0;
        // Both arguments equal to 20 skip the transform and draw anchored top-left.
        if (anchor == 20 && transform == 20) {
            graphics.drawImage(image, x, y, 20);
            return;
        }
        // Maps the code to a Sprite transform: 0 mirror, 1 mirror with 180 rotation, 2 rotate 180,
        // 3 rotate 270, 4 rotate 90; any other code draws untransformed.
        switch (transform) {
            case 0:
                trans = 2;
                break;
            case 1:
                trans = 1;
                break;
            case 2:
                trans = 3;
                break;
            case 3:
                trans = 6;
                break;
            case 4:
                trans = 5;
                break;
            default:
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, x, y, anchor);
    }

    public static Image loadPaletteImage(String path, String palettePath) {
        Image image = null;
        try {
            int paletteOffset;
            byte[] body;
            // Skips the resource's first 4 bytes and leaves room for the 8 prefix and 12 suffix
            // bytes around the body, which end up adjacent.
            byte[] png = new byte[(body = readResourceBytes(path, 4, -1)).length + 20];
            System.arraycopy(pngHeader, 0, png, 0, 8);
            System.arraycopy(body, 0, png, 8, body.length);
            System.arraycopy(pngFooter, 0, png, png.length - 12, 12);
            byte[] palette = readResourceBytes(palettePath, 0, -1);
            paletteOffset = 0;
            // Find the "PLTE" chunk type
            for (int j = 0, length = png.length; j < length; j++) {
                if (png[j] == 80 && png[j + 1] == 76 && png[j + 2] == 84 && png[j + 3] == 69) {
                    paletteOffset = j;
                    break;
                }
            }
            // An offset of 0 means no palette chunk type was found, so the image keeps its own
            // palette.
            if (paletteOffset != 0) {
                // Replace the chunk data and its CRC with the palette bytes
                int chunk = ((png[paletteOffset - 4] & 255) << 24) | ((png[paletteOffset - 3] & 255) << 16) | ((png[paletteOffset - 2] & 255) << 8) | ((png[paletteOffset - 1] & 255) + 4);
                for (int k = 0; k < chunk; k++) {
                    png[paletteOffset + 4 + k] = palette[k];
                }
            }
            // Any earlier failure, including a null from readResourceBytes or a palette shorter
            // than the chunk, lands in the catch with image still null.
            image = Image.createImage(png, 0, png.length);
            System.gc();
            return image;
        } catch (Exception e) {
            return image;
        }
    }

    private static byte[] readResourceBytes(String path, int skip, int limit) {
        byte[] bs = null;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            stream.skip(skip);
            int available = stream.available();
            // If free memory is below the remaining byte count plus 10240, nothing is read and
            // null is returned.
            if (Runtime.getRuntime().freeMemory() >= available + 10240) {
                bs = new byte[available];
                stream.readFully(bs, 0, available);
            }

        } catch(Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                // Requests garbage collection after every read, successful or not.
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    public static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public static void drawColorText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    static String[] loadStrings(String path, int from, int to, short[] offsets) {
        // Returns to - from + 1 lines, so offsets[from] through offsets[to] must exist.
        String[] lines = new String[to - from + 1];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = readLine(path, offsets[i + from]);
        }
        return lines;
    }

    private static String readLine(String path, int offset) {
        StringBuffer buffer = new StringBuffer();
        try {
            (stream = openResource("/p0_3")).skip(offset);
            char c;
            // readChar takes two bytes per character; either CR or LF ends the line and is left
            // out.
            while ((c = stream.readChar()) != '\r' && c != '\n') {
                buffer.append(c);
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
            // The last line ends at end of file, which lands here with the stream still open.
            try {
                stream.close();
            } catch (Exception closing) {
            }
        }
        return buffer.toString();
    }

    static short[][] readShortMatrix(DataInputStream stream) throws IOException {
        short rows;
        // A row count of zero or less returns null after consuming only that short.
        if ((rows = stream.readShort()) <= 0) {
            return null;
        }
        short cols = stream.readShort();
        // Row-major: rows times cols shorts follow the two counts.
        short[][] m = new short[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                m[i][j] = stream.readShort();
            }
        }
        return m;
    }

    static short[][] readJaggedShortMatrix(DataInputStream stream) throws IOException {
        short rows;
        if ((rows = stream.readShort()) <= 0) {
            return null;
        }
        short[][] m = new short[rows][];
        for (int i = 0; i < rows; i++) {
            short cols;
            // Each row carries its own length, and a length of zero or less leaves that row null.
            if ((cols = stream.readShort()) <= 0) {
                m[i] = null;
            } else {
                m[i] = new short[cols];
                for (int j = 0; j < cols; j++) {
                    m[i][j] = stream.readShort();
                }
            }
        }
        return m;
    }

    // Draws digits from a strip image; the minus sign is the 11th glyph
    static void drawNumber(Graphics graphics, Image image, int value, int x, int y, int digitW, int digitH, int unused) {
        int abs;
        // Digits come from the absolute value, most significant first. Each glyph is shown by
        // clipping a digitW by digitH cell and shifting the strip left by the digit times digitW.
        // Example value -305: divisors 100, 10 and 1 give digits 3, 0 and 5, spaced digitW + 1
        // apart. The minus glyph, at strip position 10, is drawn one cell left of x.
        int length = String.valueOf(abs = Math.abs(value)).length();
        int rem = abs;
        for (int d = 0; d < length; d++) {
            int divisor = 1;
            for (int k = d; k < length - 1; k++) {
                divisor *= 10;
            }
            graphics.setClip(x + d * (digitW + 1), y, digitW, digitH);
            graphics.drawImage(image, x + d * (digitW + 1) - rem / divisor * digitW, y, 20);
            rem %= divisor;
        }
        if (value < 0) {
            graphics.setClip(x - (digitW + 1), y, digitW, digitH);
            graphics.drawImage(image, x - (digitW + 1) - digitW * 10, y, 20);
        }
        // Leaves the clip at the full 240 by 320 screen.
        graphics.setClip(0, 0, 240, 320);
    }

    static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
        // Edges are inclusive, so a point on the right or bottom border counts as inside.
        if (px >= x && px <= x + w && py >= y && py <= y + h) {
            return true;
        }
        return false;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Also inclusive: rectangles that only touch, such as (0,0,10,10) and (10,0,5,5), count as
        // overlapping.
        if (x1 <= x2 + w2 && x1 + w1 >= x2 && y1 <= y2 + h2 && y1 + h1 >= y2) {
            return true;
        }
        return false;
    }

    static boolean isOnScreen(int x, int y, int w, int h) {
        // The view is 240 wide and 240 tall, 80 less than the screen. y is compared as the
        // object's bottom with h above it, and x is widened by w on both sides.
        if (x + w > GameCanvas.cameraX && x - w < GameCanvas.cameraX + 240 && y > GameCanvas.cameraY && y - h < GameCanvas.cameraY + 320 - 80) {
            return true;
        }
        return false;
    }

    public static int sin(int i) {
        int i1;
        // Angles are degrees and results are scaled by 1024. Because % keeps the sign, negatives
        // are shifted into 0..359. Example sin(-30): 330 falls in the last quadrant and returns
        // -sineTable[30], which is -512.
        if ((i1 = i % 360) < 0) {
            i1 += 360;
        }
        if (i1 < 90) {
            return sineTable[i1];
        }
        if (i1 < 180) {
            return sineTable[180 - i1];
        }
        if (i1 < 270) {
            return -sineTable[i1 - 180];
        }
        return -sineTable[360 - i1];
    }

    public static int cos(int i) {
        int i1;
        if ((i1 = i % 360) < 0) {
            i1 += 360;
        }
        // Reads the same table from the other end: cos(120) falls in the second branch and returns
        // -sineTable[30], which is -512.
        if (i1 < 90) {
            return sineTable[90 - i1];
        }
        if (i1 < 180) {
            return -sineTable[90 - (180 - i1)];
        }
        if (i1 < 270) {
            return -sineTable[90 - (i1 - 180)];
        }
        return sineTable[90 - (360 - i1)];
    }

    public static void loadAnimation(String path, int index) {
        try {
            stream = openResource(path);
            // animations must already be sized to cover index. The new Animation is stored before
            // load, so a failed load leaves it in the slot.
            animations[index] = new Animation();
            animations[index].load(stream);
            stream.close();
            stream = null;
        } catch (Exception e) {
            System.out.println("error:loadAnimations");
            e.printStackTrace();
        }
    }

    public static void loadAnimationAt(String path, int index, int frame) {
        try {
            // Seeks entry frame using the same offset-table layout as loadPackedImage; a frame
            // past the table leaves the slot unchanged.
            short count = (stream = openResource(path)).readShort();
            if (frame >= count) {
                stream.close();
                return;
            }
            stream.skipBytes(frame << 2);
            int offset = stream.readInt();
            stream.skipBytes(((count - frame - 1) << 2) + offset);
            stream.readInt();
            animations[index] = new Animation();
            animations[index].load(stream);
            stream.close();
            stream = null;
        } catch (Exception e) {
            System.out.println("error:loadAnimations");
            e.printStackTrace();
        }
    }

    static void drawSprite(int x, int y, int offX, int offY, int srcX, int srcY, int w, int h, int flags, int imageIndex, boolean flip) {
        try {
            int transform = 0;
            // Flag bit 1 mirrors, and bits 4, 8 and 16 request 90, 180 and 270 degree rotation,
            // checked in that order. The flip argument inverts the mirror and swaps 90 with 270.
            boolean flipped = (flags & 1) != 0;
            int drawW = w;
            Image image = images[imageIndex];
            if (flip) {
                flipped = !flipped;
            }
            if (flipped) {
                transform = 2;
            }
            int rotation;
            if ((rotation = (flags & 4) != 0 ? (flip ? 270 : 90) : (flags & 8) != 0 ? 180 : (flags & 16) != 0 ? (flip ? 90 : 270) : 0) != 0) {
                switch (rotation) {
                    case 90:
                        drawW = h;
                        // Values are Sprite transforms: mirrored 90 is 7 and plain 90 is 5. A
                        // quarter turn lays the height along x, so drawW becomes h for placement.
                        transform = transform == 2 ? 7 : 5;
                        break;
                    case 180:
                        transform = transform == 2 ? 1 : 3;
                        break;
                    case 270:
                        drawW = h;
                        transform = transform == 2 ? 4 : 6;
                        break;
                }
            }
            int drawX;
            if (flip) {
                // With flip, the offset is mirrored around x: x 100, offX 10 and drawW 20 give
                // drawX 70.
                drawX = x - (offX + drawW);
            } else {
                drawX = x + offX;
            }
            int drawY = y + offY;
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            // Untransformed frames use a clip and a shifted drawImage instead of drawRegion.
            if (transform == 0) {
                GameCanvas.graphics.clipRect(drawX, drawY, w, h);
                GameCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
            } else {
                GameCanvas.graphics.drawRegion(image, srcX, srcY, w, h, transform, drawX, drawY, 20);
            }
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            // Any exception, such as a null or out-of-range image, is dropped after restoring the
            // full clip.
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        }
    }
}
