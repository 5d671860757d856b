/*
 * Checks the loaders of SpriteUtil and GraphicsUtil by writing data files under
 * target/test-classes, where the runner's class loader reads resources, and then loading them
 * back. Small helpers build each layout the loaders read: stripped PNGs with a length prefix,
 * archives with an offset table, and streams of shorts. Each test writes its files before it calls
 * a loader, so that order must hold. Several tests run the SpriteUtil and GraphicsUtil variants on
 * the same input and expect the same result.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The loaders, on data that each test writes in the layouts they read, where the emulator's
 * class loader finds it.
 */
@RunWith(MIDletRunner.class)
public final class LoadingTest {

    /**
     * The resource path's leading slash joins straight onto the directory, so "/ani/a1" lands at
     * target/test-classes/ani/a1; the parent directories are made first because the paths are
     * nested.
     */
    private static void write(String path, byte[] data) throws IOException {
        File file = new File("target/test-classes" + path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes a whole PNG: an 8-byte signature, the chunks, and a 12-byte IEND chunk at
        // the end.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A w x h image as the game stores it: the PNG's length, then the PNG without its signature
     * and IEND chunk.
     */
    private static byte[] stripped(int w, int h) throws IOException {
        byte[] png = png(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(png.length);
        // Skips the 8-byte signature and drops the 12-byte IEND, so 20 bytes fewer than the PNG
        // are written, while the prefix above still holds the full PNG's length.
        out.write(png, 8, png.length - 20);
        return bytes.toByteArray();
    }

    /**
     * An archive: the entry count, each entry's offset from the end of that table, then the
     * entries, each after an int that the loaders skip.
     */
    private static byte[] archive(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        // Offsets count from the end of the table, and each entry takes 4 bytes for its skipped
        // int plus its own length, so entries of 10 and 20 bytes get offsets 0 and 14.
        for (int i = 0, offset = 0; i < entries.length; offset += 4 + entries[i++].length) {
            out.writeInt(offset);
        }
        for (int i = 0; i < entries.length; i++) {
            // The int before each entry is written as zero.
            out.writeInt(0);
            out.write(entries[i]);
        }
        return bytes.toByteArray();
    }

    private static DataInputStream shorts(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            // writeShort keeps only the low 16 bits of each int.
            out.writeShort(values[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void assertSize(int w, int h, Image image) {
        // Comparing "wxh" strings makes a failure show both sizes at once.
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void imagesComeFromTheArchiveThatTheirNameRoutesTo() throws Exception {
        byte[] twoEntries = archive(new byte[][] {stripped(2, 3), stripped(4, 5)});
        write("/item/itm.dat", twoEntries);
        write("/ani/ani.dat", twoEntries);
        write("/t/t.dat", twoEntries);
        write("/ani/a1", stripped(6, 7));
        write("/plain", stripped(8, 9));
        // itm1 picks index 1 of itm.dat, the 4x5 entry.
        assertSize(4, 5, SpriteUtil.loadImage("/item/itm1.png"));
        // a3 is second in the list of animation images; a1 is a plain file.
        assertSize(4, 5, SpriteUtil.loadImage("/ani/a3.png"));
        assertSize(6, 7, SpriteUtil.loadImage("/ani/a1.png"));
        // t0 picks index 0 of t.dat, the 2x3 entry.
        assertSize(2, 3, SpriteUtil.loadImage("/t/t0.png"));
        assertSize(184, 63, SpriteUtil.loadImage("/logo/sp5.png"));
        assertSize(8, 9, SpriteUtil.loadImage("/plain.png"));
        assertSize(8, 9, GraphicsUtil.loadImage("/plain.png"));
        // Past the archive's count, missing from a list, or no file at all.
        assertNull(SpriteUtil.loadImage("/item/itm2.png"));
        assertNull(SpriteUtil.loadImage("/item/itm26.png"));
        assertNull(SpriteUtil.loadImage("/ani/a32.png"));
        assertNull(GraphicsUtil.loadImage("/missing.png"));
    }

    @Test
    public void paletteImageTakesThePaletteFilesColours() throws Exception {
        byte[] red = {(byte) 255, 0, 0};
        // A one-entry palette of red makes every pixel of the 2x2 image index 0, so after the
        // palette swap every pixel should read blue.
        IndexColorModel onlyRed = new IndexColorModel(1, 1, new byte[] {red[0]}, new byte[] {red[1]}, new byte[] {red[2]});
        byte[] png = png(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, onlyRed));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Four zero bytes sit where stripped() puts the PNG's length, before the PNG without its
        // signature and IEND.
        image.write(new byte[4]);
        image.write(png, 8, png.length - 20);
        write("/pal/image", image.toByteArray());
        // The new PLTE data, then its CRC.
        byte[] blue = {0, 0, (byte) 255};
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers the chunk type and its data, so "PLTE" goes in before the
        // colour bytes.
        crc.update("PLTE".getBytes());
        crc.update(blue);
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        // The palette file holds the new PLTE data and then its 4-byte CRC.
        palette.write(blue);
        new DataOutputStream(palette).writeInt((int) crc.getValue());
        write("/pal/blue", palette.toByteArray());
        int[] rgb = new int[1];
        // Reads pixel (1, 1) of the loaded 2x2 image.
        SpriteUtil.loadPaletteImage("/pal/image", "/pal/blue").getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void stringsAreTheLinesAtTheGivenOffsets() throws Exception {
        // In UTF-16BE each char takes 2 bytes, so "ab\n" is 6 bytes and "cd\r\n" 8 more, which
        // puts the offsets 0, 6 and 14 at the starts of "ab", "cd" and "ef".
        write("/p0_3", "ab\ncd\r\nef".getBytes("UTF-16BE"));
        short[] offsets = {0, 6, 14};
        String[] lines = {"cd", "ef"};
        assertArrayEquals(lines, SpriteUtil.loadStrings("/any", 1, 2, offsets));
        assertArrayEquals(lines, GraphicsUtil.loadStrings("/any", 1, 2, offsets));
    }

    @Test
    public void tablesReadRowByRowAndEmptyCountsGiveNull() throws Exception {
        // Two rows, then two columns, then the four values row by row.
        int[] matrix = {2, 2, 1, 2, 3, 4};
        short[][] expected = {{1, 2}, {3, 4}};
        assertArrayEquals(expected, SpriteUtil.readShortMatrix(shorts(matrix)));
        assertArrayEquals(expected, GraphicsUtil.readShortMatrix(shorts(matrix)));
        // The row count, then each row's length and its values; a row length of 0 gives a null
        // row.
        int[] jagged = {2, 0, 2, 5, 6};
        short[][] rows = {null, {5, 6}};
        assertArrayEquals(rows, SpriteUtil.readJaggedShortMatrix(shorts(jagged)));
        assertArrayEquals(rows, GraphicsUtil.readJaggedShorts(shorts(jagged)));
        int[] none = {0};
        assertNull(SpriteUtil.readShortMatrix(shorts(none)));
        assertNull(GraphicsUtil.readShortMatrix(shorts(none)));
        assertNull(SpriteUtil.readJaggedShortMatrix(shorts(none)));
        assertNull(GraphicsUtil.readJaggedShorts(shorts(none)));
    }

    @Test
    public void animationsHoldWhatTheFileHolds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One frame, one part with one piece, one node and no markers or slots, then one list of
        // two frames.
        int[] values = {1, 10, 11, 12, 13, 14, 1, 1, 20, 21, 22, 23, 1, 30, 31, 32, 33, 0, 0, 1};
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
        // The flag that Animation.load reads and discards between the list count, the final 1
        // above, and the lists.
        out.writeBoolean(true);
        out.writeShort(2);
        out.writeShort(7);
        out.writeShort(8);
        byte[] file = bytes.toByteArray();
        write("/anim", file);
        write("/anims", archive(new byte[][] {file}));
        SpriteUtil.animations = new Animation[3];
        GraphicsUtil.animations = new Animation[1];
        SpriteUtil.loadAnimation("/anim", 0);
        SpriteUtil.loadAnimationAt("/anims", 1, 0);
        Animation kept = new Animation();
        SpriteUtil.animations[2] = kept;
        // Index 1 of a one-entry archive: slot 2 must keep the object already there.
        SpriteUtil.loadAnimationAt("/anims", 2, 1);
        assertSame(kept, SpriteUtil.animations[2]);
        GraphicsUtil.loadAnimations("/anim", 0);
        Animation[] loaded = {SpriteUtil.animations[0], SpriteUtil.animations[1], GraphicsUtil.animations[0]};
        for (int i = 0; i < loaded.length; i++) {
            assertArrayEquals(new short[] {10, 11, 12, 13, 14}, loaded[i].frameData);
            assertArrayEquals(new short[][] {{20, 21, 22, 23}}, loaded[i].parts);
            assertArrayEquals(new short[][] {{30, 31, 32, 33}}, loaded[i].nodes);
            // Empty marker and slot lists load as one-element arrays, not as empty ones.
            assertArrayEquals(new short[][] {{0}}, loaded[i].markers);
            assertArrayEquals(new short[][] {{0}}, loaded[i].slots);
            assertArrayEquals(new short[][] {{7, 8}}, loaded[i].lists);
        }
    }

    @Test
    public void unlistedSlotsAreCleared() {
        Object[] items = {"a", "b", "c"};
        // The bytes name the indexes to keep: {2, 0} keeps "a" and "c" and clears "b".
        SpriteUtil.clearUnmarked(items, new byte[] {2, 0});
        assertArrayEquals(new Object[] {"a", null, "c"}, items);
        GraphicsUtil.nullifyUnlisted(items, new byte[] {0});
        assertArrayEquals(new Object[] {"a", null, null}, items);
        // A null list clears every slot.
        SpriteUtil.clearUnmarked(items, null);
        assertArrayEquals(new Object[3], items);
        // One slot is refilled so that GraphicsUtil's null case has something to clear.
        items[1] = "b";
        GraphicsUtil.nullifyUnlisted(items, null);
        assertArrayEquals(new Object[3], items);
    }
}
