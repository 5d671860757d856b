import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The drawing helpers draw on GameCanvas.graphics, here the Graphics of a small image whose
 * pixels are read back; and the geometry they rest on.
 */
@RunWith(MIDletRunner.class)
public final class DrawingTest {

    private static final int A = 0xFF0000, B = 0x00FF00, C = 0x0000FF, D = 0xFFFF00;
    private static final int X = 0xFF00FF, WHITE = 0xFFFFFF;

    private Image screen;
    private Graphics g;
    /**
     * A sprite sheet: A B over C D, and a column of X beside them.
     */
    private Image sheet = Image.createRGBImage(new int[] {A, B, X, C, D, X}, 3, 2, false);

    @Before
    public void clear() {
        screen = Image.createImage(12, 12);
        g = GameCanvas.graphics = screen.getGraphics();
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void spritesCutTheirRectangleAndMirrorAndTurnItAsFlagged() {
        SpriteUtil.images = GraphicsUtil.images = new Image[] {sheet};
        GraphicsUtil.altImages = new Image[1];
        SpriteUtil.drawSprite(1, 1, 0, 0, 0, 0, 2, 2, 0, 0, false);
        assertEquals(A, pixel(1, 1));
        assertEquals(D, pixel(2, 2));
        assertEquals(WHITE, pixel(3, 1));
        // Bit 0 mirrors; with flip, x is the right edge, offX + width to the right of the sprite.
        SpriteUtil.drawSprite(5, 1, 0, 0, 0, 0, 2, 2, 1, 0, false);
        assertEquals(B, pixel(5, 1));
        SpriteUtil.drawSprite(11, 1, 1, 0, 0, 0, 2, 2, 0, 0, true);
        assertEquals(B, pixel(8, 1));
        // Bit 2 turns 90 degrees clockwise, bit 3 180; the missing alternate image falls back.
        SpriteUtil.drawSprite(1, 5, 0, 0, 0, 0, 2, 2, 4, 0, false);
        assertEquals(C, pixel(1, 5));
        GraphicsUtil.drawSprite(5, 5, 0, 1, 0, 0, 2, 2, 8, 0, false, false);
        assertEquals(D, pixel(5, 6));
        GraphicsUtil.drawSprite(11, 5, 1, 0, 0, 0, 2, 2, 0, 0, true, true);
        assertEquals(B, pixel(8, 5));
    }

    @Test
    public void transformCodesMapToSpriteTransforms() {
        Image square = Image.createRGBImage(new int[] {A, B, C, D}, 2, 2, false);
        SpriteUtil.drawTransformedImage(g, square, 0, 0, 20, 20);
        SpriteUtil.drawTransformedImage(g, square, 3, 0, 20, 0);
        SpriteUtil.drawTransformedImage(g, square, 6, 0, 20, 3);
        GraphicsUtil.drawTransformed(g, square, 0, 3, 20, 2);
        GraphicsUtil.drawTransformed(g, square, 3, 3, 20, 4);
        GraphicsUtil.drawTransformed(g, square, 6, 3, 20, 7);
        assertEquals(A, pixel(0, 0));
        assertEquals(B, pixel(3, 0));
        assertEquals(B, pixel(6, 0));
        assertEquals(D, pixel(0, 3));
        assertEquals(C, pixel(3, 3));
        assertEquals(A, pixel(6, 3));
    }

    @Test
    public void numbersAreCutFromTheDigitStrip() {
        int[] glyphs = new int[11];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = i * 0x111111;
        }
        Image strip = Image.createRGBImage(glyphs, 11, 1, false);
        SpriteUtil.drawNumber(g, strip, -305, 2, 0, 1, 1, 0);
        GraphicsUtil.drawNumber(g, strip, -47, 2, 2, 1, 1, 0);
        int[] expected = {glyphs[10], WHITE, glyphs[3], WHITE, glyphs[0], WHITE, glyphs[5], WHITE};
        for (int x = 0; x < expected.length; x++) {
            assertEquals(expected[x], pixel(x, 0));
        }
        assertEquals(glyphs[10], pixel(0, 2));
        assertEquals(glyphs[4], pixel(2, 2));
        assertEquals(glyphs[7], pixel(4, 2));
    }

