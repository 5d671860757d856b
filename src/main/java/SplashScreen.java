/*
 * Plays a timed splash sequence, one frame per updateAndDraw call: a colored screen with the first
 * logo, then a white screen where stripes wipe two logos in and out, then a logo sheet drawn piece
 * by piece. Timer counts frames down, and at zero each state releases its images, loads the next
 * ones and moves on. The call returns true once, when the sequence ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private int state;
    private Image[] logoImages = new Image[6];
    private int timer = 0;
    /**
     * Source rectangles in the logo sheet as x, y, width, height; the first is the whole 177 by 63
     * sheet.
     */
    private int[] frameRects = {0, 0, 177, 63, 177, 14, 7, 10, 177, 26, 5, 8, 177, 26, 5, 8};
    /**
     * Draw positions as dx, dy pairs from (120, 150), one pair per rectangle in frameRects.
     */
    private int[] offsets = {-91, -63, -33, -59, -37, -58, -41, -58};

    public SplashScreen() {
        timer = 12;
        loadLogo(0);
        state = 0;
    }

    private void loadLogo(int index) {
        try {
            logoImages[index] = SpriteUtil.loadImage(new StringBuffer().append("/logo/sp").append(index).append(".png").toString());
        } catch (Exception e) {
        }
    }

    private void releaseLogos() {
        for (int i = 0; i < 6; i++) {
            if (logoImages[i] != null) {
                logoImages[i] = null;
            }
        }
    }

    protected final boolean updateAndDraw(Graphics graphics) {
        boolean finished = false;
        // Decrementing before drawing means a state given 12 draws 12 frames, the last with timer
        // 0.
        if (timer > 0) {
            timer = Math.max(0, timer - 1);
        }
        switch (state) {
            case 0:
                SpriteUtil.fillColorRect(graphics, 0, 0, 240, 320, 16748800);
                graphics.drawImage(logoImages[0], 120, 160, 3);
                if (timer == 0) {
                    releaseLogos();
                    timer = 12;
                    state = 2;
                }
                break;
            case 2:
                releaseLogos();
                loadLogo(3);
                loadLogo(4);
                timer = 24;
                state++;
                break;
            case 3:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(logoImages[4], 120, 170, 17);
                graphics.drawImage(logoImages[3], 120, 100, 17);
                for (int i = 0; i < 11; i++) {
                    // Timer 23 gives height 7, 16 down to 9 give 0, and 0 gives 8, so white bands
                    // every 8 pixels thin to reveal the logos, pause, then grow back over them.
                    graphics.fillRect(0, 100 + i * 8, 240, timer > 16 ? timer - 16 : timer > 8 ? 0 : 8 - timer);
                }
                if (timer == 0) {
                    releaseLogos();
                    loadLogo(5);
                    timer = 12;
                    state = 4;
                }
                break;
            case 4: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(120 + offsets[0], 150 + offsets[1], frameRects[2], frameRects[3]);
                graphics.drawImage(logoImages[5], 120 + offsets[0], 150 + offsets[1], 20);
                // This is (12 - timer) & 3: timer 11 gives count 2 and timer 9 gives 4, so one to
                // three extra pieces appear in a repeating cycle.
                int count = (12 - timer & 3) + 1;
                for (int j = 1; j < count; j++) {
                    graphics.setClip(120 + offsets[j * 2], 150 + offsets[j * 2 + 1], frameRects[j * 4 + 2], frameRects[j * 4 + 3]);
                    graphics.drawImage(logoImages[5], 120 + offsets[j * 2] - frameRects[j * 4], 150 + offsets[j * 2 + 1] - frameRects[j * 4 + 1], 20);
                }
                if (timer == 0) {
                    releaseLogos();
                    timer = 24;
                    state = 5;
                }
                break;
            }
            case 5:
                state++;
                releaseLogos();
                logoImages = null;
                finished = true;
                break;
        }
        return finished;
    }
}
