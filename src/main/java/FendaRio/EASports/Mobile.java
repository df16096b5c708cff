package FendaRio.EASports;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationData;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.GolfHoleView;
import unnamed.HoleScreen;
import unnamed.HudOverlay;
import unnamed.IndexedResources;
import unnamed.InputHandler;
import unnamed.LoadingScreen;
import unnamed.MathUtil;
import unnamed.MenuScreen2;
import unnamed.ResourceManager;
import unnamed.SaveData;
import unnamed.ScorecardPanel;
import unnamed.SplashScreen;
import unnamed.TextFormatter;
import unnamed.TextRenderer;

public class Mobile extends MIDlet {

    /**
     * A non-zero value greys the status bar text and is sent to the canvas as event 28674 on the
     * next drawStatusBar, then reset to 0.
     */
    public int pendingAction = 0;

    // MoreGames support fields
    public byte distributionMode = 0;  // 0=none, 1=static, 2=wap
    public String wapUri;

    // Core components
    public GameCanvas canvas;
    public SplashScreen splashScreen;
    public InputHandler inputHandler;
    public GameController gameController;
    public MenuScreen2 messageBox;
    public LoadingScreen loadingScreen;
    public AnimationData courseEvents;
    public GolfHoleView holeView;
    public HudOverlay hudOverlay;
    public ScorecardPanel scoreScreen;

    // Game data
    public SaveData gameData;

    // Screen dimensions
    public int screenWidth;
    public int screenHeight;
    public int fontHeight;
    public Image bottomBarImage;

    // Fonts
    public TextRenderer font;       // Normal font
    public TextRenderer fontGrey;   // Grey font, used while an action is pending

    // Threading
    public Thread thread = null;

    // String building buffer
    public static StringBuffer fileNameBuffer = new StringBuffer(10);

    // Unit suffix buffer filled by formatStat
    public static StringBuffer textBuffer = new StringBuffer(10);

    // Text formatter utility
    public TextFormatter stringBuilder = new TextFormatter(100);

    public IndexedResources stringTable;
    public static Mobile instance;


    public Mobile() {
        // Load MoreGames distribution mode from JAD properties
        loadAppProperties();

        // The instance must be set before initStringTable, which reads the language through
        // getInstance() rather than this.
        Mobile.instance = this;

        // Load save data (game preferences)
        this.gameData = new SaveData();
        // Save data has to be loaded before the string table is built, because the table's frame
        // comes from the saved language.
        this.gameData.loadSave();

        // Initialize string resource table
        initStringTable();

        // Initialize resource manager cache
        ResourceManager.init();

        // Create main game canvas
        canvas = new GameCanvas(this, 30);
        canvas.enableBuffer(false);

        // Get screen dimensions
        this.screenHeight = canvas.getHeight();
        this.screenWidth = canvas.getWidth();

        // Load shared resources (bottom status bar image)
        if (bottomBarImage == null) {
            // This needs stringTable, so initStringTable must run before this point.
            bottomBarImage = stringTable.createImage(0x25);
        }

        // Load font (from ResourceManager)
        if (font == null) {
            font = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "font.fnt");
            fontHeight = font.clipHeight;
        }

        // Load grey font
        if (fontGrey == null) {
            fontGrey = (TextRenderer) ResourceManager.load(ResourceManager.TYPE_FONT, "fontgrey.fnt");
        }

        // Create core screen
        loadingScreen = new LoadingScreen();

        // Create main game screen
        inputHandler = new InputHandler();
        gameController = new GameController();
        messageBox = new MenuScreen2();

        // Create application screen
        splashScreen = new SplashScreen();

        courseEvents = null;
        scoreScreen = null;

        // Push startup screen
        canvas.pushScreen(inputHandler);
        // The splash screen is pushed after the input handler, so it is the last screen pushed.
        canvas.pushScreen(splashScreen);
        // The canvas now holds the splash screen; this field is not used to reach it afterwards.
        splashScreen = null;

