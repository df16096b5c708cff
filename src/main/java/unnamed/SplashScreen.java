/*
 * Runs the first screens after launch as one phase machine driven by dispatch. init opens on the
 * option list when gameData.language is 0 and on the sound prompt otherwise; confirming a list row
 * stores it as the language, saves, rebuilds the string table and shows the prompt. Answering the
 * prompt records the sound setting and loads image 0. After that, update adds each frame delta to
 * elapsedTime and steps through phases 2, 4 and 3 before popping the screen, and each image is
 * released before the next is created.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.MobileListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Startup sequence: option menu, sound prompt, then three full-screen images.
 */
public final class SplashScreen implements MobileListener {

    // Time each image phase lasts; set to 1 when SKIP_SPLASH is present
    private static int splashDuration = 3200;

    // --- Assets & Resources ---
    private int screenWidth;
    /**
     * Captured once in init; paint, drawLogo and fillBackground use these values, not the canvas's
     * live size.
     */
    private int screenHeight;

    // State
    private int elapsedTime;
    private byte phase; // 0=menu, 1=sound prompt, 2-4=full-screen images

    private Image logoImage;
    private Image loadingImage;
    private Image nextImage;

    private Image menuImage; // menu cursor

    // Menu state
    private TextRenderer font; // Font resource

    private int selectedIndex = 0;

    // --- MobileListener entry point ---
    public final boolean dispatch(MIDlet activity, int eventType, int arg1, Object arg2) {
        switch (eventType) {
            case 65535: this.update((Mobile) activity);        return true;
            case 65533:                                    return true;
            case 65531: return this.init((Mobile) activity);
            case 65530: this.paint((Mobile) activity, (Graphics) arg2); return true;
            case 257:   return this.handleKey((Mobile) activity, arg1);
            case 65534: return true;
            case 65532: this.releaseImages();               return true;
            default: return false;
        }
    }

    private boolean init(Mobile app) {
        // Check for "SKIP_SPLASH" attribute
        if (app.getAppProperty("SKIP_SPLASH") != null) {
            // splashDuration is static, so the shortened time also holds for later instances; with
            // 1, each image phase ends on the first update whose elapsedTime exceeds 1.
            splashDuration = 1; // Fast skip
        }

        // Screen dimensions from the canvas
        this.screenWidth = app.canvas.getWidth();
        this.screenHeight = app.canvas.getHeight();
        
        // Load/Ensure Font
        if (this.font == null) {
            // The font is loaded once and reused; setSize runs on every init so the layout follows
            // the current screen size.
            this.font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
        }

        // Initialize Menu Resources
        if (this.menuImage == null) {
            this.menuImage = IndexedResources.getInstance().createImage(38);
        }

        // Update text layout with new screen dimensions
        this.font.setSize(this.screenWidth, this.screenHeight);

        // No option chosen yet: show the menu
        if (app.gameData.language == 0) {
            this.phase = 0; // MENU
        } else { 
            this.phase = 1; // Sound prompt
            // Laid out here because phase 1 paint only draws the stored layout.
            this.font.layoutText(IndexedResources.getText(125));
        }
        return true;
    }
    
    private boolean handleKey(Mobile app, int keyCode) {
        if (this.phase == 1) {
            // Sound prompt
            switch (keyCode) {
                case -6:
                case -5:
                case 53:
                    app.gameData.soundOn = 1; // Turn Sound ON
                    SoundManager.enableSound();
                    break;
                case -7:
                    app.gameData.soundOn = 0; // Turn Sound OFF (0)
                    ResourceManager.getStorage().disableSound();
                    break;
                default:
                    return true;
            }

            // Proceed to first image
            this.logoImage = IndexedResources.getInstance().createImage(0);
            this.phase = 2;
        } else if (this.phase == 0) { // MENU
            // Menu Navigation
            // Handle Input
            if (keyCode == -6 
                || keyCode == -5 
                || keyCode == 53) {
                // Save selection
                app.gameData.language = (byte)(this.selectedIndex + 1);

                app.gameData.saveSave();
                // The string table is rebuilt before text 125 is laid out, so the prompt is read
                // from the rebuilt table.
                app.initStringTable();
                
                // Advance to Sound Check
                this.font.layoutText(IndexedResources.getText(125));
                this.phase = 1; // Sound prompt
                
            } else if (keyCode == -1) {
                // Up and down wrap: -1 on row 0 goes to 4 and -2 on row 4 goes to 0; other keys on
                // the list do nothing.
                this.selectedIndex--;
                if (this.selectedIndex < 0)
                    this.selectedIndex = 4;
            } else if (keyCode == -2) {
                this.selectedIndex++;
                if (this.selectedIndex > 4)
                    this.selectedIndex = 0;
            }
        }
        return true;
    }

