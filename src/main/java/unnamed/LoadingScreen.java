/*
 * Shows loading progress while a FrameTimer loader runs, with a score panel or title art behind
 * the bar depending on stage. start stores the loader, zeroes progress and pushes the screen;
 * dispatch then routes canvas events to loadImages, update, paint, handleKey and releaseImages.
 * update stores the percentage the loader returns, and paint scales the bar to it. stage and
 * active, set when the screen is entered, choose what paint draws and whether the screen pops
 * itself at 100.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.MobileListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Progress screen shown while a loader runs.
 */
public final class LoadingScreen implements MobileListener {

    /**
     * 3 draws the title and overlay images, 1 the hole view with the score panel, and any other
     * value the laid-out text 119.
     */
    public int stage;

    /**
     * While false, update pops the screen as soon as progress reaches 100; while true the screen
     * stays up after loading ends.
     */
    public boolean active;

    public final boolean dispatch(MIDlet activity, int eventType, int arg1, Object arg2) {
        Mobile app = (Mobile) activity;
        switch (eventType) {
            case 65535: this.update(app); return true;
            case 65533: return true;
            // Without a score screen stage falls back to 0; with one, arg1 values 18 to 21 set
            // stage and active, and any other value leaves both unchanged. Either way the result
            // is whether every asset is loaded.
            case 65531:
                if (app.scoreScreen == null) {
                    this.stage = 0;
                } else {
                    switch (arg1) {
                        case 18:
                            // Stage 1 is the only stage that paints the score panel, so the panel
                            // is prepared here.
                            app.scoreScreen.initPanel(app);
                            this.stage = 1;
                            this.active = true;
                            break;
                        case 21:
                            this.stage = 2;
                            this.active = false;
                            break;
                        case 20:
                            this.stage = 0;
                            this.active = false;
                            break;
                        case 19:
                            this.stage = 3;
                            this.active = true;
                            break;
                        default: break;
                    }
                }
                return this.loadImages();
            case 65530: this.paint(app, (Graphics) arg2); return true;
            case 257: return this.handleKey(app, arg1);
            case 65534: return true;
            case 65532: this.releaseImages(); return true;
            // Clears active, so a loader already at 100 pops the screen on the next update; this
            // event still returns false.
            case 28674: this.active = false; break;
            default: break;
        }
        return false;
    }

    // --- Instance Methods ---

