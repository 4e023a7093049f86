/*
 * Shows a two-step splash screen. The first paint draws the logo loaded in the constructor. Then
 * run, on the thread MainMidlet starts, waits a second, loads the title and subtitle images and
 * repaints so paint draws them instead. After a second wait, run builds the GameScreen and sets
 * its state to 11.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen canvas.
 */
public final class SplashCanvas
extends FullCanvas
implements Runnable {

    public Thread thread;
    public MainMidlet midlet;
    public Image logo;
    public Image titleImage;
    public Image subtitleImage;
    public boolean firstPaint = true;

    public SplashCanvas(MainMidlet midlet) {
        this.midlet = midlet;

        try {
            this.logo = GameScreen.getImageByCode(0xE079);
        } catch (Exception exception) {
            System.out.println("logo image not found" + "\n" + exception);
        }
    }

    /**
     * Shows the splash images, then creates and starts the game screen.
     */
    public final void run() {

        try {
            // If an image load throws, the rest of this block is skipped, but the game screen
            // below is still created.
            Thread.currentThread().sleep(1000);
            this.titleImage = GameScreen.getImageByCode(0xDD76);
            this.subtitleImage = GameScreen.getImageByCode(0xDA2C);
            repaint();
            // serviceRepaints blocks until painting finishes, so the title images stay up for the
            // whole second of sleep that follows.
            serviceRepaints();
            Thread.currentThread().sleep(1000);
            repaint();
            serviceRepaints();
        } catch (Exception exception) {
        }

        this.midlet.mainScreen = new GameScreen(this.midlet);
        this.midlet.mainScreen.setState(11);
        System.gc();
    }

    /**
     *
     * @param graphics a <code>javax.microedition.lcdui.Graphics</code> value
     */
    public final void paint(Graphics graphics) {

        int x = getWidth()/2;
        int y = getHeight()/2;

        graphics.setColor(255,255,255);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Only the first paint shows the logo; every later paint shows the title and subtitle.
        if (this.firstPaint) {
	        if (this.logo != null) {
	            // A BOTTOM anchor at y + height/2 centres the logo: on a 208-high screen with a
	            // 40-high logo, its bottom is at 124 and its top at 84.
	            graphics.drawImage(
	                this.logo,
	                x, y + logo.getHeight()/2,
                    Graphics.BOTTOM | Graphics.HCENTER);
	        }
	        this.firstPaint = false;
	        return;
	    }

        // The title ends 10 pixels above the centre and the subtitle starts 10 below it, which
        // leaves a 20-pixel gap.
        if (this.titleImage != null) {
            graphics.drawImage(
                this.titleImage,
                x, y - 10,
                Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (this.subtitleImage != null) {
            graphics.drawImage(
                this.subtitleImage,
                x, y + 10,
                Graphics.TOP | Graphics.HCENTER);
        }
    }
}