    @Test
    public void rectangleAndTextHelpersDrawInTheirColour() {
        SpriteUtil.fillColorRect(g, 0, 0, 2, 2, A);
        GraphicsUtil.fillRect(g, 3, 0, 2, 2, B);
        SpriteUtil.drawColorRect(g, 0, 3, 2, 2, C);
        GraphicsUtil.drawRect(g, 4, 3, 2, 2, D);
        assertEquals(A, pixel(1, 1));
        assertEquals(B, pixel(4, 1));
        assertEquals(C, pixel(0, 3));
        assertEquals(WHITE, pixel(1, 4));
        assertEquals(D, pixel(6, 5));
        SpriteUtil.drawColorText(g, "M", 0, 6, 20, X);
        GraphicsUtil.drawString(g, "M", 6, 6, 20, A);
        int[] rgb = new int[72];
        screen.getRGB(rgb, 0, 12, 0, 6, 12, 6);
        boolean[] seen = new boolean[2];
        for (int i = 0; i < rgb.length; i++) {
            seen[0] |= (rgb[i] & 0xFFFFFF) == X && i % 12 < 6;
            seen[1] |= (rgb[i] & 0xFFFFFF) == A && i % 12 >= 6;
        }
        assertTrue(seen[0] && seen[1]);
    }

    private void frame() {
        clear();
        GraphicsUtil.drawTransition(g);
    }

    @Test
    public void waveTransitionSettlesHoldsAndNarrowsOut() {
        // Amplitude 2, a wave every 4 rows, a hold of 1 and a speed of 1.
        GraphicsUtil.startTransition(sheet, 3, 2, 4, 0, 0, 0, 1, 1);
        frame();
        // Row 1 is a quarter wave down: 255 times 2, shifted right by 8, moves it 1 pixel.
        assertEquals(A, pixel(0, 0));
        assertEquals(WHITE, pixel(0, 1));
        assertEquals(C, pixel(1, 1));
        frame();
        // The wave has scrolled 10 rows, so row 1 sits at -810 degrees, that is 270: at amplitude
        // 1 it moves 1 pixel left.
        assertEquals(D, pixel(0, 1));
        frame();
        // The amplitude has fallen by one a frame to zero, so the rows are in line.
        assertEquals(C, pixel(0, 1));
        frame();
        frame();
        // After the hold the image narrows by the speed each frame, about its middle.
        frame();
        frame();
        assertEquals(WHITE, pixel(0, 0));
        assertEquals(B, pixel(1, 0));
        assertEquals(WHITE, pixel(2, 0));
        assertTrue(GraphicsUtil.transitioning);
        frame();
        assertFalse(GraphicsUtil.transitioning);
        assertNull(GraphicsUtil.transitionImage);
    }

    @Test
    public void pointsAndRectanglesCountTheirEdges() {
        // Against the rectangle 0, 0, 10, 10: corners and edges are in, a pixel past them is out.
        int[][] points = {{10, 10}, {0, 0}, {11, 5}, {5, -1}};
        int[][] rects = {{10, 10, 5, 5}, {-5, -5, 5, 5}, {11, 0, 5, 5}, {0, 11, 5, 5}};
        boolean[] in = {true, true, false, false};
        for (int i = 0; i < in.length; i++) {
            int[] p = points[i];
            int[] r = rects[i];
            assertEquals(in[i], SpriteUtil.isPointInRect(p[0], p[1], 0, 0, 10, 10));
            assertEquals(in[i], GraphicsUtil.pointInRect(p[0], p[1], 0, 0, 10, 10));
            assertEquals(in[i], SpriteUtil.rectsOverlap(0, 0, 10, 10, r[0], r[1], r[2], r[3]));
            assertEquals(in[i], GraphicsUtil.rectsOverlap(0, 0, 10, 10, r[0], r[1], r[2], r[3]));
        }
    }

    @Test
    public void onScreenFollowsTheCamera() {
        GameCanvas.cameraX = 100;
        GameCanvas.cameraY = 50;
        // x, y (the bottom edge), w, h: in, and in or just out at the right, the camera's top,
        // the bottom of its 240 px band and the camera's left.
        int[][] boxes = {{100, 60, 10, 10}, {300, 60, 10, 10}, {350, 60, 10, 10}, {100, 51, 10, 10},
            {100, 50, 10, 10}, {100, 280, 10, 10}, {100, 300, 10, 10}, {91, 60, 10, 10}, {90, 60, 10, 10}};
        boolean[] shown = {true, true, false, true, false, true, false, true, false};
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            assertEquals(shown[i], SpriteUtil.isOnScreen(b[0], b[1], b[2], b[3]));
            assertEquals(shown[i], GraphicsUtil.isOnScreen(b[0], b[1], b[2], b[3]));
        }
    }

    @Test
    public void sinAndCosTakeDegreesOfEitherSign() {
        int[] degrees = {30, 150, 210, -30, -390, 90, 0, 120, -60, 300};
        int[] sines = {512, 512, -512, -512, -512, 1024, 0, 887, -887, -887};
        int[] cosines = {887, -887, -887, 887, 887, 0, 1024, -512, 512, 512};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(sines[i], SpriteUtil.sin(degrees[i]));
            assertEquals(sines[i], GraphicsUtil.sin(degrees[i]));
            assertEquals(cosines[i], SpriteUtil.cos(degrees[i]));
            assertEquals(cosines[i], GraphicsUtil.cos(degrees[i]));
        }
    }
}