    private boolean handleKey(Mobile app, int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // Confirm keys act only once loading is complete; earlier presses are dropped.
                if (this.progress == 100) {
                    app.pendingAction = -6;
                }
                break;
            case -4:
            case 54: // '6'
                if (this.stage == 1) app.scoreScreen.scrollRight();
                break;
            case -3:
            case 52: // '4'
                if (this.stage == 1) app.scoreScreen.scrollLeft();
                break;
            case -2:
            case 56: // '8'
                if (this.stage == 1) app.scoreScreen.scrollDown();
                break;
            case -1:
            case 50: // '2'
                if (this.stage == 1) app.scoreScreen.scrollUp();
                break;
            case 10000:
                // Cancelling is allowed only before completion; handleKey returns false for every
                // key.
                if (this.progress != 100) {
                    this.loader.cancelLoading();
                    app.canvas.goBack();
                }
                break;
        }
        return false;
    }

    private void paint(Mobile app, Graphics g) {
        // Painting is skipped until loadImages has filled these assets, and again after
        // releaseImages clears them.
        if (this.font == null || this.progressImage == null || this.menuImage == null || this.logoImage == null || this.ball == null || this.titleImage == null) return;

        int width = app.canvas.getWidth();
        int height = app.canvas.getHeight();
        // Integer scaling of the bar image width: barWidth 120 at progress 37 gives 4440 / 100 =
        // 44 pixels, and only those first columns of menuImage are copied.
        int filledW = this.barWidth * this.progress / 100;
        int oldColor = g.getColor();

        g.setColor(0x000000);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);

        if (this.stage == 3) {
            HoleScreen.drawImageClipped(this.titleImage, g, (width - this.titleImage.getWidth()) >> 1, (height - this.titleImage.getHeight()) >> 1);
            // The overlay sits 10 pixels right of and 45 below the centered title's top-left
            // corner.
            HoleScreen.drawImageClipped(this.overlayImage, g, ((width - this.titleImage.getWidth()) >> 1) + 10, ((height - this.titleImage.getHeight()) >> 1) + 45);
        } else if (this.stage == 1) {
            app.holeView.renderer.paint(g);
            app.scoreScreen.drawPanel(app, g, true);
        } else {
            this.font.setSize(width, height);
            this.font.setLayoutMode((byte) 1);
            this.font.layoutText(IndexedResources.getText(119));
            this.font.paint(g, 0, 0, 0, 34);
        }

        // The bar images rest with their bottoms one pixel above a band font.clipHeight tall at
        // the bottom edge.
        int progressHeightOffset = height - this.font.clipHeight;
        
        // Progress bar
        HoleScreen.drawClippedImage(this.menuImage, g, 0, progressHeightOffset - 1 - this.menuImage.getHeight(), filledW, this.menuImage.getHeight(), 0, 0);
        // The logo is pinned to the right edge, and the ball sprite is drawn at x = filledW so it
        // rides the growing end of the bar.
        HoleScreen.drawImageClipped(this.logoImage, g, width - this.logoImage.getWidth(), progressHeightOffset - 1 - this.logoImage.getHeight());
        this.ball.drawFrame(g, filledW, progressHeightOffset - 1 - this.ball.height, 0);
        
        app.drawStatusBar(g, IndexedResources.getText(this.progress == 100 ? 114 : 119), null);
        
        g.setColor(oldColor);
    }

    private void update(Mobile app) {
        if (this.progress != 100) {
            // The loader is asked to advance with 100 on each call and its return becomes
            // progress; once it reports 100 it is no longer called.
            this.progress = this.loader.advanceLoading(100L);
        }

        if (this.progress == 100 && !this.active) {
            app.canvas.goBack();
        }
    }

    /**
     * Must run before update or key events reach the screen, since both use the stored loader.
     */
    public final void start(FrameTimer ft, int justTime) {
        Mobile app = Mobile.getInstance();
        this.loader = ft;
        this.progress = 0;
        app.canvas.pushScreenAt(this, justTime);
    }

    private boolean loadImages() {
        // barWidth stays 0 unless every asset loads, so a partial load shows no fill. Assets
        // already held are kept, so a later call loads only the missing ones; the first failure
        // returns false.
        this.barWidth = 0;
        if (this.font == null) {
            this.font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
            if (this.font == null) return false;
        }
        if (this.ball == null) {
            this.ball = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball.spr");
            if (this.ball == null) return false;
        }
        if (this.menuImage == null) {
            this.menuImage = IndexedResources.getInstance().createImage(38);
            if (this.menuImage == null) return false;
        }
        if (this.logoImage == null) {
            this.logoImage = IndexedResources.getInstance().createImage(28);
            if (this.logoImage == null) return false;
        }
        if (this.progressImage == null) {
            this.progressImage = IndexedResources.getInstance().createImage(37);
            if (this.progressImage == null) return false;
        }
        if (this.titleImage == null) {
            this.titleImage = IndexedResources.getInstance().createImage(30);
            if (this.titleImage == null) return false;
        }
        if (this.overlayImage == null) {
            this.overlayImage = IndexedResources.getInstance().createImage(26);
            if (this.overlayImage == null) return false;
        }
        this.barWidth = this.menuImage.getWidth();
        return true;
    }

    private void releaseImages() {
        // Font and sprite are handed back to ResourceManager; the images are only dropped, and
        // paint does nothing until loadImages runs again.
        ResourceManager.release(this.font);
        ResourceManager.release(this.ball);
        this.font = null;
        this.ball = null;
        this.menuImage = null;
        this.logoImage = null;
        this.progressImage = null;
        this.titleImage = null;
        this.overlayImage = null;
        System.gc();
    }

    private FrameTimer loader;

    private Image menuImage;

    private Image logoImage;

    private Image titleImage;

    private Sprite ball;

    private TextRenderer font;

    private Image overlayImage;

    private Image progressImage;

    private int progress;

    private int barWidth;
}
