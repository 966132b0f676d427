/*
 * Runs a tile-based action game on a full-screen canvas. One Runnable backs three kinds of thread,
 * and run() tells them apart by identity: a command thread that only calls changeState, the intro
 * thread that loads data and blinks the splash, and the game thread that loops update, repaint and
 * sleep. changeState moves screenState between LCDUI screens and the canvas. On the canvas, the
 * mode field picks the update and paint branch for each frame. Key events become bit flags in
 * keyState and pressedKeys, which the game thread reads. Area seeds, difficulty and player data
 * make up one saved record, and loadArea rebuilds the map, items and enemies from them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas: splash and loading screen, menus built from LCDUI screens,
 * the game thread with its update and paint loop, key handling and sound playback.
 */
public class GameCanvas extends FullCanvas implements SoundListener, Runnable, CommandListener {
    /**
     * Owner MIDlet, used for strings, settings, scores, sound flags and the Display. initGame sets
     * it through setMidlet before any member reads it.
     */
    public ScoreMidlet gameMidlet;
    /**
     * Off-screen 16-bit pixel buffer of bufferWidth by bufferHeight, handed to
     * DirectGraphics.drawPixels with format code 4444. ensureBuffers creates it lazily, and
     * setBufferArea drops it whenever the size changes.
     */
    public short[] pixels;
    /**
     * Template row that drawBuffer copies over every row of pixels after each blit, so the next
     * draw starts from it. ensureBuffers allocates it as zeros only while keepRows is set.
     */
    public short[] rowBuffer;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Screen position of the buffer's top-left pixel. drawTile and drawScaledTile subtract it from
     * their screen coordinates, and drawBuffer blits to it.
     */
    public int clipX;
    public int clipY;
    /**
     * Set by every tile draw that writes at least one row. drawBuffer blits only while it is set
     * and clears it afterwards.
     */
    public boolean dirty;
    /**
     * When true, rowBuffer exists and drawBuffer resets the buffer after each blit. When false,
     * pixels keep their content between blits.
     */
    public boolean keepRows = true;
    /**
     * bitValues[i] equals 1 << i for i from 0 to 24, so each slot of keyCodes gets a bit of its
     * own in keyToFlags.
     */
    private static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    /**
     * The current game loop thread. gameLoop keeps running only while this field still refers to
     * the running thread, so nulling or replacing it ends the loop after its current frame.
     */
    protected Thread gameThread;
    /**
     * Milliseconds per frame, from setFrameRate. gameLoop sleeps for whatever part of it the frame
     * did not use.
     */
    private int frameDelay;
    /**
     * Static flag that gameLoop polls once per frame. When it is set, the loop records the score,
     * switches to the state that recordScore returns and ends. changeState clears it.
     */
    public static boolean exitRequested;
    /**
     * Static flag that lets a game thread restarted after a hide go straight back into play
     * instead of to the main menu. gameLoop clears it once it has been used.
     */
    public static boolean restoring;
    /**
     * Byte table read from packed entry 5. Callers mask indices with & 0xff and scale results by /
     * 127 or >> 7, and particle motion reads the y value 64 steps ahead of the x value.
     */
    public byte[] sineTable;
    Thread introThread;
    public Image splashImage;
    public Image progressImage;
    public Image arrowImage;
    /**
     * Intro progress from 0 to 100, drawn as a bar by paintLoading until loaded is set.
     */
    public int loadProgress;
    /**
     * Set only when initGameData finishes without throwing. processKeys leaves the intro screen
     * only after that.
     */
    boolean loaded;
    /**
     * Top-level state as changeState uses it: 1 and 8 show the main menu, 2 the game canvas, 3
     * scores, 4 help, 5 about, 6 options, and 7 and 9 the intro screen. It starts at 7.
     */
    int screenState = 7;
    int previousState = 7;
    /**
     * Becomes true the first time state 2 is entered or a new game is confirmed. The main menu
     * uses it to pick its play label and the extra entries.
     */
    boolean gameStarted;
    protected int foregroundColor;
    protected int progressX;
    protected int progressY;
    protected int progressWidth;
    protected int progressHeight;
    protected int backgroundColor;
    int arrowX;
    int arrowY;
    int arrowWidth;
    int arrowHeight;
    boolean blink;
    /**
     * Key code matched by each flag slot. 48 to 57, 42 and 35 are the Canvas codes KEY_NUM0 to
     * KEY_NUM9, KEY_STAR and KEY_POUND. initGame sets slots 14 and 15. Slots 22 to 24 repeat star,
     * 0 and pound, so those keys raise two slot bits each.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5,
            42, 48, 35};
    /**
     * Extra bits ORed in for the first 12 slots, built from the bits the menus read as up
     * (0x40000), down (0x80000), left (0x10000), right (0x20000) and fire (0x100000). For example,
     * key '1' gets 5 << 16, which is up plus left, and '5' gets 16 << 16, which is fire.
     */
    private int[] keyExtraBits = {(1 << 23), (5 << 16), (4 << 16), (6 << 16), (1 << 16), (16 << 16), (2 << 16),
            (9 << 16), (8 << 16), (10 << 16), (64 << 16), (256 << 16)};
    Command menuCommand;
    Command startCommand;
    /**
     * Position of each option in optionValues and in the options list, or -1 when that option is
     * absent. countOptions assigns only musicOptionIndex, which becomes 0.
     */
    protected int soundOptionIndex = -1;
    protected int musicOptionIndex = -1;
    protected int hintOptionIndex = -1;
    protected int vibrationOptionIndex = -1;
    String[] extraOptionNames;
    /**
     * One flag per option, persisted by saveOptions as a string of '1' and '0' characters.
     */
    boolean[] optionValues;
    private Vector itemList = new Vector();
    /**
     * Sum of frame times since the game loop started. gameLoop derives the 250 ms blink phase from
     * it.
     */
    long frameTimeSum;
    long lastFrameTime;
    /**
     * True while the canvas itself is the current Displayable. hideNotify acts only in that case.
     */
    boolean onScreen;
    Displayable currentDisplay;
    /**
     * Bits of keys currently held. keyPressed sets them, keyReleased clears them, and changeState
     * and setMode wipe them.
     */
    protected long keyState;
    /**
     * Bits of keys pressed since the last frame. gameLoop clears them after each update, so a
     * press counts for one frame.
     */
    protected long pressedKeys;
    /**
     * screenState saved by hideNotify. showNotify uses it to restart the right thread, and
     * gameLoop uses it to send a resumed game to the menu.
     */
    int savedState;
    /**
     * Two sound slots with parallel id and release flags. loadSound hands out slots in order
     * through soundCount.
     */
    Sound[] sounds;
    /**
     * Sound id held by each slot. A slot still holds id 0 until assigned, so a lookup for id 0
     * matches the first unassigned slot.
     */
    short[] soundIds;
    /**
     * Per slot: release the Sound when it reports that it stopped. playSoundGain sets this from
     * its releaseAfter argument.
     */
    boolean[] soundLooping;
    short soundCount;
    /**
     * Main menu labels. commandAction finds the chosen row by comparing the row text with these
     * fields by reference, so rows must be appended with these same String objects.
     */
    String playLabel;
    String newGameLabel;
    String titleLabel;
    String helpLabel;
    String aboutLabel;
    String scoresLabel;
    String optionsLabel;
    String exitLabel;
    public Command backCommand;
    public Command closeCommand;
    public Command okCommand;
    public Command extraCommand;
    Form aboutForm;
    Form helpForm;
    Form newGameForm;
    List optionsList;
    public List mainMenu;
    /**
     * Seven images from ids 6 to 12. Index 0 marks play rows, 1, 2 and 4 mark the fixed rows, and
     * 6 and 5 mark an option as on or off.
     */
    Image[] menuIcons;
    Thread commandThread;
    /**
     * State that the next command thread passes to changeState. startCommandThread writes it just
     * before starting that thread.
     */
    int commandCode;
    /**
     * When true, the next update loads the saved game (or starts one) and ends that frame.
     */
    public boolean loadPending = true;
    /**
     * When true, the first play-mode update shows the current quest's intro text instead of moving
     * anything.
     */
    public boolean introPending = true;
    /**
     * Set after the last quest stage. It makes the yes or no answer to the final message choose
     * between a new game and staying finished.
     */
    public boolean finishPrompt = false;
    public boolean questsFinished = false;
    public boolean blinkToggle = false;
    /**
     * Becomes true once the player stands inside the map's inner cell range. Leaving that range
     * only prompts after this was true.
     */
    public boolean insideBounds = false;
    public boolean exitHandled = false;
    public boolean exitPrompt = false;
    /**
     * Makes the next update ignore the key bits if they equal the last handled bits, so the key
     * that caused a mode change is not acted on again.
     */
    public boolean suppressRepeat = false;
    public boolean keyHeld = false;
    /**
     * Set when a message opens while a key is held. handlePlayKeys then ignores that key's release
     * once, so the release does not answer the message.
     */
    public boolean skipKeyRelease = false;
    /**
     * True when the wrapped message has 8 lines or more and can scroll.
     */
    public boolean messageScrollable = false;
    public boolean messageClosed = true;
    public boolean messageDismissed = false;
    /**
     * Set when area loading or a progress save finishes. handlePlayKeys requires it before a key
     * leaves the loading screen.
     */
    public boolean loadingComplete = true;
    public boolean selectionHidden = false;
    public boolean optionFlag = false;
    public boolean extraFlag = false;
    public boolean encounterShown = false;
    /**
     * Text of the open message, or "" when none is open. Emptiness is tested by reference against
     * the literal "" throughout, so a cleared message must be set to that literal.
     */
    public String message = "";
    public String lineBuffer = "";
    public String wordBuffer = "";
    public String statusText = "";
    public String loadingText = "";
    public String pendingText = null;
    /**
     * Map layer from areaMap[1][1], capped at 2. Enemy waves spawn and the player's start cell is
     * cleared only when it is 2.
     */
    byte mapLayer = 2;
    /**
     * Strength of the current area, set by buildArea and also saved. It feeds item, enemy and
     * spawn-count formulas.
     */
    byte difficulty = 1;
    /**
     * Row of tileCodes used by getTileCode, chosen from the floor type in buildArea. It is -1 for
     * floor types without a row.
     */
    byte tileKind = -1;
    /**
     * Selected slot on the inventory grid (0 to 11) or in the equipment column, depending on
     * menuMode.
     */
    byte menuIndex = 0;
    byte menuMode = 1;
    byte menuKind = 0;
    byte pageIndex = 0;
    byte leftTile = 0;
    byte rightTile = 0;
    /**
     * Taken from getWidth and the overridden getHeight while the object is being built, so the
     * height is always 128.
     */
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    int loadPercent = 0;
    int charWidth;
    int lineHeight;
    /**
     * Incremented once per paint. It drives blinking labels and the phase of scrolling text.
     */
    int frameCount;
    /**
     * Construction time cast to int, passed as the argument of ScoreMidlet.nextRandom when each
     * area seed is made.
     */
    int randomSeed = (int) System.currentTimeMillis();
    int particleCount = 0;
    int enemyCount = 3;
    /**
     * Canvas sub-mode: -1 before data is loaded, 0 play, 1 message prompt, 4 inventory or
     * equipment page, 5 and 30 list menus, and 32 loading screen.
     */
    int mode = -1;
    int pathTimer = 0;
    int choiceMode = 0;
    int selectedChoice = 0;
    int scrollLine = 0;
    int animTick = 0;
    int elapsedTime = 0;
    int cursor = 0;
    /**
     * Scratch values shared by layoutMessage and drawMenuChoice. Each method sets what it uses
     * before reading it.
     */
    int layoutPos = message.length();
    int layoutY = 0;
    int viewWidth = screenWidth;
    int viewHeight = screenHeight;
    int boxWidth = 50;
    /**
     * Evaluates as (viewWidth - boxWidth) >> 1, because minus binds tighter than the shift.
     * layoutMessage overwrites it with 0.
     */
    int boxX = viewWidth - boxWidth >> 1;
    int boxY;
    /**
     * lineHeight is still 0 when this initializer runs. layoutMessage later sets the real font
     * height.
     */
    int rowHeight = lineHeight;
    /**
     * Top-left of the view in world pixels, clamped by centerCamera to the 960-pixel world.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Distance band derived from screen height when a wave spawns. With a height of 128 it is 84
     * to 164.
     */
    int spawnMinDistance = 0;
    int spawnMaxDistance = 0;
    int spawnCount = 0;
    int exitTargetY = 0;
    int exitTargetX = 0;
    /**
     * Cell that most recently made isBlocked return true because of its tile bits.
     */
    int lastBlocked = -1;
    int blockedColumn = 0;
    int blockedRow = 0;
    /**
     * Number of consecutive updates with the same non-zero key bits.
     */
    int heldFrames;
    /**
     * Width of the loading-screen bar at 100 percent, 10 pixels in from each side.
     */
    int progressBarWidth = getWidth() - 20;
    char lastChar = ' ';
    long timerStart = 0L;
    /**
     * lastKeys feeds heldFrames. handledKeys is the last key set acted on and is used to drop
     * repeats of held keys.
     */
    long lastKeys = 0L;
    long handledKeys = 0L;
    /**
     * Parallel particle arrays with 30 slots, created on the first addParticle. Positions are in
     * eighths of a pixel.
     */
    public short[] particleX = null;
    public short[] particleY = null;
    public short[] particleVX = null;
    public short[] particleVY = null;
    public byte[] particleAX = null;
    public byte[] particleAY = null;
    public byte[] particleLife = null;
    public byte[] particleType = null;
    public int[] particleColor = null;
    /**
     * Seven-step tables filled by initTables.
     */
    public int[] waveTimes = new int[7];
    public int[] waveCounts = new int[7];
    /**
     * One seed byte per area, for 10 rows by 12 columns. It is written to the save record and used
     * to reseed the generator before each area is built.
     */
    public byte[][] areaSeeds = null;
    public byte[][] areaTable = null;
    public byte[][] levelTable = null;
    /**
     * Rows of signed codes. The sign of a matching entry decides which blocking bits getTileCode
     * returns.
     */
    public byte[][] tileCodes = null;
    /**
     * 4 by 4 layout of 256-pixel blocks for the current area. A value of 1 makes a block solid and
     * selects the first background color.
     */
    public byte[][] areaMap = null;
    public byte[][] bonusTable = null;
    PetActor player;
    public Sprite effectSprite = null;
    public Sprite enemySprite = null;
    /**
     * Items on the ground, each an int[11]. Index 5 and 6 hold the world position, 9 a hidden flag
     * and 10 an effect countdown.
     */
    public Vector items = null;
    public Vector enemies = null;
    /**
     * Objects drawn in depth order: PetActor, Enemy and item arrays. It is capped at its initial
     * capacity of 100 and holds no duplicates.
     */
    public Vector drawables = null;
    public TileMap tileMap = null;
    public TileMap backgroundMap = null;
    public Image hudImage = null;
    public Image frameImage = null;
    public Image iconImage = null;
    public Image[] itemImages = null;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When set, the next update starts a new game, saves it and then loads it back.
     */
    boolean newGamePending = false;
    /**
     * Rows of menuEntries. Row 0 is the title or header, so selection starts at 1.
     */
    int firstVisibleRow = 1;
    int selectedRow = 1;
    /**
     * Sample number whose width reserves space for the stat points text in the stats menu.
     */
    int pointsSample = 5;
    /**
     * Open list menu: 0 is the top list, 1 to 3 are its entries, and 10 to 12 are item action
     * lists.
     */
    int submenuId = 0;
    int[] blockColors = null;
    boolean statsMenu = false;
    boolean twoRows = false;
    /**
     * Rows of {label offset, kind} for the open list menu, from loadMenuGrid.
     */
    byte[][] menuEntries = null;
    int[] tempPair = null;
    Image menuImage = null;
    String footerText = null;
    Image menuBackground = null;
    String pressKeyText = null;
    String yesLabel = null;
    String noLabel = null;
    /**
     * Wrapped lines of message, built by layoutMessage.
     */
    Vector messageLines;
    boolean choicesDone = false;
    String menuTitle = null;
    /**
     * Largest column and row that still count as inside the map, set by checkLevelBounds.
     */
    int maxColumn = 0;
    int maxRow = 0;
    String[] menuLabels = null;
    /**
     * Animation step from 0 to 6 that update advances in list menus. It slides the stats arrow.
     */
    byte arrowPhase = 0;
    /**
     * Set by state changes and particle updates. update clears it at the end of a frame that runs
     * to completion.
     */
    boolean needsRedraw = false;
    int highlightHeight = 0;
    Image offscreenImage = null;
    Graphics offscreenGraphics = null;
    int scrollX = 0;
    int scrollY = 0;

    public void setMidlet(ScoreMidlet midlet) {
        // Must run before anything reads gameMidlet. initGame calls it first.
        gameMidlet = midlet;
    }

    public void flushScreen() {
        // serviceRepaints blocks until the queued paint has run, so loading code that calls this
        // shows each progress step before it continues.
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics graphics) {
        // Resets the clip before every frame, because drawBuffer and other drawing leave a
        // narrower clip behind.
        try {
            graphics.setClip(0, 0, getWidth(), getHeight());
            paintFrame(graphics);
        } catch (Exception e) {
            // A painting failure is shown as an alert through the MIDlet instead of reaching the
            // system.
            gameMidlet.showAlert("paintFrame: " + e);
        }
    }

    public void ensureBuffers() {
        // Allocates only when pixels is null, either on first use or after setBufferArea changed
        // the size. The size comes from the current bufferWidth and bufferHeight.
        if (pixels == null) {
            pixels = new short[bufferWidth * bufferHeight];
            if (keepRows) {
                rowBuffer = new short[bufferWidth];
            }
        }
    }

