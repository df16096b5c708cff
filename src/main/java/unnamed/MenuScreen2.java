/*
 * Runs a modal message dialog drawn over whatever screen was on top when setup was called. The
 * caller fills in the dialog with setup, show or showWithFlags. The canvas then drives it through
 * dispatch. Event 65531 stores the reply target and loads the font and images. Event 65530 paints
 * the screen below and then the dialog. Event 65532 frees resources. Key presses either set the
 * Mobile's pendingAction or move a bit-mask selection. A soft-key command arrives with event 28674
 * and runs later at event 65535, when handleSoftKey pops the screen with a result or goes back.
 * The message text is laid out once after each setup, and the heights it yields are reused by
 * every later paint.
 */
package unnamed;

import FendaRio.EASports.Mobile;
import FendaRio.EASports.MobileListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen2 implements MobileListener {

    /**
     * Pixel height of the laid-out message. paintMenu measures it once per setup, and modes 6 and
     * 7 use it to place the message at the bottom of the dialog.
     */
    public int textHeight = 0;

    /**
     * Height of the whole dialog: the message height plus any extra for the mode (icon height plus
     * 10, 15 pixels, or the text of resource 321). The backdrop and the strips are centred on it.
     */
    public int totalHeight = 0;

    /**
     * Screen that was on top when setup ran. It paints first so the dialog overlays it, and
     * release clears it.
     */
    public MobileListener screenBelow;

    /**
     * Builds the message by filling the resource text with mask or extraText. Its buffer is what
     * the font lays out.
     */
    public TextFormatter textBuilder = new TextFormatter(100);

    private int screenWidth;

    private int screenHeight;

    private TextRenderer font;

    private Image borderImage;

    private Image highlightImage;

    private Image iconImage;

    private Image buttonImage;

    private Image selectorImage;

    private SpriteFile menuData;

    /**
     * Cleared by setup and set by paintMenu after the one layout pass, so later frames reuse
     * textHeight and totalHeight.
     */
    private boolean drawn;

    /**
     * Chooses formatting and behaviour. Modes 1 and 2 insert mask, and modes 2 and 4 insert
     * extraText. Modes 6 and 7 draw an icon. Modes 8 and 9 cycle through the bits of mask. Modes
     * 3, 4, 8 and 9 reply with a value on key -6.
     */
    private int mode;

    private int messageId;

    private int buttonId;

    /**
     * Serves two roles: an integer inserted into the text in modes 1 and 2, and a 32-bit set of
     * selectable indices in modes 8 and 9.
     */
    private int mask;

    /**
     * Bit 4 fills a black backdrop, bits 1 and 2 draw the highlight and border strips, and bits 8,
     * 16 and 32 pick an icon frame.
     */
    private int flags;

    /**
     * Key code stored by event 28674 and run at event 65535; 0 means nothing is pending.
     */
    private int pendingCommand;

    /**
     * Event handed back through popScreen along with the result. Set by event 65531.
     */
    private int replyEvent;

    /**
     * Bit of mask chosen in modes 8 and 9. The stepping loops keep it within 0 to 31.
     */
    private int selectedIndex;

    private StringBuffer extraText;

    /**
     * Data from event 65531. Modes 3 and 4 cast it to Integer when replying, so it must be an
     * Integer there.
     */
    private Object argument;


    /**
     * Screen size is read once here and used for all later centring and widths.
     */
    public MenuScreen2() {
        pendingCommand = 0;
        font = null;
        screenWidth = Mobile.getInstance().canvas.getWidth();
        screenHeight = Mobile.getInstance().canvas.getHeight();

        // Resources are not loaded here; event 65531 loads them.
        reset();
    }

    /**
     * Routes listener events by type. Returns false for unknown types and for every key event,
     * because handleNavKey always returns false.
     */
    public final boolean dispatch(MIDlet midlet, int eventType, int param, Object data) {
        switch (eventType) {

            case 257:
                return handleNavKey((Mobile) midlet, param);

            // The command is only recorded here; it runs later when event 65535 arrives.
            case 28674:
                pendingCommand = param;
                return true;

            // The screen below draws first so the dialog appears on top. The font must already
            // have been loaded by event 65531, because paintMenu uses it without a null check.
            case 65530:
                if (screenBelow != null) {
                    screenBelow.dispatch(midlet, eventType, param, data);
                }
                paintMenu((Mobile) midlet, (Graphics) data);
                return true;

            // Activation: stores the reply target, steps the selection back to a set bit of mask
            // in modes 8 and 9, then loads resources.
            case 65531:
                replyEvent = param;
                argument = data;
                switch (mode) {
                    case 8:
                    case 9:
                        // Example: index 0 with mask bits 1 and 3 set wraps to 31 and descends to
                        // 3. In these modes mask needs at least one set bit for the loop to end.
                        do {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 31;
                            }
                        }
                        while ((mask & 1 << selectedIndex) == 0);
                        break;
                }
                // Returns false only when the font fails to load.
                return loadImages((Mobile) midlet);

            // With screenBelow dropped, the dialog no longer paints over that screen.
            case 65532:
                release();
                screenBelow = null;
                return true;

            case 65533:
            case 65534:
                return true;

            case 65535:
                flushPendingCommand((Mobile) midlet);
                return true;
        }

        return false;
    }


    /**
     * Uses mask 0, which leaves modes 8 and 9 without a selectable bit, so those modes need
     * showWithFlags or setup.
     */
    public final void show(int flags, int messageId, int buttonId, int mode) {
        setup(flags, messageId, buttonId, mode, 0, null);
    }


    public final void showWithFlags(int flags, int messageId, int buttonId, int mode, int mask) {
        setup(flags, messageId, buttonId, mode, mask, null);
    }


    /**
     * Clears drawn so the next paint lays the text out again.
     */
    public final void setup(int flags, int messageId, int buttonId, int mode, int mask, StringBuffer extraText) {
        drawn = false;
        Mobile mobile = Mobile.getInstance();
        this.flags = flags;
        this.messageId = messageId;
        this.buttonId = buttonId;
        this.mode = mode;
        this.mask = mask;
        this.extraText = extraText;
        // Records the screen that is currently on top; this dialog will paint over it.
        screenBelow = mobile.canvas.getTopScreen();
    }


    /**
     * Zeroes the dialog parameters and the selection. Mode, pendingCommand, drawn and argument
     * keep their values.
     */
    private void reset() {
        messageId = 0;
        buttonId = 0;
        mask = 0;
        extraText = null;
        flags = 0;
        selectedIndex = 0;
        replyEvent = 0;
        selectedIndex = 0;
    }


    /**
     * Hands the font back to ResourceManager and drops the image references, so the next event
     * 65531 loads them again.
     */
    private void release() {
        reset();
        if (font != null) {
            ResourceManager.release(font);
            font = null;
        }
        borderImage = null;
        highlightImage = null;
        iconImage = null;
        buttonImage = null;
        selectorImage = null;
        menuData = null;
    }


    /**
     * Loads each resource only if it is missing, so repeated activations reuse what is already
     * held. Only the font is checked: a null image or null menu data still returns true.
     */
    private boolean loadImages(Mobile mobile) {
        if (font == null) {
            font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
            if (font == null) {
                return false;
            }
        }

        if (borderImage == null) {
            borderImage = IndexedResources.getInstance().createImage(37);
        }

        if (highlightImage == null) {
            highlightImage = IndexedResources.getInstance().createImage(38);
        }

        if (iconImage == null) {
            iconImage = IndexedResources.getInstance().createImage(10);
        }

        if (buttonImage == null) {
            buttonImage = IndexedResources.getInstance().createImage(4);
        }

        if (selectorImage == null) {
            selectorImage = IndexedResources.getInstance().createImage(6);
        }

        if (menuData == null) {
            menuData = (SpriteFile) ResourceManager.load(ResourceManager.TYPE_MENU, "tw.mnu");
        }

        return true;
    }


    /**
     * Acts on a stored key code. Key -6 closes with a result in modes 3, 4, 8 and 9 and goes back
     * in other modes. Key -7 goes back only in modes 3, 4, 8 and 9. Any other key returns false.
     */
    private boolean handleSoftKey(Mobile mobile, int key) {
        switch (key) {

            case -6:
                switch (mode) {
                    case 3:
                    case 4:
                        // Zero is replaced by 1: argument 0 replies Integer 1, while argument 5
                        // replies the same Integer 5.
                        if (((Integer) argument).intValue() != 0) {
                            return mobile.canvas.popScreen(replyEvent, argument);
                        } else {
                            return mobile.canvas.popScreen(replyEvent, new Integer(1));
                        }

                    case 8:
                    case 9:
                        // The reply carries the chosen bit index of mask.
                        return mobile.canvas.popScreen(replyEvent, new Integer(selectedIndex));
                }

                return mobile.canvas.goBack();

            case -7:
                switch (mode) {
                    case 8:
                    case 9:
                        return mobile.canvas.goBack();
                }

                switch (mode) {
                    case 3:
                    case 4:
                        return mobile.canvas.goBack();
                }

                // Other modes ignore key -7.
                return false;

        }

        return false;
    }


    /**
     * Maps key codes. -7 becomes pendingAction -7, while 53, -6 and -5 all become -6. Keys -4 and
     * -3 move the selection forward or back in modes 8 and 9.
     */
    private boolean handleNavKey(Mobile mobile, int key) {
        switch (key) {

            case -7:
                mobile.pendingAction = -7;
                break;

            case 53:
                mobile.pendingAction = -6;
                break;

            case -6:
            case -5:
                mobile.pendingAction = -6;
                break;

            case -4:
                switch (mode) {
                    case 8:
                    case 9:
                        // Moves to the next set bit, wrapping from 31 to 0. Example: with bits 0
                        // and 3 set, index 0 goes to 3, and from 3 it goes back to 0.
                        do {
                            selectedIndex++;
                            if (selectedIndex > 31) {
                                selectedIndex = 0;
                            }
                        }
                        while ((mask & 1 << selectedIndex) == 0);
                        break;
                }
                break;

            case -3:
                switch (mode) {
                    case 8:
                    case 9:
                        do {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 31;
                            }
                        }
                        while ((mask & 1 << selectedIndex) == 0);
                        break;
                }
                break;
        }

        return false;
    }


    /**
     * Lays out the text once per setup. Every call then draws, in order, the backdrop, the strips,
     * the text and icon or selection, and the status bar, all centred vertically on the screen.
     */
    private void paintMenu(Mobile mobile, Graphics graphics) {
        // With messageId -1 no layout happens, and the heights from the previous layout stay in
        // use.
        if (messageId != -1 && !drawn) {
            textHeight = 0;
            totalHeight = 0;
            StringBuffer msgText = IndexedResources.getText(messageId);

            // Mode 7 reserves room for the icon, plus 10 pixels, above the message.
            if (mode == 7) {
                totalHeight += iconImage.getHeight() + 10;
                textBuilder.setText(msgText);
            } else if (mode == 2) {
                textBuilder.setText(msgText).formatInt(mask).formatString(extraText);
            } else if (mode == 6) {
                // Mode 6 overwrites extraText with resource 321 and reserves room for it and for
                // the icon.
                extraText = IndexedResources.getText(321);
                // This layoutText call only measures. The later call on the message replaces the
                // lines the renderer stores, and extraText is drawn separately with drawText.
                totalHeight += font.layoutText(extraText);
                totalHeight += iconImage.getHeight() + 10;
                textBuilder.setText(msgText);
            } else if (mode == 4) {
                textBuilder.setText(msgText).formatString(extraText);
            } else if (mode == 1) {
                textBuilder.setText(msgText).formatInt(mask);
            } else if (mode == 8 || mode == 9) {
                // Modes 8 and 9 reserve 15 pixels for the selected name or hint drawn on the
                // bottom line.
                totalHeight += 15;
                textBuilder.setText(msgText);
            } else {
                textBuilder.setText(msgText);
            }

            // layoutText returns the height of only those lines that fit the renderer's box.
            textHeight = font.layoutText(textBuilder.buffer);
            totalHeight += textHeight;
            drawn = true;
        }

        // Example: screen height 320 and totalHeight 60 give centerY 160, so the backdrop starts
        // at y 126 and is 68 tall.
        int dialogHeight = totalHeight;
        int centerY = screenHeight >> 1;

        if ((flags & 4) != 0) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, centerY - (dialogHeight >> 1) - 4, screenWidth, dialogHeight + 8);
        }

        // A missing strip image ends the paint early, which skips the text and the status bar.
        if ((flags & 1) != 0) {
            if (highlightImage == null) {
                return;
            }
            HoleScreen.drawImageClipped(highlightImage, graphics, 0, centerY - (dialogHeight >> 1) - 4);
            HoleScreen.drawImageClipped(highlightImage, graphics, 0, centerY + (dialogHeight >> 1) + 4);
        }

        if ((flags & 2) != 0) {
            if (borderImage == null) {
                return;
            }
            HoleScreen.drawImageClipped(borderImage, graphics, 0, centerY - (dialogHeight >> 1) - 4);
            HoleScreen.drawImageClipped(borderImage, graphics, 0, centerY + (dialogHeight >> 1) + 4);
        }

        int iconOffsetX;
        switch (mode) {

            // Mode 6 draws extraText at the top, then continues into mode 7 to draw the message
            // and the icon.
            case 6:
                font.drawText(graphics, extraText, 0, centerY - (dialogHeight >> 1), 0, 2);

            case 7:
                // Alignment 2 centres the text horizontally. Its vertical part 0 places the text
                // at y plus padding, here putting the message at the bottom of the dialog.
                font.paint(graphics, 0, centerY + (dialogHeight >> 1) - textHeight, 0, 2);
                if (iconImage == null) {
                    return;
                }
                // Icon frames are 18 pixels wide, and this offset centres one. Flags 8, 16 and 32
                // take the frame at atlas x 18, 36 and 54, drawn above the message. With none of
                // these flags set, no icon is drawn.
                iconOffsetX = (screenWidth >> 1) - 9;
                if ((flags & 8) != 0) {
                    HoleScreen.drawClippedImage(iconImage, graphics, iconOffsetX, centerY + (dialogHeight >> 1) - textHeight - iconImage.getHeight(), 18, iconImage.getHeight(), 18, 0);
                } else if ((flags & 16) != 0) {
                    HoleScreen.drawClippedImage(iconImage, graphics, iconOffsetX, centerY + (dialogHeight >> 1) - textHeight - iconImage.getHeight(), 18, iconImage.getHeight(), 36, 0);
                } else if ((flags & 32) != 0) {
                    HoleScreen.drawClippedImage(iconImage, graphics, iconOffsetX, centerY + (dialogHeight >> 1) - textHeight - iconImage.getHeight(), 18, iconImage.getHeight(), 54, 0);
                }
                break;

            // The message goes at the top, and the name for selectedIndex goes on the bottom line,
            // one clipHeight above the dialog's lower edge.
            case 8: {
                font.paint(graphics, 0, centerY - (dialogHeight >> 1) - 2, 0, 2);
                StringBuffer titleText = mobile.getGolferName(selectedIndex);
                font.drawText(graphics, titleText, 0, centerY + (dialogHeight >> 1) - font.clipHeight, 0, 2);
            }
            break;

            case 9: {
                font.paint(graphics, 0, centerY - (dialogHeight >> 1) - 2, 0, 2);
                StringBuffer hintText = mobile.getCourseHint(selectedIndex);
                font.drawText(graphics, hintText, 0, centerY + (dialogHeight >> 1) - font.clipHeight, 0, 2);
            }
            break;

            default:
                font.paint(graphics, 0, centerY - (dialogHeight >> 1) - 2, 0, 2);
                break;
        }

        // Status bar labels: modes 3 and 4 use texts 102 and 103, modes 8 and 9 use buttonId and
        // 107, and all other modes use only buttonId.
        switch (mode) {

            case 3:
            case 4:
                mobile.drawStatusBar(graphics, IndexedResources.getText(102), IndexedResources.getText(103));
                break;

            case 8:
            case 9:
                mobile.drawStatusBar(graphics, IndexedResources.getText(buttonId), IndexedResources.getText(107));
                break;

            default:
                mobile.drawStatusBar(graphics, IndexedResources.getText(buttonId), null);
                break;
        }

    }


    private void flushPendingCommand(Mobile mobile) {
        if (pendingCommand != 0) {
            handleSoftKey(mobile, pendingCommand);
            // Clearing after the call makes a stored command run once, even if several 65535
            // events follow.
            pendingCommand = 0;
        }
    }

}
