/*
 * Static drawing and resource helpers shared by the game. Images, text lines, short tables and
 * animations are read through one static stream that each loader sets, reads, closes and clears. A
 * wave transition keeps its state in static fields: startTransition resets them, and each
 * drawTransition call draws the image row by row and advances the phases until transitioning turns
 * false. Integer trigonometry uses a quarter-wave table scaled to 1024. Sprites, digits and hit
 * tests draw through GameCanvas state and assume a 240 by 320 screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

	private static DataInputStream stream;
	static Image[] images;
	static Image[] altImages;
	/**
	 * Must be allocated before loadAnimations stores into it.
	 */
	static Animation[] animations;
	private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}; // PNG signature
	private static byte[] pngTrailer = new byte[]{0x00, 0x00, 0x00, 0x00, 73, 69, 78, 68, -82, 66, 96, -126}; // IEND
	private static int startAmplitude; // Initial transition amplitude
	private static int amplitude;
	private static int waveLength;
	private static int transitionWidth = 0;
	private static int waveOffset;
	static boolean transitioning = false;
	private static int offsetX;
	private static int offsetY;
	// Sine of 0..90 degrees scaled to 0..255
	private static short[] waveTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 236, 238, 239, 241, 242,  243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254, 254, 254, 254, 255};

	static Image transitionImage = null;
	static int transitionPhase = 0; // 0: waving in, 1: waving out
	/**
	 * Counts calls spent at zero amplitude before waving out.
	 */
	private static int holdTimer = 0;
	/**
	 * Pixels of width removed per call while waving out.
	 */
	private static int speed;
	// Sine of 0..90 degrees scaled to 0..1024
	private static short[] sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    /**
     * A missing resource gives a wrapper around null, so the first read throws.
     */
    static DataInputStream openResource(String resPath) {
        return new DataInputStream("a".getClass().getResourceAsStream(resPath));
    }

    // Image resources are stored without the PNG signature and IEND chunk; both are restored here
    static Image loadImage(String resPath) {
        try {
            // The extension is dropped, so "x.png" opens resource "x"; a path with no dot makes
            // substring throw and lands in the catch.
            stream = openResource(resPath.substring(0, resPath.lastIndexOf('.')));
            byte[] pngData = null;
            if (stream != null) {
                // The first int is the full PNG length including the 8 signature and 12 trailer
                // bytes, so the body read is that length minus 20, e.g. 1000 reads 980 bytes.
                pngData = new byte[stream.readInt()];
                System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
                stream.readFully(pngData, pngHeader.length, pngData.length - (pngTrailer.length + pngHeader.length));
                System.arraycopy(pngTrailer, 0, pngData, pngData.length - pngTrailer.length, pngTrailer.length);
            }
            stream.close();
            stream = null;
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Exception e) {
            System.out.println("" + e.getMessage());
            stream = null;
            return null;
        }
    }

	/**
	 * Keeps only slots whose index appears in indices and nulls the rest; a null indices clears
	 * every slot. As the indices are signed bytes, only slots 0 to 127 can ever be kept.
	 */
	static void nullifyUnlisted(Object[] array, byte[] indices) {
		if(array == null) {
			return;
		}
		for(int j = 0; j < array.length; j++) {
			if (indices == null) {
				array[j] = null;
				continue;
			}
			int k = 0;
			while (k < indices.length && j != indices[k]) {
				k++;
			}
			if(k >= indices.length) {
				array[j] = null;
			}
		}
	}

	/**
	 * Anchor and rotation both 20 draw the plain image; any other pair goes through drawRegion
	 * with the mapped transform and the given anchor.
	 */
	static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int rotation) {
		int transform = 0;
		if (anchor == 20 && rotation == 20) {
			g.drawImage(img, x, y, 20);
		} else {
			// Rotation codes map to Sprite transforms: 0 mirror, 1 mirror with 180, 2 180, 3 270,
			// 4 90; any other code draws unrotated.
			switch(rotation) {
				case 0:
					transform = 2;
					break;
				case 1:
					transform = 1;
					break;
				case 2:
					transform = 3;
					break;
				case 3:
					transform = 6;
					break;
				case 4:
					transform = 5;
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}

	/**
	 * Resets all transition state and ignores a null image. Amplitude is the peak horizontal shift
	 * in pixels and period the wave length in rows; period must be nonzero, since drawTransition
	 * divides by it.
	 */
	static void startTransition(Image image, int width, int amplitude, int period, int unused, int offsetX, int offsetY, int holdTime, int speed) {
		if (image == null) {
			return;
		}
		GraphicsUtil.transitionImage = image;
		GraphicsUtil.transitionWidth = width;
		GraphicsUtil.amplitude = amplitude;
		GraphicsUtil.startAmplitude = amplitude;
		GraphicsUtil.waveLength = period;
		GraphicsUtil.waveOffset = 0;
		transitioning = true;
		GraphicsUtil.offsetX = offsetX;
		GraphicsUtil.offsetY = offsetY;
		GraphicsUtil.transitionPhase = 0;
		GraphicsUtil.holdTimer = holdTime;
		GraphicsUtil.speed = speed;
	}

	static void drawTransition(Graphics g) {
		if(transitioning && transitionImage != null) {
			int imageWidth = transitionImage.getWidth();
			// Centres the strip, as subtraction binds tighter than the shift: a 200-wide image
			// with width 100 gives srcX 50.
			int srcX = imageWidth - transitionWidth >> 1;
			int row = 0;
			// Each row is shifted horizontally along a sine wave
			while(row < transitionImage.getHeight()) {
				// Period 40, offset 0 and row 10 give 90 degrees; the next line folds negatives
				// into 0..359 before the quarter-wave lookup.
				int angleDegrees = (row - waveOffset) * 360 / waveLength;
				int sine = (angleDegrees = (angleDegrees % 360 + 360) % 360) < 90 ? waveTable[angleDegrees] : angleDegrees < 180 ? waveTable[180 - angleDegrees] : (angleDegrees < 270 ? -waveTable[angleDegrees - 180] : -waveTable[360 - angleDegrees]);
				// Each 1-pixel slice is shifted by sine*amplitude/256: peak sine 255 with
				// amplitude 16 shifts 15 pixels.
				g.drawRegion(transitionImage, srcX, row, transitionWidth, 1, 0, offsetX + srcX + (sine * amplitude >> 8), offsetY + row, 20);
				++row;
			}

			if (transitionPhase == 0) { // Phase 0: waving in
				waveOffset += 10;
				if (transitionWidth < transitionImage.getWidth()) {
					transitionWidth++;
				}
				amplitude = Math.max(0, amplitude - 1);
				if(amplitude == 0) {
					transitionWidth = transitionImage.getWidth();
					// The test reads the value before the decrement, so holdTime 0 switches on the
					// second call at zero amplitude.
					if (holdTimer-- < 0) {
						transitionPhase = 1;
					}
				}
			} else if (transitionPhase == 1) { // Phase 1: waving out
				// The wave runs backwards, the strip narrows by speed per call and amplitude
				// climbs toward half its start.
				waveOffset -= 10;
				transitionWidth -= speed;
				// Drawing happens before this update, so the call that ends the run still draws;
				// later calls draw nothing.
				if (transitionWidth < 0) {
					transitionImage = null;
					transitionPhase = 0;
					transitioning = false;
				}
				amplitude = Math.min(amplitude + 1, startAmplitude / 2);
			}
		}
	}

	/**
	 * These three helpers leave the Graphics color changed after the call.
	 */
	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * offsets maps each string index to its byte offset in the text; indexStart and indexEnd are
	 * both inclusive, and each line reopens the file.
	 */
	static String[] loadStrings(String filePath, int indexStart, int indexEnd, short[] offsets) {
		// Start 3 and end 5 give three strings, read from offsets 3, 4 and 5.
		String[] texts = new String[indexEnd - indexStart + 1];
		for(int j = 0; j < texts.length; j++) {
			texts[j] = readLine(filePath, offsets[j + indexStart]);
		}
		return texts;
	}
	
	// Always reads from the fixed text resource, whatever path is passed
	private static String readLine(String filePath, int offset) {
		filePath = "/p0_3";
		char ch;
		StringBuffer currentLine = new StringBuffer();
		try {
			stream = openResource(filePath);
			// Offsets count bytes; each char is then read as two bytes until a carriage return or
			// line feed, which is dropped.
			stream.skip(offset);
			while((ch = stream.readChar()) != '\r' && ch != '\n') {
				currentLine.append(ch);
			}
			stream.close();
			stream = null;
		} catch(Exception ignored) {
			// The last line ends at end of file, which lands here with the stream still open.
			try {
				stream.close();
			} catch(Exception closing) { }
		}
		return currentLine.toString();
	}

	/**
	 * Reads a row count, a column count, then rows*cols shorts row by row; a row count of zero or
	 * less returns null without reading the column count.
	 */
	static short[][] readShortMatrix(DataInputStream dis) throws IOException {
		short rows = dis.readShort();
		if (rows <= 0) {
			return null;
		}
		short cols = dis.readShort();
		short[][] matrix = new short[rows][cols];
		for (short i = 0; i < rows; i++) {
			for (short j = 0; j < cols; j++) {
				matrix[i][j] = dis.readShort();
			}
		}
		return matrix;
	}

	/**
	 * Each row has its own length prefix; a length of zero or less leaves that row null and reads
	 * nothing more for it.
	 */
	static short[][] readJaggedShorts(DataInputStream dis) throws IOException {
		short rows = dis.readShort();
		if (rows <= 0) {
			return null;
		}
		short[][] matrix = new short[rows][];
		for (short i = 0; i < rows; i++) {
			short cols = dis.readShort();
			if (cols <= 0) {
				matrix[i] = null;
			} else {
				short[] row = new short[cols];
				for (short j = 0; j < cols; j++) {
					row[j] = dis.readShort();
				}
				matrix[i] = row;
			}
		}
		return matrix;
	}

	// Draws digits from a horizontal strip image; index 10 in the strip is the minus sign
	static void drawNumber(Graphics g, Image img, int value, int x, int y, int width, int height, int unused) {
		// Glyphs sit back to back in the strip but one pixel apart on screen; digit d shows by
		// shifting the strip left by d*width under a one-glyph clip.
		int targetValue = Math.abs(value);
		int digitCount = String.valueOf(targetValue).length();
		int currentDigit = targetValue;
		for(int j = 0; j < digitCount; j++) {
			// divisor becomes 10 to the power digitCount-1-j: 472 draws 472/100=4, then 72/10=7,
			// then 2/1=2.
			int divisor = 1;
			for (int power = j; power < digitCount - 1; power++) {
				divisor *= 10;
			}
			g.setClip(x + j * (width + 1), y, width, height);
			g.drawImage(img, x + j * (width + 1) - (currentDigit / divisor) * width, y, 20);
			currentDigit %= divisor;
		}
		// The minus sign takes the slot left of x, so negative numbers extend past x.
		if(value < 0) {
			g.setClip(x - (width + 1), y, width, height);
			g.drawImage(img, x - (width + 1) - (width * 10), y, 20);
		}
		// Resets to the full screen, not to the clip in force before the call.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Right and bottom bounds are inclusive, so a w-wide rectangle accepts w+1 columns.
	 */
	static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

	/**
	 * Touching edges count as overlap, since every comparison is inclusive.
	 */
	static boolean rectsOverlap(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
		return aX <= bX + bW && aX + aW >= bX && aY <= bY + bH && aY + aH >= bY;
	}

	/**
	 * Passes when x-w..x+w crosses the 240-wide view and y-h..y crosses the view height, which
	 * leaves out the bottom 80 of the 320 rows.
	 */
	static boolean isOnScreen(int x, int y, int w, int h) {
		return x + w > GameCanvas.cameraX && x - w < GameCanvas.cameraX + 240 && 
				y > GameCanvas.cameraY && y - h < GameCanvas.cameraY + 320 - 80;
	}

    /**
     * Sine of whole degrees scaled by 1024, any sign: -30 folds to 330 and returns -sinTable[30] =
     * -512.
     */
    public static int sin(int angle) {
        if ((angle %= 360) < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return sinTable[angle];
        }
        if (angle < 180) {
            return sinTable[180 - angle];
        }
        return angle < 270 ? -sinTable[angle - 180] : -sinTable[360 - angle];
    }

    /**
     * Reads the same table 90 degrees shifted: 120 gives -sinTable[30] = -512.
     */
    public static int cos(int angle) {
        if ((angle %= 360) < 0) {
            angle += 360;
        }
        if (angle < 90) {
            return sinTable[90 - angle];
        }
        if (angle < 180) {
            return -sinTable[90 - (180 - angle)];
        }
        return angle < 270 ? -sinTable[90 - (angle - 180)] : sinTable[90 - (360 - angle)];
    }

    /**
     * On failure the error is printed and the slot keeps the new Animation as far as it loaded.
     */
    public static void loadAnimations(String resPath, int index) {
        try {
            stream = openResource(resPath);
            animations[index] = new Animation();
            animations[index].load(stream);
            stream.close();
            stream = null;
        } catch (Exception e) {
            System.out.println("error:loadAnimations");
            e.printStackTrace();
        }
    }

	/**
	 * Draws a source region through GameCanvas.graphics. Flag bit 1 mirrors, bits 4, 8 and 16 turn
	 * 90, 180 or 270 and are checked in that order; hFlip toggles the mirror, swaps 90 and 270,
	 * and places the sprite left of x.
	 */
	static void drawSprite(int x, int y, int offsetX, int offsetY, int srcX, int srcY, int srcWidth, int srcHeight, int flags, int imgIdx, boolean hFlip, boolean useImages) {
		try {
			int transform = 0;
			boolean flippedX2 = (flags & 1) != 0;
			int drawWidth = srcWidth;
			// A null altImages slot falls back to images.
			Image img = useImages ? images[imgIdx] : altImages[imgIdx];
			if (img == null) {
				img = images[imgIdx];
			}
			if(hFlip) {
				flippedX2 = !flippedX2;
			}
			if(flippedX2) {
				transform = 2;
			}
			int rotation = (flags & 4) != 0 ? (hFlip ? 270 : 90) : ((flags & 8) != 0 ? 180 : ((flags & 16) != 0 ? (hFlip ? 90 : 270) : 0));
			if(rotation != 0) {
				switch (rotation) {
					case 180:
						// Values are Sprite transforms: mirrored 180 gives 1, plain 180 gives 3.
						transform = transform == 2 ? 1 : 3;
						break;
					case 270:
						// Quarter turns swap sides, so the source height becomes the width used
						// for placement.
						drawWidth = srcHeight;
						transform = transform == 2 ? 4 : 6;
						break;
					case 90:
						drawWidth = srcHeight;
						transform = transform == 2 ? 7 : 5;
				}
			}
			// x 100, offsetX 10 and width 20 place a flipped sprite at 70 instead of 110.
			int pixelOffsetX = hFlip ? (x - (offsetX + drawWidth)) : x + offsetX;
			int pixelOffsetY = y + offsetY;
			GameCanvas.graphics.setClip(0, 0, 240, 320);
			if(transform == 0) {
				// Untransformed frames draw the whole image clipped to the target, shifted so the
				// source region lands there.
				GameCanvas.graphics.clipRect(pixelOffsetX, pixelOffsetY, srcWidth, srcHeight);
				GameCanvas.graphics.drawImage(img, pixelOffsetX - srcX, pixelOffsetY - srcY, 20);
			} else {
				GameCanvas.graphics.drawRegion(img, srcX, srcY, srcWidth, srcHeight, transform, pixelOffsetX, pixelOffsetY, 20);
			}
			GameCanvas.graphics.setClip(0, 0, 240, 320);
		} catch (Exception ignored) {
			GameCanvas.graphics.setClip(0, 0, 240, 320);
		}
	}
}