    private void paint(Mobile app, Graphics g) {
        switch (this.phase) {
            case 0: // MENU
                // Layout Text
                int startY = (this.screenHeight - 5 * (this.font.clipHeight << 1)) >> 1;
                // The cursor sits one font line plus 2 pixels below its row's top; row 2 in that
                // example gives 2 * 32 + 80 + 16 + 2 = 162.
                int cursorY = (this.selectedIndex * (this.font.clipHeight << 1)) + startY + this.font.clipHeight + 2;

                fillBackground(g, 0x000000);
                
                // Draw Lines
                this.font.drawText(g, IndexedResources.getText(97), 0, startY, 0, 2);
                startY += this.font.clipHeight << 1;
                
                this.font.drawText(g, IndexedResources.getText(98), 0, startY, 0, 2);
                startY += this.font.clipHeight << 1;

                this.font.drawText(g, IndexedResources.getText(101), 0, startY, 0, 2);
                startY += this.font.clipHeight << 1;

                this.font.drawText(g, IndexedResources.getText(99), 0, startY, 0, 2);
                startY += this.font.clipHeight << 1;
                
                this.font.drawText(g, IndexedResources.getText(100), 0, startY, 0, 2);

                // Instruction at Bottom
                this.font.drawText(g, IndexedResources.getText(104), 0, this.screenHeight - this.font.clipHeight - 2, 0, 
                        1);
                
                // Draw Cursor
                HoleScreen.drawImageClipped(this.menuImage, g,  0, cursorY );
                break;
            case 1: // SOUND PROMPT
                fillBackground(g, 0x000000);
                
                // Paints the layout made from text 125; texts 123 and 124 share the bottom row and
                // differ only in the last drawText argument.
                this.font.paint(g, 0, 0, 0, 34);
                this.font.drawText(g, IndexedResources.getText(123), 0, this.screenHeight - this.font.clipHeight - 2, 0, 
                        1);
                this.font.drawText(g, IndexedResources.getText(124), 0, this.screenHeight - this.font.clipHeight - 2, 0, 
                        4);
                break;
            case 2: // First image
                fillBackground(g, 0xFFFFFF); // White background for logo
                drawLogo(g);
                break;
            case 3: // Third image
                fillBackground(g, 0xFFFFFF);
                // The null check leaves a plain white screen if createImage gave nothing for this
                // phase.
                if (this.loadingImage != null) {
                    HoleScreen.drawImageClipped(
                            this.loadingImage, g, (this.screenWidth - this.loadingImage.getWidth()) >> 1,
                            (this.screenHeight - this.loadingImage.getHeight()) >> 1 );
                }
                break;
            case 4: // Second image
                fillBackground(g, 0xFFFFFF);
                if (this.nextImage != null) {
                    HoleScreen.drawImageClipped(
                            this.nextImage, g, (this.screenWidth - this.nextImage.getWidth()) >> 1,
                            (this.screenHeight - this.nextImage.getHeight()) >> 1 );
                }
                break;
        }
    }



    private void update(Mobile app) {
        // Input Handling is event-driven (handleKey).
        
        // Logic for Auto-Advance Phases
        if (this.phase == 1 || this.phase == 0) return; // Wait for input
        
        // Time is only accumulated in image phases, so the menu and prompt never count toward the
        // first image's duration.
        int delta = GameCanvas.getFrameDelta();
        this.elapsedTime += delta;
        
        switch (this.phase) {
            case 2: // First image -> second image
                // The comparison is strict: with 3200 and deltas of 50, 64 updates reach exactly
                // 3200 and the 65th, at 3250, switches.
                if (this.elapsedTime > splashDuration) {
                    changeState(4);
                }
                break;
            case 3: // Third image -> leave
                if (this.elapsedTime > splashDuration) {
                    app.canvas.goBack();
                }
                break;
            case 4: // Second image -> third image
                if (this.elapsedTime > splashDuration) {
                    changeState(3);
                }
                break;
        }
    }
    
    /**
     * Each step drops the previous image and runs the collector before creating the next, so two
     * of these images are never referenced together. It also resets elapsedTime so each image gets
     * the full duration. Other values are ignored.
     */
    private void changeState(int newState) {
        switch (newState) {
            case 3:
                this.nextImage = null; // Release
                System.gc();
                this.loadingImage = IndexedResources.getInstance().createImage(2);
                this.phase = 3;
                this.elapsedTime = 0;
                break;
            case 4:
                this.logoImage = null; // Release first image
                System.gc();
                this.nextImage = IndexedResources.getInstance().createImage(1);
                this.phase = 4;
                this.elapsedTime = 0;
                break;
        }
    }
    
    private void drawLogo(Graphics g) {
        // Center Logo
        int lx = (this.screenWidth - this.logoImage.getWidth()) >> 1;
        int ly = (this.screenHeight - this.logoImage.getHeight()) >> 1;
        
        HoleScreen.drawImageClipped(this.logoImage, g, lx, ly);
    }

    // --- Constructor ---

    public SplashScreen() {
        this.game = Mobile.getInstance();
        this.elapsedTime = 0;
    }

    public Mobile game; // Reference to the app

    private void fillBackground(Graphics g, int color) {
        int originalColor = g.getColor();
        g.setColor(color);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(originalColor);
    }

    private void releaseImages() {
        // Only the three phase images are dropped; the font and cursor image stay, and init reuses
        // them.
        this.logoImage = null;
        this.loadingImage = null;
        this.nextImage = null;
        System.gc();
    }
}
