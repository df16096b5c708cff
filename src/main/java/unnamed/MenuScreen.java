/*
 * Runs a menu system layered over the rendered hole view. Resources load one per call, and the
 * menu, font and image fields must all be set before painting or key handling, since those paths
 * use them without null checks. A stack of group ids records the path through the menu pages. The
 * top of the stack is kept equal to menu.current by pushMenu, popMenu and the reset methods. Raw
 * keys move the highlight, cycle values or are stored for later dispatch through handleKey. Values
 * picked by events are saved, and option edits are held in the five setting fields until committed
 * or reverted.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements TextHandler {
    /**
     * Loaded menu data; its current field is the active group id, and every draw and key switch in
     * this class branches on it.
     */
    private SpriteFile menu;
    public int screenWidth;
    public int screenHeight;
    private TextRenderer font;
    private TextRenderer dimFont;
    private Image headerImage;
    private Image bottomBarImage;
    private Image cursorImage;
    private Image barImage;
    private Image leftIcon;
    private Image rightIcon;
    private Image leftIconDim;
    private Image rightIconDim;
    private Sprite ballSprite;
    private Image optionIcon;
    private HudOverlay panel;
    /**
     * Integer group ids, one per page entered. After loading or resetToRoot the bottom entry is 0,
     * and after returnToMainMenu it is 8. popMenu reports false once the last entry is removed.
     */
    private Stack menuStack;
    /**
     * Working copies of the options-page values (group 1). Edits change only these fields. Action
     * 12 copies them into save data, while action 13 and onEvent reload them from it, so unsaved
     * edits are lost on either path.
     */
    public byte languageSetting;
    public byte unitsSetting;
    public byte tipsSetting;
    public byte vibrationSetting;
    public byte sfxSetting;
    private long elapsedMillis;
    /**
     * First stats row shown on page 3. handleNavigation keeps it between 0 and 20 minus
     * visibleRows, and enterMenu resets it to 0.
     */
    private int scrollOffset;
    /**
     * Number of stats rows that fit, recomputed on each stats paint as listHeight divided by the
     * line height plus one.
     */
    private int visibleRows;
    private StringBuffer helpTitle;
    private StringBuffer helpText;
    /**
     * Help page number, cycled from 0 to 6 by left/right. Nulling helpText makes drawHelp reload
     * the matching page.
     */
    private int helpPage;
    /**
     * Private and never assigned in this class, so it stays 0, and drawAbout always picks its
     * case-0 title and text.
     */
    private int titleIndex;
    private StringBuffer aboutTitle;
    private StringBuffer aboutText;
    /**
     * Ensures the version prefix is inserted into the about text at most once. Action 12 clears it
     * when the language changes, because the string table is rebuilt then.
     */
    public boolean versionShown;
    /**
     * Feat shown on page 4, cycled from 0 to 17 by left/right and used as the first index into
     * gameData.feats.
     */
    private byte featIndex;
    /**
     * Cursor and scroll window kept here for pages 0 and 10, whose drawn rows can outnumber the
     * visible space. Page 10 can also have more rows than the menu has items.
     */
    private int selectedRow;
    private int firstVisibleRow;
    /**
     * rowCount is set while painting pages 0 and 10 and then read by handleNavigation, so
     * navigation on those pages relies on an earlier paint.
     */
    private int visibleCount;
    private int rowCount;
    /**
     * Pixel height of the panel for the current page. enterMenu sets it from the item count times
     * the line pitch, or from viewHeight for pages that scroll text or fill the view.
     */
    public int listHeight;
    /**
     * Space left below the header and title for a panel, recomputed at the start of each paint and
     * by enterMenu for page 0.
     */
    public int viewHeight;
    /**
     * Column geometry set by computeLayout. Labels sit left of labelWidth, values are centred in
     * valueWidth after it, and the right arrow is drawn at valueX.
     */
    private int labelWidth;
    private int valueX;
    private int valueWidth;
    public StringBuffer moreGamesText;
    /**
     * Reusable lookup key for itemsByKey. Its key is set to 1 before each lookup, so every lookup
     * here fetches the item bound to menu key 1.
     */
    public Key selectionKey = new Key();
    /**
     * Shared scratch text for stat values, practice hole labels, feat counts and the event number.
     * Each user clears it first, and its content is valid only until the next use.
     */
    public StringBuffer textBuffer;

    /**
     * Only the canvas size is captured here. All other resources stay null until loadStep fills
     * them.
     */
    public MenuScreen() {
        versionShown = false;
        menuStack = new Stack();
        textBuffer = new StringBuffer(50);
        screenWidth = Mobile.getInstance().canvas.getWidth();
        screenHeight = Mobile.getInstance().canvas.getHeight();
    }
    /**
     * Calls loadStep until it reports 99 or more, or until maxWaitMs passes, and returns the last
     * value it reported. A -1 failure is below 99, so the loop retries the same step until time
     * runs out. With maxWaitMs 0 the do-while still runs one step.
     */
    public final int waitForLoad(long maxWaitMs){
        int state = 0;
        long startTime = System.currentTimeMillis();
        do {
            if (((state = loadStep())) >= 99) {
                break;
            }
        } while ((System.currentTimeMillis() - startTime) < maxWaitMs);
        return state;
    }
    /**
     * Dispatches the codes that handleKeyAction stored. -7 uses the item bound to menu key 2. -6,
     * -5 and 53 (KEY_NUM5) use menu key 1. Every handled code returns true and any other code
     * returns false.
     */
    public final boolean handleKey(Mobile gameMIDlet, int key) {
        switch(key){
            case -7: {
                return handleOption(gameMIDlet, 2);
            }
            case -6:{
                return handleOption(gameMIDlet, 1);
            }
            case -5:
            case 53:{
                // On main-menu row 1, setCursorItem has rewritten the key-1 item to action -1 with
                // target 7. The fire keys therefore run the row's own action and target instead,
                // while -6 still follows the rewritten item.
                if((menu.current == 0) && (menu.getCurrentX() == 1)) {
                    return confirmChoice(gameMIDlet);
                }
                return handleOption(gameMIDlet, 1);
            }
            default:{
                return false;
            }
        }
    }
    /**
     * First stage of key handling. With no menu loaded, every key is swallowed by returning true.
     * Soft and fire keys are only recorded. Up/down and left/right act at once, and each move is
     * followed by refreshMenu so the key-1 item matches the new highlight.
     */
    public final boolean handleKeyAction(Mobile gameMIDlet, int key) {
        if (menu == null) {
            return true;
        }
        switch(key){
            case -7: {
                // A key with no bound item (both action and target -1) is consumed without
                // recording anything, so handleKey never sees it.
                if((menu.getXByKey(2) == -1) && (menu.getYByKey(2) == -1)) {
                    return true;
                }
                // The code is parked on the owner for handleKey to act on, rather than run here.
                gameMIDlet.pendingAction = -7;
                return true;
            }
            case -6:{
                if((menu.getXByKey(1) == -1) && (menu.getYByKey(1) == -1)) {
                    return true;
                }
                gameMIDlet.pendingAction = -6;
                return true;
            }
            case -5:
            case 53:{
                if((menu.getXByKey(1) == -1) && (menu.getYByKey(1) == -1)) {
                    return true;
                }
                gameMIDlet.pendingAction = -5;
                return true;
            }
            case -4:{
                break;
            }
            case -3:{
                // Page 9 hands scrolling to the score screen. Left is handled here, and right in
                // the code after the switch.
                if(menu.current == 9) {
                    gameMIDlet.scoreScreen.scrollLeft();
                    return true;
                }
                break;
            }
            case -1:{
                if(menu.current == 9) {
                    gameMIDlet.scoreScreen.scrollUp();
                    return true;
                }
            }
            // falls through
            case -2:{
                if(menu.current == 9) {
                    gameMIDlet.scoreScreen.scrollDown();
                    return true;
                }
                // Up (-1) reaches this point only on pages other than 9, so handleNavigation
                // receives both -1 and -2.
                boolean hasKey_2 = handleNavigation(gameMIDlet, key);
                refreshMenu(gameMIDlet);
                return hasKey_2;
            }
            // Special code with a page-specific result. Page 8 opens controller callback 9. The
            // main menu raises message box 307 with callback 8. Options runs action 13 to revert
            // settings and pop. Any other page pops one level.
            case 10000:{
                if(menu.current == 8) {
                    openScreen(gameMIDlet, 9);
                    return true;
                }
                if(menu.current == 0) {
                    gameMIDlet.messageBox.show(5, 307, 107, 3);
                    gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 8);
                    return true;
                }
                if(menu.current == 1) {
                    handleAction(gameMIDlet, 13);
                    return true;
                }
                return popMenu(gameMIDlet);
            }
            default:{
                return false;
            }
        }
        // Reached by -4 on every page and by -3 on every page except 9, so on the score page only
        // -4 scrolls right here.
        if(menu.current == 9) {
            gameMIDlet.scoreScreen.scrollRight();
            return true;
        }
        // handleLeftRight returns false for pages without a left/right behaviour, and also after
        // cycling difficulty on page 3.
        boolean hasKey = handleLeftRight(gameMIDlet, key);
        refreshMenu(gameMIDlet);
        return hasKey;
    }
    /**
     * Draws the 3D hole scene as background, then a black title strip one font line plus 2 pixels
     * tall, the bottom bar under it, and the header image flush right. The title, soft-key labels
     * and page body follow. Any exception while drawing is swallowed, and enterMenu then
     * re-initialises the current page.
     */
    public final void paint(Mobile gameMIDlet, Graphics g) {
        try {
            // Recomputed every frame because the page drawers and enterMenu size their panels from
            // it.
            viewHeight = computeViewHeight();
            gameMIDlet.holeView.renderer.paint(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, font.clipHeight + 2);
            HoleScreen.drawImageClipped(bottomBarImage, g, 0, font.clipHeight + 2);
            HoleScreen.drawImageClipped(headerImage, g, screenWidth - headerImage.getWidth(), 0);
            // The score page in round mode 5 uses text 407 as its title instead of the group
            // label.
            if(menu.current == 9 && gameMIDlet.gameData.roundMode == 5) {
                font.drawText(g, IndexedResources.getText(407), 0, 0, 0, 0);
            } else {
                font.drawText(g, menu.getLabel(), 0, 0, 0, 0);
            }
            drawOverlay(gameMIDlet, g);
            // Any page id without a dedicated drawer, such as 2, is drawn as a plain unscrolled
            // list.
            switch(menu.current){
                default: {
                    drawSimpleList(g);
                    break;
                }
                case 0:{
                    drawMainMenu(gameMIDlet, g);
                    break;
                }
                case 1:{
                    drawOptions(g);
                    break;
                }
                case 3:{
                    drawStats(gameMIDlet, g);
                    break;
                }
                case 4:{
                    drawSkillRows(gameMIDlet, g);
                    break;
                }
                case 5:{
                    drawCourseGrid(gameMIDlet, g);
                    break;
                }
                case 6:{
                    drawHelp(g);
                    break;
                }
                case 7:{
                    drawStrokePlaySetup(gameMIDlet, g);
                    break;
                }
                case 8:{
                    drawInGameMenu(gameMIDlet, g);
                    break;
                }
                case 9:{
                    gameMIDlet.scoreScreen.drawPanel(gameMIDlet, g, false);
                    break;
                }
                case 10:{
                    drawPracticeSetup(gameMIDlet, g);
                    break;
                }
                case 11:{
                    drawEventSetup(gameMIDlet, g);
                    break;
                }
                case 12:{
                    drawMoreGames(gameMIDlet, g);
                    break;
                }
                case 13:{
                    drawMatchPlaySetup(gameMIDlet, g);
                    break;
                }
                case 14:{
                    drawAbout(gameMIDlet, g);
                    break;
                }
            }
            return;
        }catch(Exception e) {
        }
        // Resets the current page's layout and scroll state after a failed draw, so the next frame
        // starts from values enterMenu chose.
        enterMenu(gameMIDlet, menu.current);
    }
    public final void update(Mobile gameMIDlet) {
        // Adds the canvas frame time to a running total.
        int timeDelta = GameCanvas.getFrameDelta();
        elapsedMillis += timeDelta;
    }
    /**
     * Runs when control returns to this screen with a result code and usually an Integer value.
     * The page and camera are reset first. Codes 4 to 7 with value 1 clear one part of the save
     * data and store it. Codes 23 and 24 raise a message box naming the golfer or course. Codes 1
     * and 27 navigate. The working settings are then reloaded from save data.
     */
    public final boolean onEvent(Mobile gameMIDlet, final int eventCode, Object eventData) {
        if(gameMIDlet.holeView == null) {
            return false;
        }
        if(menu == null) {
            return false;
        }
        // Re-runs page setup before anything else, since the screen that just closed may have
        // changed save data that the layout reads.
        enterMenu(gameMIDlet, menu.current);
        // Places the camera at the hole start, raised 10 and moved back 24 in fixed-point units,
        // and renders one frame. The flush leaves the backdrop ready before the next paint.
        gameMIDlet.holeView.primaryView.setAngles(
                MathUtil.angle(8),
                MathUtil.angle(12));
        gameMIDlet.holeView.primaryView.setPosition(
                MathUtil.toWorld(gameMIDlet.holeView.startPos[0]),
                MathUtil.toWorld(gameMIDlet.holeView.startPos[1] + MathUtil.toFixed(10)),
                MathUtil.toWorld(gameMIDlet.holeView.startPos[2] - MathUtil.toFixed(24)));
        gameMIDlet.holeView.renderScene(null);
        gameMIDlet.holeView.renderer.flush();
        // Each eventData cast assumes an Integer whenever the code matches. Value 1 confirms a
        // clear, and each clear is followed by a saveSave so it persists.
        if((eventCode == 6) && ((Integer) eventData).intValue() == 1) {
            gameMIDlet.gameData.clearRecords();
            gameMIDlet.gameData.saveSave();
        }
        if((eventCode == 4) && ((Integer) eventData).intValue() == 1) {
            gameMIDlet.gameData.clearFeats();
            gameMIDlet.gameData.saveSave();
        }
        if((eventCode == 7) && ((Integer) eventData).intValue() == 1) {
            gameMIDlet.gameData.clearStats();
            gameMIDlet.gameData.saveSave();
        }
        if((eventCode == 5) && ((Integer) eventData).intValue() == 1) {
            gameMIDlet.gameData.clearMedals();
            gameMIDlet.gameData.saveSave();
        }
        // A positive value is a golfer index. Its name fills message box 309, which is pushed with
        // callback 25.
        if((eventCode == 23) && ((Integer) eventData).intValue() > 0) {
            StringBuffer packName = gameMIDlet.getGolferName(((Integer) eventData).intValue());
            gameMIDlet.messageBox.setup(5, 309, 102, 4, 0, packName);
            gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 25);
        }
        // A positive value is narrowed with byteValue to a course index. Its name fills message
        // box 308, pushed with callback 26.
        if((eventCode == 24) && ((Integer) eventData).intValue() > 0) {
            StringBuffer altPackName = gameMIDlet.getCourseName(((Integer) eventData).byteValue());
            gameMIDlet.messageBox.setup(5, 308, 102, 4, 0, altPackName);
            gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 26);
        }
        if(eventCode == 1) {
            resetToRoot(gameMIDlet);
        }
        // handleAction pushes confirmation boxes with callback 27 and the action number. Here a
        // positive value is sent to openSubMenu, which acts on 1, 7, 8, 9 and 16.
        if((eventCode == 27) && ((Integer) eventData).intValue() > 0) {
            openSubMenu(gameMIDlet, ((Integer) eventData).intValue());
        }
        // Discards any unsaved option edits by reloading all five working settings from save data.
        if(gameMIDlet != null && gameMIDlet.gameData != null) {
            sfxSetting = gameMIDlet.gameData.soundOn;
            vibrationSetting = gameMIDlet.gameData.vibrationOn;
            tipsSetting = gameMIDlet.gameData.tipsOn;
            unitsSetting = gameMIDlet.gameData.units;
            languageSetting = gameMIDlet.gameData.language;
        }
        // With roundOver 1, row 0 of the main menu is hidden, so the menu is asked to select index
        // 1 rather than the hidden row.
        if((menu.current == 0) && (gameMIDlet.gameData.roundOver == 1)) {
            menu.setGroupCurrent(1);
        }
        refreshMenu(gameMIDlet);
        return true;
    }
    /**
     * Input callback from TextHandler; this screen ignores text input, and also ignores short
     * values in handleShort.
     */
    public final void handleText(String label) {
    }
    public final void handleShort(short value) {
    }
    // Loads one resource per call; returns the load progress, or -1 on failure.
    private int loadStep() {
        // Each block fills the first null field and returns, so successive calls walk down the
        // list. Fields already loaded are skipped, and once all are set every later call goes
        // straight to the layout step and returns 100 again. A failure leaves the field null, so
        // the next call retries it.
        if(menu == null) {
            menu = (SpriteFile) ResourceManager.load(ResourceManager.TYPE_MENU, "tw.mnu");
            if(menu == null) {
                return -1;
            }
            // In distribution mode 0, removes the first main-menu item whose text id is 397. The
            // break stops after one removal, which also avoids skipping the element that shifts
            // into index i.
            if(Mobile.getInstance().distributionMode == 0) {
                for(int i = 0; i < menu.groups[0].items.size(); i++) {
                    if(((MenuItem) menu.groups[0].items.elementAt(i)).textId == 397) {
                        menu.groups[0].items.removeElementAt(i);
                        break;
                    }
                }
            }
            // Seeds the stack with the root group, so popMenu has an entry to pop from the first
            // back press.
            menuStack.push(new Integer(0));
            return 5;
        }
        if(font == null) {
            font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
            if(font == null) {
                return -1;
            } else {
                // Both fonts start at full-screen size in layout mode 1. Drawers that narrow a
                // font restore this size, and later pages depend on that.
                font.setLayoutMode((byte) 1);
                font.setSize(screenWidth, screenHeight);
                return 10;
            }
        }
        if(dimFont == null) {
            dimFont = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "fontgrey.fnt");
            if(dimFont == null) {
                return -1;
            } else {
                dimFont.setLayoutMode((byte) 1);
                dimFont.setSize(screenWidth, screenHeight);
                return 15;
            }
        }
        if(headerImage == null) {
            headerImage = IndexedResources.getInstance().createImage(16);
            if(headerImage == null) {
                return -1;
            } else {
                return 15;
            }
        }
        if(ballSprite == null) {
            ballSprite = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE, "ball_big.spr");
            if(ballSprite == null) {
                return -1;
            } else {
                return 25;
            }
        }
        if(optionIcon == null) {
            optionIcon = IndexedResources.getInstance().createImage(11);
            if(optionIcon == null) {
                return -1;
            } else {
                return 30;
            }
        }
        if(bottomBarImage == null) {
            bottomBarImage = IndexedResources.getInstance().createImage(38);
            if(bottomBarImage == null) {
                return -1;
            } else {
                return 35;
            }
        }
        if(cursorImage == null) {
            cursorImage = IndexedResources.getInstance().createImage(37);
            if(cursorImage == null) {
                return -1;
            } else {
                return 45;
            }
        }
        if(barImage == null) {
            barImage = IndexedResources.getInstance().createImage(37);
            if(barImage == null) {
                return -1;
            } else {
                return 50;
            }
        }
        if(leftIcon == null) {
            leftIcon = IndexedResources.getInstance().createImage(4);
            if(leftIcon == null) {
                return -1;
            } else {
                return 75;
            }
        }
        if(rightIcon == null) {
            rightIcon = IndexedResources.getInstance().createImage(6);
            if(rightIcon == null) {
                return -1;
            } else {
                return 80;
            }
        }
        if(leftIconDim == null) {
            leftIconDim = IndexedResources.getInstance().createImage(5);
            if(leftIconDim == null) {
                return -1;
            } else {
                return 85;
            }
        }
        if(rightIconDim == null) {
            rightIconDim = IndexedResources.getInstance().createImage(7);
            if(rightIconDim == null) {
                return -1;
            } else {
                return 90;
            }
        }
        // Last step: lays out the options columns for group 1 and takes the shared overlay panel.
        // Returning 100 is the only way waitForLoad stops before its deadline.
        computeLayout((short) 1);
        panel = Mobile.getInstance().hudOverlay;
        return 100;
    }
    /**
     * labelWidth becomes the widest item text in the normal font plus the left arrow width. The
     * value column runs from there to the panel's right edge minus the right arrow. Example:
     * widest text 60, arrows 8 wide, right edge 170 gives labelWidth 68, valueWidth 94 and valueX
     * 162.
     */
    private void computeLayout(short group) {
        labelWidth = 0;
        Mobile gameMIDlet = Mobile.getInstance();
        AnimationGroup _group = menu.groups[group];
        for(int i = 0; i < _group.getCount(); i++) {
            StringBuffer item = menu.getItemText(i);
            if(font.measureWidth(item) > labelWidth) {
                labelWidth = font.measureWidth(item);
            }
        }
        labelWidth += leftIcon.getWidth();
        valueWidth = ((gameMIDlet.hudOverlay.getRightEdgeX() - labelWidth) - rightIcon.getWidth());
        valueX = gameMIDlet.hudOverlay.getRightEdgeX() - rightIcon.getWidth();
    }
    /**
     * Soft-key labels for keys 1 and 2 are drawn only while the input handler is the top screen,
     * so they are left out while another screen, such as a message box, sits on top.
     */
    private void drawOverlay(Mobile gameMIDlet, Graphics g) {
        if(gameMIDlet.canvas.getTopScreen() == gameMIDlet.inputHandler) {
            gameMIDlet.drawStatusBar(g, menu.getItemTextByKey(1), menu.getItemTextByKey(2));
        }
    }
    /**
     * Scrolled list for the main menu. Rows are one font line plus 5 pixels apart. visibleCount is
     * (listHeight+5)/(clipHeight+5) because the last row needs no trailing gap; listHeight 80 and
     * clipHeight 12 give 85/17 = 5 rows.
     */
    private void drawMainMenu(Mobile gameMIDlet, Graphics parent) {
        int y = headerImage.getHeight() + 1;
        rowCount = menu.getItemCount();
        visibleCount = ((listHeight + 5) / (font.clipHeight + 5));
        panel.paintFrame(parent, y, listHeight, null);
        // With roundOver 1, row 0 is hidden, so the arrow logic receives one row fewer and a
        // window start one lower to stay in step with what is drawn.
        panel.paintArrows(parent, y, listHeight, visibleCount, (gameMIDlet.gameData.roundOver == 1) ? (rowCount - 1) : rowCount, (gameMIDlet.gameData.roundOver == 1) ? (firstVisibleRow - 1) : firstVisibleRow);
        int row_y = (y + panel.getTopHeight());
        for(int i = firstVisibleRow; i < (firstVisibleRow + visibleCount); i++) {
            if(menu.getCurrentX() == i) {
                // The cursor bar is drawn just under the highlighted row's text. That row uses the
                // normal font, and all other rows use the dim font.
                HoleScreen.drawImageClipped(cursorImage, parent, 2, row_y + font.clipHeight + 2);
                font.drawText(parent, menu.getItemText(i), 0, row_y, 0, 2);
            } else {
                dimFont.drawText(parent, menu.getItemText(i), 0, row_y, 0, 2);
            }
            row_y += font.clipHeight + 5;
        }
    }
    /**
     * Unscrolled list used by default pages: every item is drawn, and the highlight follows the
     * menu's own cursor.
     */
    private void drawSimpleList(Graphics parent) {
        int y = headerImage.getHeight() + 1;
        panel.paintFrame(parent, y, listHeight, null);
        int row_y = (y + panel.getTopHeight());
        for(int i = 0; i < menu.getItemCount(); i++) {
            if(menu.getCurrentX() == i) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, row_y + font.clipHeight + 2);
                font.drawText(parent, menu.getItemText(i), 0, row_y, 0, 2);
            } else {
                dimFont.drawText(parent, menu.getItemText(i), 0, row_y, 0, 2);
            }
            row_y += font.clipHeight + 5;
        }
    }
    /**
     * Labels are drawn at the left. The five value rows are then drawn from the top of the list
     * again in the order sound, vibration, tips, units and language, which matches the row indexes
     * handleOptionsKey edits.
     */
    private void drawOptions(Graphics parent) {
        int y = headerImage.getHeight() + 1;
        panel.paintFrame(parent, y, listHeight, null);
        int row_y = (y + panel.getTopHeight());
        for(int i = 0; i < menu.getItemCount(); i++) {
            StringBuffer item = menu.getItemText(i);
            if(menu.getCurrentX() == i) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, row_y + font.clipHeight + 2);
                font.drawText(parent, item, 1, row_y, 0, 0);
            } else {
                dimFont.drawText(parent, item, 1, row_y, 0, 0);
            }
            row_y += font.clipHeight + 5;
        }
        y = ((headerImage.getHeight() + panel.getTopHeight()) + 1);
        // Both fonts are narrowed to the value column for the value rows and restored to the full
        // screen at the end. Other pages draw assuming the full-screen size, so the restore must
        // stay.
        dimFont.setSize(valueWidth, screenHeight);
        font.setSize(valueWidth, screenHeight);
        drawToggleRow(parent, y, sfxSetting, 0);
        y += font.clipHeight + 5;
        drawToggleRow(parent, y, vibrationSetting, 1);
        y += font.clipHeight + 5;
        drawToggleRow(parent, y, tipsSetting, 2);
        y += font.clipHeight + 5;
        drawSettingRow(parent, y, (unitsSetting != 0) ? 139 : 138, 3);
        y += font.clipHeight + 5;
        // Language settings 1 to 5 each pick a text id. Any other value keeps 97, the same as
        // setting 1.
        int stringId = 97;
        switch(languageSetting){
            case 1:{
                stringId = 97;
                break;
            }
            case 2:{
                stringId = 98;
                break;
            }
            case 3:{
                stringId = 101;
                break;
            }
            case 4:{
                stringId = 99;
                break;
            }
            case 5:{
                stringId = 100;
                break;
            }
            default:{
                break;
            }
        }
        drawSettingRow(parent, y, stringId, 4);
        dimFont.setSize(screenWidth, screenHeight);
        font.setSize(screenWidth, screenHeight);
    }
    /**
     * langId is the text id to show, and stringId is the row index compared with the highlight.
     * The highlighted row gets the normal font and bright arrows, and every other row gets dimmed
     * ones.
     */
    private void drawSettingRow(Graphics g, int y, int langId, int stringId) {
        boolean isFirst = (menu.getCurrentX() == stringId);
        IndexedResources.getInstance();
        StringBuffer label = IndexedResources.getText(langId);
        Image icon;
        if(isFirst){
            font.drawText(g, label, labelWidth, y, 0, 2);
            HoleScreen.drawImageClipped(leftIcon, g, labelWidth, y + 5 + 0);
            icon = rightIcon;
        } else {
            dimFont.drawText(g, label, labelWidth, y, 0, 2);
            HoleScreen.drawImageClipped(leftIconDim, g, labelWidth, y + 5 + 0);
            icon = rightIconDim;
        }
        HoleScreen.drawImageClipped(icon, g, valueX, y + 5 + 0);
    }
    private void drawToggleRow(Graphics g, int y, byte val, int stringId) {
        // A non-zero setting shows text 123 and zero shows text 124.
        drawSettingRow(g, y, (val != 0) ? 123 : 124, stringId);
    }
    /**
     * Stats page with a fixed 20 rows, scrolled by scrollOffset. The frame title is the current
     * difficulty name, and the arrows beside it show that left/right cycles difficulty on this
     * page.
     */
    private void drawStats(Mobile gameMIDlet, Graphics parent) {
        int y = headerImage.getHeight() + 1;
        int totalRows = 20;
        visibleRows = ((listHeight) / (font.clipHeight + 1));
        panel.paintFrame(parent, y, listHeight, gameMIDlet.getDifficultyName(gameMIDlet.gameData.difficulty));
        panel.paintArrows(parent, y, listHeight, visibleRows, totalRows, scrollOffset);
        y++;
        Image leftIcon = this.leftIcon;
        Image rightIcon = this.rightIcon;
        HoleScreen.drawImageClipped(leftIcon, parent, 5, y);
        HoleScreen.drawImageClipped(rightIcon, parent, valueX + 5, y);
        y += panel.getTopHeight();
        // In language 5, rows 5 and 8 take two lines, so one row is dropped from the range for
        // each of them still ahead. Example: scrollOffset 0, visibleRows 10 and 20 items give
        // offset 2 and rows 0 to 7.
        int offset = 0;
        if((scrollOffset <= 5) && (gameMIDlet.gameData.language == 5)) {
            offset++;
        }
        if((scrollOffset <= 8) && (gameMIDlet.gameData.language == 5)) {
            offset++;
        }
        for(int i = scrollOffset; i < (Math.min(scrollOffset + visibleRows, menu.getItemCount()) - offset); i++) {
            StringBuffer item = menu.getItemText(i);
            font.drawText(parent, item, 1, y, 0, 0);
            // For those two rows the label stays on its line, and the value is drawn one line
            // lower.
            if((((i == 5) || (i == 8)) && (gameMIDlet.gameData.language == 5))) {
                y += font.clipHeight + 1;
            }
            drawStatRow(gameMIDlet, parent, i, y);
            y += font.clipHeight + 1;
        }
    }
    /**
     * Builds one stat value for the current difficulty in textBuffer and draws it with its right
     * edge at the panel's right edge. Rows outside 0 to 19 return before drawing anything.
     */
    private void drawStatRow(Mobile gameMIDlet, Graphics parent, int row, int y) {
        textBuffer.setLength(0);
        byte mode = gameMIDlet.gameData.difficulty;
        switch(row){
            default:{
                return;
            }
            case 1:{
                textBuffer.append(gameMIDlet.gameData.countFeats(mode));
                textBuffer.append('/');
                textBuffer.append(SaveData.getRowCount());
                textBuffer.append(" ");
                break;
            }
            case 0:{
                textBuffer.append(gameMIDlet.gameData.countMedals(mode, false));
                textBuffer.append('/');
                // The denominator is the slot count divided by 6 with integer division, so 18
                // slots show as 3.
                byte slotCount = SaveData.getSlotCount();
                int slotRows = ((slotCount) / 6);
                textBuffer.append((slotRows));
                textBuffer.append(" ");
                break;
            }
            case 2:{
                textBuffer.append(gameMIDlet.gameData.drives[mode]);
                textBuffer.append(" ");
                break;
            }
            case 3:{
                textBuffer.append(gameMIDlet.gameData.rounds18[mode]);
                textBuffer.append(" ");
                break;
            }
            case 4:{
                // A best of 0 or less means no round has been recorded and shows "--". Otherwise
                // the score is shown against 72, so 70 becomes -2.
                if(gameMIDlet.gameData.best18[mode] <= 0) {
                    textBuffer.append("-- ");
                } else {
                    textBuffer.append(gameMIDlet.gameData.best18[mode] - 72);
                    textBuffer.append(" ");
                }
                break;
            }
            case 5:{
                // An average of 0 shows text 173. Positive values here are appended without a
                // sign, unlike row 8, which adds '+' (char 43).
                byte delta = gameMIDlet.gameData.getAverage18(mode);
                if(delta == 0) {
                    textBuffer.append(IndexedResources.getText(173));
                    textBuffer.append(" ");
                } else 
                if(delta > 0) {
                    textBuffer.append(delta);
                    textBuffer.append(" ");
                } else {
                    textBuffer.append(delta);
                    textBuffer.append(" ");
                }
                break;
            }
            case 6:{
                textBuffer.append(gameMIDlet.gameData.rounds9[mode]);
                textBuffer.append(" ");
                break;
            }
            case 7:{
                if(gameMIDlet.gameData.best9[mode] <= 0) {
                    textBuffer.append("-- ");
                } else {
                    // Nine-hole best is shown against 36, so 40 becomes 4.
                    textBuffer.append(gameMIDlet.gameData.best9[mode] - 36);
                    textBuffer.append(" ");
                }
                break;
            }
            case 8:{
                byte shift = gameMIDlet.gameData.getAverage9(mode);
                if(shift == 0) {
                    textBuffer.append(IndexedResources.getText(173));
                    textBuffer.append(" ");
                } else 
                if(shift > 0) {
                    textBuffer.append((char) 43).append(shift);
                    textBuffer.append(" ");
                } else {
                    textBuffer.append(shift);
                    textBuffer.append(" ");
                }
                break;
            }
            case 9:{
                textBuffer.append(((gameMIDlet.formatStat((gameMIDlet.gameData.longestDrive[mode]), 0, gameMIDlet.gameData.units)))).append(Mobile.textBuffer).append(" ");
                break;
            }
            case 10:{
                textBuffer.append(gameMIDlet.gameData.getFairwaysHitPercent(mode));
                textBuffer.append(" ");
                break;
            }
            case 11:{
                textBuffer.append(gameMIDlet.gameData.getFairwaysMissedPercent(mode));
                textBuffer.append(" ");
                break;
            }
            case 12:{
                textBuffer.append(((gameMIDlet.formatStat((gameMIDlet.gameData.longestPutt[mode]), 1, gameMIDlet.gameData.units)))).append(Mobile.textBuffer).append(" ");
                break;
            }
            case 13:{
                textBuffer.append(gameMIDlet.gameData.getGreensInRegPercent(mode));
                textBuffer.append(" ");
                break;
            }
            case 14:{
                textBuffer.append(gameMIDlet.gameData.birdies[mode]);
                textBuffer.append(" ");
                break;
            }
            case 15:{
                textBuffer.append(gameMIDlet.gameData.eagles[mode]);
                textBuffer.append(" ");
                break;
            }
            case 16:{
                textBuffer.append(gameMIDlet.gameData.pars[mode]);
                textBuffer.append(" ");
                break;
            }
            case 17:{
                textBuffer.append(gameMIDlet.gameData.holesInOne[mode]);
                textBuffer.append(" ");
                break;
            }
            case 18:{
                textBuffer.append(gameMIDlet.gameData.putts[mode]);
                textBuffer.append(" ");
                break;
            }
            case 19:{
                textBuffer.append(gameMIDlet.gameData.getPuttsHoledPercent(mode));
                textBuffer.append(" ");
                break;
            }
        }
        font.drawText(parent, textBuffer, panel.getRightEdgeX() - font.measureWidth(textBuffer), y, 0, 0);
    }
    /**
     * Feat page. The frame is titled with the feat name, and the feat's description is wrapped to
     * the panel width. Three award rows are placed from the lower part of the panel; each shows a
     * ball frame 1 to 3 when its count in gameData.feats is positive, plus the count itself.
     */
    private void drawSkillRows(Mobile gameMIDlet, Graphics parent) {
        int labelLeft = optionIcon.getWidth() + 6;
        int y = headerImage.getHeight() + 1;
        int rowCount = (listHeight / (font.clipHeight+1));
        StringBuffer titles[] = new StringBuffer[3];
        panel.paintFrame(parent, y, listHeight, gameMIDlet.getFeatName(featIndex));
        y++;
        HoleScreen.drawImageClipped(leftIcon, parent, 5, y + 0);
        HoleScreen.drawImageClipped(rightIcon, parent, valueX + 5, y + 0);
        y += panel.getTopHeight();
        StringBuffer status = gameMIDlet.buildFeatDescription(featIndex);
        font.setSize(panel.getRightEdgeX() - HudOverlay.getPadding(), screenHeight);
        font.drawText(parent, status, 1, y, 0, 0);
        // Award rows start rowCount minus 7 text lines below the panel top. listHeight 143 with
        // clipHeight 12 gives rowCount 11, so they start 4 lines down.
        y = (((headerImage.getHeight() + panel.getTopHeight()) + ((font.clipHeight+1) * (rowCount - 7))));
        titles[0] = IndexedResources.getText(141);
        titles[1] = IndexedResources.getText(142);
        titles[2] = IndexedResources.getText(143);
        StringBuffer marksLabel = IndexedResources.getText(286);
        for(int i = 0; i < 3; i++) {
            HoleScreen.drawImageClipped(optionIcon, parent, 6, y + font.clipHeight * 2 - 4);
            if(gameMIDlet.gameData.feats[featIndex][i] > 0) {
                ballSprite.drawFrame(parent, 6, ((y + font.clipHeight * 2) - ballSprite.height + (optionIcon.getHeight() - 6)), 1 + i);
            }
            font.drawText(parent, titles[i], labelLeft, y, 0, 1);
            y += font.clipHeight;
            font.drawText(parent, marksLabel, labelLeft, y, 0, 1);
            textBuffer.setLength(0);
            StringBuffer countText = textBuffer;
            countText.append(gameMIDlet.gameData.feats[featIndex][i]);
            font.drawText(parent, countText, 0, y, 0, 4);
            y += font.clipHeight + 6;
        }
        font.setSize(screenWidth, screenHeight);
    }
    /**
     * About text is fetched and laid out only when aboutText is null, which enterMenu sets on
     * entering pages 6 and 14. The font is narrowed to the panel width first, so the layout wraps
     * to it.
     */
    private void drawAbout(Mobile gameMIDlet, Graphics parent) {
        int y = headerImage.getHeight() + 1;
        font.setSize(panel.getRightEdgeX() - HudOverlay.getPadding(), listHeight);
        if(aboutText == null) {
            switch(titleIndex){
                default:{
                    break;
                }
                case 0:{
                    aboutTitle = IndexedResources.getText(120);
                    aboutText = IndexedResources.getText(243);
                    break;
                }
            }
            if(!versionShown) {
                String version = gameMIDlet.getAppProperty("MIDlet-Version");
                // Prepends text 245, a space, the MIDlet-Version property and '~' to the about
                // text, once per language.
                aboutText.insert(0, new StringBuffer().append(IndexedResources.getText(245).toString()).append(" ").append(version).append('~').toString());
                versionShown = true;
            }
            font.layoutText(aboutText);
        }
        font.paint(parent, HudOverlay.getPadding(), y + panel.getTopHeight(), 0, -1);
        font.setSize(screenWidth, screenHeight);
        // The frame is painted after the text so it covers the text's edges. The scroll arrows
        // follow the font's scroll state, which handleNavigation moves.
        panel.paintFrame(parent, y, listHeight, aboutTitle);
        y++;
        if(font.canScrollUp()) {
            panel.paintUpArrow(parent, y);
        }
        if(font.canScrollDown()) {
            panel.paintDownArrow(parent, y, listHeight);
        }
    }
    /**
     * Medal grid for the current course: an untitled top row from medals[3], then three titled
     * rows from medals[0] to medals[2], with three columns each. Column spacing is (rightEdge -
     * padding - 50 - 3*ballWidth/4)/2; edge 170, padding 4 and ball width 20 give (170-4-50-15)/2
     * = 50.
     */
    private void drawCourseGrid(Mobile gameMIDlet, Graphics parent) {
        int cellX = HudOverlay.getPadding() + 25;
        int colSpacing = ((panel.getRightEdgeX() - HudOverlay.getPadding() - 50 - (3 * ballSprite.width) / 4) / 2);
        int y = headerImage.getHeight() + 1;
        StringBuffer rowTitles[] = new StringBuffer[3];
        panel.paintFrame(parent, y, listHeight, gameMIDlet.getCourseName(gameMIDlet.gameData.course));
        y += panel.getTopHeight();
        // The leftover height after three title lines is split into four gaps with a shift by 2.
        int rowSpacing = ((listHeight - y - 3 * (font.clipHeight + 2)) >> 2);
        rowTitles[0] = IndexedResources.getText(385);
        rowTitles[1] = IndexedResources.getText(386);
        rowTitles[2] = IndexedResources.getText(387);
        y += rowSpacing;
        int currentX = cellX;
        for(int col = 0; col < 3; col++) {
            HoleScreen.drawImageClipped(optionIcon, parent, currentX, y);
            if(gameMIDlet.gameData.medals[3][gameMIDlet.gameData.course][col] > 0) {
                ballSprite.drawFrame(parent, currentX, y - ballSprite.height + (optionIcon.getHeight() - 2), 1 + col);
            }
            currentX += colSpacing;
        }
        HoleScreen.drawImageClipped(cursorImage, parent, 2, y + optionIcon.getHeight());
        for(int row = 0; row < 3; row++) {
            currentX = cellX;
            font.drawText(parent, rowTitles[row], cellX, y + rowSpacing - 4, 0, 1);
            y += rowSpacing + (font.clipHeight+2);
            for(int col = 0; col < 3; col++) {
                HoleScreen.drawImageClipped(optionIcon, parent, currentX, y);
                if(gameMIDlet.gameData.medals[row][gameMIDlet.gameData.course][col] > 0) {
                    ballSprite.drawFrame(parent, currentX, y - ballSprite.height + (optionIcon.getHeight() - 2), 1 + col);
                }
                currentX += colSpacing;
            }
        }
        font.setSize(screenWidth, screenHeight);
    }
    /**
     * Text 396 is laid out only when moreGamesText is null, which enterMenu sets on entering page
     * 12. The font is narrowed to the panel width for the paint and then restored.
     */
    private void drawMoreGames(Mobile gameMIDlet, Graphics parent) {
        int y0 = headerImage.getHeight() + 1;
        font.setSize(panel.getRightEdgeX() - HudOverlay.getPadding(), listHeight);
        if(moreGamesText == null) {
            moreGamesText = IndexedResources.getText(396);
            font.layoutText(moreGamesText);
        }
        font.paint(parent, HudOverlay.getPadding(), y0 + panel.getTopHeight(), 0, 0x22);
        font.setSize(screenWidth, screenHeight);
        panel.paintFrame(parent, y0, listHeight, null);
    }
    /**
     * Rows 0 and 1 show golfer and course without arrows, since navigation skips them. Row 2 shows
     * difficulty and every later row shows the stroke hole set. A golfer or course whose pack is
     * missing is drawn dim. Values are centred in the value column: width 94 with text 40 wide
     * starts 27 pixels after labelWidth.
     */
    private void drawStrokePlaySetup(Mobile gameMIDlet, Graphics parent) {
        int y = headerImage.getHeight() + 1;
        panel.paintFrame(parent, y, listHeight, null);
        int rowY = (y + panel.getTopHeight());
        for(int i = 0; i < menu.getItemCount(); i++) {
            TextRenderer pal = null;
            Image lArrow = null;
            Image rArrow = null;
            if(menu.getCurrentX() == i) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, rowY + font.clipHeight + 2);
                pal = font;
                lArrow = leftIcon;
                rArrow = rightIcon;
            } else {
                pal = dimFont;
                lArrow = leftIconDim;
                rArrow = rightIconDim;
            }
            pal.drawText(parent, menu.getItemText(i), 1, rowY, 0, 1);
            if(i != 0 && i != 1) {
                HoleScreen.drawImageClipped(lArrow, parent, labelWidth, rowY + 5 + 0);
                HoleScreen.drawImageClipped(rArrow, parent, valueX, rowY + 5 + 0);
            }
            StringBuffer value = null;
            if(i == 0) {
                value = gameMIDlet.getGolferName(gameMIDlet.gameData.golfer);
                if(!SaveData.packFound[gameMIDlet.gameData.golfer]) {
                    pal = dimFont;
                }
            } else 
            if(i == 1) {
                value = gameMIDlet.getCourseName(gameMIDlet.gameData.course);
                if(!SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    pal = dimFont;
                }
            } else 
            if(i == 2) {
                value = gameMIDlet.getDifficultyName(gameMIDlet.gameData.difficulty);
            } else {
                value = gameMIDlet.getHoleSetName(gameMIDlet.gameData.strokeHoleSet);
            }
            pal.drawText(parent, value, labelWidth + ((valueWidth - pal.measureWidth(value)) >> 1), rowY, 0, 1);
            rowY += font.clipHeight + 5;
        }
    }
    /**
     * Practice setup. Rows 0 to 3 are golfer, course, difficulty and hole set. When the hole set
     * is 5, 18 more rows follow, one per practiceHoles bit. The highlight follows selectedRow
     * rather than the menu cursor, because those extra rows are not menu items.
     */
    private void drawPracticeSetup(Mobile gameMIDlet, Graphics parent) {
        StringBuffer value = null;
        int y = (headerImage.getHeight() + 1);
        rowCount = menu.getItemCount();
        if(gameMIDlet.gameData.practiceHoleSet == 5) {
            rowCount += 18;
        }
        visibleCount = ((listHeight + 5) / (font.clipHeight + 5));
        panel.paintFrame(parent, y, listHeight, null);
        panel.paintArrows(parent, y, listHeight, visibleCount, rowCount, firstVisibleRow);
        int rowY = (y + panel.getTopHeight());
        for(int row = firstVisibleRow; row < (firstVisibleRow + visibleCount); row++) {
            textBuffer.setLength(0);
            TextRenderer pal = null;
            Image lArrow = null;
            Image rArrow = null;
            if(selectedRow == row) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, rowY + font.clipHeight + 2);
                pal = font;
                lArrow = leftIcon;
                rArrow = rightIcon;
            } else {
                pal = dimFont;
                lArrow = leftIconDim;
                rArrow = rightIconDim;
            }
            StringBuffer label = null;
            if(row == 0) {
                label = menu.getItemText(0);
                value = gameMIDlet.getGolferName(gameMIDlet.gameData.golfer);
                if(!SaveData.packFound[gameMIDlet.gameData.golfer]) {
                    pal = dimFont;
                }
            } else 
            if(row == 1) {
                label = menu.getItemText(1);
                value = gameMIDlet.getCourseName(gameMIDlet.gameData.course);
                if(!SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    pal = dimFont;
                }
            } else 
            if(row == 2) {
                label = menu.getItemText(2);
                value = gameMIDlet.getDifficultyName(gameMIDlet.gameData.difficulty);
            } else 
            if(row == 3) {
                label = menu.getItemText(3);
                value = gameMIDlet.getHoleSetName(gameMIDlet.gameData.practiceHoleSet);
            } else {
                // Rows after 3 show one feature flag bit each
                int flagIndex = row - 3;
                // Row r maps to label number r-3 and bit r-4: row 4 is number 1 with mask 1, and
                // row 21 is number 18 with mask 1<<17.
                int flagMask = 1 << (flagIndex - 1);
                textBuffer.append(IndexedResources.getText(212));
                textBuffer.append(" ");
                textBuffer.append(flagIndex);
                label = textBuffer;
                value = IndexedResources.getText((gameMIDlet.gameData.practiceHoles & flagMask) != 0 ? 123 : 124);
            }
            pal.drawText(parent, label, 1, rowY, 0, 1);
            if(row != 0 && row != 1) {
                HoleScreen.drawImageClipped(lArrow, parent, labelWidth, rowY + 5 + 0);
                HoleScreen.drawImageClipped(rArrow, parent, valueX, rowY + 5 + 0);
            }
            pal.drawText(parent, value, labelWidth + (((-pal.measureWidth(value) + valueWidth) >> 1)), rowY, 0, 1);
            rowY += font.clipHeight + 5;
        }
    }
    /**
     * Event setup. Row 0 is golfer, row 1 course and row 3 difficulty; any other row shows the
     * event number as "n/3" built in textBuffer. Below the rows are three medal slots for the
     * event and course and a detail text, taken at 95 plus the event part's startX, or text 422
     * one line lower when the course pack is missing.
     */
    private void drawEventSetup(Mobile gameMIDlet
            , Graphics parent) {
        int y = (headerImage.getHeight() + 1);
        StringBuffer value = null;
        panel.paintFrame(parent, y, listHeight, null);
        int rowY = (y + panel.getTopHeight());
        for(int idx = 0; idx < menu.getItemCount(); idx++) {
            TextRenderer active = null;
            Image leftPart = null;
            Image rightPart = null;
            if(menu.getCurrentX() == idx) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, rowY + font.clipHeight + 2);
                active = font;
                leftPart = leftIcon;
                rightPart = rightIcon;
            } else {
                active = dimFont;
                leftPart = leftIconDim;
                rightPart = rightIconDim;
            }
            StringBuffer label = menu.getItemText(idx);
            active.drawText(parent, label, 1, rowY, 0, 1);
            if(idx != 0 && idx != 1) {
                HoleScreen.drawImageClipped(leftPart, parent, labelWidth, rowY + 5 + 0);
                HoleScreen.drawImageClipped(rightPart, parent, valueX, rowY + 5 + 0);
            }
            if(idx == 0) {
                value = gameMIDlet.getGolferName(gameMIDlet.gameData.golfer);
                if(!SaveData.packFound[gameMIDlet.gameData.golfer]) {
                    active = dimFont;
                }
            } else 
            if(idx == 1) {
                value = gameMIDlet.getCourseName(gameMIDlet.gameData.course);
                if(!SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    active = dimFont;
                }
            } else 
            if(idx == 3) {
                value = gameMIDlet.getDifficultyName(gameMIDlet.gameData.difficulty);
            } else {
                textBuffer.setLength(0);
                textBuffer.append(gameMIDlet.gameData.event + 1);
                textBuffer.append('/');
                textBuffer.append(3);
            }
            // A null value means the row's text is in textBuffer. Resetting value after use keeps
            // the next row from reusing it.
            if(value != null) {
                active.drawText(parent, value, labelWidth + ((-active.measureWidth(value) + valueWidth) >> 1), rowY, 0, 1);
                value = null;
            } else {
                active.drawText(parent, textBuffer, labelWidth + ((-active.measureWidth(textBuffer) + valueWidth) >> 1), rowY, 0, 1);
            }
            rowY += font.clipHeight + 5;
        }
        int detailY = rowY;
        for(int i = 0; i < 3; i++) {
            HoleScreen.drawImageClipped(optionIcon, parent, 10, (detailY + ballSprite.height - (optionIcon.getHeight() - 2)));
            if(gameMIDlet.gameData.medals[gameMIDlet.gameData.event][gameMIDlet.gameData.course][i] > 0) {
                ballSprite.drawFrame(parent, 10, detailY, i + 1);
            }
            detailY += ballSprite.height + 5;
        }
        int detailX = 10 + (ballSprite.width + 10);
        font.setSize(screenWidth - detailX - 8, listHeight);
        if(SaveData.altPackFound[gameMIDlet.gameData.course]) {
            StringBuffer detailText = IndexedResources.getText(95 + gameMIDlet.courseEvents.parts[gameMIDlet.gameData.event].startX);
            font.drawText(parent, detailText, detailX, rowY, 0, 0);
        } else {
            int textY = rowY + (font.clipHeight + 1);
            StringBuffer detailText = IndexedResources.getText(422);
            font.drawText(parent, detailText, detailX, textY, 0, 0);
        }
        font.setSize(screenWidth, screenHeight);
    }
    /**
     * Match-play setup draws golfer, course and difficulty in rows 0 to 2, centred in the value
     * column, with missing packs dimmed as on the other setup pages.
     */
    private void drawMatchPlaySetup(Mobile gameMIDlet, Graphics parent) {
        int y = headerImage.getHeight() + 1;
        StringBuffer value = null;
        panel.paintFrame(parent, y, listHeight, null);
        int rowY = (y + panel.getTopHeight());
        for(int idx = 0; idx < menu.getItemCount(); idx++) {
            TextRenderer active = null;
            Image leftPart = null;
            Image rightPart = null;
            if(menu.getCurrentX() == idx) {
                HoleScreen.drawImageClipped(cursorImage, parent, 2, rowY + font.clipHeight + 2);
                active = font;
                leftPart = leftIcon;
                rightPart = rightIcon;
            } else {
                active = dimFont;
                leftPart = leftIconDim;
                rightPart = rightIconDim;
            }
            StringBuffer label = menu.getItemText(idx);
            active.drawText(parent, label, 1, rowY, 0, 1);
            if(idx != 0 && idx != 1) {
                HoleScreen.drawImageClipped(leftPart, parent, labelWidth, rowY + 5 + 0);
                HoleScreen.drawImageClipped(rightPart, parent, valueX, rowY + 5 + 0);
            }
            if(idx == 0) {
                value = gameMIDlet.getGolferName(gameMIDlet.gameData.golfer);
                if(!SaveData.packFound[gameMIDlet.gameData.golfer]) {
                    active = dimFont;
                }
            } else 
            if(idx == 1) {
                value = gameMIDlet.getCourseName(gameMIDlet.gameData.course);
                if(!SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    active = dimFont;
                }
            } else 
            if(idx == 2) {
                value = gameMIDlet.getDifficultyName(gameMIDlet.gameData.difficulty);
            }
            if(value != null) {
                active.drawText(parent, value, labelWidth + ((-active.measureWidth(value) + valueWidth) >> 1), rowY, 0, 1);
                value = null;
            } else {
                active.drawText(parent, textBuffer, labelWidth + ((-active.measureWidth(textBuffer) + valueWidth) >> 1), rowY, 0, 1);
            }
            rowY += font.clipHeight + 5;
        }
    }
    /**
     * Row 3 is drawn only while the game is started and the round mode is not 1. Rows after it
     * move up because rowY advances only for drawn rows. In round mode 5 that row's label is text
     * 407.
     */
    private void drawInGameMenu(Mobile gameMIDlet, Graphics parent) {
        int y = (headerImage.getHeight() + 1);
        panel.paintFrame(parent, y, listHeight, null);
        int rowY = (y + panel.getTopHeight());
        for(int i = 0; i < menu.getItemCount(); i++) {
            if(gameMIDlet.gameController.isStarted() && gameMIDlet.gameData.roundMode != 1
                    || 3 != i) {
                TextRenderer pal = null;
                if(menu.getCurrentX() == i) {
                    HoleScreen.drawImageClipped(cursorImage, parent, 2, rowY + font.clipHeight + 2);
                    pal = font;
                } else {
                    pal = dimFont;
                }
                StringBuffer label = 3 == i && gameMIDlet.gameData.roundMode == 5 ? IndexedResources.getText(407) : menu.getItemText(i);
                pal.drawText(parent, label, 0, rowY, 0, 2);
                rowY += font.clipHeight + 5;
            }
        }
    }
    /**
     * The help page is loaded lazily whenever helpText is null. The arrows beside the title show
     * that left/right changes the page, and the scroll arrows follow the font.
     */
    private void drawHelp(Graphics parent) {
        int y = headerImage.getHeight() + 1;
        font.setSize(panel.getRightEdgeX() - HudOverlay.getPadding(), listHeight);
        if(helpText == null) {
            loadHelpPage();
        }
        font.paint(parent, HudOverlay.getPadding(), y + panel.getTopHeight(), 0, 0x20);
        font.setSize(screenWidth, screenHeight);
        panel.paintFrame(parent, y, listHeight, helpTitle);
        y++;
        HoleScreen.drawImageClipped(leftIcon, parent, 5, y + 0);
        HoleScreen.drawImageClipped(rightIcon, parent, valueX + 5, y + 0);
        if(font.canScrollUp()) {
            panel.paintUpArrow(parent, y);
        }
        if(font.canScrollDown()) {
            panel.paintDownArrow(parent, y, listHeight);
        }
    }
    /**
     * Help pages 0 to 6 each map to a title and a body. handleHelpPageKey keeps helpPage in that
     * range, so the empty default case never leaves a stale pair in practice.
     */
    private void loadHelpPage() {
        switch(helpPage){
            default:{
                break;
            }
            case 0:{
                helpTitle = IndexedResources.getText(154);
                helpText = IndexedResources.getText(241);
                break;
            }
            case 1:{
                helpTitle = IndexedResources.getText(152);
                helpText = IndexedResources.getText(238);
                break;
            }
            case 2:{
                helpTitle = IndexedResources.getText(419);
                helpText = IndexedResources.getText(416);
                break;
            }
            case 3:{
                helpTitle = IndexedResources.getText(420);
                helpText = IndexedResources.getText(417);
                break;
            }
            case 4:{
                helpTitle = IndexedResources.getText(421);
                helpText = IndexedResources.getText(418);
                break;
            }
            case 5:{
                helpTitle = IndexedResources.getText(236);
                helpText = IndexedResources.getText(240);
                break;
            }
            case 6:{
                helpTitle = IndexedResources.getText(237);
                helpText = IndexedResources.getText(242);
                break;
            }
        }
        font.layoutText(helpText);
    }
    /**
     * Screen height minus the header, the panel's top and left offsets, the bar image, one font
     * line and 2 pixels. Example: 320-40-10-4-20-12-2 = 232.
     */
    private int computeViewHeight() {
        int hHeight = headerImage.getHeight();
        return (((((screenHeight - hHeight) - panel.getTopHeight()) - panel.getLeftOffset()) - barImage.getHeight()) - font.clipHeight) - 2;
    }
    /**
     * Uses the highlighted row's action and target, and pushes the target only when handleAction
     * returns true. Always reports the key as handled.
     */
    private boolean confirmChoice(Mobile gameMIDlet) {
        int action = menu.getCurrentFirst();
        int submenu = menu.getCurrentSecond();
        if(handleAction(gameMIDlet, action)) {
            pushMenu(gameMIDlet, submenu);
        }
        return true;
    }
    /**
     * Uses the action and target bound to a soft key. After action 17 in distribution mode 2 no
     * menu is pushed, because handleAction has already opened a message box.
     */
    private boolean handleOption(Mobile gameMIDlet, int key) {
        int action = menu.getXByKey(key);
        int submenu = menu.getYByKey(key);
        if(handleAction(gameMIDlet, action)) {
            if(action == 17 && gameMIDlet.distributionMode == 2) {
                return true;
            }
            pushMenu(gameMIDlet, submenu);
        }
        return true;
    }
    /**
     * Maps a chosen action to a game-controller callback. Action 1 gives 11, 9 gives 12 and 16
     * gives 14. Action 8 depends on the event part type: types 0 to 4 give 13, 15, 16, 14 and 17.
     * Action 7 gives 10, unless the practice set is 5 with no holes chosen, in which case message
     * box 314 is shown instead.
     */
    private void openSubMenu(Mobile gameMIDlet
            , int menuIndex) {
        switch(menuIndex){
            case 1: {
                openScreen(gameMIDlet, 11);
                return;
            }
            default: {
                return;
            }
            case 8:{
                switch(gameMIDlet.courseEvents.parts[gameMIDlet.gameData.event].type){
                    case 1:{
                        openScreen(gameMIDlet, 15);
                        return;
                    }
                    case 3:{
                        openScreen(gameMIDlet, 14);
                        return;
                    }
                    case 0:{
                        openScreen(gameMIDlet, 13);
                        return;
                    }
                    case 2:{
                        openScreen(gameMIDlet, 16);
                        return;
                    }
                    case 4:{
                        openScreen(gameMIDlet, 17);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 16:{
                openScreen(gameMIDlet, 14);
                return;
            }
            case 9:{
                openScreen(gameMIDlet, 12);
                return;
            }
            case 7:{
                if(gameMIDlet.gameData.practiceHoles == 0
                        && gameMIDlet.gameData.practiceHoleSet == 5) {
                    gameMIDlet.messageBox.show(5, 314, 102, 0);
                    gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 2);
                    return;
                }
                openScreen(gameMIDlet, 10);
                return;
            }
        }
    }
    /**
     * Runs one menu action and returns whether the caller should push the action's target menu.
     * False means something else took over, such as a confirmation box, a missing-pack notice or
     * the no-op action 11. Every other path returns true.
     */
    private boolean handleAction(Mobile gameMIDlet, int action) {
        switch(action){
            default:{
                break;
            }
            case -1:{
                return true;
            }
            case 15:{
                gameMIDlet.messageBox.show(5, 311, 102, 3);
                gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 7);
                break;
            }
            case 14:{
                gameMIDlet.messageBox.show(5, 312, 102, 3);
                gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 6);
                break;
            }
            case 3:{
                confirmChoice(gameMIDlet);
                break;
            }
            case 4:{
                gameMIDlet.messageBox.show(5, 313, 102, 3);
                gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 4);
                break;
            }
            case 5:{
                gameMIDlet.messageBox.show(5, 310, 102, 3);
                gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 5);
                break;
            }
            // From the main menu, a golfer or course whose pack is missing is reset to index 0
            // before starting. Play starts at once only when roundOver is 1; otherwise a
            // confirmation box is pushed with callback 27 and the action, which onEvent later
            // turns back into openSubMenu.
            case 1:{
                if(menu.current == 0) {
                    if(!SaveData.packFound[gameMIDlet.gameData.golfer]) {
                        gameMIDlet.gameData.golfer = 0;
                    }
                    if(!SaveData.altPackFound[gameMIDlet.gameData.course]) {
                        gameMIDlet.gameData.course = 0;
                    }
                    if(gameMIDlet.gameData.roundOver != 1) {
                        gameMIDlet.messageBox.show(5, 315, 107, 3);
                        gameMIDlet.canvas.pushScreenWith(gameMIDlet.messageBox, 27, new Integer(action));
                        return false;
                    }
                    openSubMenu(gameMIDlet, action);
                    break;
                }
            }
            // falls through when not on the main menu
            case 7:
            case 8:
            case 16:{
                // Starting from a setup page needs both the golfer and course packs; if either is
                // missing, box 318 is shown and nothing is pushed.
                if(!SaveData.packFound[gameMIDlet.gameData.golfer] || !SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    gameMIDlet.messageBox.show(5, 318, 107, 0);
                    gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 0);
                    return false;
                }
                if(gameMIDlet.gameData.roundOver != 1) {
                    gameMIDlet.messageBox.show(5, 315, 107, 3);
                    gameMIDlet.canvas.pushScreenWith(gameMIDlet.messageBox, 27, new Integer(action));
                    return false;
                }
                openSubMenu(gameMIDlet, action);
                break;
            }
            case 9:{
                if(gameMIDlet.gameData.roundOver != 1) {
                    gameMIDlet.messageBox.show(5, 315, 107, 3);
                    gameMIDlet.canvas.pushScreenWith(gameMIDlet.messageBox, 27, new Integer(action));
                    return false;
                }
                openSubMenu(gameMIDlet, action);
                break;
            }
            case 2:{
                gameMIDlet.messageBox.show(5, 307, 107, 3);
                gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 8);
                break;
            }
            case 10:{
                resetToRoot(gameMIDlet);
                break;
            }
            // Commits the working settings to save data. A changed language also rebuilds the
            // string table and clears versionShown. The screen then pops a level, or leaves the
            // canvas when the stack is empty, and returns the result of saveSave.
            case 12:{
                gameMIDlet.gameData.soundOn = sfxSetting;
                gameMIDlet.gameData.vibrationOn = vibrationSetting;
                gameMIDlet.gameData.tipsOn = tipsSetting;
                gameMIDlet.gameData.units = unitsSetting;
                System.out.println(new StringBuffer().append(gameMIDlet.gameData.language).append(":").append(languageSetting)
                        .toString());
                if(gameMIDlet.gameData.language != languageSetting) {
                    gameMIDlet.gameData.language = languageSetting;
                    versionShown = false;
                    gameMIDlet.initStringTable();
                }
                if(!popMenu(gameMIDlet)) {
                    gameMIDlet.canvas.goBack();
                }
                return gameMIDlet.gameData.saveSave();
            }
            // Reverts the working settings to the saved ones and re-applies the saved sound and
            // vibration states, undoing any live toggles made on the options page.
            case 13:{
                sfxSetting = gameMIDlet.gameData.soundOn;
                if(sfxSetting == 0) {
                    ResourceManager.getStorage().disableSound();
                } else {
                    SoundManager.enableSound();
                }
                vibrationSetting = gameMIDlet.gameData.vibrationOn;
                if(vibrationSetting == 0) {
                    SoundManager.disableVibration();
                } else {
                    SoundManager.enableVibration();
                }
                tipsSetting = gameMIDlet.gameData.tipsOn;
                unitsSetting = gameMIDlet.gameData.units;
                languageSetting = gameMIDlet.gameData.language;
                if(!popMenu(gameMIDlet)) {
                    gameMIDlet.canvas.goBack();
                }
                return true;
            }
            case 17:{
                if(gameMIDlet.distributionMode == 2) {
                    gameMIDlet.messageBox.show(5, 425, 107, 3);
                    gameMIDlet.canvas.pushScreenAt(gameMIDlet.messageBox, 29);
                }
                break;
            }
            case 0:{
                if(!popMenu(gameMIDlet)) {
                    gameMIDlet.canvas.goBack();
                }
                break;
            }
            // Set by updateHighlight while the highlighted golfer or course is unavailable, so the
            // soft key does nothing.
            case 11:{
                return false;
            }
            case 6:{
                openScreen(gameMIDlet, 9);
                break;
            }
        }
        return true;
    }
    /**
     * Target -1 means the action has no menu to open. Otherwise the id is pushed, made current and
     * set up, keeping the stack top equal to menu.current.
     */
    private boolean pushMenu(Mobile gameMIDlet, int menuId) {
        if(menuId == -1) {
            return false;
        }
        menuStack.push(new Integer(menuId));
        menu.setCurrent(menuId);
        enterMenu(gameMIDlet, menuId);
        return true;
    }
    /**
     * Per-page setup run whenever a group becomes current. It resets cursors and scroll windows,
     * sizes listHeight, clears lazily built texts and ends with refreshMenu. Pages 7, 10, 11 and
     * 13 start on the first row after 0 and 1, which is row 2 when the group has three or more
     * items.
     */
    private boolean enterMenu(Mobile gameMIDlet, int menuId) {
        switch(menuId){
            case 0:{
                firstVisibleRow = 0;
                selectedRow = 0;
                // With roundOver 1, row 0 is hidden and the selection starts at row 1. The height
                // counts one row fewer: 6 items with clipHeight 12 give 5*17 = 85, capped at
                // viewHeight.
                if(gameMIDlet.gameData.roundOver == 1) {
                    firstVisibleRow = selectedRow = 1;
                }
                menu.groups[0].current = selectedRow;
                // Computed here too, because enterMenu can run before the first paint sets
                // viewHeight.
                viewHeight = computeViewHeight();
                int count = menu.getItemCount();
                if(gameMIDlet.gameData.roundOver == 1) {
                    count--;
                }
                listHeight = (count * (font.clipHeight + 5));
                if(listHeight > viewHeight) {
                    listHeight = viewHeight;
                }
                break;
            }
            case 13:{
                computeLayout((short) 13);
                for(int i = 0; i < menu.getItemCount(); i++) {
                    if(i != 0 && i != 1) {
                        menu.groups[13].current = i;
                        break;
                    }
                }
                listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                break;
            }
            case 14:
            case 6:{
                // Nulling the help and about texts makes their drawers fetch and lay out fresh
                // text for the new entry.
                helpText = null;
                helpTitle = null;
                aboutText = null;
                aboutTitle = null;
                listHeight = viewHeight;
                break;
            }
            case 12:{
                moreGamesText = null;
                listHeight = viewHeight;
                break;
            }
            case 5:{
                listHeight = viewHeight;
                break;
            }
            case 4:{
                listHeight = viewHeight;
                break;
            }
            case 3:{
                computeLayout((short) 3);
                scrollOffset = 0;
                listHeight = viewHeight;
                break;
            }
            case 11:{
                computeLayout((short) 11);
                for(int i = 0; i < menu.getItemCount(); i++) {
                    if(i != 0 && i != 1) {
                        menu.groups[11].current = i;
                        break;
                    }
                }
                // Event data for the course is loaded only when its pack is present, which
                // drawEventSetup relies on to read courseEvents for that course.
                if(SaveData.altPackFound[gameMIDlet.gameData.course]) {
                    gameMIDlet.courseEvents.load(gameMIDlet.gameData.course);
                }
                listHeight = viewHeight;
                break;
            }
            case 10:{
                computeLayout((short) 10);
                firstVisibleRow = 0;
                selectedRow = 0;
                for(selectedRow = 0; selectedRow < menu.getItemCount(); ) {
                    if(selectedRow != 0 && selectedRow != 1) {
                        menu.groups[10].current = selectedRow;
                        break;
                    }
                    ++selectedRow;
                }
                // Leaves the menu cursor on the first selectable row found by the loop, and the
                // practice page's own highlight starts on the same row.
                menu.groups[10].current = selectedRow;
                if(gameMIDlet.gameData.practiceHoleSet == 5) {
                    listHeight = viewHeight;
                } else {
                    listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                }
                break;
            }
            case 7:{
                computeLayout((short) 7);
                for(int i = 0; i < menu.getItemCount(); i++) {
                    if(i != 0 && i != 1) {
                        menu.groups[7].current = i;
                        break;
                    }
                }
                listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                break;
            }
            case 9:{
                gameMIDlet.scoreScreen.initPanel(gameMIDlet);
                break;
            }
            case 8:{
                // Row 3 is visible only while the game is started outside round mode 1, so the
                // panel counts one row fewer otherwise, matching drawInGameMenu.
                if(gameMIDlet.gameController.isStarted() && gameMIDlet.gameData.roundMode != 1) {
                    listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                } else {
                    listHeight = ((menu.getItemCount() - 1) * (font.clipHeight + 5));
                }
                break;
            }
            case 1:{
                computeLayout((short) 1);
            }
            // falls through
            default:{
                listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                break;
            }
        }
        refreshMenu(gameMIDlet);
        return true;
    }
    /**
     * Removes the current page. If the stack is then empty it returns false, and callers fall back
     * to canvas.goBack; otherwise the new top becomes current and is set up again.
     */
    private boolean popMenu(Mobile gameMIDlet) {
        menuStack.pop();
        if(menuStack.empty()) {
            return false;
        }
        menu.setCurrent(((Integer) menuStack.peek()).intValue());
        enterMenu(gameMIDlet, menu.current);
        return true;
    }
    /**
     * Up/down handling per page; -1 moves back and any other key forward. Each branch returns
     * true.
     */
    private boolean handleNavigation(Mobile gameMIDlet, int key) {
        switch(menu.current){
            default:{
                if(key == -1) {
                    menu.previous();
                } else {
                    menu.next();
                }
                return true;
            }
            // Steps repeatedly until the cursor leaves rows 0 and 1, which can only be shown here,
            // never selected. The loop ends only on another row, so these groups need at least
            // three items.
            case 7: {
                if(key == -1) {
                    do {
                        menu.previous();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                } else {
                    do {
                        menu.next();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                }
                return true;
            }
            case 8: {
                if(key == -1) {
                    menu.previous();
                } else {
                    menu.next();
                }
                // Item 3 is hidden in this state, so step over it
                if(menu.getCurrentX() == 3 && (!gameMIDlet.gameController.isStarted() || gameMIDlet.gameData.roundMode == 1)) {
                    if(key == -1) {
                        menu.previous();
                    } else {
                        menu.next();
                    }
                }
                return true;
            }
            case 11: {
                if(key == -1) {
                    do {
                        menu.previous();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                } else {
                    do {
                        menu.next();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                }
                return true;
            }
            case 13: {
                if(key == -1) {
                    do {
                        menu.previous();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                } else {
                    do {
                        menu.next();
                    }while((menu.getCurrentX() == 0) || (menu.getCurrentX() == 1));
                }
                return true;
            }
            // Manual wrap for the scrolled main menu, with the lowest row v at 1 when row 0 is
            // hidden. Example: rowCount 6, visibleCount 4, v 1; going up from row 1 wraps to row 5
            // with the window starting at 2, and going down from row 5 wraps to row 1 with the
            // window starting at 1.
            case 0: {
                int v = 0;
                if(gameMIDlet.gameData.roundOver == 1) {
                    v = 1;
                }
                if(key == -1) {
                    selectedRow--;
                    if(selectedRow < v) {
                        selectedRow = rowCount - 1;
                        firstVisibleRow = rowCount - visibleCount;
                    }
                    if(firstVisibleRow > selectedRow) {
                        firstVisibleRow--;
                    }
                    menu.groups[0].current = selectedRow;
                    return true;
                } else
                if(key == -2) {
                    selectedRow++;
                    if(selectedRow > (rowCount - 1)) {
                        selectedRow = v;
                        firstVisibleRow = v;
                    }
                    // Moving down past the window's last row slides the window by one, as long as
                    // rows remain below it.
                    if(selectedRow >= visibleCount && ((firstVisibleRow + visibleCount) < rowCount)) {
                        firstVisibleRow++;
                    }
                    menu.groups[0].current = selectedRow;
                }
                return true;
            }
            // Practice rows 0 and 1 cannot be selected, so the wrap floor is 2 and going down
            // wraps to 2 with the window reset to 0. The menu cursor follows only rows 0 to 3; the
            // hole rows after that are not menu items.
            case 10: {
                int v = 0;
                if(key == -1) {
                    selectedRow--;
                    if(selectedRow < 2) {
                        selectedRow = rowCount - 1;
                        firstVisibleRow = rowCount - visibleCount;
                    }
                    if(((selectedRow - visibleCount) > -2) && (firstVisibleRow > 0) && (selectedRow != (rowCount - 1))) {
                        firstVisibleRow--;
                    }
                } else
                if(key == -2) {
                    selectedRow++;
                    if(selectedRow > (rowCount - 1)) {
                        selectedRow = 2;
                        firstVisibleRow = 0;
                    }
                    if(selectedRow >= visibleCount && ((firstVisibleRow + visibleCount) < rowCount)) {
                        firstVisibleRow++;
                    }
                }
                if(selectedRow < 4) {
                    menu.groups[10].current = selectedRow;
                }
                return true;
            }
            // Clamps scrolling to 0 through 20 minus visibleRows, and never wraps.
            case 3: {
                if(key == -1 && scrollOffset > 0) {
                    scrollOffset--;
                    return true;
                } else
                if(key == -2 && (scrollOffset < (20 - visibleRows))) {
                    scrollOffset++;
                }
                return true;
            }
            case 6:
            case 14: {
                // Help and about pages scroll the laid-out text, with direction 0 for up and 1 for
                // down.
                if(key == -1) {
                    font.scroll((byte) 0);
                } else {
                    font.scroll((byte) 1);
                }
                return true;
            }
        }
    }
    /**
     * Left/right handling per page. It returns true when the page consumed the key and false
     * otherwise, including after changing difficulty on the stats page.
     */
    private boolean handleLeftRight(Mobile gameMIDlet, int key) {
        switch(menu.current){
            case 5: {
                return true;
            }
            case 6: {
                return handleHelpPageKey(key);
            }
            case 4: {
                featIndex = cycleIndex(key, featIndex, 18);
                return true;
            }
            case 1: {
                return handleOptionsKey(key);
            }
            case 11: {
                return handleEventKey(gameMIDlet, key);
            }
            case 13: {
                return handleMatchPlayKey(gameMIDlet, key);
            }
            case 3: {
                gameMIDlet.gameData.difficulty = cycleIndex(key, gameMIDlet.gameData.difficulty, 3);
                break;
            }
            case 7: {
                return handleStrokePlayKey(gameMIDlet, key);
            }
            case 10: {
                handlePracticeKey(gameMIDlet, key);
                // Hole set 5 adds 18 rows, so the panel grows to the full view; otherwise it fits
                // the menu items exactly.
                if(gameMIDlet.gameData.practiceHoleSet == 5) {
                    listHeight = viewHeight;
                } else {
                    listHeight = ((menu.getItemCount()) * (font.clipHeight + 5));
                }
                return true;
            }
        }
        return false;
    }
    // Steps the value with the left/right keys, wrapping within [0, length)
    private static byte cycleIndex(int direction, int val, int length) {
        switch(direction){
            case -4:{
                // -4 steps up and wraps to 0 at length; with length 3, 2 becomes 0. -3 steps down
                // and wraps from -1 to length minus 1. Other directions leave the value unchanged,
                // and the result is narrowed to a byte.
                if(++val == length) {
                    val = 0;
                }
                break;
            }
            case -3: {
                if(--val == -1) {
                    val = length - 1;
                }
                break;
            }
        }
        return (byte)val;
    }
    /**
     * Rows 0 to 3 toggle between 0 and 1 on either direction. Row 4 cycles the language from 1 to
     * 5 with wrap-around both ways. Sound and vibration take effect immediately, but nothing here
     * is saved to save data.
     */
    private boolean handleOptionsKey(int key) {
        byte cycleMax = 5;
        switch(menu.getCurrentX()){
            default:{
                break;
            }
            case 3:{
                unitsSetting = unitsSetting == 1 ? (byte) 0 : 1;
                break;
            }
            case 1:{
                vibrationSetting = vibrationSetting == 1 ? (byte) 0 : 1;
                if(vibrationSetting == 0) {
                    SoundManager.disableVibration();
                } else {
                    SoundManager.enableVibration();
                    // Enabling vibration vibrates once immediately, and enabling sound below plays
                    // a sample.
                    SoundManager.vibrate();
                    break;
                }
                break;
            }
            case 4:{
                if(key == -3) {
                    --languageSetting;
                    if(languageSetting < 1) {
                        languageSetting = cycleMax;
                    }
                } else 
                if(key == -4) {
                    ++languageSetting;
                    if(languageSetting > cycleMax) {
                        languageSetting = 1;
                    }
                }
                break;
            }
            case 2:{
                tipsSetting = tipsSetting == 1 ? (byte) 0 : 1;
                break;
            }
            case 0:{
                sfxSetting = sfxSetting == 1 ? (byte) 0 : 1;
                if(sfxSetting == 0) {
                    ResourceManager.getStorage().disableSound();
                } else {
                    SoundManager.enableSound();
                    ResourceManager.getStorage().play(SoundManager.IRON);
                }
                break;
            }
        }
        return true;
    }
    /**
     * Cycles the page from 0 to 6 and clears the title and text so drawHelp loads the new page on
     * the next paint.
     */
    private boolean handleHelpPageKey(int key) {
        helpPage = cycleIndex(key, helpPage, 7);
        helpText = null;
        helpTitle = null;
        return true;
    }
    /**
     * Edits the value for the highlighted practice row and saves at once, returning the result of
     * saveSave. Row 3 cycles the hole set from 0 to 5 and row 2 the difficulty from 0 to 2; rows 0
     * and 1 are fixed.
     */
    private boolean handlePracticeKey(Mobile gameMIDlet, int key) {
        switch(selectedRow){
            case 3: {
                gameMIDlet.gameData.practiceHoleSet = cycleIndex(key, gameMIDlet.gameData.practiceHoleSet, 6);
                break;
            }
            default: {
                // Additive operators bind tighter than shift, so this is 1 << ((selectedRow-3)-1):
                // row 4 toggles bit 0, the same bit drawPracticeSetup shows on that row.
                int v = 1 << (byte)(selectedRow - 3) - 1; 
                if((gameMIDlet.gameData.practiceHoles & v) != 0) {
                    gameMIDlet.gameData.practiceHoles &= ~v;
                } else {
                    gameMIDlet.gameData.practiceHoles |= v;
                }
                break;
            }
            case 0: 
            case 1: 
                break;
            case 2: {
                gameMIDlet.gameData.difficulty = cycleIndex(key, gameMIDlet.gameData.difficulty, 3);
                break;
            }
        }
        return gameMIDlet.gameData.saveSave();
    }
    /**
     * Row 3 cycles the stroke hole set from 0 to 4 and row 2 the difficulty from 0 to 2. The
     * change is saved at once.
     */
    private boolean handleStrokePlayKey(Mobile gameMIDlet, int key) {
        switch(menu.getCurrentX()){
            default:{
                break;
            }
            case 3:{
                gameMIDlet.gameData.strokeHoleSet = cycleIndex(key, gameMIDlet.gameData.strokeHoleSet, 5);
                break;
            }
            case 2: {
                gameMIDlet.gameData.difficulty = cycleIndex(key, gameMIDlet.gameData.difficulty, 3);
                break;
            }
        }
        return gameMIDlet.gameData.saveSave();
    }
    /**
     * Row 3 cycles the difficulty and row 2 the event, each from 0 to 2, and the change is saved
     * at once.
     */
    private boolean handleEventKey(Mobile gameMIDlet, int key) {
        switch(menu.getCurrentX()){
            default: {
                break;
            }
            case 3: {
                gameMIDlet.gameData.difficulty = cycleIndex(key, gameMIDlet.gameData.difficulty, 3);
                break;
            }
            case 2: {
                gameMIDlet.gameData.event = cycleIndex(key, gameMIDlet.gameData.event, 3);
                break;
            }
        }
        return gameMIDlet.gameData.saveSave();
    }
    /**
     * Only row 2 changes, cycling the difficulty from 0 to 2; the save runs after every key, even
     * when nothing changed.
     */
    private boolean handleMatchPlayKey(Mobile gameMIDlet, int key) {
        switch(menu.getCurrentX()){
            default:{
                break;
            }
            case 2:{
                gameMIDlet.gameData.difficulty = cycleIndex(key, gameMIDlet.gameData.difficulty, 3);
                break;
            }
        }
        return gameMIDlet.gameData.saveSave();
    }
    /**
     * Re-binds the key-1 item to the current highlight. Setup pages pass golfer row 0, course row
     * 1 and the action that starts play from that page, and the main menu copies the highlighted
     * row.
     */
    private void refreshMenu(Mobile gameMIDlet) {
        switch(menu.current){
            case 10: {
                updateHighlight(gameMIDlet, 0, 1, 7);
                break;
            }
            case 0: {
                setCursorItem();
                break;
            }
            case 11: {
                updateHighlight(gameMIDlet, 0, 1, 8);
                break;
            }
            case 13: {
                updateHighlight(gameMIDlet, 0, 1, 16);
                break;
            }
            case 7: {
                updateHighlight(gameMIDlet, 0, 1, 1);
                break;
            }
        }
    }
    /**
     * On the main menu, the key-1 item takes the highlighted row's action and target with text
     * 104. On row 1 it instead becomes action -1 with target 7, so that key simply opens group 7.
     */
    private void setCursorItem() {
        int id = 0;
        switch(menu.getCurrentX()){
            default:{
                selectionKey.key = 1;
                MenuItem item = (MenuItem) (menu.groups[menu.current]).itemsByKey.get(selectionKey);
                item.action = menu.getCurrentFirst();
                item.target = menu.getCurrentSecond();
                item.textId = 104;
                break;
            }
            case 1:{
                id = 106;
                selectionKey.key = 1;
                MenuItem item = (MenuItem) (menu.groups[menu.current]).itemsByKey.get(selectionKey);
                item.action = -1;
                item.target = 7;
                item.textId = id;
                break;
            }
        }
    }
    /**
     * Swaps the key-1 item between the start action and the no-op action 11. When the highlighted
     * golfer or course row has no pack, the item becomes 11 with text 126; once valid again, it
     * goes back to targetX with text 105. The item's current action records which state applies,
     * so each swap happens once.
     */
    private void updateHighlight(Mobile gameMIDlet, int titleX, int fileX, int targetX) {
        int pos = menu.getCurrentX();
        int itembutton = menu.getXByKey(1);
        boolean invalid = ((pos == titleX) && (!SaveData.packFound[gameMIDlet.gameData.golfer])) || ((pos == fileX) && (!SaveData.altPackFound[gameMIDlet.gameData.course]));
        if(invalid && itembutton == targetX) {
            selectionKey.key = 1;
            MenuItem item = (MenuItem) (menu.groups[menu.current]).itemsByKey.get(selectionKey);
            item.action = 11;
            item.textId = 126;
        } else
        if(!invalid && itembutton == 11) {
            selectionKey.key = 1;
            MenuItem item = (MenuItem) (menu.groups[menu.current]).itemsByKey.get(selectionKey);
            item.action = targetX;
            item.textId = 105;
        }
    }
    /**
     * Clears the stack to a single group 8 entry and selects index 0 in it before running its
     * setup.
     */
    public final void returnToMainMenu(Mobile gameMIDlet) {
        menuStack.removeAllElements();
        menuStack.push(new Integer(8));
        menu.setCurrent(8);
        menu.setGroupCurrent(0);
        enterMenu(gameMIDlet, 8);
    }
    /**
     * Pushes the game controller with the given callback id and an empty argument.
     */
    private static void openScreen(Mobile gameMIDlet, int callback) {
        gameMIDlet.canvas.pushScreenWith(gameMIDlet.gameController, callback, GameCanvas.EMPTY_ARG);
    }
    /**
     * Clears the stack to the root group 0 and asks the menu to select index 1. enterMenu then
     * sets the row from roundOver and runs refreshMenu once more at its end.
     */
    private void resetToRoot(Mobile gameMIDlet) {
        menuStack.removeAllElements();
        menuStack.push(new Integer(0));
        menu.setCurrent(0);
        menu.setGroupCurrent(1);
        refreshMenu(gameMIDlet);
        enterMenu(gameMIDlet, 0);
    }
}