    /**
     * Moves the buffer and keeps the arrays when the size is unchanged. For example, two 16 by 16
     * sprites in a row reuse them, while a following 16 by 24 sprite drops them and the next draw
     * reallocates.
     */
    public void setBufferArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        if (width != bufferWidth || height != bufferHeight) {
            rowBuffer = null;
            pixels = null;
        }
        bufferWidth = width;
        bufferHeight = height;
    }

    public void drawBuffer(Graphics graphics) {
        // Blits only if a tile was drawn since the last call. The clip set here stays in place
        // afterwards.
        if (dirty) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(clipX, clipY, bufferWidth, bufferHeight);
            directGraphics.drawPixels(pixels, true, 0, bufferWidth, clipX, clipY, bufferWidth, bufferHeight, 0, 4444);
            if (keepRows) {
                // Resets every row from the template after the blit, so transparent pixels of the
                // next tile show the template rather than old pixels.
                for (int offset = 0; offset < pixels.length; offset += bufferWidth) {
                    System.arraycopy(rowBuffer, 0, pixels, offset, bufferWidth);
                }
            }
        }
        // Cleared on every call, including when nothing was drawn.
        dirty = false;
    }

    // Copies a clipped, optionally mirrored palette tile into the pixel buffer; packed data holds two pixels per byte.
    public void drawTile(Graphics graphics, byte[] data, boolean packed, int width, int height, short[] palette,
            int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Walks the clipped source rectangle row by row and writes palette colours into pixels.
        // Colour 0 is skipped, so it acts as transparent, and dirty is set for drawBuffer.
        int srcY = 0;
        int srcX = 0;
        // The full tile size is kept because clipping reduces width and height, while source row
        // strides and mirroring need the original size.
        int fullWidth = width;
        int fullHeight = height;
        // Converts the target position into buffer coordinates.
        int destX = x - clipX;
        int destY = y - clipY;
        // Translates the caller's clip rectangle into buffer coordinates and then limits it to the
        // buffer itself.
        int left = clipLeft - clipX;
        int top = clipTop - clipY;
        int right = clipRight - clipX;
        int bottom = clipBottom - clipY;
        if (left < 0) {
            left = 0;
        }
        if (right > bufferWidth) {
            right = bufferWidth;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > bufferHeight) {
            bottom = bufferHeight;
        }
        // Top clip. With destY -3, top 0 and height 10, height becomes 7, the copy starts at
        // source row 3, and destY becomes 0. A tile wholly above the clip returns here.
        if (destY < top) {
            if ((height += destY - top) <= 0) {
                return;
            }
            srcY = -(destY - top);
            destY = top;
        }
        // The assignment runs only when the tile crosses the bottom edge, and it cuts height to
        // the rows that remain.
        if (destY + height > bottom && (height = bottom - destY) <= 0) {
            return;
        }
        if (destX < left) {
            if ((width += destX - left) <= 0) {
                return;
            }
            srcX = -(destX - left);
            destX = left;
        }
        if (destX + width > right && (width = right - destX) <= 0) {
            return;
        }
        // dest is the first buffer index written. rowSkip jumps from the end of one written run to
        // the start of the next buffer row.
        int dest = destY * bufferWidth + destX;
        int rowSkip = bufferWidth - width;
        // Allocation happens only after clipping, so a tile that is fully clipped away never
        // creates the buffers.
        ensureBuffers();
        // Mirroring starts the walk from the opposite row or column. The sign of the skips below
        // then walks backwards through the source.
        if (flipY) {
            srcY = fullHeight - 1 - srcY;
        }
        if (flipX) {
            srcX = fullWidth - 1 - srcX;
        }
        if (packed) {
            // Packed rows hold two pixels per byte, with the even pixel in the high nibble.
            // leadingHalf marks a run that starts on an odd pixel, which uses only the low nibble
            // of its first byte. trailingHalf marks a run that ends on an even pixel, which uses
            // only the high nibble of its last byte.
            int leadingHalf = (srcX & 1) == 1 ? 1 : 0;
            int trailingHalf = (srcX + width & 1) == 1 ? 1 : 0;
            // Rows are padded to whole bytes, so a 5-pixel-wide tile uses 3 bytes per row.
            int rowBytes = fullWidth + 1 >> 1;
            int pairs;
            int srcSkip;
            if (!flipX) {
                // Bytes touched by one run. With srcX 1 and width 4: (1 + 4 + 1) >> 1 = 3 bytes,
                // namely the low half of byte 0, byte 1 whole and the high half of byte 2.
                pairs = (srcX & 1) + width + 1 >> 1;
                if (!flipY) {
                    // The row loop advances src once per byte touched, so subtracting pairs
                    // returns to the run's start column on the next row. With flipY, a further
                    // rowBytes goes back one row.
                    srcSkip = rowBytes - pairs;
                } else {
                    srcSkip = -rowBytes - pairs;
                }
            } else {
                // Walking right to left swaps which nibble comes first inside a byte, so the
                // half-byte conditions are inverted and the skips add pairs back.
                pairs = 1 - (srcX & 1) + width + 1 >> 1;
                if (!flipY) {
                    srcSkip = rowBytes + pairs;
                } else {
                    srcSkip = -rowBytes + pairs;
                }
                leadingHalf = leadingHalf == 0 ? 1 : 0;
                trailingHalf = trailingHalf == 0 ? 1 : 0;
            }
            // Byte holding the first source pixel of the run.
            int src = srcY * rowBytes + (srcX >> 1);
            // Half bytes are taken out of pairs, so pairs now counts only whole bytes read as two
            // pixels.
            if (leadingHalf != 0) {
                pairs--;
            }
            if (trailingHalf != 0) {
                pairs--;
            }
            if (!flipX) {
                for (int row = height; row > 0; row--) {
                    if (leadingHalf != 0) {
                        short color;
                        // The high nibble's palette entry is read as value & 0xf0, not shifted
                        // down, so packed palettes need the high-nibble colours at multiples of 16
                        // and the low-nibble colours at 0 to 15.
                        if ((color = palette[data[src++] & 0xf]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    for (int pair = pairs; pair > 0; pair--) {
                        byte value = data[src++];
                        short color;
                        if ((color = palette[value & 0xf0]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                        short color2;
                        if ((color2 = palette[value & 0xf]) != 0) {
                            pixels[dest] = color2;
                        }
                        dest++;
                    }
                    if (trailingHalf != 0) {
                        short color;
                        if ((color = palette[data[src++] & 0xf0]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    dest += rowSkip;
                    src += srcSkip;
                }
            } else {
                for (int row = height; row > 0; row--) {
                    if (leadingHalf != 0) {
                        short color;
                        // Mirrored reading takes the high nibble first for a leading half, then
                        // low before high for each whole byte, because the run goes leftwards.
                        if ((color = palette[data[src--] & 0xf0]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    for (int pair = pairs; pair > 0; pair--) {
                        byte value = data[src--];
                        short color;
                        if ((color = palette[value & 0xf]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                        short color2;
                        if ((color2 = palette[value & 0xf0]) != 0) {
                            pixels[dest] = color2;
                        }
                        dest++;
                    }
                    if (trailingHalf != 0) {
                        short color;
                        if ((color = palette[data[src--] & 0xf]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    dest += rowSkip;
                    src += srcSkip;
                }
            }
        } else {
            // Unpacked data holds one palette index per byte. The byte is used as a Java byte
            // without & 0xff, so indices must lie between 0 and 127.
            int srcSkip;
            if (!flipX) {
                if (!flipY) {
                    srcSkip = fullWidth - width;
                } else {
                    srcSkip = -fullWidth - width;
                }
            } else {
                if (!flipY) {
                    srcSkip = fullWidth + width;
                } else {
                    srcSkip = -fullWidth + width;
                }
            }
            // Start index of the first source pixel. The mirrored skips follow the same rule as in
            // the packed case.
            int src = srcY * fullWidth + srcX;
            if (!flipX) {
                for (int row = height; row > 0; row--) {
                    for (int column = width; column > 0; column--) {
                        short color;
                        if ((color = palette[data[src++]]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    dest += rowSkip;
                    src += srcSkip;
                }
            } else {
                for (int row = height; row > 0; row--) {
                    for (int column = width; column > 0; column--) {
                        short color;
                        if ((color = palette[data[src--]]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                    }
                    dest += rowSkip;
                    src += srcSkip;
                }
            }
        }
        // Only reached when at least one row survived clipping.
        dirty = true;
    }

    // Same as drawTile but scales the tile to destWidth x destHeight using 16.16 fixed-point steps.
    public void drawScaledTile(Graphics graphics, byte[] data, boolean packed, int width, int height,
            short[] palette, int x, int y, int destWidth, int destHeight, boolean flipX, boolean flipY,
            int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Fixed-point stepping: for each target pixel the source coordinate advances by step,
        // whose upper 16 bits select the source pixel. Clipping advances the source start by the
        // skipped target pixels.
        int srcY = 0;
        int srcX = 0;
        // A zero target size draws nothing and also avoids dividing by zero in the step
        // calculation.
        if (destWidth != 0 && destHeight != 0) {
            // 16.16 source step per target pixel. For example, a width of 16 scaled to 32 gives
            // stepX 32768, which is half a source pixel.
            int stepY = height * 65536 / destHeight;
            int stepX = width * 65536 / destWidth;
            // x and y are shifted into buffer coordinates, as in drawTile.
            x -= clipX;
            y -= clipY;
            int left = clipLeft - clipX;
            int top = clipTop - clipY;
            int right = clipRight - clipX;
            int bottom = clipBottom - clipY;
            if (left < 0) {
                left = 0;
            }
            if (right > bufferWidth) {
                right = bufferWidth;
            }
            if (top < 0) {
                top = 0;
            }
            if (bottom > bufferHeight) {
                bottom = bufferHeight;
            }
            if (y < top) {
                if ((destHeight += y - top) <= 0) {
                    return;
                }
                // Skipping target rows advances the source by the same number of steps. Two rows
                // clipped at a step of 32768 start one source row down.
                srcY += (top - y) * stepY;
                y = top;
            }
            if (y + destHeight > bottom && (destHeight = bottom - y) <= 0) {
                return;
            }
            if (x < left) {
                if ((destWidth += x - left) <= 0) {
                    return;
                }
                srcX += (left - x) * stepX;
                x = left;
            }
            if (x + destWidth > right && (destWidth = right - x) <= 0) {
                return;
            }
            int dest = y * bufferWidth + x;
            int rowSkip = bufferWidth - destWidth;
            if (flipX) {
                // Mirroring starts at the last sub-position of the rightmost source pixel, (width
                // - 1) << 16 plus 65535, minus any clip offset, and then steps backwards.
                srcX = (width - 1 << 16) + 65535 - srcX;
                stepX = -stepX;
            }
            if (flipY) {
                srcY = (height - 1 << 16) + 65535 - srcY;
                stepY = -stepY;
            }
            // Allocation waits until the tile is known to be at least partly visible.
            ensureBuffers();
            if (packed) {
                // Packed rows are padded to whole bytes, as in drawTile.
                int rowBytes = width + 1 >> 1;
                for (int row = destHeight; row > 0; row--) {
                    // Integer part of the fixed-point row position times the row size gives the
                    // start of the source row.
                    int rowStart = (srcY >> 16) * rowBytes;
                    int sourceX = srcX;
                    for (int column = destWidth; column > 0; column--) {
                        short color;
                        // Bit 16 is the pixel's parity and sourceX >> 17 is its byte. For sourceX
                        // equal to 5 << 16, bit 16 is set, so the low nibble of byte 2 is used.
                        if ((sourceX & 0x10000) == 0) {
                            color = palette[data[rowStart + (sourceX >> 17)] & 0xf0];
                        } else {
                            color = palette[data[rowStart + (sourceX >> 17)] & 0xf];
                        }
                        if (color != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                        sourceX += stepX;
                    }
                    srcY += stepY;
                    dest += rowSkip;
                }
            } else {
                for (int row = destHeight; row > 0; row--) {
                    int rowStart = (srcY >> 16) * width;
                    int sourceX = srcX;
                    for (int column = destWidth; column > 0; column--) {
                        short color;
                        // Unpacked lookup uses the integer source column directly. Colour 0 is
                        // skipped as in drawTile.
                        if ((color = palette[data[rowStart + (sourceX >> 16)]]) != 0) {
                            pixels[dest] = color;
                        }
                        dest++;
                        sourceX += stepX;
                    }
                    srcY += stepY;
                    dest += rowSkip;
                }
            }
            dirty = true;
            return;
        }
    }

    public int getHeight() {
        // The height is fixed at 128 whatever the device reports. screenHeight, the intro layout,
        // isNearPlayer and the camera limits all depend on it.
        return 128;
    }

    /**
     * Hook with no body here. setOption calls it with 0 when the vibration option changes.
     */
    public void onOptionChanged(int option, boolean enabled) {
    }

    /**
     * Reads the wave table, lays out the intro progress bar (the middle third of the width, 20
     * pixels above the bottom) and the blinking arrow in the bottom-right corner, fills key slots
     * 14 and 15, and sizes the option array. The constructor chain reaches it through initSounds.
     */
    public void initGame(ScoreMidlet midlet) throws IOException {
        setMidlet(midlet);
        sineTable = ScoreMidlet.readEntry(5);
        progressX = getWidth() / 3;
        progressY = getHeight() - 20;
        progressWidth = getWidth() / 3;
        progressHeight = 6;
        foregroundColor = 16777215;
        backgroundColor = 0;
        arrowWidth = 10;
        arrowHeight = 7;
        arrowX = getWidth() - arrowWidth;
        arrowY = getHeight() - arrowHeight;
        keyCodes[14] = -7;
        keyCodes[15] = -6;
        countOptions();
    }

    /**
     * Only the music option gets an index, and it is 0. Sound, hint and vibration stay -1, so the
     * array has one slot plus one per extra option name.
     */
    int countOptions() {
        int count = 0;
        musicOptionIndex = count++;
        if (extraOptionNames != null) {
            count += extraOptionNames.length;
        }
        optionValues = new boolean[count];
        return count;
    }

    public boolean[] getOptionValues() {
        return optionValues;
    }

    /**
     * Reads the "cfg" setting as one '1' or '0' per option, defaulting to "1111". Only as many
     * characters as both lengths allow are read, so with 3 slots and "10" the values are true,
     * false and the untouched third. The values are applied at once.
     */
    void loadOptions() {
        String config = gameMidlet.getSetting("cfg");
        if (config == null) {
            config = "1111";
        }
        for (int i = 0; i < Math.min(config.length(), optionValues.length); i++) {
            optionValues[i] = config.charAt(i) == '1';
        }
        applyOptions(optionValues);
    }

    /**
     * Writes the same '1' and '0' format that loadOptions reads.
     */
    void saveOptions() {
        String config = "";
        for (int i = 0; i < optionValues.length; i++) {
            config = config + (optionValues[i] ? '1' : '0');
        }
        gameMidlet.putSetting("cfg", config, true);
    }

    /**
     * Applies from the last index down to the first. When sound and music would both be on, the
     * lower index is applied last and its setOption turns the other off, so the lower index is the
     * one kept.
     */
    public void applyOptions(boolean[] values) {
        for (int i = values.length - 1; i >= 0; i--) {
            setOptionAndRefresh(i, values[i]);
        }
    }

    /**
     * Stores the flag and pushes it into the MIDlet. Turning sound on turns music off and the
     * reverse, through setOptionAndRefresh so that the list icon follows. Turning either off stops
     * every loaded sound.
     */
    public void setOption(int index, boolean enabled) {
        optionValues[index] = enabled;
        if (index == soundOptionIndex) {
            gameMidlet.soundEnabled = enabled;
            if (enabled && musicOptionIndex != -1 && gameMidlet.musicEnabled) {
                setOptionAndRefresh(musicOptionIndex, false);
            }
            if (!enabled) {
                stopSounds(1);
            }
        } else if (index == musicOptionIndex) {
            gameMidlet.musicEnabled = enabled;
            if (enabled && soundOptionIndex != -1 && gameMidlet.soundEnabled) {
                setOptionAndRefresh(soundOptionIndex, false);
            }
            if (!enabled) {
                stopSounds(0);
            }
        } else if (index == hintOptionIndex) {
            gameMidlet.hintsEnabled = enabled;
        } else if (index == vibrationOptionIndex) {
            gameMidlet.vibrationEnabled = enabled;
            onOptionChanged(0, enabled);
        }
    }

    public boolean isOptionSet(int index) {
        return optionValues[index];
    }

    /**
     * Looks first for a resource named from the upper-case hex id, so id 34 becomes "/_22.png" and
     * id -1 becomes "/_FFFFFFFF.png". Any failure falls back to the packed entry, and when neither
     * exists an IOException is thrown.
     */
    public Image loadImage(int id) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        } catch (Exception e) {
            byte[] data = ScoreMidlet.readEntry(id);
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
            throw new IOException();
        }
    }

    public void setFrameRate(int framesPerSecond) {
        // Integer milliseconds per frame, so 12 frames per second gives 83 ms. A rate of 0 throws
        // ArithmeticException.
        frameDelay = 1000 / framesPerSecond;
    }

    public void runThreadLoop() {
        // Intro and game threads both enter here from run(), and each branch loops only while its
        // own field still refers to the running thread.
        Thread current = Thread.currentThread();
        if (current == introThread) {
            // Data loads once per canvas. If initGameData throws, loaded stays false and
            // processKeys keeps the intro screen up.
            if (!loaded) {
                loadSplash();
                try {
                    initGameData();
                    loaded = true;
                } catch (Exception e) {
                }
                // The start command appears only after loading, whether or not the load succeeded.
                if (startCommand != null) {
                    addCommand(startCommand);
                }
            }
            // Toggles the blink flag every 250 ms and repaints, until changeState or hideNotify
            // replaces or clears introThread.
            while (Thread.currentThread() == introThread) {
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {
                }
                blink = !blink;
                flushScreen();
            }
        } else if (current == gameThread) {
            // Holds the same lock as the synchronized paintLoading, so these images are not
            // dropped halfway through an intro paint.
            synchronized (this) {
                arrowImage = null;
                progressImage = null;
                System.gc();
            }
            gameLoop();
        }
    }

    public void setLoadProgress(int progress) {
        // Repaints at once, so the bar moves while loading still runs on this thread.
        loadProgress = progress;
        flushScreen();
    }

    /**
     * Hook for paintLoading in states other than 7. It has no body here.
     */
    public void drawPlaceholder(Graphics graphics) {
    }

    private final void drawSplash(Graphics graphics) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2,
                    (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Synchronized with the game thread's release of the intro images. The splash is painted only
     * on the first call after splashImage is set, and is then dropped.
     */
    public synchronized void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (screenState == 7) {
            if (splashImage != null) {
                drawSplash(graphics);
                splashImage = null;
            }
            // After loading, the saved patch covers the progress bar and the arrow blinks. Before
            // that, the bar is drawn from loadProgress.
            if (loaded) {
                if (progressImage != null) {
                    graphics.drawImage(progressImage, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
                drawArrow(graphics);
            } else if (loadProgress > 0) {
                graphics.setColor(foregroundColor);
                // The filled width is (loadProgress - 1) * progressWidth / 100. With a 42-pixel
                // bar at 51 percent it is 21 pixels, and at 1 percent nothing is filled.
                graphics.fillRect(progressX, progressY, (loadProgress - 1) * progressWidth / 100, progressHeight);
                graphics.setColor(backgroundColor);
                graphics.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        } else {
            drawPlaceholder(graphics);
        }
    }

    public void drawArrow(Graphics graphics) {
        // With blink on and no menu command, draws a downward triangle of 5 shrinking lines, each
        // with a background-coloured shadow one pixel down and right. Otherwise the saved patch is
        // drawn back, which erases the triangle.
        if (blink && menuCommand == null) {
            for (int i = 0; i < 5; i++) {
                graphics.setColor(backgroundColor);
                graphics.drawLine(arrowX + i + 1, arrowY + i + 1, arrowX + 9 - i, arrowY + i + 1);
                graphics.setColor(foregroundColor);
                graphics.drawLine(arrowX + i, arrowY + i, arrowX + 8 - i, arrowY + i);
            }
        } else if (arrowImage != null) {
            graphics.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void loadSplash() {
        // The image with id 0 stays up for 2 seconds. A missing image or an interrupted sleep
        // skips straight to the second image.
        try {
            splashImage = loadImage(0);
            flushScreen();
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        try {
            // Copies the parts of the second splash that lie under the progress bar and under the
            // arrow into small images. Later paints restore those areas from them without
            // redrawing the whole splash.
            splashImage = loadImage(2);
            progressImage = Image.createImage(progressWidth, progressHeight);
            Graphics graphics = progressImage.getGraphics();
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, progressWidth, progressHeight);
            graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - progressX,
                    (getHeight() - splashImage.getHeight()) / 2 - progressY, Graphics.TOP | Graphics.LEFT);
            arrowImage = Image.createImage(arrowWidth, arrowHeight);
            Graphics arrowGraphics = arrowImage.getGraphics();
            arrowGraphics.setColor(backgroundColor);
            arrowGraphics.fillRect(0, 0, arrowWidth, arrowHeight);
            arrowGraphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - arrowX,
                    (getHeight() - splashImage.getHeight()) / 2 - arrowY, Graphics.TOP | Graphics.LEFT);
            flushScreen();
        } catch (Exception e) {
        }
    }

    public int submitScore() {
        // Records getScore, which returns 0 here, and returns the state that gameLoop then
        // switches to.
        return gameMidlet.recordScore(getScore());
    }

    public void markTime() {
        // Stamps the current time. Many methods call it to mark progress, and gameLoop uses
        // lastFrameTime to measure each frame.
        lastFrameTime = System.currentTimeMillis();
    }

    public void gameLoop() {
        lastFrameTime = System.currentTimeMillis();
        // A game thread restarted after hideNotify sees savedState 2. It goes to the main menu
        // unless the static restoring flag asks to continue, and that flag is used up here.
        if (savedState == 2) {
            savedState = -1;
            if (!restoring) {
                changeState(8);
                return;
            }
            restoring = false;
        }
        while (Thread.currentThread() == gameThread) {
            long now = System.currentTimeMillis();
            // Frame time is cut to int before being widened back to long.
            long elapsed = (int) (now - lastFrameTime);
            lastFrameTime = now;
            frameTimeSum += elapsed;
            // True for the first 250 ms of each 500 ms of summed frame time. For example, 0 to 249
            // ms is on and 250 to 499 ms is off.
            blink = (frameTimeSum / 250L & 1L) == 0L;
            if (exitRequested) {
                // previousState is forced to 1 after the switch, so a later reloadState returns to
                // the main menu.
                changeState(submitScore());
                previousState = 1;
                return;
            }
            try {
                update(elapsed);
            } catch (Exception e) {
                // An exception in update ends this thread without any message. Play stays frozen
                // until changeState or showNotify starts a new game thread.
                return;
            }
            // Pressed bits last exactly one update.
            pressedKeys = 0L;
            flushScreen();
            try {
                if (frameDelay > 0) {
                    // Sleeps for the rest of the frame, but never less than 5 ms. With an 83 ms
                    // frame, 30 ms of work leads to a 53 ms sleep and 100 ms of work to a 5 ms
                    // sleep. With no frame delay the thread only yields.
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                    continue;
                }
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    public int getScreenState() {
        return screenState;
    }

    public void setDisplay(Displayable displayable) {
        // onScreen records whether the canvas is the one shown, so hideNotify can tell the game
        // being covered from a form being shown.
        Display display = Display.getDisplay(gameMidlet);
        currentDisplay = displayable;
        onScreen = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
    }

    public void changeState(int state) {
        // Every switch first stops both loop threads by clearing their references and clears all
        // key state. screenState is set to the new value only at the end.
        previousState = screenState;
        stopThreads();
        pressedKeys = 0L;
        keyState = 0L;
        exitRequested = false;
        switch (state) {
            // State 1 swaps the start command for the menu command and then falls through into
            // state 8, which builds and shows a fresh main menu.
            case 1:
                if (startCommand != null) {
                    removeCommand(startCommand);
                    addCommand(menuCommand);
                }
            case 8:
                splashImage = null;
                buildMainMenu();
                showMainMenu();
                break;
            case 2:
                // The first entry into play either flags a new game, when no save exists, or calls
                // the onStateEntered hook. With a save, loadPending, which starts true, makes the
                // first update load it.
                if (!gameStarted) {
                    if (!hasSavedGame()) {
                        setNoSave();
                    } else {
                        onStateEntered();
                    }
                }
                // Backing out of play returns to the main menu.
                previousState = 8;
                showMain();
                gameStarted = true;
                startGameThread();
                break;
            case 3:
                showScores();
                break;
            case 4:
                showHelp();
                break;
            case 5:
                showAbout();
                break;
            case 6:
                showOptionsList();
                break;
            // State 9 shows the image with id -1 as the splash and paints it, then falls through
            // to state 7.
            case 9:
                try {
                    splashImage = loadImage(-1);
                } catch (Exception e) {
                }
                screenState = state;
                flushScreen();
            // The intro states show the canvas and start a new intro thread. That thread loads
            // data only while loaded is still false.
            case 7:
                setDisplay(this);
                introThread = new Thread(this);
                introThread.start();
                break;
            default:
                break;
        }
        screenState = state;
    }

    public void onStateEntered() {
    }

    public void updateKeys(long keys) {
        // Only forwards to processKeys. handleModeKeys calls it first on every key press.
        processKeys(keys);
    }

    public void onKeysTick(long keys) {
    }

    public void processKeys(long keys) {
        // On the intro screen any key moves on to the main menu, but only after loading. In play,
        // the bits of key slots 14 (0x4000) and 13 (0x2000) open the main menu.
        if (screenState == 7) {
            if (loaded) {
                changeState(1);
            }
        } else if (screenState == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            changeState(8);
        }
    }

    public long getKeyState() {
        return keyState;
    }

    int keyToFlags(int keyCode) {
        // ORs the slot bit of every matching keyCodes entry, then the extra bits of matches among
        // the first 12 slots. Key code 50 gives 4 | 0x40000, key code -1 gives 0x40000, and key
        // code 49 gives 2 | 0x50000.
        int flags = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                flags |= bitValues[i];
            }
        }
        for (int i = 0; i < keyExtraBits.length; i++) {
            if (keyCode == keyCodes[i]) {
                flags |= keyExtraBits[i];
            }
        }
        return flags;
    }

    /**
     * Press handling runs list menus through handleModeKeys, while play, message and back handling
     * happen on release in keyReleased.
     */
    public void keyPressed(int keyCode) {
        int flags = keyToFlags(keyCode);
        pressedKeys |= flags;
        keyState |= flags;
        if (flags != 0) {
            handleModeKeys(flags);
        }
    }

    public void keyReleased(int keyCode) {
        int flags = keyToFlags(keyCode);
        // Only the held bits are cleared. pressedKeys keeps the press until gameLoop clears it.
        keyState &= ~flags;
        if (flags != 0) {
            handlePlayKeys(flags);
        }
    }

    public void keyRepeated(int keyCode) {
    }

    void startGameThread() {
        gameThread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY.
        gameThread.setPriority(1);
        gameThread.start();
    }

    public void reloadState() {
        // changeState first overwrites previousState with the current state, so calling this twice
        // in a row toggles between two states.
        changeState(previousState);
    }

    public void stopThreads() {
        // Nothing is interrupted or joined. Each loop notices the cleared reference at its next
        // check and ends.
        gameThread = null;
        introThread = null;
    }

    public void exitApp() {
        gameMidlet.destroyApp(true);
    }

    public void showNotify() {
        // A hide during the intro restarts the intro thread. A hide during play restarts the game
        // thread, which then sees savedState 2 and usually sends the player to the menu.
        if (savedState != 7 && savedState != 9) {
            if (savedState == 2 && gameThread == null) {
                startGameThread();
            }
        } else {
            introThread = new Thread(this);
            introThread.start();
            savedState = -1;
        }
    }

    public void hideNotify() {
        // Ignored while a form or list is shown, because the canvas was not current then.
        if (onScreen) {
            stopThreads();
            savedState = screenState;
            onScreen = false;
        }
    }

    public String getString(int id) {
        return gameMidlet.getString(id);
    }

    public void onCommand(Command command, Displayable displayable) {
        // The start and menu commands act like the key with bit 0x4000, which processKeys turns
        // into leaving the intro screen.
        if (command == menuCommand || command == startCommand) {
            processKeys(16384L);
        }
    }

    public void initSounds(ScoreMidlet midlet) throws IOException {
        // Two slots fixed here. loadSound fills them in order.
        initGame(midlet);
        int slots = 2;
        sounds = new Sound[slots];
        soundIds = new short[slots];
        soundLooping = new boolean[slots];
    }

    public void playSound(int channel, int id, int loops, boolean releaseAfter) {
        playSoundGain(channel, id, loops, releaseAfter, 100);
    }

    /**
     * Looks up or loads the sound, remembers whether to release it when it stops, sets the gain
     * from 0 to 100 scaled to 0 to 255 (so 60 becomes 153), and plays it. Negative loop counts are
     * passed as 0, and every failure is swallowed.
     */
    public void playSoundGain(int channel, int id, int loops, boolean releaseAfter, int volume) {
        // Channel 0 needs musicEnabled and channels 1 and up need soundEnabled. A negative channel
        // plays if either is on.
        if (channel == 0 && !gameMidlet.musicEnabled || channel >= 1 && !gameMidlet.soundEnabled
                || !gameMidlet.musicEnabled && !gameMidlet.soundEnabled) {
            return;
        }
        try {
            int slot = loadSound(id);
            soundLooping[slot] = releaseAfter;
            try {
                sounds[slot].setGain(volume * 255 / 100);
            } catch (Exception e) {
            }
            sounds[slot].play(loops < 0 ? 0 : loops);
        } catch (Exception e) {
        }
    }

    public void soundStateChanged(Sound sound, int event) {
        // Finds the slot that owns the stopped Sound. If it was marked for release, the flag is
        // cleared and the Sound is released, while the slot keeps its id for reuse.
        if (event == Sound.SOUND_STOPPED) {
            int slot;
            for (slot = 0; slot < sounds.length && sounds[slot] != sound; slot++) {
            }
            if (slot < sounds.length && soundLooping[slot]) {
                soundLooping[slot] = false;
                releaseSound(soundIds[slot]);
            }
        }
    }

    /**
     * Linear search of the id table. It returns -1 when no slot holds the id.
     */
    private int findSound(int id) {
        int slot;
        for (slot = 0; slot < soundIds.length && soundIds[slot] != id; slot++) {
        }
        if (slot < soundIds.length) {
            return slot;
        }
        return -1;
    }

    public int loadSound(int id) throws Exception {
        // A new id takes the next slot. A third distinct id runs past the two slots and throws,
        // which playSoundGain absorbs.
        int slot = findSound(id);
        if (slot == -1) {
            slot = soundCount++;
            soundIds[slot] = (short) id;
        } else if (sounds[slot] != null) {
            return slot;
        }
        byte[] data = ScoreMidlet.readEntry(id);
        int format;
        // Without a packed entry, resource files are tried by extension. id 228 tries "/_E4.ott"
        // as format 0 and then "/_E4.wav" as format 2, and the empty middle extension is skipped.
        if (data == null) {
            String[] extensions = {"ott", null, "wav"};
            for (format = 0; format < extensions.length; format++) {
                if (extensions[format] != null) {
                    data = ScoreMidlet.readResource("/_" + Integer.toHexString(id).toUpperCase() + "."
                            + extensions[format]);
                }
                if (data != null) {
                    break;
                }
            }
            if (data == null) {
                throw new IOException();
            }
        } else {
            // Packed data takes its format from the MIDlet's getVersion minus 2.
            format = gameMidlet.getVersion() - 2;
        }
        if (sounds[slot] == null) {
            // Format 0 is created with type 1 and format 2 with type 5, the values of
            // Sound.FORMAT_TONE and FORMAT_WAV. A slot that already has a Sound is reinitialised
            // instead of recreated.
            if (format == 0) {
                sounds[slot] = new Sound(data, 1);
            }
            if (format == 2) {
                sounds[slot] = new Sound(data, 5);
            }
            sounds[slot].setSoundListener(this);
        } else {
            if (format == 0) {
                sounds[slot].init(data, 1);
            }
            if (format == 2) {
                sounds[slot].init(data, 5);
            }
        }
        return slot;
    }

    public void releaseSound(int id) {
        // The id stays in its slot, so the next loadSound for it reuses the slot and builds a new
        // Sound.
        int slot = findSound(id);
        if (slot != -1) {
            try {
                sounds[slot].release();
                sounds[slot] = null;
            } catch (Exception e) {
            }
        }
    }

    public void stopSounds(int channel) {
        // The channel argument is not used: every loaded Sound is stopped.
        try {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    public void stopAllSounds() {
        stopSounds(0);
    }

    public void loadGameData(ScoreMidlet midlet) throws IOException {
        // Order matters: the MIDlet and sound slots come first, the commands are created before
        // the forms attach them, and menuIcons are loaded before buildMainMenu reads them.
        initSounds(midlet);
        createCommands();
        titleLabel = midlet.getString(0);
        helpLabel = midlet.getString(2);
        optionsLabel = midlet.getString(19);
        scoresLabel = midlet.getString(1);
        exitLabel = midlet.getString(9);
        newGameLabel = midlet.getString(40);
        buildNewGameForm();
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImageSafe(6 + i);
        }
        buildHelpForm(midlet.getString(200));
        aboutLabel = midlet.getString(10);
        // The about text joins string 42 with the MIDlet-Version application property.
        aboutForm = new Form(midlet.getString(10));
        aboutForm.append(midlet.getString(42) + midlet.getAppProperty("MIDlet-Version") + "\n(2004/10/15 14:40h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand);
    }

    public void buildNewGameForm() {
        // Confirmation form for starting over. commandAction treats closeCommand here as "yes" and
        // okCommand as going back.
        newGameForm = new Form(gameMidlet.getString(40));
        newGameForm.append(gameMidlet.getString(41));
        newGameForm.addCommand(closeCommand);
        newGameForm.addCommand(okCommand);
        newGameForm.setCommandListener(this);
    }

    public void createCommands() {
        // closeCommand has type OK and is handled as the confirming action. okCommand and
        // backCommand share a label and the BACK type, and commandAction sends both back to
        // previousState.
        closeCommand = new Command(gameMidlet.getString(35), Command.OK, 0);
        okCommand = new Command(gameMidlet.getString(12), Command.BACK, 0);
        backCommand = new Command(gameMidlet.getString(12), Command.BACK, 0);
    }

    public void buildMainMenu() {
        // Rebuilt on each visit, so the labels follow the current state.
        boolean hasSave = hasSavedGame();
        mainMenu = new List(gameMidlet.getString(201), List.IMPLICIT);
        // The first row is string 0 once a game is running, string 13 when a save exists, and
        // string 31 otherwise.
        playLabel = gameMidlet.getString(gameStarted ? 0 : hasSave ? 13 : 31);
        mainMenu.append(playLabel, menuIcons[0]);
        // The new-game row appears only when there is something to replace.
        if (hasSave || gameStarted) {
            mainMenu.append(newGameLabel, menuIcons[0]);
        }
        Vector entries = buildMenuItems();
        if (entries != null) {
            // Extra rows come in triples of label, icon and flags. Flag bit 1 shows a row before a
            // game has started, and bit 2 shows it after.
            for (int i = 0; i < entries.size() / 3; i++) {
                int flags = ((Integer) entries.elementAt(i * 3 + 2)).intValue();
                if (!gameStarted && (flags & 1) == 1 || gameStarted && (flags & 2) == 2) {
                    mainMenu.append((String) entries.elementAt(i * 3), (Image) entries.elementAt(i * 3 + 1));
                }
            }
        }
        mainMenu.append(helpLabel, menuIcons[1]);
        mainMenu.append(optionsLabel, menuIcons[2]);
        mainMenu.append(aboutLabel, menuIcons[1]);
        mainMenu.append(exitLabel, menuIcons[4]);
        mainMenu.setCommandListener(this);
        if (extraCommand != null) {
            mainMenu.addCommand(extraCommand);
        }
    }

    Image loadImageSafe(int id) {
        // Returns null instead of throwing, so menu rows simply have no icon when an image is
        // missing.
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void showScores() {
        Form form = new Form(gameMidlet.getString(1));
        StringBuffer buffer = new StringBuffer();
        // One line per recorded score, as "rank. name score", using the MIDlet's count, names and
        // scores.
        for (int i = 0; i < gameMidlet.count; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(gameMidlet.names[i]);
            buffer.append(" ");
            buffer.append(gameMidlet.scores[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        setDisplay(form);
    }

    public void buildHelpForm(String text) {
        helpForm = new Form(gameMidlet.getString(2));
        helpForm.append(text);
        helpForm.setCommandListener(this);
        helpForm.addCommand(backCommand);
    }

    public void showMainMenu() {
        setDisplay(mainMenu);
    }

    public void showMain() {
        setDisplay(this);
    }

    public void showHelp() {
        setDisplay(helpForm);
    }

    public void showAbout() {
        setDisplay(aboutForm);
    }

    public void showOptionsList() {
        // Rows are appended in the order sound, music, hint, vibration, then the extras. Selection
        // indices match optionValues only because the assigned indices follow that order.
        optionsList = new List(gameMidlet.getString(19), List.IMPLICIT);
        if (soundOptionIndex != -1) {
            optionsList.append(gameMidlet.getString(3), null);
        }
        if (musicOptionIndex != -1) {
            optionsList.append(gameMidlet.getString(4), null);
        }
        if (hintOptionIndex != -1) {
            optionsList.append(gameMidlet.getString(5), null);
        }
        if (vibrationOptionIndex != -1) {
            optionsList.append(gameMidlet.getString(6), null);
        }
        if (extraOptionNames != null) {
            for (int i = 0; i < extraOptionNames.length; i++) {
                optionsList.append(extraOptionNames[i], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(backCommand);
        // Re-applying all values after the list exists lets setOptionAndRefresh set each row's on
        // or off icon.
        applyOptions(optionValues);
        setDisplay(optionsList);
    }

    public void setOptionAndRefresh(int index, boolean enabled) {
        // The list row at the same index gets icon 6 when on and icon 5 when off.
        setOption(index, enabled);
        if (optionsList != null) {
            String label = optionsList.getString(index);
            optionsList.set(index, label, enabled ? menuIcons[6] : menuIcons[5]);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Back-type commands return to previousState on a new command thread. closeCommand on the
        // new-game form flags a fresh game and enters play, and on other screens it goes to the
        // main menu. List selections are handled after that.
        onCommand(command, displayable);
        if (command != backCommand && command != okCommand) {
            if (command == closeCommand) {
                if (displayable == newGameForm) {
                    setNoSave();
                    gameStarted = true;
                    // setNoSave makes the next update build and save a new game. gameStarted is
                    // set first so changeState(2) skips its first-start check.
                    startCommandThread(2);
                } else {
                    changeState(1);
                }
            }
        } else {
            startCommandThread(previousState);
        }
        // Selecting an option row flips that option.
        if (displayable == optionsList && command == List.SELECT_COMMAND) {
            int selected = optionsList.getSelectedIndex();
            setOptionAndRefresh(selected, !isOptionSet(selected));
        } else if (displayable == mainMenu) {
            String label = mainMenu.getString(mainMenu.getSelectedIndex());
            // Labels are compared by reference with the stored fields. Rows from buildMenuItems
            // match none of them and go to handleMenuCommand.
            if (label == playLabel) {
                startCommandThread(2);
            } else if (label == newGameLabel) {
                // previousState 1 makes backing out of the confirmation return to the main menu.
                previousState = 1;
                setDisplay(newGameForm);
            } else if (label == helpLabel) {
                startCommandThread(4);
            } else if (label == scoresLabel) {
                startCommandThread(3);
            } else if (label == aboutLabel) {
                startCommandThread(5);
            } else if (label == optionsLabel) {
                startCommandThread(6);
            } else if (label == exitLabel) {
                exitApp();
            } else {
                handleMenuCommand(label);
            }
        }
    }

    void startCommandThread(int code) {
        // changeState then runs on its own short thread rather than inside the LCDUI callback.
        commandCode = code;
        commandThread = new Thread(this);
        commandThread.start();
    }

    public void run() {
        // Routes by thread identity: the command thread performs one state change and the other
        // threads enter their loops.
        if (Thread.currentThread() == commandThread) {
            changeState(commandCode);
        } else {
            runThreadLoop();
        }
    }

    public void initCanvas(ScoreMidlet midlet) throws IOException {
        loadGameData(midlet);
    }

    public boolean hasSavedGame() {
        try {
            // The test is whether the saved-game record store exists. Opening without create
            // throws when it is absent, and that returns false.
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", false);
            if (store == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setNoSave() {
        // Only raises the flag. update builds the game on the game thread.
        newGamePending = true;
    }

    public void newGame(boolean create) {
        // create makes a fresh player. Without it, the existing player is kept with its stats
        // while its quest stage returns to 0.
        if (create) {
            player = new PetActor(this);
        }
        setMode(32);
        setProgress(5);
        // Fixed starting area (8, 7) and world position (630, 480). update(0, 0) then refreshes
        // the player's derived state.
        player.originX = 8;
        player.originY = 7;
        player.posX = 630;
        player.posY = 480;
        player.questStage = 0;
        player.update(0L, 0L);
        player.levelUpPending = false;
        int columns = 12;
        int rows = 10;
        ScoreMidlet.setSeed(System.currentTimeMillis());
        areaSeeds = new byte[rows][columns];
        for (int row = 0; row < areaSeeds.length; row++) {
            for (int column = 0; column < areaSeeds[0].length; column++) {
                // Every area gets its own seed. loadArea reseeds the generator from this
                // table before building that area.
                areaSeeds[row][column] = (byte) ScoreMidlet.nextRandom(randomSeed);
            }
        }
        // These flags make the next updates reload the just-saved game and show the first quest
        // text.
        introPending = true;
        loadPending = true;
        if (!create) {
            finishPrompt = false;
            questsFinished = false;
        }
    }

    public void loadGame() {
        RecordStore store = null;
        try {
            // Record 1 holds 120 seed bytes (10 rows by 12 columns), one difficulty byte, then the
            // player's own data. saveGame writes the same layout.
            store = RecordStore.openRecordStore("SacredSavedGameData3", false);
            if (store != null) {
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    int columns = 12;
                    int rows = 10;
                    areaSeeds = new byte[rows][columns];
                    for (int row = 0; row < areaSeeds.length; row++) {
                        for (int column = 0; column < areaSeeds[0].length; column++) {
                            areaSeeds[row][column] = stream.readByte();
                        }
                    }
                    difficulty = stream.readByte();
                    player.load(stream);
                    stream.close();
                } else {
                    newGame(true);
                }
                store.closeRecordStore();
            } else {
                setNoSave();
            }
        } catch (Exception e) {
            setNoSave();
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        // The area is rebuilt after every load attempt, from whatever seeds and player position
        // are now in place.
        loadArea(player.originX, player.originY);
    }

    public void saveGame(boolean showProgress) {
        // Writes the layout that loadGame reads. With showProgress the loading screen advances
        // through fixed steps from 1 to 100.
        try {
            if (showProgress) {
                loadingText = getString(646);
                setMode(32);
                setProgress(1);
            }
            RecordStore store = RecordStore.openRecordStore("SacredSavedGameData3", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            if (showProgress) {
                setProgress(5);
            }
            for (int row = 0; row < areaSeeds.length; row++) {
                for (int column = 0; column < areaSeeds[0].length; column++) {
                    stream.writeByte(areaSeeds[row][column]);
                }
            }
            if (showProgress) {
                setProgress(30);
            }
            stream.writeByte(difficulty);
            player.save(stream);
            if (showProgress) {
                setProgress(80);
            }
            byte[] data = bytes.toByteArray();
            if (showProgress) {
                setProgress(85);
            }
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            if (showProgress) {
                setProgress(90);
            }
            bytes.close();
            stream.close();
            store.closeRecordStore();
            if (showProgress) {
                setProgress(100);
                loadingComplete = true;
            }
        } catch (Exception e) {
            // A failed save still lets the loading screen be left.
            if (showProgress) {
                setProgress(100);
                loadingComplete = true;
            }
        }
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void drawCenteredText(Graphics graphics, String text, int x, int y) {
        // Draws left-aligned at x. The limit passed on is the smaller of the text width and the
        // screen width, so only text wider than the screen swings.
        drawClippedText(graphics, text, x, y, Math.min(stringWidth(text), screenWidth));
    }

    // Text wider than maxWidth swings back and forth, driven by the sine table.
    public void drawClippedText(Graphics graphics, String text, int x, int y, int maxWidth) {
        // The offset swings between minus and plus half the overflow. For 40 pixels of overflow
        // and a table value of 127, the offset is 127 * 20 / 127 = 20. The table index advances 7
        // steps per frame.
        int offset = 0;
        if (stringWidth(text) > maxWidth) {
            int overflow = Math.max(stringWidth(text) - maxWidth, 0);
            offset = sineTable[frameCount * 7 % 256] * (overflow / 2) / 127;
        }
        graphics.setFont(font);
        // Text is always white, so a colour the caller set beforehand does not affect it.
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Draws only the two sides that meet at the first point.
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, x3, y3);
    }

    public void initBlockColors(int type) {
        // Two block colours. Floor types up to 2 get one second colour and the rest get the other.
        // setColor(int) uses only the low 24 bits, so the negative value is accepted.
        blockColors = new int[2];
        blockColors[0] = 4342073;
        if (type <= 2) {
            blockColors[1] = 29985;
        } else {
            blockColors[1] = -12379;
        }
    }

    public void fillBlock(Graphics graphics, int x, int y, int colorIndex) {
        graphics.setColor(blockColors[colorIndex]);
        // One 256-pixel square block of the area layout.
        graphics.fillRect(x, y, 256, 256);
    }

    public void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The area is 4 by 4 blocks of 256 pixels. Only blocks overlapping the view are filled,
        // with the view position taken as the absolute value of the map offset, because the offset
        // is minus the camera.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                int blockX = column * 256;
                int blockY = row * 256;
                if (blockX <= Math.abs(tileMap.getOffsetX()) + screenWidth
                        && blockY <= Math.abs(tileMap.getOffsetY()) + screenHeight
                        && blockX + 256 >= Math.abs(tileMap.getOffsetX())
                        && blockY + 256 >= Math.abs(tileMap.getOffsetY())) {
                    fillBlock(graphics, blockX + tileMap.getOffsetX(), blockY + tileMap.getOffsetY(),
                            areaMap[row][column] == 1 ? 0 : 1);
                }
            }
        }
    }

    public void drawFrame(Graphics graphics, boolean upArrow, boolean downArrow, boolean footer, String title) {
        // The footer string is fetched once and cached.
        if (footerText == null) {
            footerText = getString(803);
        }
        // Each frame starts by filling the whole canvas. The title is centred and limited to the
        // screen width minus 20.
        graphics.setColor(7890020);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (title != null) {
            drawClippedText(graphics, title, screenWidth - stringWidth(title) >> 1, 2, screenWidth - 20);
        }
        graphics.setColor(16777215);
        if (upArrow) {
            drawTriangle(graphics, screenWidth - 5, 10, screenWidth - 2, 15, screenWidth - 8, 15);
        }
        if (downArrow) {
            drawTriangle(graphics, screenWidth - 5, screenHeight - 13, screenWidth - 2, screenHeight - 18,
                    screenWidth - 8, screenHeight - 18);
        }
        if (footer) {
            drawClippedText(graphics, footerText, 4, screenHeight - font.getHeight() - 4, screenWidth);
        }
    }

    /**
     * Shows the loading screen: a bar 35 pixels above the bottom, the percentage, the loading text
     * and, at 100 percent, a "press key" line that is visible two frames out of every four.
     */
    public void drawLoadScreen(Graphics graphics) {
        if (pressKeyText == null) {
            pressKeyText = getString(1031);
        }
        if (frameCount % 15 == 9) {
            blinkToggle = !blinkToggle;
        }
        drawFrame(graphics, false, false, false, null);
        graphics.setColor(0, 0, 255);
        // The bar width scales with loadPercent. With a 128-pixel view the full bar is 108 pixels,
        // so 50 percent draws 54.
        graphics.fillRect(10, screenHeight - 15 - 20, progressBarWidth * loadPercent / 100, 15);
        String percent = loadPercent + "%";
        drawCenteredText(graphics, percent, (screenWidth - stringWidth(percent)) / 2,
                screenHeight - 7 - 20 - (lineHeight >> 1));
        drawClippedText(graphics, loadingText, (screenWidth - stringWidth(loadingText)) / 2,
                screenHeight - 15 - 2 * lineHeight - 15, getWidth());
        if (loadPercent == 100 && frameCount % 4 >= 2) {
            drawClippedText(graphics, pressKeyText, (screenWidth - stringWidth(pressKeyText)) / 2,
                    screenHeight - lineHeight - 2, getWidth());
            loadPercent = 100;
        }
    }

    public boolean isBlocked(int x, int y) {
        // Tests the map at two foot points, x - 4 and x + 4. Columns are 32 pixels and rows 16,
        // and anything off the map counts as blocked. For x 100 and y 37, both points fall in
        // column 3, row 2, in its upper half.
        rightTile = 0;
        leftTile = 0;
        int leftColumn = (x - 4) / 32;
        int rightColumn = (x + 4) / 32;
        int rowTop = y / 16 * 16;
        if (areaMap != null) {
            // Block coordinates are capped at 3. A solid area block (value 1) blocks regardless of
            // tiles.
            int blockX = x / 256 > 3 ? 3 : x / 256;
            int blockY = y / 256 > 3 ? 3 : y / 256;
            if (areaMap[blockY][blockX] == 1) {
                return true;
            }
        }
        int row = y / 16;
        if (tileMap != null) {
            if (row < 0 || row >= tileMap.rows) {
                return true;
            }
            if (leftColumn < 0 || leftColumn >= tileMap.columns) {
                return true;
            }
            leftTile = tileMap.getRawCell(leftColumn, row);
            // A cell with its sign bit set is solid. It blocks only in the upper 8 pixels of its
            // row unless bit 0x40 is also set, which is what getTileCode's -64 carries and its
            // -128 lacks.
            if ((leftTile & ~0x7f) != 0 && (y - rowTop < 8 || (leftTile & 0x40) != 0)) {
                blockedColumn = leftColumn;
                blockedRow = row;
                return true;
            }
            if (rightColumn < 0 || rightColumn >= tileMap.columns) {
                return true;
            }
            rightTile = tileMap.getRawCell(rightColumn, row);
            if ((rightTile & ~0x7f) != 0 && (y - rowTop < 8 || (rightTile & 0x40) != 0)) {
                blockedColumn = rightColumn;
                blockedRow = row;
                return true;
            }
        }
        return false;
    }

    public void drawObject(Graphics graphics, Object object) throws Exception {
        // Dispatches on the object's class: the player paints itself, enemies of kind 7 draw an
        // alert and other enemies draw themselves. Item arrays are drawn as icons at their
        // positions 5 and 6.
        if (object instanceof PetActor) {
            ((PetActor) object).paint(graphics);
            return;
        }
        if (object instanceof Enemy) {
            switch (((Enemy) object).kind) {
                case 7:
                    ((Enemy) object).drawAlert(graphics);
                    return;
                default:
                    ((Enemy) object).drawEnemy(graphics);
                    return;
            }
        }
        if (object.getClass().isArray()) {
            int[] item = (int[]) object;
            drawItemIcon(graphics, item, item[5], item[6], Graphics.HCENTER | Graphics.VCENTER, false);
        }
        throw new Exception("drawObject - No Player,NPC or SacredTileEngine");
    }

    public int getDepth(Object object) {
        // Sort key for drawing order: actors use their screen y plus half their height, items
        // their y at index 6, and anything else 0.
        int depth = 0;
        if (object instanceof PetActor) {
            depth = ((PetActor) object).screenPos[5] + ((PetActor) object).halfHeight;
        } else if (object instanceof Enemy) {
            depth = ((Enemy) object).screenPos[5] + ((Enemy) object).halfHeight;
        } else if (object.getClass().isArray()) {
            depth = ((int[]) object)[6];
        }
        return depth;
    }

    public void removeFromList(Object object) {
        // Removes the object, then repeats while another copy is still present, so every copy
        // goes.
        if (drawables != null && drawables.indexOf(object) != -1) {
            drawables.removeElement(object);
        }
        if (drawables != null && drawables.indexOf(object) != -1) {
            removeFromList(object);
        }
    }

    public void addToList(Object object) {
        // Capacity is set to 100 once. Adding only while size is below capacity keeps the Vector
        // from growing, and existing objects are not added twice.
        if (drawables == null) {
            drawables = new Vector();
            System.gc();
            drawables.ensureCapacity(100);
        }
        if (drawables.size() < drawables.capacity() && drawables.indexOf(object) == -1) {
            drawables.addElement(object);
        }
    }

    // Cocktail sort of the drawables by depth.
    public void sortDrawables() {
        // Each round makes a forward pass and then a backward pass and shrinks the range from both
        // ends. For depths [5, 1, 3], the first forward pass swaps twice to [1, 3, 5]. A round
        // without swaps ends the sort early.
        int stop = 0;
        int end = drawables.size();
        int start = -1;
        if (end != 0) {
            while (start < end) {
                boolean swapped = false;
                start++;
                end--;
                for (int i = start; i < end; i++) {
                    if (stop != 0) {
                        return;
                    }
                    Object first = drawables.elementAt(i);
                    Object second = drawables.elementAt(i + 1);
                    try {
                        // A depth lookup that throws leaves that pair in place.
                        if (getDepth(first) > getDepth(second)) {
                            Object temp = drawables.elementAt(i);
                            drawables.setElementAt(drawables.elementAt(i + 1), i);
                            drawables.setElementAt(temp, i + 1);
                            swapped = true;
                        }
                    } catch (Exception e) {
                    }
                }
                if (!swapped) {
                    return;
                }
                int i = end;
                while (--i >= start) {
                    if (stop != 0) {
                        return;
                    }
                    try {
                        if (getDepth(drawables.elementAt(i)) > getDepth(drawables.elementAt(i + 1))) {
                            Object temp = drawables.elementAt(i);
                            drawables.setElementAt(drawables.elementAt(i + 1), i);
                            drawables.setElementAt(temp, i + 1);
                            swapped = true;
                        }
                    } catch (Exception e) {
                    }
                }
                if (!swapped) {
                    return;
                }
            }
        }
    }

    public void drawWorld(Graphics graphics) {
        // Draws in depth order. Before each object, tileMap.draw gets the band from the previous
        // depth to this one, and a depth of -29999 adds no band. A final band runs to screenHeight
        // + 128.
        int lastDepth = 0;
        tileMap.setOffset(-cameraX, -cameraY);
        for (int i = 0; i < drawables.size(); i++) {
            try {
                int depth = getDepth(drawables.elementAt(i));
                if (depth != -29999) {
                    tileMap.draw(graphics, 0, 0, lastDepth, depth, mapLayer);
                    lastDepth = depth;
                }
                drawObject(graphics, drawables.elementAt(i));
            } catch (Exception e) {
            }
        }
        tileMap.draw(graphics, 0, 0, lastDepth, screenHeight + 128, mapLayer);
    }

    public void drawMessage(Graphics graphics) {
        // Yes and no labels are fetched once. Every message is drawn with drawMenuChoice, and
        // choiceMode decides whether one or both buttons appear.
        if (yesLabel == null) {
            yesLabel = gameMidlet.getString(210);
            noLabel = gameMidlet.getString(212);
        }
        drawMenuChoice(graphics, yesLabel, noLabel);
    }

    // Word-wraps the message into lines; '^' forces a line break.
    public void layoutMessage() {
        // Resets the layout and selection state and splits message into messageLines. The cursor
        // runs one past the end, so the last word is flushed as well.
        markTime();
        messageLines = new Vector();
        char current = ' ';
        messageClosed = false;
        // A key held while the message opens is marked, so its release does not dismiss the
        // message.
        if (keyHeld) {
            skipKeyRelease = true;
        }
        selectedChoice = 0;
        choiceMode = 0;
        layoutPos = message.length();
        layoutY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        boxWidth = viewWidth;
        boxX = 0;
        rowHeight = font.getHeight();
        cursor = 0;
        wordBuffer = "";
        lineBuffer = "";
        try {
            while (cursor <= layoutPos) {
                if (cursor != layoutPos && (current = message.charAt(cursor)) != ' ' && current != '^') {
                    wordBuffer = wordBuffer + current;
                } else {
                    // A word joins the line only if the result stays under the box width minus 10.
                    // A word that does not fit starts the next line, and a word wider than the box
                    // ends up alone on a line.
                    if (stringWidth(lineBuffer + wordBuffer) < boxWidth - 10) {
                        lineBuffer = lineBuffer + (lineBuffer.equals("") ? wordBuffer : " " + wordBuffer);
                        wordBuffer = "";
                    }
                    // A line ends when it is full, at a '^', or at the end of the text. The word
                    // that did not fit becomes the start of the next line.
                    if (stringWidth(lineBuffer + wordBuffer) >= boxWidth - 10 || current == '^'
                            || cursor == layoutPos) {
                        messageLines.addElement(lineBuffer);
                        lineBuffer = wordBuffer;
                        wordBuffer = "";
                        if (cursor == layoutPos && lineBuffer != "") {
                            messageLines.addElement(lineBuffer);
                        }
                    }
                }
                cursor++;
            }
        } catch (StringIndexOutOfBoundsException e) {
            setDisplay(new Alert("STRING ERROR in calcFlashMsg" + e));
        }
        // Eight lines fit on screen, so 8 or more make the message scrollable.
        messageScrollable = messageLines.size() >= 8;
        scrollLine = 0;
    }

    public void drawMenuChoice(Graphics graphics, String firstChoice, String secondChoice) {
        // Draws the choice button or buttons along the bottom, then the message lines. The scroll
        // arrows show when lines lie above or below the visible part.
        layoutY = screenHeight;
        boxY = 0;
        drawFrame(graphics, scrollLine != 0 && messageScrollable,
                messageScrollable && scrollLine < messageLines.size() - 8, false, null);
        layoutY = boxY + layoutY - 5;
        int[] widths = new int[2];
        String[] labels = {firstChoice, secondChoice};
        widths[0] = stringWidth(labels[0]);
        widths[1] = stringWidth(labels[1]);
        choicesDone = false;
        // With one choice, only the first label is drawn, centred. With two, the loop starts at
        // the unselected button and ends on the selected one.
        if (choiceMode == 0) {
            selectedChoice = 0;
            cursor = 0;
        } else {
            cursor = selectedChoice == 0 ? 1 : 0;
        }
        while (!choicesDone) {
            if (choiceMode == 0) {
                // Button x position: centred for a single choice, left edge for choice 0, and
                // right edge for choice 1.
                layoutPos = (boxWidth - (widths[0] + 10) >> 1) + boxX;
            } else if (cursor == 0) {
                layoutPos = boxX + 5;
            } else {
                layoutPos = boxX + boxWidth - widths[1] - 15;
            }
            graphics.setColor(250, 240, 240);
            graphics.fillRoundRect(layoutPos, layoutY - rowHeight - 5, widths[cursor] + 10, rowHeight + 8, 10, 10);
            graphics.setColor(141, 65, 74);
            // The selected button is filled, and its label shows only when frameCount % 4 is 3,
            // one frame in four.
            if (cursor == selectedChoice) {
                graphics.fillRoundRect(2 + layoutPos, 2 + layoutY - rowHeight - 5, widths[cursor] - 4 + 10,
                        rowHeight + 8 - 4, 10, 10);
                graphics.setColor(255, 255, 255);
                if (frameCount % 4 > 2) {
                    drawCenteredText(graphics, labels[cursor], layoutPos + 5, layoutY - rowHeight);
                }
            } else {
                graphics.drawRoundRect(2 + layoutPos, 2 + layoutY - rowHeight - 5, widths[cursor] - 4 + 10,
                        rowHeight + 8 - 4, 10, 10);
                graphics.setColor(141, 65, 74);
                drawCenteredText(graphics, labels[cursor], layoutPos + 5, layoutY - rowHeight);
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRoundRect(3 + layoutPos, 3 + layoutY - rowHeight - 5, widths[cursor] - 6 + 10,
                    rowHeight + 8 - 4, 10, 10);
            // The loop ends after drawing the selected button. cursor then steps towards it, down
            // from 1 to 0 or up from 0 to 1.
            choicesDone = choiceMode == 0 ? true : (selectedChoice == 0 ? 0 : 1) == cursor;
            if (selectedChoice == 0) {
                cursor--;
                continue;
            }
            cursor++;
        }
        graphics.setColor(0);
        layoutY = rowHeight + 1;
        layoutPos = viewWidth >> 1;
        boxY += 10;
        // The first line stays fixed at the top as a heading. The following 7 lines scroll,
        // starting at scrollLine + 1.
        String firstLine = (String) messageLines.elementAt(0);
        drawCenteredText(graphics, firstLine, layoutPos - (stringWidth(firstLine) >> 1), boxY);
        cursor = scrollLine + 1;
        int line = 1;
        while (cursor < Math.min(scrollLine + 8, messageLines.size())) {
            String text = (String) messageLines.elementAt(cursor);
            drawCenteredText(graphics, text, layoutPos - (stringWidth(text) >> 1), line * layoutY + boxY);
            cursor++;
            line++;
        }
    }

    private void drawColorBox(Graphics graphics, int x, int y, int color) {
        // A 15-pixel filled square with a dark outline and a light outline one pixel up and left.
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, 15, 15);
        graphics.setColor(3355392);
        graphics.drawRect(x + 1, y + 1, 15, 15);
        graphics.setColor(16777164);
        graphics.drawRect(x, y, 15, 15);
    }

    public void drawMenuPage(Graphics graphics, Vector inventory) {
        // The page title is fetched once per mode entry, because setMode clears menuTitle.
        switch (menuMode) {
            case 1:
                if (menuTitle == null) {
                    menuTitle = getString(701);
                }
                break;
            case 3:
                if (menuTitle == null) {
                    menuTitle = getString(720);
                }
                break;
            default:
                break;
        }
        drawFrame(graphics, false, false, true, menuTitle);
        graphics.setColor(255, 255, 255);
        int gridX = screenWidth - 64 >> 1;
        // Equipment mode draws one box per equipped slot, stacked down the centre, with the
        // selected one lighter.
        if (menuMode == 3) {
            for (int i = 0; i < player.equipped.length; i++) {
                int color = 8421504;
                if (i == menuIndex) {
                    color = 13684944;
                }
                drawColorBox(graphics, screenWidth / 2 - 8, i * 16 + 15, color);
                int[] item = (int[]) player.equipped[i];
                if (item != null) {
                    drawItemIcon(graphics, item, screenWidth / 2, i * 16 + 8 + 15, Graphics.HCENTER | Graphics.VCENTER,
                            true);
                }
            }
        } else if (menuMode == 1) {
            // Inventory mode draws a grid 4 wide by 3 high. Slots hold index row * 4 + column, and
            // items above the player's level get the other colour pair.
            int rows = 3;
            for (int column = 0; column < 4; column++) {
                for (int row = 0; row < rows; row++) {
                    int lockedColor = 12591136;
                    int normalColor = 8421504;
                    int index = row * 4 + column;
                    if (!selectionHidden && index == menuIndex) {
                        lockedColor = 15740976;
                        normalColor = 13684944;
                    }
                    int color;
                    if (index < inventory.size()) {
                        color = ((int[]) inventory.elementAt(index))[2] <= player.level ? normalColor : lockedColor;
                    } else {
                        color = normalColor;
                    }
                    drawColorBox(graphics, gridX + column * 16, row * 15 + 15, color);
                }
            }
        }
        // At most 12 icons are drawn, at a 15-pixel pitch laid over the 16-pixel box grid.
        if (menuMode == 1) {
            int count = inventory.size();
            if (count > 12) {
                count = 12;
            }
            for (int i = 0; i < count; i++) {
                drawItemIcon(graphics, (int[]) inventory.elementAt(i), gridX + i % 4 * 15 + 8, i / 4 * 15 + 15 + 8,
                        Graphics.HCENTER | Graphics.VCENTER, true);
            }
        }
    }

    // Quest text entries are "v0;v1;...;v6;skip;enemyKind;count".
    public void loadQuest(int index, boolean spawn) {
        // Loads five strings from 3015 + index * 5 as quest texts. The fifth is also the data
        // string parsed here.
        player.countingKills = false;
        int[] quest = player.quest;
        String[] labels = player.questTexts;
        for (int i = 0; i < 5; i++) {
            labels[i] = getString(3015 + index * 5 + i);
        }
        String data = getString(3015 + index * 5 + 4);
        for (int i = 0; i < 7; i++) {
            // Fields 0 to 6 are the quest area (0 and 1), the target position (2 and 3), the kind
            // (4) and the reward kind and amount (5 and 6), as the other methods read them.
            int value = Integer.parseInt(data.substring(0, data.indexOf(";")));
            if (i == 2 || i == 3) {
                // Position fields are multiplied by 240 pixels and moved by up to nextRandom(70).
                // A stored 3 becomes 720 plus the roll.
                value = 15 * value * 16 + ScoreMidlet.nextRandom(70);
            }
            quest[i] = value;
            data = data.substring(data.indexOf(";") + 1, data.length());
        }
        // The eighth field is parsed but not kept.
        Integer.parseInt(data.substring(0, data.indexOf(";")));
        String rest = data.substring(data.indexOf(";") + 1, data.length());
        int enemyKind = Integer.parseInt(rest.substring(0, rest.indexOf(";")));
        player.questEnemyKind = enemyKind;
        String tail = rest.substring(rest.indexOf(";") + 1, rest.length());
        // Kill quests (kind 0) and group quests (kind 3) read the required count from the last
        // field. Kill quests also reset the kill tally.
        switch (player.quest[4]) {
            case 0:
                if (tail != null) {
                    int count = Integer.parseInt(tail);
                    player.questCount = count;
                } else {
                    player.questCount = -1;
                }
                player.questKills = 0;
                break;
            case 3:
                if (tail != null) {
                    int count = Integer.parseInt(tail);
                    player.questCount = count;
                    break;
                }
                player.questCount = -1;
                break;
            default:
                break;
        }
        if (spawn) {
            spawnQuestObjects();
        }
        // Clears the map cells connected to the quest target so the spot can be reached.
        revealAt(player.quest[2], player.quest[3]);
    }

    public Enemy findClosestEnemy(byte direction, int range) {
        // Looks only at enemies within range on both axes. Direction 0 keeps enemies with a
        // smaller x than the player, 1 those with a larger x, 2 those with a smaller y, and 3
        // those with a larger y. The nearest by squared distance wins, and any other direction
        // returns the first enemy in range.
        Enemy closest = null;
        long best = 999999999L;
        Enumeration enumeration = enemies.elements();
        while (enumeration.hasMoreElements()) {
            Enemy enemy = (Enemy) enumeration.nextElement();
            int dx = player.posX - enemy.posX;
            int dy = player.posY - enemy.posY;
            if (Math.abs(dx) < range && Math.abs(dy) < range) {
                switch (direction) {
                    case 0:
                        if (dx > 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < best) {
                                closest = enemy;
                                best = distance;
                            }
                        }
                        continue;
                    case 1:
                        if (dx < 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < best) {
                                closest = enemy;
                                best = distance;
                            }
                        }
                        continue;
                    case 2:
                        if (dy > 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < best) {
                                closest = enemy;
                                best = distance;
                            }
                        }
                        continue;
                    case 3:
                        if (dy < 0) {
                            long distance = dx * dx + dy * dy;
                            if (distance < best) {
                                closest = enemy;
                                best = distance;
                            }
                        }
                        continue;
                    default:
                        return enemy;
                }
            }
        }
        return closest;
    }

    /**
     * Returns player position minus target position, so the caller gets both the direction and the
     * distance.
     */
    public int[] findNearestTarget() {
        int[] result = new int[2];
        boolean found = false;
        result[0] = -1;
        result[1] = -1;
        int bestX = 960;
        int bestY = 960;
        if (player.questGroup != null) {
            for (int i = 0; i < player.questGroup.length; i++) {
                Enemy child = player.questGroup[i];
                if (child != null) {
                    int dx = player.posX - child.posX;
                    int dy = player.posY - child.posY;
                    // Both axes must be closer than the best so far, so this is not a true
                    // distance. Quest group members win over any other enemy. The result is player
                    // minus target, or {-1, -1} when nothing lies within 960 on both axes.
                    if (Math.abs(dx) < Math.abs(bestX) && Math.abs(dy) < Math.abs(bestY)) {
                        bestX = dx;
                        bestY = dy;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            result[0] = bestX;
            result[1] = bestY;
            return result;
        }
        // Reached only when no quest group member qualified, with the 960 bounds still in place.
        Enumeration enumeration = enemies.elements();
        while (enumeration.hasMoreElements()) {
            Enemy enemy = (Enemy) enumeration.nextElement();
            int dx = player.posX - enemy.posX;
            int dy = player.posY - enemy.posY;
            if (Math.abs(dx) < Math.abs(bestX) && Math.abs(dy) < Math.abs(bestY)) {
                bestX = dx;
                bestY = dy;
                found = true;
            }
        }
        if (found) {
            result[0] = bestX;
            result[1] = bestY;
        }
        return result;
    }

    public GameCanvas(ScoreMidlet midlet) throws IOException {
        // All loading starts in the constructor chain: initCanvas, loadGameData, initSounds,
        // initGame.
        initCanvas(midlet);
    }

    public void checkLevelBounds() {
        // Re-entering the inner area re-arms the exit prompt.
        if (insideBounds) {
            exitHandled = false;
        }
        // Inner range from 1 to columns - 2 and rows - 3. For a map reporting 30 columns and 60
        // rows, that is columns 1 to 28 and rows 1 to 57.
        maxColumn = tileMap.getColumns() - 1 - 1;
        maxRow = tileMap.getRows() - 2 - 1;
        // The prompt opens only when the player has been inside, is now outside, this exit has not
        // been answered yet, and no kill count is running.
        if (player.screenPos[2] >= 1 && player.screenPos[3] >= 1 && player.screenPos[2] <= maxColumn
                && player.screenPos[3] <= maxRow || !insideBounds || exitHandled || player.countingKills) {
            if (!insideBounds) {
                insideBounds = player.screenPos[2] >= 1 && player.screenPos[3] >= 1
                        && player.screenPos[2] <= maxColumn && player.screenPos[3] <= maxRow;
            }
            return;
        }
        // Opens message 645 as a yes or no prompt. update then calls resetLevel once it is
        // answered.
        mode = 1;
        message = getString(645);
        layoutMessage();
        selectedChoice = 0;
        choiceMode = 1;
        insideBounds = false;
        exitPrompt = true;
    }

    public void resetLevel(int targetX, int targetY) {
        // Choice 0 (yes) moves to the neighbouring area across the edge that was crossed and
        // places the player just inside the opposite edge. Any other choice only closes the prompt
        // and marks it answered.
        if (selectedChoice == 0) {
            insideBounds = false;
            exitPrompt = false;
            exitHandled = true;
            items.removeAllElements();
            enemies.removeAllElements();
            // Entry positions come from the map size. With 30 columns, leaving on the left gives
            // posX 29 * 16 * 2 - 3 = 925, and with 60 rows, leaving at the top gives posY 59 * 16
            // - 3 = 941. Leaving right or down gives 48.
            int mapHeight = (tileMap.getRows() - 1) * 16;
            int mapWidth = (tileMap.getColumns() - 1) * 16;
            if (player.screenPos[2] == 0) {
                player.originX--;
                player.posX = mapWidth * 2 - 3;
            } else if (player.screenPos[3] == 0) {
                player.originY--;
                player.posY = mapHeight - 3;
            } else if (player.screenPos[2] > maxColumn) {
                player.originX++;
                player.posX = 48;
            } else if (player.screenPos[3] > maxRow) {
                player.originY++;
                player.posY = 48;
            }
            loadArea(player.originX, player.originY);
            needsRedraw = true;
        } else {
            insideBounds = false;
            exitPrompt = false;
            exitHandled = true;
        }
    }

    public void setMode(int mode) {
        // Clears the menu title and held keys. Mode 0 frees the menu resources, and mode 30 frees
        // images and loads the list for submenuId. suppressRepeat keeps the key that caused the
        // switch from acting again, and any failure leaves the old mode.
        try {
            menuTitle = null;
            keyState = 0L;
            switch (mode) {
                case 0:
                    markTime();
                    menuBackground = null;
                    menuImage = null;
                    menuEntries = null;
                    menuLabels = null;
                    System.gc();
                    break;
                case 30:
                    player.icon = null;
                    iconImage = null;
                    itemImages = null;
                    System.gc();
                    menuEntries = loadMenuGrid(submenuId);
                    selectedRow = 1;
                    break;
                default:
                    break;
            }
            markTime();
            this.mode = mode;
            suppressRepeat = true;
        } catch (Exception e) {
        }
        System.gc();
        markTime();
        needsRedraw = true;
    }

    public void initGameData() throws IOException {
        // Runs on the intro thread while the intro bar advances. Tables are decoded first, then
        // vectors, font metrics, images and sprites, and the player is created last.
        mode = -1;
        playSound(-1, 228, -1, true);
        setLoadProgress(5);
        System.gc();
        setLoadProgress(10);
        if (tempPair == null) {
            tempPair = new int[2];
        }
        initTables();
        // Level table: 7 rows of 9 six-bit values. Tile codes: 6 rows of 9 five-bit values minus
        // 5, so they range from -5 to 26.
        levelTable = decodeTable(ScoreMidlet.readEntry(242), (byte) 6, (byte) 0, 7, 9);
        tileCodes = decodeTable(ScoreMidlet.readEntry(243), (byte) 5, (byte) 5, 6, 9);
        setLoadProgress(15);
        enemies = new Vector(10);
        items = new Vector(25);
        setLoadProgress(20);
        charWidth = font.stringWidth("W");
        lineHeight = font.getHeight();
        setLoadProgress(30);
        iconImage = loadImage(34);
        setLoadProgress(60);
        setLoadProgress(70);
        effectSprite = Sprite.load(this, 25);
        setLoadProgress(80);
        enemySprite = Sprite.load(this, 81);
        setLoadProgress(90);
        boxWidth = -1;
        setLoadProgress(95);
        player = new PetActor(this);
        player.icon = loadImage(32);
        setLoadProgress(100);
    }

    public int getScore() {
        // Score hook that returns 0 here.
        return 0;
    }

    public void advanceStage() {
        int[] reward = null;
        // The completion text is read before loadQuest replaces the quest texts with the next
        // stage's.
        String text = player.questTexts[3];
        choiceMode = 0;
        int[] quest = player.quest;
        // The completion position is kept in respawnPoint before the quest fields are cleared.
        player.respawnPoint[0] = player.originX;
        player.respawnPoint[1] = player.originY;
        player.respawnPoint[2] = player.posX;
        player.respawnPoint[3] = player.posY;
        // Reward kind 1 adds quest[6] experience. Kinds 2 and 3 create a random item at the quest
        // spot, half a tile to the left, after clearing the map cells there.
        switch (quest[5]) {
            case 1:
                player.experience += quest[6];
                break;
            case 2:
            case 3:
                reward = makeItem(-1, difficulty);
                break;
            default:
                break;
        }
        if (reward != null) {
            reward[5] = quest[2] - (tileMap.getTileWidth() >> 1);
            reward[6] = quest[3];
            clearTileRegion(tileMap, reward[5] / tileMap.getTileWidth(), reward[6] / tileMap.getTileHeight());
            player.placeItem(reward);
        }
        // -1 in every field marks that no quest is active until the next one loads.
        for (int i = 0; i < 7; i++) {
            quest[i] = -1;
        }
        // Stages run up to questStage 32. Each finished stage saves without a progress screen. After
        // the last one, a yes/no prompt offers a new game.
        if (player.questStage < 32) {
            loadQuest(++player.questStage, true);
            String intro = player.questTexts[1];
            // Joins the completion text and the next stage's intro with a '^' line break. Either
            // one alone is shown by itself.
            if (text != null) {
                if (intro != null) {
                    text = text + "^" + intro;
                }
            } else if (intro != null) {
                text = intro;
            }
            if (text != null) {
                message = text;
                layoutMessage();
            }
            player.countingKills = false;
            saveGame(false);
        } else {
            // After the last stage, the prompt's answer is handled by update in mode 1: yes flags
            // a new game that keeps the player, and no keeps the quests finished.
            message = text;
            layoutMessage();
            choiceMode = 1;
            finishPrompt = true;
            questsFinished = true;
            setMode(1);
            player.saveVersion = (short) player.level;
        }
    }

    public void updateQuest() {
        // Completion depends on the quest kind. Kinds 1, 2 and 4 complete on reaching the spot.
        // Kind 0 counts kills in the area, and kind 3 needs every group member defeated.
        int complete = 0;
        int range = 50;
        // Arrival range: two screen heights for kinds 0 and 3, one tile height for kinds 1, 2 and
        // 4, and 50 otherwise.
        switch (player.quest[4]) {
            case 0:
            case 3:
                range = 2 * screenHeight;
                break;
            case 1:
            case 2:
            case 4:
                range = tileMap.tileHeight;
                break;
            default:
                break;
        }
        // Arrival needs the quest area and a distance within range on both axes.
        if (player.originX == player.quest[0] && player.originY == player.quest[1]
                && Math.abs(player.posX - player.quest[2]) <= range
                && Math.abs(player.posY - player.quest[3]) <= range) {
            switch (player.quest[4]) {
                case 0:
                    // Kind 0 starts counting when the spot is reached. It completes once questKills
                    // reaches questCount, as shown by drawScore.
                    if (!player.countingKills) {
                        player.countingKills = true;
                    }
                    break;
                case 1:
                case 2:
                case 4:
                    complete = 1;
                    break;
                // Reaching a group quest sets every enemy that does not glow to state 5 and wakes
                // group members from state -1 to 0.
                case 3: {
                    Enumeration enumeration = enemies.elements();
                    while (enumeration.hasMoreElements()) {
                        Enemy enemy = (Enemy) enumeration.nextElement();
                        if (!enemy.glows) {
                            enemy.state = 5;
                        }
                    }
                    for (int i = 0; i < player.questGroup.length; i++) {
                        if (player.questGroup[i] != null && player.questGroup[i].state == -1) {
                            player.questGroup[i].state = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Checked while the player is anywhere in the quest area.
        if (player.originX == player.quest[0] && player.originY == player.quest[1]) {
            switch (player.quest[4]) {
                case 0:
                    if (player.countingKills) {
                        complete = player.questKills >= player.questCount ? 1 : 0;
                    } else {
                        complete = 0;
                    }
                    // This completes a kill quest even without counting, for example when the
                    // count is 0 or -1.
                    if (player.questCount - player.questKills <= 0) {
                        complete = 1;
                    }
                    break;
                case 3: {
                    int i = 0;
                    int allDefeated = 1;
                    if (player.questGroup != null) {
                        // Removes each member that reached state 9 and stops at the first member
                        // still active. A null slot, or a null group, counts as defeated.
                        for (; i < player.questGroup.length && allDefeated != 0; i++) {
                            Enemy child = player.questGroup[i];
                            if (child != null) {
                                if (child.state == 9) {
                                    allDefeated = 1;
                                    removeFromList(child);
                                    enemies.removeElement(child);
                                    player.questGroup[i] = null;
                                    player.entities.removeElement(child);
                                } else {
                                    allDefeated = 0;
                                }
                            } else {
                                allDefeated = 1;
                            }
                        }
                        // Once all members are gone, the other enemies return to state 0 and the
                        // group is dropped.
                        if (allDefeated != 0) {
                            Enumeration enumeration = enemies.elements();
                            while (enumeration.hasMoreElements()) {
                                ((Enemy) enumeration.nextElement()).state = 0;
                            }
                            for (int j = 0; j < player.questGroup.length; j++) {
                                removeFromList(player.questGroup[j]);
                                enemies.removeElement(player.questGroup[j]);
                            }
                            player.questGroup = null;
                        }
                    }
                    complete = allDefeated;
                    break;
                }
                default:
                    break;
            }
        }
        // Nothing advances after the final stage.
        if (complete != 0 && !questsFinished) {
            advanceStage();
        }
    }

    public int[] makeWeapon(int[] item, byte kind, int level) {
        // A non-positive level falls back to difficulty. Kind -1 picks subtype 1 when
        // nextRandom(13) is at least 6, and subtype 0 otherwise.
        if (level <= 0) {
            level = difficulty;
        }
        item[0] = 1;
        item[1] = kind;
        if (item[1] == -1) {
            if (ScoreMidlet.nextRandom(13) >= 6) {
                item[1] = 1;
            } else {
                item[1] = 0;
            }
        }
        return fillAttack(item, level);
    }

    public int[] makePotion(int[] item) {
        item[0] = 4;
        return item;
    }

    public int[] makeArmor(int[] item, int level) {
        // Only a negative level falls back to difficulty, so a level of 0 is kept.
        if (level < 0) {
            level = difficulty;
        }
        item[0] = 2;
        return fillDefense(item, level);
    }

    public void spawnItems(int columns, int rows) {
        // Places 15 random items on empty cells. At difficulty 2 and above the level is difficulty
        // / 2 plus nextRandom(difficulty / 2 + 1), so difficulty 6 gives 3 + nextRandom(4).
        columns--;
        rows--;
        for (int i = 0; i < 15; i++) {
            int[] item;
            if (difficulty >= 2) {
                item = makeItem(-1, (difficulty >> 1) + ScoreMidlet.nextRandom((difficulty >> 1) + 1));
            } else {
                item = makeItem(-1, 1 + ScoreMidlet.nextRandom(1));
            }
            int column;
            int row;
            do {
                column = 1 + ScoreMidlet.nextRandom(columns);
                row = 1 + ScoreMidlet.nextRandom(rows);
            } while (tileMap.getCell(column / 2, row) != 0);
            // Centres the item in its 16-pixel cell. Flag 9 hides it until the player comes close,
            // and 10 is the countdown to its first sparkle in drawSpawns.
            item[5] = (column - 1) * 16 + 8;
            item[6] = (row - 1) * 16 + 8;
            item[9] = 1;
            item[10] = 10;
            items.addElement(item);
        }
        resetCounters();
    }

    public void spawnQuestObjects() {
        // Works only when the player is in the quest area. Kind 1 places the quest item, kind 2
        // replaces the quest figure and kind 3 creates the enemy group.
        if (player.originX == player.quest[0] && player.originY == player.quest[1]) {
            int x = player.quest[2];
            int y = player.quest[3];
            switch (player.quest[4]) {
                case 1:
                    player.questItem = makeItem(-1, difficulty);
                    player.questItem[5] = x;
                    player.questItem[6] = y;
                    items.addElement(player.questItem);
                    break;
                case 2:
                    removeFromList(player.questFigure);
                    if (iconImage == null) {
                        iconImage = loadImageSafe(34);
                    }
                    player.questFigure = new Enemy(this, x, y);
                    addToList(player.questFigure);
                    break;
                case 3:
                    player.questGroup = new Enemy[player.questCount];
                    ScoreMidlet.setSeed(System.currentTimeMillis());
                    for (int i = 0; i < player.questGroup.length; i++) {
                        Enemy enemy;
                        if (difficulty > 2) {
                            // Above difficulty 2, the first member of the group is two levels
                            // stronger.
                            enemy = spawnEnemy(player.questEnemyKind, i == 0 ? difficulty + 2 : difficulty, null, false);
                        } else {
                            enemy = spawnEnemy(player.questEnemyKind, difficulty, null, false);
                        }
                        int placed = 0;
                        // Tries offsets from nextRandom(100) until no member already placed lies
                        // within 15 pixels on both axes.
                        while (placed == 0) {
                            enemy.posX = x + ScoreMidlet.nextRandom(100);
                            enemy.posY = y + ScoreMidlet.nextRandom(100);
                            int j;
                            for (j = 0; j < player.questGroup.length; j++) {
                                if (player.questGroup[j] != null
                                        && Math.abs(enemy.posX - player.questGroup[j].posX) < 15
                                        && Math.abs(enemy.posY - player.questGroup[j].posY) < 15) {
                                    placed = 0;
                                    break;
                                }
                            }
                            if (j >= player.questGroup.length - 1) {
                                placed = 1;
                            }
                        }
                        revealAt(enemy.posX, enemy.posY);
                        // Group members glow, attack and wait in state -1 until updateQuest wakes
                        // them.
                        enemy.glows = true;
                        enemy.aggressive = true;
                        enemy.state = -1;
                        enemy.screenPos = getTilePosition(enemy.posX, enemy.posY, false);
                        player.questGroup[i] = enemy;
                        enemies.addElement(enemy);
                        addToList(enemy);
                    }
                    // Rebuilds the player's entity list and links every enemy with every other
                    // enemy as a peer.
                    player.entities.removeAllElements();
                    for (int i = 0; i < enemies.size(); i++) {
                        Enemy enemy = (Enemy) enemies.elementAt(i);
                        enemy.peers.removeAllElements();
                        player.addEntity(enemy);
                        for (int j = 0; j < enemies.size(); j++) {
                            if (i != j) {
                                enemy.addPeer(enemies.elementAt(j));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void centerCamera() {
        // Centres the view on the player within the 960-pixel world. With a 128-pixel view, posX
        // 630 gives 566, posX 30 gives 0, and posX 950 gives the limit 832.
        cameraX = Math.min(960 - getWidth(), Math.max(0, player.posX - getWidth() / 2));
        cameraY = Math.min(960 - getHeight(), Math.max(0, player.posY - getHeight() / 2));
    }

    public void loadArea(byte areaX, byte areaY) {
        // setProgress only raises loadPercent, so these steps show only after leaving the previous
        // loading screen reset it to 0.
        markTime();
        setProgress(0);
        playSound(0, 231, -1, true);
        player.questGroup = null;
        // Seeds the generator from this area's byte, so layout, items and enemies all follow from
        // it.
        ScoreMidlet.setSeed(areaSeeds[areaY][areaX]);
        loadingText = getString(646);
        setMode(32);
        setProgress(1);
        if (drawables != null) {
            drawables.removeAllElements();
        }
        if (items != null) {
            items.removeAllElements();
        }
        if (enemies != null) {
            enemies.removeAllElements();
        }
        if (player.questFigure != null) {
            player.questFigure = null;
        }
        System.gc();
        setProgress(10);
        areaMap = new byte[4][4];
        try {
            areaMap = loadAreaMap(areaX, areaY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setProgress(20);
        // The centre block's value picks the map layer, capped at 2.
        byte layer = areaMap[1][1];
        lastBlocked = -1;
        if (layer >= 2) {
            layer = 2;
        }
        mapLayer = layer;
        buildArea(areaX, areaY);
        addToList(player);
        centerCamera();
        player.screenPos = getTilePosition(player.posX, player.posY, true);
        // On layer 2, a cell occupied under the player is cleared. For codes above 3 the cell
        // above is cleared too, so the player does not start inside an object.
        if (layer == 2 && tileMap.getCell(player.screenPos[2], player.screenPos[3]) != 0) {
            byte cell = (byte) tileMap.getCell(player.screenPos[2], player.screenPos[3]);
            tileMap.setCell(player.screenPos[2], player.screenPos[3], 0);
            if (cell > 3) {
                tileMap.setCell(player.screenPos[2], player.screenPos[3] - 1, 0);
            } else {
                tileMap.setCell(player.screenPos[2], player.screenPos[3], 0);
            }
        }
        setProgress(80);
        try {
            player.icon = loadImage(32);
            setProgress(85);
            iconImage = loadImage(34);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setProgress(90);
        if (itemImages == null) {
            itemImages = new Image[5];
            for (int i = 0; i < itemImages.length; i++) {
                try {
                    itemImages[i] = loadImage(64 + i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setProgress(95);
        try {
            if (player.sprite == null) {
                player.sprite = Sprite.load(this, 41);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Quest objects and the cleared area around the player come after the map exists.
        spawnQuestObjects();
        revealAt(player.posX, player.posY);
        setProgress(100);
        loadingComplete = true;
    }

    public void clearTileRegion(TileMap map, int column, int row) {
        // A cell code above 3 is the upper part of an object and moves the start up one row with
        // the code reduced by 3. Code 3 means 2 cells wide starting one column left, and codes 1
        // and 2 are the width. The cleared region is always 2 rows high.
        int height = 2;
        byte cell = (byte) map.getCell(column, row);
        if (cell == 0) {
            return;
        }
        if (cell > 3) {
            row--;
            cell -= 3;
        }
        byte width;
        if (cell == 3) {
            width = 2;
            column--;
        } else {
            width = cell;
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                map.setCell(column + i, row + j, 0);
            }
        }
    }

    // Reads the 4x4 block layout of an area; each row is two bytes of nibbles inside a 24-byte record.
    public byte[][] loadAreaMap(int areaX, int areaY) throws IOException {
        // Each area record starts after a 2-byte header at 96 * areaY + 2 * areaX. Area (8, 7)
        // skips 2 and then 688 bytes, and each of its 4 rows reads 2 bytes, high nibble first, and
        // skips 22, a stride of 24.
        markTime();
        byte[][] map = new byte[4][4];
        DataInputStream stream = new DataInputStream(ScoreMidlet.openEntry(214));
        stream.skipBytes(2);
        stream.skipBytes(96 * areaY + 2 * areaX);
        byte row = 0;
        for (int i = 0; i < 4; i++) {
            int column = 0;
            byte first = stream.readByte();
            map[row][column++] = (byte) ((first & 0xf0) >> 4);
            map[row][column++] = (byte) (first & 0xf);
            byte second = stream.readByte();
            map[row][column++] = (byte) ((second & 0xf0) >> 4);
            map[row][column] = (byte) (second & 0xf);
            stream.skipBytes(22);
            row++;
        }
        stream.close();
        System.gc();
        return map;
    }

    public void buildArea(byte areaX, byte areaY) {
        // Chooses difficulty from the region table and the player's level, derives the enemy
        // counts, builds the tile map and scatters objects, then items and, on layer 2, an enemy
        // wave.
        setProgress(21);
        resetCounters();
        setProgress(25);
        // The region lookup uses the area's centre block, in block coordinates.
        int row = areaY * 4 + 2;
        int column = areaX * 4 + 2;
        // Region rows are {min column, min row, max column, max row, difficulty}, read as 20 rows
        // of 6-bit values. The first region containing the point wins.
        areaTable = decodeTable(ScoreMidlet.readEntry(241), (byte) 6, (byte) 0, 20, 5);
        int region = 0;
        while (region < areaTable.length) {
            if (column < areaTable[region][0] || column > areaTable[region][2] || row < areaTable[region][1]
                    || row > areaTable[region][3]) {
                region++;
                continue;
            }
            difficulty = areaTable[region][4];
            for (int i = 0; i < levelTable.length; i++) {
                if (levelTable[i][0] == region) {
                    // Level table rows are {region, threshold, value, threshold, value, ...},
                    // ended by a zero threshold. The first threshold not above player.level replaces
                    // the difficulty.
                    for (int j = 1; j < levelTable[i].length - 1 && levelTable[i][j] != 0; j += 2) {
                        if (player.level >= levelTable[i][j]) {
                            difficulty = levelTable[i][j + 1];
                            break;
                        }
                    }
                }
            }
            break;
        }
        areaTable = null;
        System.gc();
        // Difficulty is shifted down by 3 with a minimum of 1. A table value of 10 becomes 7, and
        // anything below 4 becomes 1.
        if (difficulty >= 4) {
            difficulty -= 3;
        } else {
            difficulty = 1;
        }
        // One enemy per 3 difficulty, limited to the range 2 to 10. Difficulty 7 gives 2, and 15
        // gives 5.
        enemyCount = difficulty <= 30 ? difficulty * 10 / 30 : 10;
        enemyCount = enemyCount < 2 ? 2 : enemyCount;
        // nextRandom(difficulty / 4) limited to the range 1 to 4. This many reused enemies may
        // later glow and carry items.
        spawnCount = Math.max(1, Math.min(ScoreMidlet.nextRandom(difficulty >> 2), 4));
        setProgress(30);
        byte floor = areaMap[2][2];
        // Floor types below 2 count as 2. The type picks the block colours, the tile code row and
        // the object variant.
        byte type = floor > 1 ? floor : (byte) 2;
        initBlockColors(type);
        Image image;
        try {
            image = loadImage(209);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        tileMap = new TileMap(30, 60, image, 32, 16, screenWidth, screenHeight, null);
        setProgress(50);
        int start = -1;
        setProgress(40);
        int total = 50 + ScoreMidlet.nextRandom(25);
        int attempts = 50 + ScoreMidlet.nextRandom(25);
        tileKind = (byte) (type == 2 ? 0 : type == 4 ? 1 : type == 3 ? 0 : type == 8 ? 2 : type == 10 ? 3 : -1);
        int attempt = -1;
        // Runs attempts + 1 placements at cells at least 3 columns and 5 rows in from the edges. A
        // 2-cell-high object is written only where canPlaceAt finds both cells free.
        while (attempt < attempts) {
            attempt++;
            int x = ScoreMidlet.nextRandom(tileMap.getColumns() - 6);
            int y = ScoreMidlet.nextRandom(tileMap.getRows() - 10);
            x += 3;
            y += 5;
            int height = 2;
            int width = 1;
            byte variant = (byte) (type == 2 ? 0 : 1);
            if (!canPlaceAt(tileMap, x, y)) {
                continue;
            }
            for (byte dy = 0; dy < height; dy++) {
                for (byte dx = 0; dx < width; dx++) {
                    // Each cell gets its code plus the blocking bits from getTileCode.
                    tileMap.setCell(x + dx, y - dy, 3 + variant - dy * 2 | getTileCode((byte) (3 + variant - dy * 2)));
                }
            }
            // Advances the bar from 40. With total + attempts of 120, 5000 / 120 = 41, so at
            // attempt 60 the bar shows 40 + 41 * 59 / 100 = 64.
            setProgress(40 + 5000 / (total + attempts) * (start + attempt) / 100);
        }
        spawnItems(30, 60);
        if (mapLayer == 2) {
            spawnWave();
        }
    }

    public boolean canPlaceAt(TileMap map, int column, int row) {
        // True only when the cell and the one above it are both 0. The loop's update step does the
        // checks.
        byte offset = 0;
        boolean free;
        for (free = true; free && offset < 2; free = map.getCell(column, row - offset) == 0, offset++) {
        }
        return free;
    }

    public Enemy spawnEnemy(int type, int level, Enemy enemy, boolean fresh) {
        // A level of -1 means the area's difficulty.
        byte kind = (byte) type;
        if (level == -1) {
            level = difficulty;
        }
        // A reused enemy may become a glowing, aggressive item carrier one or more levels up,
        // while spawnCount lasts.
        if (enemy != null) {
            enemy.glows = false;
            enemy.carriesItem = false;
            if (spawnCount > 0 && ScoreMidlet.nextRandom(2) != 0) {
                enemy.glows = true;
                enemy.aggressive = true;
                enemy.carriesItem = true;
                level += 1 + ScoreMidlet.nextRandom(1);
                spawnCount--;
            }
        }
        if (enemy == null) {
            enemy = new Enemy(this, kind, fresh, enemySprite);
        } else {
            enemy.kind = kind;
            enemy.sprite = enemySprite;
        }
        enemy.level = level;
        // One roll in three of nextRandom(3) gives weapon subtype 1, the rest subtype 0.
        int weaponKind = ScoreMidlet.nextRandom(3) == 0 ? 1 : 0;
        // Integer arithmetic left to right. Level 3 gives 120 * 3 / 45 = 8, times 2 is 16, plus 55
        // makes 71 hit points, and level 1 gives 55.
        enemy.maxHp = enemy.hp = 48 + (7 + 120 * level / 45 * (level - 1));
        enemy.initStats();
        enemy.weapon = null;
        if (weaponKind >= 0) {
            enemy.setWeapon(makeWeapon(new int[11], (byte) weaponKind, level));
        }
        enemy.rewardPending = true;
        return enemy;
    }

    public void spawnWave() {
        // Replaces the whole wave with enemyCount fresh enemies of kind -1 at the area difficulty.
        // It links all of them as peers and respawns each one.
        enemies.removeAllElements();
        if (enemies.size() == 0) {
            // Spawn distance band from half the screen height. A height of 128 gives 84 to 164.
            spawnMinDistance = screenHeight / 2 + 20;
            spawnMaxDistance = screenHeight / 2 + 100;
            for (int i = 0; i < enemyCount; i++) {
                Enemy enemy = spawnEnemy(-1, -1, null, true);
                enemies.addElement(enemy);
                addToList(enemy);
            }
            player.entities.removeAllElements();
            for (int i = 0; i < enemies.size(); i++) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                enemy.peers.removeAllElements();
                player.addEntity(enemy);
                for (int j = 0; j < enemies.size(); j++) {
                    if (i != j) {
                        enemy.addPeer(enemies.elementAt(j));
                    }
                }
            }
            for (int i = 0; i < enemies.size(); i++) {
                ((Enemy) enemies.elementAt(i)).respawn(-1);
            }
        }
    }

    public byte getTileCode(byte code) {
        // Searches the tileKind row for an entry whose absolute value equals code. A negative
        // entry gives -64 and a positive one -128, and isBlocked reads these as blocking the whole
        // cell height or only its upper half. No match, or tileKind -1, gives 0.
        int i = 0;
        try {
            for (; i < tileCodes[tileKind].length; i++) {
                if (Math.abs(tileCodes[tileKind][i]) == code) {
                    if (tileCodes[tileKind][i] < 0) {
                        return -64;
                    }
                    return -128;
                }
            }
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Positions are shifted into eighths of a pixel. (r + x) << 3 applies because + binds tighter
     * than <<.
     */
    public void spawnEffect(int x, int y, int type) {
        switch (type) {
            case 0:
                // Type 0: three particles drift and fall for 6 frames, with colours in the red
                // channel from 128 to 255.
                for (int i = 0; i < 3; i++) {
                    addParticle(0, ScoreMidlet.nextRandom(3) + x << 3, ScoreMidlet.nextRandom(3) + y << 3,
                            ScoreMidlet.nextRandom(10) + (sineTable[animTick / 2 & 0xff] * 15 >> 7),
                            -ScoreMidlet.nextRandom(15) - 15 + (sineTable[animTick / 3 & 0xff] * 2 >> 7), 0, 6, 6,
                            128 + ScoreMidlet.nextRandom(128) << 16);
                }
                break;
            case 4:
                // Types 4 and 5 circle: type-1 particles turning by 15 steps per frame for 10 to
                // 19 frames. Type 4 is tinted on the red, green and blue channels and type 5 is
                // red.
                for (int i = 0; i < 5; i++) {
                    int shade = 96 + ScoreMidlet.nextRandom(96);
                    addParticle(1, -6 + ScoreMidlet.nextRandom(2) + x << 3, -10 + ScoreMidlet.nextRandom(20) + y << 3,
                            4, 1, 0, 15, 10 + ScoreMidlet.nextRandom(10), (shade << 16) + 65280 + shade);
                }
                break;
            case 5:
                for (int i = 0; i < 8; i++) {
                    addParticle(1, -6 + ScoreMidlet.nextRandom(2) + x << 3, -10 + ScoreMidlet.nextRandom(20) + y << 3,
                            4, 1, 0, 15, 10 + ScoreMidlet.nextRandom(10), 128 + ScoreMidlet.nextRandom(128) << 16);
                }
                break;
            case 6:
                // Type 6: five circling particles with random turn steps and random colours.
                // drawSpawns uses it as the sparkle of hidden items.
                for (int i = 0; i < 5; i++) {
                    addParticle(1, ScoreMidlet.nextRandom(6) + x << 3, ScoreMidlet.nextRandom(6) + y << 3,
                            ScoreMidlet.nextRandom(3), ScoreMidlet.nextRandom(3), 0, -60 + ScoreMidlet.nextRandom(120),
                            20, (ScoreMidlet.nextRandom(256) << 16) + (ScoreMidlet.nextRandom(256) << 8)
                                    + ScoreMidlet.nextRandom(256));
                }
                break;
            default:
                break;
        }
    }

    // Moves live particles; a dead particle is replaced by the last one in the arrays.
    public void updateParticles() {
        // A particle with life n moves n times. The post-decrement is checked before the move, so
        // a particle is removed on the frame its life reaches 0.
        int i = 0;
        while (i < particleCount) {
            markTime();
            needsRedraw = true;
            if (particleLife[i]-- > 0) {
                switch (particleType[i]) {
                    // Type 0 moves by its velocity and then adds its acceleration to it.
                    case 0:
                        particleX[i] += particleVX[i];
                        particleY[i] += particleVY[i];
                        particleVX[i] += particleAX[i];
                        particleVY[i] += particleAY[i];
                        break;
                    case 1:
                        // Type 1 circles: particleAX holds an angle that advances by particleAY
                        // each frame, x moves by the table value at that angle and y by the value
                        // 64 steps ahead, both scaled by the speed and shifted down by 5.
                        particleX[i] += sineTable[particleAX[i] & 0xff] * particleVX[i] >> 5;
                        particleY[i] += sineTable[64 + particleAX[i] & 0xff] * particleVY[i] >> 5;
                        particleAX[i] += particleAY[i];
                        break;
                    default:
                        break;
                }
                i++;
                continue;
            }
            // The last particle is moved into the gap and i is not advanced, so the moved particle
            // is processed in the same pass.
            if (i < particleCount - 1) {
                int last = particleCount - 1;
                particleX[i] = particleX[last];
                particleY[i] = particleY[last];
                particleVX[i] = particleVX[last];
                particleVY[i] = particleVY[last];
                particleLife[i] = particleLife[last];
                particleAX[i] = particleAX[last];
                particleAY[i] = particleAY[last];
                particleColor[i] = particleColor[last];
                particleType[i] = particleType[last];
            }
            particleCount--;
        }
    }

    public void drawParticles(Graphics graphics) {
        for (int i = 0; i < particleCount; i++) {
            // Converts from eighths of a pixel to pixels, then to view coordinates. drawRect with
            // size 1 covers 2 by 2 pixels.
            int x = particleX[i] >> 3;
            int y = particleY[i] >> 3;
            graphics.setColor(particleColor[i]);
            graphics.drawRect(x - cameraX, y - cameraY, 1, 1);
        }
    }

    public void addParticle(int type, int x, int y, int vx, int vy, int ax, int ay, int life, int color) {
        // Arrays for 30 particles are made on first use. Requests beyond 30 are dropped, and
        // values are narrowed to short or byte, so positions up to 4095 pixels fit.
        if (particleX == null) {
            particleX = new short[30];
            particleY = new short[30];
            particleVX = new short[30];
            particleVY = new short[30];
            particleAX = new byte[30];
            particleAY = new byte[30];
            particleLife = new byte[30];
            particleType = new byte[30];
            particleColor = new int[30];
        }
        if (particleCount < 30) {
            particleType[particleCount] = (byte) type;
            particleX[particleCount] = (short) x;
            particleY[particleCount] = (short) y;
            particleVX[particleCount] = (short) vx;
            particleVY[particleCount] = (short) vy;
            particleAX[particleCount] = (byte) ax;
            particleAY[particleCount] = (byte) ay;
            particleLife[particleCount] = (byte) life;
            particleColor[particleCount] = color;
            particleCount++;
        }
    }

    public void initTables() {
        waveTimes[0] = 50;
        waveTimes[1] = 40;
        waveTimes[2] = 30;
        waveTimes[3] = 25;
        waveTimes[4] = 20;
        waveTimes[5] = 15;
        waveTimes[6] = 10;
        waveCounts[0] = 2;
        waveCounts[1] = 2;
        waveCounts[2] = 3;
        waveCounts[3] = 4;
        waveCounts[4] = 4;
        waveCounts[5] = 5;
        waveCounts[6] = 6;
        // Bonus table: 3 rows of 22 six-bit values.
        bonusTable = decodeTable(ScoreMidlet.readEntry(245), (byte) 6, (byte) 0, 3, 22);
    }

    // Unpacks values of bitCount bits each (most significant bit first) into a rows x columns table.
    public byte[][] decodeTable(byte[] data, byte bitCount, byte offset, int rows, int columns) {
        // Bytes are read high bit first, and each bit enters the value at bit bitCount - 1 while
        // earlier bits shift down. The first bit read therefore ends as bit 0: with 5 bits, 1, 0,
        // 0, 0, 0 gives 1. The offset is then subtracted.
        byte[][] table = new byte[rows][columns];
        byte value = 0;
        byte row = 0;
        byte column = 0;
        byte bits = 0;
        for (int i = 0; i < data.length; i++) {
            byte current = data[i];
            for (int bit = 0; bit < 8; bit++) {
                value = (byte) (value >> 1 | (current & 0x80) >> 8 - bitCount);
                bits++;
                // Stops storing once all rows are full and ignores leftover bits. Cells that short
                // data never reaches stay 0, without the offset applied.
                if (bits == bitCount && row < rows) {
                    table[row][column] = (byte) (value - offset);
                    bits = 0;
                    value = 0;
                    column++;
                    if (column == columns) {
                        column = 0;
                        row++;
                    }
                }
                current <<= 1;
            }
        }
        return table;
    }

    public void drawSprite(Graphics graphics, Sprite sprite, int x, int y) {
        // Points the buffer at one frame centred on (x, y), lets the sprite paint with this
        // canvas, then blits the result.
        setBufferArea(x - (sprite.getFrameWidth() >> 1), y - (sprite.getFrameHeight() >> 1), sprite.getFrameWidth(),
                sprite.getFrameHeight());
        sprite.paint(this, graphics, x, y);
        drawBuffer(graphics);
    }

    public int[] toScreen(int x, int y) {
        int[] result = new int[2];
        result[0] = x - cameraX;
        result[1] = y - cameraY;
        return result;
    }

    public int[] getTilePosition(int x, int y, boolean centered) {
        // Index 0 to 3 are the cell column and row, both pairs computed from the same tile size.
        // Index 4 and 5 are the screen position.
        int[] result = new int[6];
        if (tileMap != null) {
            int tileHeight = tileMap.getTileHeight();
            int tileWidth = tileMap.getTileWidth();
            int cellHeight = tileMap.getTileHeight();
            int cellWidth = tileMap.getTileWidth();
            result[0] = x / tileWidth;
            result[1] = y / tileHeight;
            result[2] = x / cellWidth;
            result[3] = y / cellHeight;
            int mapColumns = tileMap.getColumns() * 2;
            int mapRows = tileMap.getRows();
            // Centred positions assume the view follows the target and stops at the edges. With a
            // 960-pixel map width and a 128-pixel view, x 930 lies past 896, so the screen x is
            // 128 + (930 - 960) = 98.
            if (centered) {
                if (x < screenWidth / 2) {
                    result[4] = x;
                } else if (x > mapColumns * 16 - screenWidth / 2) {
                    result[4] = screenWidth + (x - mapColumns * 16);
                } else {
                    result[4] = screenWidth / 2;
                }
                if (y < screenHeight / 2) {
                    result[5] = y;
                } else if (y > mapRows * 16 - screenHeight / 2) {
                    result[5] = screenHeight + (y - mapRows * 16);
                } else {
                    result[5] = screenHeight / 2;
                }
            } else {
                int[] screen = toScreen(x, y);
                result[4] = screen[0];
                result[5] = screen[1];
            }
        }
        return result;
    }

    public boolean rollChance() {
        // Succeeds when a roll below 120 falls under stats[6] + 20.
        return ScoreMidlet.nextRandom(120) < player.stats[6] + 20;
    }

    public void scrollMessage(long keys) {
        // Up bits scroll up while scrolled and scrollable. Down bits scroll down while more than 8
        // lines remain. Nothing moves while a key release is being skipped.
        if (message != null && message.length() > 0 && !skipKeyRelease) {
            if ((keys & 4L) <= 0L && (keys & 0x40000L) <= 0L || !messageScrollable || scrollLine <= 0) {
                if (((keys & 0x100L) > 0L || (keys & 0x80000L) > 0L) && messageScrollable
                        && scrollLine < messageLines.size() - 8) {
                    scrollLine++;
                }
            } else {
                scrollLine--;
            }
        }
    }

    public void checkAttack() {
        // The attack request is consumed only in play mode, and it starts an attack unless the
        // player is in state 8.
        if (mode == 0 && player.attackPressed) {
            player.attackPressed = false;
            if (player.state != 8) {
                player.startAttack();
            }
        }
    }

    public void handleMenuKeys(long keys) {
        // Checks the key bits in priority order: fire, then up, down, left and right. Grid moves
        // are limited to slots 0 to 11, so from slot 9 down goes to 11, and the equipment column
        // moves by one within its length.
        player.dirty = true;
        if ((keys & 0x100000L) == 0L && (keys & 0x20L) == 0L) {
            if ((keys & 4L) == 0L && (keys & 0x40000L) == 0L) {
                if ((keys & 0x100L) == 0L && (keys & 0x80000L) == 0L) {
                    if ((keys & 0x10000L) == 0L && (keys & 0x10L) == 0L) {
                        if (menuMode == 1 && ((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L)) {
                            menuIndex = (byte) Math.min(11, menuIndex + 1);
                        }
                    } else if (menuMode == 1) {
                        menuIndex = (byte) Math.max(0, menuIndex - 1);
                    }
                } else {
                    switch (menuMode) {
                        case 1:
                            menuIndex = (byte) Math.min(11, menuIndex + 4);
                            break;
                        case 3:
                            if (menuIndex + 1 < player.equipped.length) {
                                menuIndex++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (menuMode) {
                    case 1:
                        menuIndex = (byte) Math.max(0, menuIndex - 4);
                        break;
                    case 3:
                        if (menuIndex - 1 >= 0) {
                            menuIndex--;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (menuMode) {
                case 1:
                    // Fire on a filled grid slot opens action list 10 for potions or 11 for other
                    // items. Fire on a filled equipment slot opens list 12.
                    if (player.inventory.size() > menuIndex) {
                        int[] item = null;
                        try {
                            item = (int[]) player.inventory.elementAt(menuIndex);
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                        if (item[0] == 4) {
                            menuEntries = loadMenuGrid(10);
                            submenuId = 10;
                        } else {
                            menuEntries = loadMenuGrid(11);
                            submenuId = 11;
                        }
                        selectedRow = 1;
                        setMode(5);
                    }
                    break;
                case 3:
                    if (player.equipped[menuIndex] != null) {
                        menuEntries = loadMenuGrid(12);
                        selectedRow = 1;
                        submenuId = 12;
                        setMode(5);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void handleModeKeys(long keys) {
        // Runs on key press. In the list menus (modes 5 and 30) right on a value row of the stats
        // list spends a point, up and down move within rows 1 to length - 1, and fire runs the
        // row's action.
        updateKeys(keys);
        if (getScreenState() != 7) {
            keyHeld = true;
            if (mode == 5 || mode == 30) {
                if (statsMenu && menuEntries[selectedRow][1] >= 0
                        && ((keys & 0x20000L) > 0L || (keys & 0x40L) > 0L)) {
                    handleMenuAction(selectedRow, 131072);
                }
                if (((keys & 0x40000L) > 0L || (keys & 4L) > 0L) && selectedRow > 1) {
                    selectedRow--;
                }
                if (((keys & 0x80000L) > 0L || (keys & 0x100L) > 0L) && selectedRow < menuEntries.length - 1) {
                    selectedRow++;
                }
                if ((keys & 0x100000L) > 0L || (keys & 0x20L) > 0L) {
                    handleMenuAction(selectedRow, 1048576);
                }
            }
        }
        markTime();
    }

    public void handlePlayKeys(long keys) {
        // Runs on key release. Back bits step out of menus, and the loading screen, messages and
        // play take the rest.
        onKeysTick(keys);
        if (getScreenState() != 7) {
            // Back (0x8000 or 1) goes from a submenu or inventory page to the top list (30), from
            // an action list (5) to the inventory page (4), and from the top list to play (0).
            if ((mode == 30 || mode == 4 || mode == 5) && ((keys & 0x8000L) != 0L || (keys & 1L) != 0L)) {
                if (mode == 30 && submenuId != 0 || mode == 4) {
                    submenuId = 0;
                    setMode(30);
                } else if (mode == 5) {
                    setMode(4);
                } else {
                    setMode(0);
                }
                keys = 0L;
            }
            keyHeld = false;
            if (mode == 32) {
                // After loading finishes, any key released returns to play, and the percentage is
                // reset for the next load.
                if (loadPercent == 100 && keys != 0L && loadingComplete) {
                    loadingComplete = false;
                    insideBounds = false;
                    suppressRepeat = true;
                    loadPercent = 0;
                    setMode(0);
                }
                return;
            }
            // An open message takes keys: fire dismisses it, which update carries out, and left or
            // right toggle yes and no when there are two choices.
            if (message != "" && !skipKeyRelease) {
                if ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) {
                    messageDismissed = true;
                    return;
                }
                if ((keys & 0x10L) > 0L || (keys & 0x40L) > 0L || (keys & 0x10000L) > 0L || (keys & 0x20000L) > 0L) {
                    selectedChoice = choiceMode == 0 ? 0 : (selectedChoice + 1) % 2;
                }
            } else {
                player.handleKeys(keys);
            }
            if (skipKeyRelease) {
                skipKeyRelease = false;
            }
        }
        markTime();
    }

    public void update(long elapsed) {
        // Runs one frame on the game thread: pending new game and load first, then message
        // handling, key filtering and the work of the current mode.
        markTime();
        // A new game is built and saved here. loadPending, set by newGame, then loads it back in
        // the same update.
        if (newGamePending) {
            setMode(32);
            newGame(!questsFinished);
            saveGame(false);
            newGamePending = false;
            markTime();
        }
        if (loadPending) {
            markTime();
            loadPending = false;
            // All sounds stop before loading, and the frame ends after the load.
            stopAllSounds();
            loadGame();
            markTime();
            return;
        }
        // Carries out a dismissal flagged by handlePlayKeys on this thread.
        if (messageDismissed) {
            messageDismissed = false;
            message = "";
            messageClosed = true;
            suppressRepeat = true;
        }
        long keys = getKeyState();
        if (keys != 0L && keys == lastKeys) {
            heldFrames++;
        } else {
            heldFrames = 0;
        }
        lastKeys = keys;
        // Held keys are ignored until they change.
        if ((mode != 0 && mode != 16 && message == "" || suppressRepeat) && keys == handledKeys) {
            keys = 0L;
            suppressRepeat = false;
        } else {
            handledKeys = keys;
        }
        // While a message is open outside mode 1, keys only scroll it and nothing else moves.
        if (message != "" && mode != 1) {
            scrollMessage(keys);
            return;
        }
        checkAttack();
        switch (mode) {
            case 0:
                // The first play frame after a load only shows the quest intro text.
                if (introPending) {
                    introPending = !introPending;
                    player.update(0L, 0L);
                    if (player.questTexts != null && player.questTexts[1] != null) {
                        message = player.questTexts[1];
                        layoutMessage();
                    }
                    return;
                }
                animTick += elapsed;
                elapsedTime += elapsed;
                updateParticles();
                if (player != null) {
                    player.update(elapsed, keys);
                    if (!questsFinished) {
                        updateQuest();
                    }
                    centerCamera();
                }
                // The static shared attack counter is reset before the enemies update each frame.
                Enemy.sharedAttackCount = 0;
                for (int i = 0; i < enemies.size(); i++) {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    enemy.updateSprite();
                    enemy.update(elapsed);
                }
                // Order within a frame: particles, player, quest progress, camera, enemies,
                // pickups, figure sprite, depth sort, and finally the edge check.
                pickUpItems();
                if (player.questFigure != null) {
                    player.questFigure.resetSprite();
                }
                sortDrawables();
                checkLevelBounds();
                break;
            case 1:
                scrollMessage(keys);
                // When the final prompt is answered, yes flags a new game and no keeps quests
                // finished.
                if (finishPrompt && message == "") {
                    if (selectedChoice == 0) {
                        newGamePending = true;
                    } else {
                        questsFinished = true;
                    }
                }
                // An exit prompt that has been answered moves to the next area or cancels through
                // resetLevel.
                if (exitPrompt && message == "") {
                    resetLevel(exitTargetX, exitTargetY);
                    markTime();
                    return;
                }
                if (message == "") {
                    setMode(0);
                    markTime();
                }
                return;
            case 4:
                handleMenuKeys(keys);
                markTime();
                break;
            case 5:
            case 30:
                arrowPhase++;
                if (arrowPhase > 6) {
                    arrowPhase = 0;
                }
                markTime();
                return;
            case 32:
                // The same exit as in handlePlayKeys, but without waiting for loadingComplete.
                if (loadPercent == 100 && keys != 0L) {
                    mode = 0;
                    loadPercent = 0;
                    insideBounds = false;
                    suppressRepeat = true;
                }
                markTime();
                return;
            default:
                break;
        }
        if (needsRedraw) {
            markTime();
        }
        needsRedraw = false;
    }

    // Each entry is {string offset from 700, kind}: -1 title, -2 plain row, >= 0 row with a value.
    public byte[][] loadMenuGrid(int id) {
        // Ids 0 and 3 decode 9 rows of 2 from packed entries, with 5-bit values minus 2 and 4-bit
        // values minus 1. Ids 10 to 12 are fixed lists whose row 0 has kind -3. Each label is
        // string 700 plus the offset, so offset 17 uses string 717.
        needsRedraw = true;
        byte[][] entries = null;
        System.gc();
        statsMenu = false;
        switch (id) {
            case 0:
                entries = decodeTable(ScoreMidlet.readEntry(176), (byte) 5, (byte) 2, 9, 2);
                break;
            case 3:
                entries = decodeTable(ScoreMidlet.readEntry(177), (byte) 4, (byte) 1, 9, 2);
                break;
            case 10:
                entries = new byte[3][2];
                entries[0][0] = 0;
                entries[0][1] = -3;
                entries[1][0] = 17;
                entries[1][1] = -2;
                entries[2][0] = 16;
                entries[2][1] = -2;
                break;
            case 11:
                entries = new byte[4][2];
                entries[0][0] = 0;
                entries[0][1] = -3;
                entries[1][0] = 21;
                entries[1][1] = -2;
                entries[2][0] = 17;
                entries[2][1] = -2;
                entries[3][0] = 16;
                entries[3][1] = -2;
                break;
            case 12:
                entries = new byte[3][2];
                entries[0][0] = 0;
                entries[0][1] = -3;
                entries[1][0] = 21;
                entries[1][1] = -2;
                entries[2][0] = 16;
                entries[2][1] = -2;
                break;
            default:
                break;
        }
        if (id == 3) {
            statsMenu = true;
        }
        menuLabels = null;
        System.gc();
        menuLabels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            menuLabels[i] = getString(700 + entries[i][0]);
        }
        return entries;
    }

    protected void handleMenuAction(int row, int action) {
        // Action 131072 is the right bit and 1048576 the fire bit.
        switch (action) {
            case 131072:
                // Right in the stats list spends one stat point on skill row - 1.
                if (submenuId == 3 && player.statPoints > 0) {
                    player.bonusStats[row - 1]++;
                    player.statPoints--;
                    player.recalcStats(1);
                }
                break;
            case 1048576:
                // Equipment actions: row 1 describes the item. Row 2 moves it back to the
                // inventory, or drops it when the inventory already holds 12.
                if (submenuId == 12) {
                    switch (row - 1) {
                        case 0:
                            if (player.equipped[menuIndex] != null) {
                                message = itemDescription((int[]) player.equipped[menuIndex]);
                                layoutMessage();
                            }
                            break;
                        case 1:
                            if (player.inventory.size() >= 12) {
                                player.placeItem((int[]) player.equipped[menuIndex]);
                            } else {
                                player.inventory.addElement(player.equipped[menuIndex]);
                            }
                            player.equipped[menuIndex] = null;
                            break;
                        default:
                            break;
                    }
                    setMode(4);
                    break;
                }
                // Item actions: describe, use or drop.
                if (submenuId == 11) {
                    if (menuIndex <= player.inventory.size()) {
                        switch (row - 1) {
                            case 0:
                                message = itemDescription((int[]) player.inventory.elementAt(menuIndex));
                                layoutMessage();
                                break;
                            case 1:
                                player.useInventoryItem(menuIndex);
                                break;
                            case 2:
                                player.placeItem((int[]) player.inventory.elementAt(menuIndex));
                                break;
                            default:
                                break;
                        }
                        setMode(4);
                    }
                    break;
                }
                // Potion actions: use or drop.
                if (submenuId == 10) {
                    if (menuIndex <= player.inventory.size() && player.inventory.elementAt(menuIndex) != null) {
                        switch (row - 1) {
                            case 0:
                                if (menuIndex <= player.inventory.size()) {
                                    player.useInventoryItem(menuIndex);
                                }
                                break;
                            case 1:
                                if (player.inventory.elementAt(menuIndex) != null) {
                                    player.placeItem((int[]) player.inventory.elementAt(menuIndex));
                                }
                                break;
                            default:
                                break;
                        }
                        setMode(4);
                    }
                    break;
                }
                // The top list opens the entry at selectedRow: 1 the inventory grid, 2 the
                // equipment column, 3 the stats list.
                if (submenuId == 0) {
                    submenuId = selectedRow;
                    selectedRow = 1;
                    switch (submenuId) {
                        case 1:
                            menuMode = 1;
                            menuIndex = 0;
                            setMode(4);
                            break;
                        case 2:
                            menuMode = 3;
                            menuIndex = 0;
                            setMode(4);
                            break;
                        case 3:
                            menuEntries = loadMenuGrid(submenuId);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        markTime();
        needsRedraw = true;
    }

    public void drawHighlightBar(Graphics graphics, int y) {
        // Outlines the selected row. In the stats list, a small arrow slides left by arrowPhase to
        // hint at spending points.
        graphics.setColor(16777215);
        graphics.drawRoundRect(2, y - 1, screenWidth - 4, highlightHeight, 10, 10);
        if (statsMenu) {
            drawTriangle(graphics, screenWidth - 10 - arrowPhase, y + (highlightHeight - 6),
                    screenWidth - 15 - arrowPhase, y + (highlightHeight - 6) - 3, screenWidth - 15 - arrowPhase,
                    y + (highlightHeight - 6) + 3);
        }
    }

    public void drawMenuList(Graphics graphics) {
        // Row 0 is drawn as the frame title only when its kind is -1. Up to 4 rows are visible,
        // from row 1 while the selection is at or below row 2, otherwise from the selected row
        // itself.
        if (menuLabels != null && menuEntries != null) {
            int height = font.getHeight();
            int top = height + 30;
            int visibleRows = 4;
            if (menuEntries[0][1] == -1) {
                drawFrame(graphics, selectedRow != 1, selectedRow != menuEntries.length - 1, true, menuLabels[0]);
            } else {
                drawFrame(graphics, selectedRow != 1, selectedRow != menuEntries.length - 1, true, null);
            }
            // Plain rows (kind -2) are one text line high. Value rows (kind 0 or above) take two
            // lines, with the value below the label. With a 12-pixel font, rows are 14 or 28
            // pixels, starting at y 42.
            twoRows = menuEntries[1][1] >= 0;
            if (statsMenu) {
                drawClippedText(graphics, "" + player.statPoints,
                        screenWidth - 8 - 10 - stringWidth("" + pointsSample), screenHeight - font.getHeight(),
                        screenWidth);
            }
            int first;
            if (visibleRows > selectedRow + 1) {
                first = 1;
                firstVisibleRow = 1;
            } else {
                firstVisibleRow = first = selectedRow;
            }
            for (int i = first; i < (firstVisibleRow + visibleRows < menuEntries.length ? firstVisibleRow + visibleRows
                    : menuEntries.length); i++) {
                if (menuEntries[i][1] == -2) {
                    twoRows = false;
                    highlightHeight = twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2;
                    if (i == selectedRow) {
                        drawHighlightBar(graphics, top + (i - firstVisibleRow)
                                * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2) - 1);
                    }
                    drawClippedText(graphics, menuLabels[i], screenWidth - stringWidth(menuLabels[i]) >> 1,
                            top + (i - firstVisibleRow) * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2),
                            screenWidth - 20);
                } else if (menuEntries[i][1] >= 0) {
                    if (!twoRows && firstVisibleRow == 1) {
                        return;
                    }
                    twoRows = true;
                    if (twoRows) {
                        visibleRows >>= 1;
                    }
                    highlightHeight = twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2;
                    if (i == selectedRow) {
                        drawHighlightBar(graphics, top + (i - firstVisibleRow)
                                * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2) - 1);
                    }
                    drawClippedText(graphics, menuLabels[i], screenWidth - stringWidth(menuLabels[i]) >> 1,
                            top + (i - firstVisibleRow) * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2),
                            screenWidth - 20);
                    // The stats list shows player.stats one row back, and other lists show
                    // player.statusInfo two rows back.
                    if (statsMenu) {
                        drawClippedText(graphics, "" + player.stats[i - 1],
                                screenWidth - stringWidth("" + player.stats[i - 1]) >> 1,
                                top + (i - firstVisibleRow)
                                        * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2)
                                        + (font.getHeight() + 2), screenWidth - 20);
                    } else {
                        drawClippedText(graphics, "" + player.statusInfo[i - 2],
                                screenWidth - stringWidth("" + player.statusInfo[i - 2]) >> 1,
                                top + (i - firstVisibleRow)
                                        * (twoRows ? font.getHeight() + 2 << 1 : font.getHeight() + 2)
                                        + (font.getHeight() + 2), screenWidth - 20);
                    }
                }
            }
            return;
        }
    }

    public void paintFrame(Graphics graphics) {
        // Every canvas paint goes through paintGame.
        paintGame(graphics);
    }

    public void paintGame(Graphics graphics) {
        // The frame rate is reset to 12 per second, 83 ms, on every paint.
        setFrameRate(12);
        frameCount++;
        if (getScreenState() == 7) {
            paintLoading(graphics);
            return;
        }
        // Play mode draws background blocks, ground items, depth-sorted map and objects,
        // particles, the kill counter and the HUD. List menus and the loading screen return before
        // the message overlay.
        switch (mode) {
            case 0:
                drawBackground(graphics);
                tileMap.setOffset(-cameraX, -cameraY);
                drawSpawns(graphics);
                drawWorld(graphics);
                drawParticles(graphics);
                drawScore(graphics);
                try {
                    player.drawHud(graphics);
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    break;
                }
            case 4:
                drawMenuPage(graphics, player.inventory);
                break;
            case 5:
            case 30:
                drawMenuList(graphics);
                return;
            case 32:
                drawLoadScreen(graphics);
                return;
            default:
                break;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if (message != "" && message != null) {
            drawMessage(graphics);
        }
    }

    public void setProgress(int percent) {
        // Only moves up, and only while below 100. At 30, a call with 20 is ignored and one with
        // 85 is taken. The value then stays at 100 until something sets it back to 0. The screen
        // is repainted either way.
        if (this.loadPercent < 100 && percent <= 100 && percent > this.loadPercent) {
            this.loadPercent = percent;
        }
        flushScreen();
    }

    public void revealAt(int x, int y) {
        // Converts a world position to its 32-by-16 cell.
        int row = y / 16;
        floodReveal(x / 32, row);
    }

    public void floodReveal(int column, int row) {
        // Clears the cell, then visits its four neighbours that are still non-zero. Clearing
        // before visiting means each cell is handled once.
        if (tileMap != null) {
            if (tileMap.getCell(column, row) == 0) {
                return;
            }
            tileMap.setCell(column, row, 0);
            if (column + 1 < tileMap.columns && tileMap.getCell(column + 1, row) != 0) {
                floodReveal(column + 1, row);
            }
            if (column - 1 >= 0 && tileMap.getCell(column - 1, row) != 0) {
                floodReveal(column - 1, row);
            }
            if (row + 1 < tileMap.rows && tileMap.getCell(column, row + 1) != 0) {
                floodReveal(column, row + 1);
            }
            if (row - 1 >= 0 && tileMap.getCell(column, row - 1) != 0) {
                floodReveal(column, row - 1);
            }
        }
    }

    public void resetCounters() {
        pathTimer = 0;
    }

    public void addSpawn(int[] item) {
        items.addElement(item);
    }

    public int calcRate(int value, int other) {
        // value * value * 100 / (value + other), limited to a quarter of the player's maximum
        // health and to at least 6, with the minimum applied last. For 10 and 30 that gives 250,
        // which is capped to 50 when maximum health is 200.
        return Math.max(Math.min(value * (value * 100) / (value + other), player.maxHealth / 4), 6);
    }

    public boolean isNearPlayer(int x, int y, int margin) {
        // Within half the screen plus margin on both axes, roughly the visible area around the
        // player.
        if (Math.abs(x - player.posX) < screenWidth / 2 + margin && Math.abs(y - player.posY) < screenHeight / 2 + margin) {
            return true;
        }
        return false;
    }

    public boolean isCloseTo(int x, int y, int range) {
        if (Math.abs(x - player.posX) < range && Math.abs(y - player.posY) < range) {
            return true;
        }
        return false;
    }

    public void handleMenuCommand(String label) {
        // Extra menu rows are matched by text, not by reference. String 220 enters play and saves
        // with the progress screen, and 218 enters play and reloads the save. This runs inside
        // commandAction, not on a command thread.
        if (label.equals(getString(220))) {
            changeState(2);
            saveGame(true);
        } else if (label.equals(getString(218))) {
            changeState(2);
            loadGame();
        }
    }

    // Extra main menu entries as triples of label, icon and visibility flags.
    public Vector buildMenuItems() {
        // Both rows have flag 2, so buildMainMenu shows them only once a game has started. The
        // icon slots are null.
        Vector entries = new Vector();
        entries.addElement(getString(220));
        entries.addElement(null);
        Integer flags = new Integer(2);
        entries.addElement(flags);
        entries.addElement(getString(218));
        entries.addElement(null);
        entries.addElement(flags);
        return entries;
    }

    public void pickUpItems() {
        // Picks up an item when its cell matches the player's cell on both axes and the player
        // accepts it.
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (Math.abs(player.screenPos[2] - item[5] / 16 / 2) < 1 && Math.abs(player.screenPos[3] - item[6] / 16) < 1
                    && player.tryAddItem(item)) {
                items.removeElementAt(i);
            }
        }
    }

    // Item layout: [0] type, [1] subtype, [2] level, [3] attack, [4] defense, [5..6] position.
    public int[] makeItem(int type, int level) {
        // Type -1 rolls nextRandom(85) into bands: 72 and up armor (2), 65 to 71 weapon subtype 1,
        // 58 to 64 potion (4), 44 to 57 type 3, 36 to 43 weapon subtype 0. A roll below 36 matches
        // no band and rolls again.
        int[] item = new int[11];
        item[0] = type;
        // While fewer than two potions are counted in potionCount and givenPotions is below 2, any
        // explicit type is replaced by a potion with [8] set.
        if (player.potionCount < 2 && player.givenPotions < 2 && type != -1) {
            item[0] = 4;
            item[8] = 1;
            player.givenPotions++;
            return item;
        }
        while (item[0] == -1) {
            byte roll = (byte) ScoreMidlet.nextRandom(85);
            if (roll >= 72) {
                item[0] = 2;
                continue;
            }
            if (roll >= 65) {
                item[0] = 1;
                item[1] = 1;
                continue;
            }
            if (roll >= 58) {
                item[0] = 4;
                continue;
            }
            if (roll >= 44) {
                item[0] = 3;
                continue;
            }
            if (roll >= 36) {
                item[0] = 1;
                item[1] = 0;
            }
        }
        item[2] = level;
        switch (item[0]) {
            case 1:
                item = fillAttack(item, level);
                break;
            case 2:
            case 3:
                item = fillDefense(item, level);
                break;
            case 4:
                // Potions carry no level.
                item[2] = 0;
                break;
            default:
                break;
        }
        return item;
    }

    public int[] fillAttack(int[] item, int level) {
        // Attack is (nextRandom(total / 2) / 10 + first value / 2) * 2 * level / 3, using row 0
        // for subtype 0 and row 4 for subtype 1 of a 5 by 4 table whose values are raised by 1.
        // For a row 10, 8, 6, 4 with a roll of 12 at level 3: (1 + 5) * 6 / 3 = 12.
        int scale;
        if (level <= 0) {
            scale = difficulty << 1;
        } else {
            scale = level << 1;
        }
        int total = 0;
        int row = 0;
        switch (item[1]) {
            case 0:
                row = 0;
                break;
            case 1:
                row = 4;
                break;
            default:
                break;
        }
        byte[][] table = decodeTable(ScoreMidlet.readEntry(244), (byte) 5, (byte) -1, 5, 4);
        for (int i = 0; i < 4; i++) {
            total += table[row][i];
        }
        item[3] = (ScoreMidlet.nextRandom(total >> 1) / 10 + (table[row][0] >> 1)) * scale / 3;
        item[4] = 0;
        return item;
    }

    public int[] fillDefense(int[] item, int level) {
        // Defence is the sum of four rolled parts scaled by 2 * level - 1. Armor (2) rolls higher
        // than type 3. Type 3 at level 2 with zero rolls gives 2 + 0 + 1 + 1 = 4.
        int[] bonus = new int[4];
        if (level < 0) {
            level = difficulty;
        }
        int scale = (level << 1) - 1;
        switch (item[0]) {
            case 2:
                bonus[0] = (7 + ScoreMidlet.nextRandom(5)) * scale / 3 + 1;
                bonus[1] = (3 + ScoreMidlet.nextRandom(3)) * scale / 3;
                bonus[2] = (1 + ScoreMidlet.nextRandom(2)) * scale / 3;
                bonus[3] = ScoreMidlet.nextRandom(2) * scale / 3;
                break;
            case 3:
                bonus[0] = (ScoreMidlet.nextRandom(2) + 1) * scale / 3 + 1;
                bonus[1] = ScoreMidlet.nextRandom(2) * scale / 3;
                bonus[2] = scale / 3;
                bonus[3] = scale / 3;
                break;
            default:
                break;
        }
        item[4] = bonus[0] + bonus[1] + bonus[2] + bonus[3];
        item[3] = 0;
        return item;
    }

    public String itemName(int[] item) {
        // Picks the name string from type and weapon subtype. Any other combination gives "".
        int id = 0;
        switch (item[0]) {
            case 1:
                switch (item[1]) {
                    case 0:
                        id = 754;
                        break;
                    case 1:
                        id = 756;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                id = 751;
                break;
            case 3:
                id = 750;
                break;
            case 4:
                id = 758;
                break;
            default:
                break;
        }
        if (id != 0) {
            return getString(id);
        }
        return "";
    }

    public String itemDescription(int[] item) {
        // Builds '^'-separated lines for layoutMessage: the name, then attack, defence, the potion
        // line and the level, each only when it applies.
        String text = "";
        int attack = item[3];
        if (attack > 0) {
            text = text + "" + getString(651) + " " + attack + "^";
        }
        int defense = item[4];
        if (defense > 0) {
            text = text + "" + getString(650) + " " + defense + "^";
        }
        if (item[0] == 4) {
            text = text + "^";
            text = text + getString(1042);
            text = text + " 10^";
        }
        if (item[2] > 0) {
            text = text + "^" + getString(652) + " " + item[2];
        }
        return "" + itemName(item) + "^" + text;
    }

    public void drawItemIcon(Graphics graphics, int[] item, int x, int y, int anchor, boolean showCount) {
        // Item images 64 to 68 are loaded on first use. Weapons use their subtype (0 or 1) as the
        // image index and other items their type, so types 2 to 4 use images 2 to 4.
        if (itemImages == null) {
            itemImages = new Image[5];
            for (int i = 0; i < itemImages.length; i++) {
                try {
                    itemImages[i] = loadImage(64 + i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (item[0] != 1) {
            graphics.drawImage(itemImages[item[0]], x, y, anchor);
        } else {
            graphics.drawImage(itemImages[item[1]], x, y, anchor);
        }
        // The potion stack count is drawn over the icon when more than one potion is held.
        if (showCount && item[0] == 4 && player.potionCount > 1) {
            drawCenteredText(graphics, "" + player.potionCount, x, y);
        }
    }

    public int[] readItem(DataInputStream stream) throws IOException {
        // Only type, subtype, level, attack and defence are stored, so position and flags read
        // back as 0. writeItem writes the same five ints.
        int[] item = new int[11];
        for (int i = 0; i < 5; i++) {
            item[i] = stream.readInt();
        }
        return item;
    }

    public void writeItem(DataOutputStream stream, int[] item) throws IOException {
        for (int i = 0; i < 5; i++) {
            stream.writeInt(item[i]);
        }
    }

    public void drawSpawns(Graphics graphics) {
        // Only items near the view are handled. A hidden item is not drawn and sparkles when its
        // countdown ends, first after 10 calls and then every 100. It becomes visible once the
        // player is within 30 pixels on both axes. Visible items get a dark ellipse shadow under
        // the icon.
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (isNearPlayer(item[5], item[6], 0)) {
                if (item[9] == 1) {
                    if (isCloseTo(item[5], item[6], 30)) {
                        item[9] = 0;
                    }
                    item[10]--;
                    if (item[10] <= 0) {
                        spawnEffect(item[5], item[6], 6);
                        item[10] = 100;
                    }
                } else {
                    int x = item[5] - cameraX;
                    int y = item[6] - cameraY;
                    graphics.setColor(4210752);
                    graphics.fillArc(x, y + 5, 8, 5, 0, 360);
                    drawItemIcon(graphics, item, x, y, Graphics.HCENTER | Graphics.VCENTER, false);
                }
            }
        }
    }

    // Potions are stacked: only one inventory slot represents them and potionCount holds the count.
    public byte toggleItem(int[] item, boolean remove) {
        // Returns 1 when the stack changed, or when a removal hit an empty stack, 0 when adding to
        // a full stack of 99, and 2 for non-potion items.
        if (item[0] == 4) {
            int result;
            if (remove) {
                if (player.potionCount <= 0) {
                    player.potionCount = 0;
                } else {
                    player.potionCount--;
                    if (player.potionCount == 0) {
                        player.inventory.removeElement(item);
                    }
                }
                result = 1;
            } else {
                result = 1;
                if (player.potionCount < 99) {
                    if (player.potionCount == 0) {
                        player.inventory.addElement(item);
                    }
                    player.potionCount++;
                } else {
                    result = 0;
                }
            }
            // Cleans up afterwards: only the first potion entry stays, all of them go when the
            // count is 0, and one is added back if the count is positive but none is listed.
            int found = 0;
            for (int i = 0; i < player.inventory.size(); i++) {
                int[] entry = (int[]) player.inventory.elementAt(i);
                if (entry[0] == 4) {
                    if (found > 0 || player.potionCount == 0) {
                        player.inventory.removeElement(entry);
                    }
                    found++;
                }
            }
            if (player.potionCount > 0 && found == 0) {
                player.inventory.addElement(item);
            }
            return (byte) result;
        }
        return 2;
    }

    public void drawScore(Graphics graphics) {
        // Shows the kills still needed for a counting kill quest at the bottom right. A count of
        // 10 with 3 kills shows 7.
        if (player.quest[4] == 0 && player.countingKills) {
            String text = "" + (player.questCount - player.questKills);
            drawClippedText(graphics, text, screenWidth - stringWidth(text), screenHeight - 5 - lineHeight,
                    screenWidth);
        }
    }
}