        // Show the canvas
        Display.getDisplay(this).setCurrent(canvas);
    }

    // Status bar rendering
    public final void drawStatusBar(Graphics g, StringBuffer leftText, StringBuffer rightText) {
        TextRenderer activeFont = font;
        if (pendingAction != 0) {
            activeFont = fontGrey;
        }

        // Draw the bottom bar image at Y = screenHeight - fontHeight - 1
        HoleScreen.drawImageClipped(bottomBarImage, g, 0, screenHeight - font.clipHeight - 1);

        // Draw black rect below the image — Y from (screenHeight - fontHeight + imageHeight - 1) to screenHeight
        g.setColor(0x000000);
        // This covers everything from just below the bar image down to the bottom edge of the
        // screen.
        g.fillRect(0, screenHeight - font.clipHeight + bottomBarImage.getHeight() - 1,
                   screenWidth, screenHeight);

        // Left text (alignment 0)
        if (leftText != null) {
            activeFont.drawText(g, leftText, 0, screenHeight - font.clipHeight - 2, 0, 0);
        }

        // Right text (alignment 4)
        if (rightText != null) {
            activeFont.drawText(g, rightText, 0, screenHeight - font.clipHeight - 2, 0, 4);
        }

        // If pending action, dispatch after drawing
        if (this.pendingAction != 0) {
            // The action is cleared before dispatch, so a redraw during handleEvent does not send
            // it twice, and a new action set by the handler is kept for the next draw.
            int action = this.pendingAction;
            this.pendingAction = 0;
            this.canvas.handleEvent(28674, action);
        }
    }

    // MIDlet entry point — Start game thread
    public void startApp() {
        // The field is cleared first, so every startApp call creates and starts a new canvas
        // thread.
        thread = null;
        System.gc();

        if (thread == null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    // ================================================================
    // MoreGames Support — Load JAD properties for distribution mode
    // ================================================================

    public final void loadAppProperties() {
        // Default: WAP mode
        this.distributionMode = 2;
        // Every path below sets distributionMode again, so the default of 2 never survives on its
        // own.
        String mode = getAppProperty("MoreGames_Impl");
        if (mode == null) {
            this.distributionMode = 0; // no MoreGames property
            return;
        }

        // Lower-casing makes the mode match regardless of case.
        mode = mode.toLowerCase();

        // Only accept "static", "wap", or "wapstatic" modes
        if (!mode.equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
            this.distributionMode = 0; // not a recognized mode
            return;
        }

        // Read WAP URI
        this.wapUri = getAppProperty("MoreGames_WAP_URI");

        // wap requires WAP URI and WAP connectivity
        if (mode.equals("wap")) {
            // The URI is trimmed only for this check; wapUri keeps its original spacing.
            if (!isWapAvailable() || this.wapUri == null || this.wapUri.trim().equals("")) {
                this.distributionMode = 0;
                return;
            }
            this.distributionMode = 2;
            return;
        }

        // wapstatic requires both WAP connectivity and URI
        if (mode.equals("wapstatic")) {
            // Unlike "wap", a missing URI here still leaves static mode rather than none.
            if (!isWapAvailable() || this.wapUri == null || this.wapUri.trim().equals("")) {
                this.distributionMode = 1; // fall back to static
                return;
            }
            this.distributionMode = 2;
            return;
        }

        // static mode — always available
        if (mode.equals("static")) {
            this.distributionMode = 1;
        }
    }

    public static boolean isWapAvailable() {
        // This always returns true, so in practice only the URI decides between WAP and the
        // fallback.
        return true;
    }

    // String table initialization — language from save data, texts 95..425
    public final void initStringTable() {
        stringTable = IndexedResources.getInstance();
        // Language is stored 1-based, so language 1 selects frame 0.
        stringTable.setFrame(getInstance().gameData.language - 1);
        // Caching is on only while texts 95..425 are preloaded; later lookups are not cached.
        stringTable.setCacheEnabled(true);
        stringTable.loadTexts(0x5f, 0x1a9);
        stringTable.setCacheEnabled(false);
    }

    /**
     * Builds the hole file name (pebNN.hgo) of the given hole of the built-in course into fileNameBuffer.
     * A hole of 0 is treated as hole 1. Returns false unless the chosen course is the built-in one (0).
     */
    public static boolean buildPebFileName(Mobile game, byte slot) {
        // The buffer is cleared even when false is returned, so it is then empty.
        fileNameBuffer.setLength(0);
        switch (game.gameData.course) {
            default:
                return false;
            case 0:
                fileNameBuffer.append("peb");
                if (slot == 0) {
                    slot = 1;
                }
                // Holes below 10 get a leading zero: hole 7 gives "peb07.hgo", hole 0 gives
                // "peb01.hgo", and hole 12 gives "peb12.hgo".
                if (slot < 10) {
                    fileNameBuffer.append('0');
                }
                fileNameBuffer.append(slot);
                fileNameBuffer.append(".hgo");
                return true;
        }
    }

    // Golfer name by index
    public final StringBuffer getGolferName(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0xc1);
            case 1:
                return IndexedResources.getText(0xc2);
            case 2:
                return IndexedResources.getText(0xc3);
            case 3:
                return IndexedResources.getText(0xc4);
            case 4:
                // Indices 4 and 5 take texts 0xc6 and 0xc5 in that order, and index 6 uses the
                // same text as getPlayerName(6).
                return IndexedResources.getText(0xc6);
            case 5:
                return IndexedResources.getText(0xc5);
            case 6:
                return IndexedResources.getText(0x180);
            default:
                return null;
        }
    }

    // Course name by index
    public final StringBuffer getCourseName(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(199);
            case 1:
                return IndexedResources.getText(200);
            case 2:
                return IndexedResources.getText(201);
            case 3:
                return IndexedResources.getText(0xca);
            case 4:
                return IndexedResources.getText(0xcb);
            case 5:
                return IndexedResources.getText(0xcc);
            default:
                return null;
        }
    }

    // Course hint by index
    public final StringBuffer getCourseHint(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0xcd);
            case 1:
                return IndexedResources.getText(0xce);
            case 2:
                return IndexedResources.getText(0xcf);
            case 3:
                return IndexedResources.getText(0xd0);
            case 4:
                return IndexedResources.getText(0xd1);
            case 5:
                return IndexedResources.getText(0xd2);
            default:
                return null;
        }
    }

    // Player name by index
    public final StringBuffer getPlayerName(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0x17a);
            case 1:
                return IndexedResources.getText(0x17b);
            case 2:
                return IndexedResources.getText(0x17c);
            case 3:
                return IndexedResources.getText(0x17d);
            case 4:
                return IndexedResources.getText(0x17f);
            case 5:
                return IndexedResources.getText(0x17e);
            case 6:
                return IndexedResources.getText(0x180);
            default:
                return null;
        }
    }

    // Score name (par, birdie...) by index
    public final StringBuffer getScoreName(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0xd3);
            case 1:
                return IndexedResources.getText(0x11f);
            case 2:
                return IndexedResources.getText(0x120);
            case 3:
                return IndexedResources.getText(0x105);
            case 4:
                return IndexedResources.getText(0x122);
            case 5:
                return IndexedResources.getText(0x123);
            case 6:
                return IndexedResources.getText(0x124);
            case 7:
                return IndexedResources.getText(0xe1);
            case 8:
                return IndexedResources.getText(0xb0);
            case 9:
                return IndexedResources.getText(0x121);
            default:
                // Unlike the other lookups, an unknown index returns text 0x82 instead of null.
                return IndexedResources.getText(0x82);
        }
    }

    // Difficulty name by index
    public final StringBuffer getDifficultyName(int index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0x8d);
            case 1:
                return IndexedResources.getText(0x8e);
            case 2:
                return IndexedResources.getText(0x8f);
            default:
                return null;
        }
    }

    // Hole set name by index
    public final StringBuffer getHoleSetName(byte index) {
        switch (index) {
            case 0:
                return IndexedResources.getText(0xe6);
            case 1:
                return IndexedResources.getText(0xe7);
            case 2:
                return IndexedResources.getText(0xe8);
            case 3:
                return IndexedResources.getText(0xe9);
            case 4:
                return IndexedResources.getText(0xea);
            case 5:
                return IndexedResources.getText(0xf9);
            default:
                return null;
        }
    }

    /**
     * Writes the unit suffix text for a stat into textBuffer and returns the converted value.
     * Unknown stat types return 0 with an empty textBuffer.
     * @param rawValue   raw value
     * @param statType   type of stat (0..5) to pick text template
     * @param measureMode 0 or 1, selects the unit system
     */
    public final int formatStat(int rawValue, int statType, int measureMode) {
        int outValue = 0;
        // textBuffer is shared and static, so its suffix is valid only until the next formatStat
        // call.
        textBuffer.setLength(0);

        switch (measureMode) {
            case 0: // imperial
                switch (statType) {
                    case 0: textBuffer.append(IndexedResources.getText(0xdb));
                            rawValue = HoleScreen.roundToNearestAngle(rawValue);
                            outValue = MathUtil.toDisplayValue(rawValue);
                            break;
                    case 1: textBuffer.append(IndexedResources.getText(0xda));
                            rawValue = HoleScreen.metersToYards(rawValue);
                            outValue = MathUtil.toDisplayValue(rawValue);
                            break;
                    case 2: textBuffer.append(IndexedResources.getText(0xd8));
                            // This stat is shifted by 8 instead of going through toDisplayValue.
                            outValue = HoleScreen.roundToSignedAngle(rawValue) >> 8;
                            break;
                    case 3: textBuffer.append(IndexedResources.getText(0xd5));
                            rawValue = HoleScreen.feetToYards(rawValue);
                            outValue = MathUtil.toDisplayValue(rawValue);
                            break;
                    case 4: textBuffer.append(IndexedResources.getText(0x8a));
                            rawValue = HoleScreen.roundToNearestAngle(rawValue);
                            outValue = MathUtil.toDisplayValue(rawValue);
                            break;
                    case 5: textBuffer.append(IndexedResources.getText(0x8c));
                            rawValue = HoleScreen.metersToYards(rawValue);
                            outValue = MathUtil.toDisplayValue(rawValue);
                            break;
                }
                break;

            case 1: // metric
                int kmValue = 0;
                switch (statType) {
                    case 0: textBuffer.append(IndexedResources.getText(0xdc));
                            kmValue = rawValue;
                            break;
                    case 1: textBuffer.append(IndexedResources.getText(0xd9));
                            // For example, raw 5 gives 500 before rounding. Raw values above about
                            // 21 million overflow int here.
                            kmValue = rawValue * 100;
                            break;
                    case 2: textBuffer.append(IndexedResources.getText(0xd9));
                            // The low 4 bits are dropped before scaling, so raw 37 becomes 2 * 100
                            // = 200.
                            kmValue = (rawValue >> 4) * 100;
                            break;
                    case 3: textBuffer.append(IndexedResources.getText(0xd6));
                            // Integer division truncates, so raw 2500 becomes 2 and anything under
                            // 1000 becomes 0.
                            kmValue = rawValue / 1000;
                            break;
                    case 4:
                    case 5: textBuffer.append(IndexedResources.getText(0x8b));
                            kmValue = rawValue;
                            break;
                    default:
                            return outValue;
                }
                outValue = HoleScreen.roundHalfUpShift4(kmValue);
                break;
        }
        return outValue;
    }

    // Feat name by index
    public final StringBuffer getFeatName(byte index) {
        // The index is added to 0xfa as a signed byte, so a negative index selects a text before
        // 0xfa.
        return IndexedResources.getText(0xfa + index);
    }

    /**
     * Builds the description of a feat, with its distance where it has one.
     * Feats without a distance return the plain text.
     */
    public final StringBuffer buildFeatDescription(byte optionIndex) {
        StringBuffer text = IndexedResources.getText(0x10c + optionIndex);
        int formattedVal = 0;

        // Only feat indices 2, 3 and 5 (texts 0x10e, 0x10f and 0x111) carry a distance. Every
        // other index returns the unformatted text.
        switch (0x10c + optionIndex) {
            case 0x10e:
                // The stat is formatted in the player's saved unit system, and this call fills
                // textBuffer with the suffix used below.
                formattedVal = formatStat(MathUtil.fixedValue(48161) >> 4, 5, this.gameData.units);
                break;
            case 0x10f:
                formattedVal = formatStat(MathUtil.fixedValue(18001487) >> 4, 4, this.gameData.units);
                break;
            case 0x111:
                formattedVal = formatStat(MathUtil.fixedValue(85619) >> 4, 5, this.gameData.units);
                break;
            default:
                return text;
        }

        // The value is inserted first and the unit suffix second. The returned buffer belongs to
        // stringBuilder and is overwritten by its next use.
        this.stringBuilder.setText(text).formatInt(formattedVal).formatString(Mobile.textBuffer);
        return this.stringBuilder.buffer;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean force) {
        notifyDestroyed();
    }

    public static Mobile getInstance() {
        return instance;
    }
}
