/*
 * Runs the whole game on one full-screen 128×128 canvas: a thread repaints at most every 80 ms,
 * and paint dispatches on the static screen number to draw the current menu, loading step or play
 * state and to pick the next screen from the latched key mask. In play a car moves over a 24-pixel
 * tile map and leaves a trail of visited cells in path. Regions of one type are linked into a
 * chain and captured once as many are linked as the stage holds of that type; items, a countdown
 * and lives appear on a HUD. All state lives in static fields shared by paint and its helpers, so
 * helpers drawing through g or dg only work inside paint. Text comes from tagged sections of a
 * UTF-16 resource laid out into lines and pages, sprites from binary sprite files tied to images
 * by name hashes, and progress is kept in one 40-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the game owns the whole display, and implements Runnable so the
 * constructor can start the frame thread on this same object.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * When true, the star key in play refills lives, time and path limit, and the stage menu
     * accepts stages beyond unlockedStage. This class only reads it.
     */
    public static boolean unlockAll = false;
    /**
     * Parallel to img and ids: entry i is loaded from /name.png into img[i] and its name hash is
     * stored in ids[i]. img[0] is later rebuilt by loadPalette, img[1] supplies the region shadow
     * strip and img[2] is the HUD and digit sheet.
     */
    public static String[] imageNames = {"car_5_40", "eff", "daoju"};
    /**
     * Loaded in this order into spriteSets from /name.sfb during level loading, after the images,
     * because sprite parts refer to images by name hash.
     */
    public static String[] spriteNames = {"car_40", "eff", "daoju"};
    /**
     * Set to let the next hide pass without switching to the resume screen 39; showNotify clears
     * it, so it covers a single hide.
     */
    public static boolean suppressPause = false;

    /**
     * Cleared by the Exit entries; the run loop then ends and asks the MIDlet to destroy itself.
     */
    private static boolean running = true;
    /**
     * Set by markDisplayLost; the next refresh makes this canvas the current Displayable again
     * before repainting.
     */
    private static boolean displayLost;
    /**
     * Guards paint: true until run starts and while a paint is in progress, so a paint arriving
     * meanwhile returns at once; Exit sets it so no further frame is drawn.
     */
    private static boolean disable = true;//默认不可用
    /**
     * Mask of the key currently held, from keyToMask. keyPressed replaces it, so only the last key
     * pressed counts.
     */
    private static int input;
    /**
     * Masks of keys released before any paint saw them. Paint clears input at its end when this is
     * non-zero, so a tap shorter than one frame is still handled by one paint.
     */
    private static int released;
    /**
     * Copy of input latched at the start of each paint. Screens compare it with single masks: 16
     * left, 64 right, 4 up, 256 down, 32 or 4096 confirm, 8192 back.
     */
    private static int output;
    /**
     * Bits held now but not in the previous frame's output, so only the first frame of a press
     * sets them; used where holding a key must not repeat an action.
     */
    private static int pressed;
    /**
     * Frames during which keyPressed is ignored; set through delay() after a handled key and
     * counted down once per run pass.
     */
    private static long delay;
    public static Random random;
    /**
     * State of the paint switch. Main values: 5 main menu, 20 hero selection, 23 stage selection,
     * 24 level loading, 25 play, 26 and 27 capture, 35 pause, 39 resume screen after the canvas
     * was hidden.
     */
    private static int screen = 0;
    /**
     * Screen to return to from 39. hideNotify stores it and turns play (25) into pause (35), so
     * returning never drops straight into a moving game.
     */
    private static int lastScreen = screen;
    /**
     * Graphics of the paint in progress, null between paints. drawImagePart, drawOk and drawBack
     * draw through it, so they may only be called from inside paint.
     */
    public static Graphics g;
    /**
     * DirectGraphics wrapper over g, refreshed every paint; drawImagePart uses it for flipped or
     * rotated parts.
     */
    public static DirectGraphics dg;
    /**
     * fontHeight sets the row spacing of every menu.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private static int fontHeight = font.getHeight();
    /**
     * Null outside a level: screens 4 and 19 drop it, and level loading rebuilds it from
     * imageNames.
     */
    public static Image[] img;
    /**
     * Name hash of each image, index for index with img; loadSpriteSet turns the hashes stored in
     * sprite files into img slots through indexOfHash.
     */
    private static int[] ids;
    /**
     * Depth-sorted draw list of (type, index, priority) triples: type 0 the player, 1 a region
     * marker, 2 an item. Priority is a map y coordinate, drawn in ascending order so objects lower
     * on the map cover those above.
     */
    public static int[] renderQueue;
    public static int renderCount;
    /**
     * Maximum number of queue entries; queueRender ignores new entries once it is full, so the
     * player, regions and items of a stage must total at most 20 to all be drawn.
     */
    public static int renderCapacity = 20;
    /**
     * Best score per stage at index stage - 1, saved by saverms as four base-100 digits each.
     */
    public static int[] highScores;
    /**
     * Score of the current level: reset by startLevel(true), raised by addScore and capped at
     * 99999999.
     */
    public static int score = 0;
    public static SpriteSet[] spriteSets;
    /**
     * The player's sprite; screen 27 swaps in other Sprite objects during the transformation and a
     * fresh one at its end.
     */
    public static Sprite reddog;
    /**
     * Drawn 16 to 20 pixels behind the player, on the side opposite to direction; hidden while the
     * transformation runs.
     */
    public static Sprite reddog_trailer;
    /**
     * Effect drawn on each trail cell by drawField; its sequence is 6 while a chain is being built
     * and 5 otherwise.
     */
    public static Sprite trailEffect;
    /**
     * Drawn over the cells in brokenPath while showBroken is set; play clears showBroken once its
     * animation reaches its end.
     */
    public static Sprite brokenEffect;
    /**
     * One sprite per item type, whose sequence equals the type; every item of that type is painted
     * with the same sprite.
     */
    public static Sprite[] itemSprites;
    /**
     * One sprite per trail cell, created when a region is captured and stepped through by the
     * trail animation of screen 26.
     */
    public static Sprite[] pathSprites;
    /**
     * Seven tips, true while not yet shown. The record stores them inverted, 0 meaning still
     * pending, in bytes 1 to 7.
     */
    public static boolean[] pendingTips;
    /**
     * Tip on screen, shown from text section 33 + tipIndex. 0 to 6 come from pendingTips; 7 and 8
     * follow a stage clear and lead on to screen 28 instead of play.
     */
    public static int tipIndex = 0;
    /**
     * Per hero, 0 when selectable. The menu entries unlock heroes 1 and 2 plus more as
     * unlockedStage grows; hero selection expects at least one zero entry.
     */
    public static int[] lockedHeroes;
    /**
     * Index of the player's hero for palette, name, portrait and hero bonuses; after a capture it
     * becomes chainType. -1 until chosen.
     */
    public static int selectedHero = -1;
    /**
     * Per region: 0 idle, 1 linked into the current chain, 2 captured. hasRegionAt and
     * findRegionAt skip captured regions.
     */
    public static int[] regionState;
    /**
     * Number of trail cells the capture animation has reached so far.
     */
    public static int trailIndex;
    /**
     * Frames left before the capture animation reaches the next trail cell; reset to 2 after each
     * step.
     */
    public static int trailDelay;
    /**
     * Region whose capture is under way; drawRegion skips it so its marker disappears during the
     * animation. -1 otherwise.
     */
    public static int capturedRegion = -1;
    /**
     * Number of regions of the stage's target type, shown on the HUD.
     */
    public static int targetCount;
    /**
     * Regions linked into the current chain so far, the starting region included.
     */
    public static int chainCount = 0;
    /**
     * 0-based type (region type - 1) shared by all regions of the current chain.
     */
    public static int chainType = 0;
    /**
     * Regions the chain needs: typeCounts[chainType], every region of that type in the stage. -1
     * when no chain is active.
     */
    public static int chainTarget = -1;
    /**
     * Regions per 0-based type, filled by countTypes once per level load; has room for types 1 to
     * 8.
     */
    public static int[] typeCounts;
    /**
     * Five ints per item: type, tileX, tileY, respawn countdown in seconds, and 1 when taken or 0
     * when lying on the map.
     */
    public static int[] items;
    public static int itemCount;
    /**
     * Seconds before a taken item reappears, indexed by item type; 0 makes it reappear at the next
     * second tick.
     */
    public static final int[] respawnTimes = {60, 15, 5, 60, 0};
    /**
     * Sound switch; while false playSfx does nothing and turning it off stops the current tune.
     */
    public static boolean music = true;
    /**
     * The empty entry at index 2 is never drawn: the main menu shows the sound on/off label in its
     * place.
     */
    public static String[] mainmenu = {"新游戏", "继续", "", "帮助", "关于", "退出"};
    /**
     * The empty entry at index 1 is replaced by the sound on/off label in the pause menu.
     */
    public static String[] options = {"继续", "", "帮助", "主菜单"};
    /**
     * Help menu entries; in order they open text sections 6, 8, 7 and 2.
     */
    public static String[] synopsis = {"游戏简介", "操作说明", "游戏指南", "制作组"};
    /**
     * Hero names, in the same order as lockedHeroes, heroImages and the palettes in loadPalette.
     */
    public static String[] reddogs = {"小天使", "少年米罗", "小Q", "马克", "热血少年", "忒修斯", "修女米露露",
            "苹果君"};
    /**
     * Timer state. startTime is when the timer last started or resumed. savedSeconds and
     * savedMinutes hold the time reached at the last pause. Example: paused at 1:50, then 15 s
     * after resuming, minutes = (15 + 50) / 60 + 1 = 2 and seconds = 65 % 60 = 5.
     */
    public static long startTime = 0L;
    public static int seconds = 0;
    public static int minutes = 0;
    public static int savedSeconds = 0;
    public static int savedMinutes = 0;
    /**
     * seconds as of the previous frame. run copies it before updateTimer, so the next paint sees
     * lastSeconds != seconds exactly when a new second has begun.
     */
    public static int lastSeconds = 0;
    /**
     * While true, run calls updateTimer after every frame.
     */
    public static boolean timerOn = false;
    /**
     * True when help was opened from the pause menu: the title tune stays off and back leads to
     * screen 38 and from there to the pause menu.
     */
    public static boolean helpFromPause = false;
    /**
     * Set when loading ends so the first play frame shows the stage banner (screen 34) before the
     * player can move.
     */
    public static boolean levelStarting = false;
    /**
     * Step of the black bars: each bar is 25 * curtain / 10 pixels high, so 10 covers 25 pixels at
     * top and bottom. Play opens them one step per frame and screen 27 closes them.
     */
    public static int curtain = 0;
    /**
     * Highlighted entry of whichever menu is shown; each screen wraps it into its own range and
     * most reset it when leaving.
     */
    public static int focusedElement = 0;
    /**
     * 0-based page of the laid-out text; drawTextPage is called with textPage + 1.
     */
    public static int textPage = 0;
    /**
     * Reused for splash, title and menu art; dropped before level loading so the memory can be
     * reclaimed.
     */
    public static Image gameLogo;
    public static Image logoFooter;
    /**
     * Portraits logo_01 to logo_08 for hero selection and the hero page; during the transformation
     * it holds only the captured character's portrait.
     */
    public static Image[] heroImages;
    /**
     * Shared frame counter whose meaning depends on the screen: splash timing, loading step,
     * consecutive blocked frames in play, capture animation time, or a countdown.
     */
    public static int framecounter = 0;
    /**
     * Blink phase of the HUD: the target frame, icon and low-time digits switch every 5 frames.
     */
    public static int hudCounter = 0;
    /**
     * Built at the end of the splash: the values 36, 42 and so on up to 78, shuffled by 50 random
     * swaps.
     */
    public static int[] order;
    public static TileMap tileMap;
    /**
     * 1-based stage being played; the main menu sets it to -1, which hero selection turns into 1
     * for a new game.
     */
    public static int currentStage;
    /**
     * Highest stage that may be chosen; saved in byte 0 of the record.
     */
    public static int unlockedStage = 1;
    /**
     * Map pixel shown at the screen's left (and, for originY, top) edge; the player's map position
     * is originX + reddog_x.
     */
    public static int originX;
    public static int originY;
    /**
     * Map size in pixels from layer 0; the number of tiles is each divided by 24.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Player's screen position; movement keeps it near 64 by scrolling the origin while the map
     * extends further in that direction.
     */
    public static int reddog_x;
    public static int reddog_y;
    /**
     * Tile under the player, from updateCellPos; a change of tile triggers the trail, chain and
     * item checks in play.
     */
    public static int cellX;
    public static int cellY;
    /**
     * True while the trail is linking regions of one type.
     */
    public static boolean chaining;
    /**
     * Set by the speed item and the star key; enables the warning shown when boostTimer reaches 5.
     */
    public static boolean boosted;
    /**
     * Shown in halves on the HUD: 5 lives draw two full icons and one half icon. Items raise it to
     * at most 10.
     */
    public static int lives = 5;
    /**
     * Longest trail in cells; adding a cell beyond it drops the oldest. Play regrows it by one per
     * second up to 5, or 10 for hero 4.
     */
    public static int pathLimit = 5;
    /**
     * Seconds left in the level, from StageLoader.timeLimit; reaching 0 costs a life. Only
     * positive values count down.
     */
    public static int timeLeft = -1;
    /**
     * Seconds of speed boost left; counted down once per second in play.
     */
    public static int boostTimer = 0;
    /**
     * 0 left, 1 right, 2 up, 3 down, -1 stopped. Sprite sequences are chosen by offset from it:
     * direction for driving, 4 + direction for stopping, 9 + direction for capturing.
     */
    public static int direction = 4;
    /**
     * When true the player keeps moving in direction every frame; when false it only moves on
     * frames where a direction key is held.
     */
    public static boolean autoMove = true;
    /**
     * Pixels per frame. A tile is 24 pixels, so speed 4 crosses one in 6 frames, 8 in 3 and 12 in
     * 2; snapToGrid on each turn keeps the player on tile centres.
     */
    public static int speed = 4;
    /**
     * Trail as (tileX, tileY, flag) triples, oldest first. Flag 0 marks plain trail, 1 cells added
     * while chaining, 3 cells consumed by a capture. addPathCell keeps it at 400 cells or fewer.
     */
    public static int[] path;
    /**
     * Number of valid triples in path; later entries are left over from earlier trails.
     */
    public static int pathLength;
    /**
     * Cells cut from the trail, as (tileX, tileY) pairs, drawn with brokenEffect while showBroken
     * is set.
     */
    public static int[] brokenPath;
    /**
     * Number of (tileX, tileY) pairs in brokenPath.
     */
    public static int brokenLength;
    /**
     * While set, drawRenderQueue draws brokenPath with brokenEffect.
     */
    public static boolean showBroken;
    /**
     * Sheet of region badges in 27-pixel cells, two types per row, with the unlit copies 54 pixels
     * to the right.
     */
    public static Image badgeImage;
    /**
     * 0 to 120, stepped every play frame; linked region markers blink on blinkCounter % 4.
     */
    public static int blinkCounter;
    /**
     * 0 to 11, stepped by drawField; drawRegion divides it by 4 to get a three-phase bob.
     */
    public static int tileFrameCount = 0;
    /**
     * Tag names of the text sections, indexed by the section number passed to showText; loadText
     * matches them against closing tags in the text resource.
     */
    public static final char[][] sectionTags = new char[][]{
            {'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'},
            {'D', '1'}, {'D', '2'}, {'D', '3'}, {'D', '4'}, {'D', '5'}, {'D', '6'}, {'D', '7'}, {'D', '8'},
            {'D', '9'}, {'D', '1', '0'}, {'D', '1', '1'}, {'D', '1', '2'}, {'D', '1', '3'}, {'D', '1', '4'},
            {'D', '1', '5'}, {'D', '1', '6'}, {'D', '1', '7'}, {'D', '1', '8'}, {'D', '1', '9'},
            {'D', '2', '0'}, {'D', '2', '1'}, {'D', '2', '2'}, {'D', '2', '3'}, {'D', '2', '4'},
            {'D', '2', '5'}, {'D', '2', '6'}, {'D', '2', '7'}, {'D', '2', '8'}, {'D', '2', '9'},
            {'D', '3', '0'}, {'D', '3', '2'}, {'D', '3', '3'}, {'D', '3', '1'}
    };
    /**
     * After a backslash in text, escapeCodes[0] ends the line and escapeCodes[1] ends the page and
     * starts a new section.
     */
    public static final char[] escapeCodes = new char[]{'n', 'p'};
    /**
     * Characters of the section last loaded by loadText.
     */
    private static char[] text;
    /**
     * Number of characters in text.
     */
    private static int textLength;
    /**
     * Pages found by layoutText; bounds textPage in every paging screen.
     */
    private static int pageCount;
    private static int lineCount;
    /**
     * Height of all lines plus 10 pixels; the scrolling style starts over after moving this plus
     * the box height.
     */
    private static int scrollHeight;
    /**
     * Box size passed to layoutText; drawTextPage uses the width to centre lines and the height to
     * clip scrolling text.
     */
    private static int pageWidth;
    private static int pageHeight;
    /**
     * Per line, start index and end index (exclusive) into text.
     */
    private static int[] lineStarts;
    private static int[] lineEnds;
    /**
     * pageStarts holds the 1-based first line of each page; sectionStarts holds the 1-based page
     * where each section begins.
     */
    private static int[] pageStarts;
    private static int[] sectionStarts;
    /**
     * Font height plus 3, set by setTextMetrics; used both for line spacing and for page breaking.
     */
    private static int lineHeight;
    /**
     * Layout style from textStyle: 3 centres lines, 4 scrolls all lines through the box, anything
     * else draws them left-aligned.
     */
    private static int textAlign;
    /**
     * Pixels the scrolling text has moved; clearText sets -1 so the next scroll starts over.
     */
    private static int scrollOffset;
    /**
     * 0 wraps at any character, otherwise at spaces; only setTextMetrics sets it, to 0.
     */
    private static int wrapMode;
    /**
     * Passed to layoutText as the alignment by showText; callers change it just before showText
     * and set it back to 1 right after.
     */
    public static int textStyle = 1;
    /**
     * Frames since the scrolling text last started; the first 20 hold the text still.
     */
    public static int scrollTick = 0;
    /**
     * CRC-32 lookup table, built on first use by crc32; crcReady records that it exists.
     */
    public int[] crcTable;
    public int crcReady = 0;
    /**
     * Current tone object; loadSound replaces it, and currentSound records which of the ids 0 to 3
     * it holds.
     */
    public static Sound sound;
    public static int currentSound = -1;
    /**
     * Tone data handed to Sound for id 0, the tune played on menu screens.
     */
    public static byte[] titleTune = {
            2, 74, 58, 64, 4, 1, -107, 28, -126, 76,
            51, 2, -16, 50, -62, 80, 33, 2, 76, 51,
            2, -16, 50, -62, 80, 33, 2, 76, 51, 2,
            -16, 50, -62, 76, 34, -62, 76, 40, -62, -20,
            36, -61, 48, 47, 3, 44, 37, 2, 16, 36,
            -61, 48, 47, 3, 44, 37, 2, 16, 36, -61,
            48, 47, 3, 44, 36, -62, 36, 36, -61, 52,
            73, 88, 32, -68, 12, -80, -109, 9, 48, -51,
            18, 86, 8, 47, 3, 44, 36, -62, 76, 51,
            68, -107, -126, 11, -64, -53, 9, 48, -117, 9,
            48, -93, 11, -80, -109, 12, -47, 37, 96, -126,
            -16, 50, -62, 76, 36, -61, 52, 73, 88, 32,
            -68, 12, -80, -109, 9, 48, -51, 18, 86, 8,
            47, 3, 44, 36, -62, -116, 41, 2, -80, 47,
            4, -111, -126, 11, -64, -92, 9, 48, -52, 11,
            -64, -53, 9, 64, -124, 9, 48, -52, 11, -64,
            -53, 9, 64, -124, 9, 48, -52, 11, -64, -53,
            9, 48, -117, 9, 48, -93, 11, -80, -109, 12,
            -64, -68, 12, -80, -108, 8, 64, -109, 12, -64,
            -68, 12, -80, -108, 8, 64, -109, 12, -64, -68,
            12, -80, -109, 8, -112, -109, 12, -47, 37, 96,
            -126, -16, 50, -62, 76, 36, -61, 52, 73, 88,
            32, -68, 12, -80, -109, 9, 48, -51, 18, 86,
            8, 47, 3, 44, 36, -62, 44, 36, -62, -116,
            46, -62, 76, 51, 68, -107, -126, 11, -64, -53,
            9, 48, -109, 12, -47, 37, 96, -126, -16, 50,
            -62, 76, 36, -61, 52, 73, 88, 32, -68, 12,
            -80, -109, 10, 48, -92, 10, -64, -68, 18, 70,
            8, 47, 2, -112, 0
    };
    /**
     * Tone data for id 1, played when the transformation starts.
     */
    public static byte[] clearTune = {
            2, 74, 58, 64, 4, 0, 37, 26, -77, -112,
            39, 2, -80, 53, 3, -112, 39, 2, -80, 53,
            3, 77, 52, -45, -116, 55, 67, 84, 51, 67,
            20, 45, 64, 0
    };
    /**
     * Tone data for id 2, played when time runs out.
     */
    public static byte[] failTune = {
            2, 74, 58, 64, 4, 0, 33, 24, 90, 4,
            96, 82, 4, -32, -125, 112, 73, 40, 17, -126,
            12, -64, -28, 13, -64, -68, 12, -96, 0
    };
    /**
     * Tone data for id 3, played when an item is picked up.
     */
    public static byte[] itemTune = {
            2, 74, 58, 64, 4, 0, 15, 36, -125, 16,
            73, 24, 21, -127, -122, -128, 0
    };

    /**
     * Frame loop. Each pass counts down the key delay, paints synchronously, then yields until 80
     * ms have passed since the pass began, so there are at most 12.5 frames a second. Copying
     * seconds into lastSeconds before updateTimer lets play detect each new second.
     */
    public final void run() {
        Thread.yield();
        // Paint stays disabled until the thread reaches this point.
        disable = false;
        while (running) {
            long t = System.currentTimeMillis();
            if (delay > 0L) {
                --delay;
            }
            repaintNow();
            // Busy wait with yields; the frame length, not the paint time, sets the game speed.
            while (System.currentTimeMillis() - t < 80L) {
                Thread.yield();
            }
            lastSeconds = seconds;
            if (timerOn) {
                updateTimer();
            }
        }
        // Reached only after an Exit entry has cleared running.
        GTSMIDlet.midlet.destroyApp(true);
    }

    /**
     * Paints one frame and advances the state machine in screen: it latches keys, runs one case,
     * then collects garbage and clears keys that were released before this paint saw them. Cases
     * that only load data change screen and fall through, so loading and first drawing happen in
     * the same frame.
     */
    public final void paint(Graphics g) {
        // A paint that arrives while another is running, or before run has started, is dropped.
        if (disable) {
            return;
        }
        disable = true;

        // Example: previous output 0 and input 16 give pressed 16; the next frame with the key
        // still held gives pressed 0.
        pressed = ~output & input;
        output = input;

        GameScreen.g = g;
        // Both graphics objects are refreshed from this paint's Graphics each frame.
        dg = DirectUtils.getDirectGraphics(GameScreen.g);
        GameScreen.g.setFont(font);
        switch (screen) {
            case 0:
                // Sets the line height and the character-wrapping mode used by every later text
                // layout.
                setTextMetrics(font.getHeight(), 0);
                try {
                    gameLogo = Image.createImage("/l1");
                } catch (Exception exception) {
                }
                // These arrays must exist before loadrms, which writes into pendingTips and
                // highScores. All heroes start at 0 here.
                lockedHeroes = new int[8];
                pendingTips = new boolean[7];
                highScores = new int[8];
                // Initialises StageLoader's static state before any stage is loaded.
                StageLoader.init();
                screen = 1;
                framecounter = 0;
                focusedElement = 0;
                // Fills unlockedStage, pendingTips and highScores from the record, or writes a
                // default record on first run; saverms only updates a record that already exists.
                loadrms();
                break;

            // Splash: /l1 shows for 24 frames, then /l3 with the footer drawn from frame 25 to 36;
            // at frame 36 the title art loads and the title screen follows.
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(gameLogo, 64, 64, 3);
                if (framecounter > 24 && framecounter <= 36) {
                    g.drawImage(logoFooter, 2, 2, 0);
                }
                if (framecounter == 24) {
                    try {
                        gameLogo = Image.createImage("/l3");
                        badgeImage = Image.createImage("/B_C.png");
                        logoFooter = Image.createImage("/b.png");
                    } catch (Exception exception) {
                    }
                } else if (framecounter == 36) {
                    heroImages = new Image[8];
                    order = new int[8];
                    for (int i = 0; i < 8; i++) {
                        // Values 36, 42, 48 and so on to 78, before the shuffle.
                        order[i] = i * 6 + 36;
                    }
                    // Fifty random swaps; Math.abs(nextInt()) % 8 is always 0 to 7, including for
                    // the minimum int, which is a multiple of 8.
                    for (int i = 0; i < 50; i++) {
                        int first = Math.abs(random.nextInt()) % 8;
                        int second = Math.abs(random.nextInt()) % 8;
                        if (first != second) {
                            int swap = order[first];
                            order[first] = order[second];
                            order[second] = swap;
                        }
                    }
                    try {
                        gameLogo = Image.createImage("/logo.png");
                        logoFooter = Image.createImage("/logo_f.png");
                    } catch (Exception exception) {
                    }
                    // Set to -1 so the increment below leaves the title screen counting from 0.
                    framecounter = -1;
                    screen = 2;
                }
                ++framecounter;
                break;

            // Title screen: the prompt is drawn on 4 frames out of every 5, and any key leads to
            // the sound choice.
            case 2:
                g.setClip(0, 0, 128, 128);
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(gameLogo, 64, 0, 17);
                g.drawImage(logoFooter, 64, 122, 33);
                g.setColor(16777215);
                if (framecounter % 5 < 4) {
                    g.drawString("按任意键开始", 64, 108, 33);
                }
                if (output != 0) {
                    screen = 3;
                    focusedElement = 0;
                    delay(2L);
                }
                // The counter stops at 60000 so the blink phase keeps cycling.
                if (framecounter < 60000) {
                    ++framecounter;
                }
                break;

            case 3: {
                // sound on/off choice before the main menu
                int panelHeight = 2 * fontHeight + 2 + 16;
                g.setClip(0, 0, 128, 128);
                drawPanel(30, 68, 68, panelHeight, g);
                g.setClip(0, 0, 128, 128);
                g.setColor(11402752);
                // Highlight bar behind the focused row.
                g.fillRect(40, 76 + focusedElement * (fontHeight + 2), 48, fontHeight);
                g.setColor(16777215);
                g.drawString("声音 开", 64, 76 + 0 * (fontHeight + 2), 17);
                g.drawString("声音 关", 64, 76 + 1 * (fontHeight + 2), 17);
                // Up or left moves up and down or right moves down; the focus wraps between the
                // two rows.
                if (output == 16 || output == 4) {
                    --focusedElement;
                    delay(1L);
                }
                if (output == 64 || output == 256) {
                    ++focusedElement;
                    delay(1L);
                }
                if (focusedElement > 1) {
                    focusedElement = 0;
                }
                if (focusedElement < 0) {
                    focusedElement = 1;
                }
                // Only confirm (32 or 4096) continues; focus 0 turns sound on and focus 1 turns it
                // off.
                if (output != 32 && output != 4096) {
                    break;
                }
                screen = 4;
                music = focusedElement == 0;
                focusedElement = 0;
                delay(1L);
                break;
            }

            // Return to the main menu: drops level data so it can be reclaimed, reloads the menu
            // art and the title tune, clears currentStage, and falls through to draw the menu in
            // the same frame.
            case 4:
                img = null;
                ids = null;
                spriteSets = null;
                itemSprites = null;
                path = null;
                brokenPath = null;
                tileMap = null;
                gameLogo = null;
                gameLogo = loadImage("logo");
                logoFooter = null;
                logoFooter = loadImage("logo_f");
                loadSound(0);
                screen = 5;
                focusedElement = 0;
                currentStage = -1;
                // fall through
            case 5: {
                // main menu
                playSfx(0, 1);
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(gameLogo, 64, 0, 17);
                g.drawImage(logoFooter, 64, 122, 33);
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                // Entry 2 shows the current sound state instead of its empty label.
                if (focusedElement == 2) {
                    if (music) {
                        g.drawString("声音 开", 64, 108, 33);
                    } else {
                        g.drawString("声音 关", 64, 108, 33);
                    }
                } else {
                    g.drawString(mainmenu[focusedElement], 64, 108, 33);
                }
                // framecounter % 6 / 3 is 0 or 1, so wobble alternates between -2 and 0 every
                // three frames and the two arrows move 2 pixels in and out.
                int wobble = (framecounter % 6 / 3 - 1) * 2;
                g.drawString("<", 24 - wobble, 108, 33);
                g.drawString(">", 104 + wobble, 108, 33);
                if (output == 16 || output == 4) {
                    --focusedElement;
                    delay(1L);
                }
                if (output == 64 || output == 256) {
                    ++focusedElement;
                    delay(1L);
                }
                // Focus wraps over the six entries 0 to 5.
                if (focusedElement < 0) {
                    focusedElement = 5;
                }
                if (focusedElement == 6) {
                    focusedElement = 0;
                }
                if (output == 32 || output == 4096) {
                    switch (focusedElement) {
                        // New game: every tip is pending again, only heroes 1 and 2 are
                        // selectable, this is saved at once, and hero selection opens;
                        // unlockedStage is kept.
                        case 0:
                            screen = 19;
                            focusedElement = 1;
                            for (int i = 0; i < 7; i++) {
                                pendingTips[i] = true;
                            }
                            for (int i = 0; i < 8; i++) {
                                if (i != 1 && i != 2) {
                                    lockedHeroes[i] = 1;
                                } else {
                                    lockedHeroes[i] = 0;
                                }
                            }
                            saverms();
                            break;
                        // Continue: reloads the record, then unlocks heroes from unlockedStage
                        // with the same mapping screen 28 applies when a stage is cleared: hero 0
                        // from stage 2, hero 3 from stage 3 and hero n from stage n for 4 to 7.
                        case 1:
                            loadrms();
                            screen = 23;
                            focusedElement = 0;
                            for (int i = 0; i < 8; i++) {
                                if (i != 1 && i != 2) {
                                    lockedHeroes[i] = 1;
                                } else {
                                    lockedHeroes[i] = 0;
                                }
                            }
                            if (unlockedStage >= 2) {
                                lockedHeroes[0] = 0;
                            }
                            if (unlockedStage >= 3) {
                                lockedHeroes[3] = 0;
                            }
                            if (unlockedStage >= 4) {
                                lockedHeroes[4] = 0;
                            }
                            if (unlockedStage >= 5) {
                                lockedHeroes[5] = 0;
                            }
                            if (unlockedStage >= 6) {
                                lockedHeroes[6] = 0;
                            }
                            if (unlockedStage >= 7) {
                                lockedHeroes[7] = 0;
                            }
                            break;
                        case 2:
                            // Toggling sound off also stops the tune now playing.
                            music = !music;
                            if (!music) {
                                stopSound();
                            }
                            break;
                        case 3:
                            screen = 7;
                            focusedElement = 0;
                            break;
                        case 4:
                            screen = 14;
                            break;
                        // Exit: with running false and paint disabled, run ends the application
                        // after the current pass.
                        case 5:
                            running = false;
                            disable = true;
                            break;
                        default:
                            break;
                    }
                    delay(2L);
                }
                if (framecounter < 60000) {
                    ++framecounter;
                }
                break;
            }

            case 7:
            case 38: {
                // help menu, from the main menu (7) or from the pause menu (38)
                helpFromPause = screen == 38;
                if (!helpFromPause) {
                    playSfx(0, 1);
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawPanel(0, 0, 128, 128, g);
                g.setClip(0, 0, 128, 128);
                // Centres four rows of fontHeight + 6 pixels.
                int top = (128 - fontHeight * 4 - 18) / 2;
                g.setColor(16777215);
                for (int i = 0; i < 4; ++i) {
                    g.drawString(synopsis[i], 64, top + i * (fontHeight + 6), 17);
                }
                // Markers beside the focused row; anchor 0 behaves as TOP|LEFT and 24 is
                // TOP|RIGHT.
                g.drawString("<", 32, top + focusedElement * (fontHeight + 6), 0);
                g.drawString(">", 96, top + focusedElement * (fontHeight + 6), 24);
                drawOk();
                drawBack();
                if (output == 16 || output == 4) {
                    --focusedElement;
                    delay(1L);
                }
                if (output == 64 || output == 256) {
                    ++focusedElement;
                    delay(1L);
                }
                // Confirm opens the text of the focused entry through the loading screens 8, 10,
                // 12 and 16.
                if (output == 32 || output == 4096) {
                    switch (focusedElement) {
                        case 0:
                            screen = 8;
                            break;
                        case 1:
                            screen = 10;
                            break;
                        case 2:
                            screen = 12;
                            break;
                        case 3:
                            screen = 16;
                            break;
                        default:
                            break;
                    }
                    delay(1L);
                }
                // Focus wraps over the four entries.
                if (focusedElement < 0) {
                    focusedElement = 3;
                }
                if (focusedElement == 4) {
                    focusedElement = 0;
                }
                // Back goes to the main menu when opened from there, or to the pause menu with
                // sound stopped when opened from pause.
                if (output == 8192) {
                    if (screen == 7) {
                        screen = 4;
                    } else {
                        screen = 35;
                        stopSound();
                    }
                    delay(2L);
                }
                break;
            }

            // Each help entry lays out its text once, moves to its display screen and falls
            // through to draw it: 16 to 17 with section 2, 8 to 9 with 6, 10 to 11 with 8, 12 to
            // 13 with 7.
            case 8:
            case 10:
            case 12:
            case 16:
                if (screen == 16) {
                    showText(2, 108, 88);
                    screen = 17;
                } else if (screen == 8) {
                    showText(6, 108, 88);
                    screen = 9;
                } else if (screen == 10) {
                    showText(8, 108, 88);
                    screen = 11;
                } else if (screen == 12) {
                    showText(7, 108, 88);
                    screen = 13;
                }
                // fall through
            case 9:
            case 11:
            case 13:
            case 17:
                // help text pages
                if (!helpFromPause) {
                    playSfx(0, 1);
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawPanel(0, 0, 128, 128, g);
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                // Text starts at (10, 10) in the 108×88 box laid out above.
                drawTextPage(g, textPage + 1, 10, 10);
                drawBack();
                // Small down arrow while later pages exist.
                if (textPage < pageCount - 1) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 120, 66, 120);
                    g.drawLine(63, 121, 65, 121);
                    g.drawLine(64, 122, 64, 122);
                }
                // Small up arrow while earlier pages exist.
                if (textPage > 0) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 8, 66, 8);
                    g.drawLine(63, 7, 65, 7);
                    g.drawLine(64, 6, 64, 6);
                }
                // Uses pressed, so a held key turns only one page. Back leaves, up goes back a
                // page, and any other key goes forward, wrapping from the last page to the first.
                if (pressed != 0) {
                    if (output == 8192) {
                        if (helpFromPause) {
                            screen = 38;
                        } else {
                            screen = 7;
                        }
                        focusedElement = 0;
                    } else if (output == 4) {
                        if (textPage > 0) {
                            textPage--;
                        }
                    } else if (textPage < pageCount - 1) {
                        textPage++;
                    } else {
                        textPage = 0;
                    }
                    delay(2L);
                }
                break;

            // About text is section 1, laid out once before falling through to screen 15.
            case 14:
                showText(1, 108, 88);
                screen = 15;
                // fall through
            case 15:
                // about page
                playSfx(0, 1);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                drawPanel(0, 0, 128, 128, g);
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                drawTextPage(g, textPage + 1, 10, 10);
                drawBack();
                if (textPage < pageCount - 1) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 120, 66, 120);
                    g.drawLine(63, 121, 65, 121);
                    g.drawLine(64, 122, 64, 122);
                }
                if (textPage > 0) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 8, 66, 8);
                    g.drawLine(63, 7, 65, 7);
                    g.drawLine(64, 6, 64, 6);
                }
                // Same paging rule as the help pages; back returns through screen 4 to the main
                // menu.
                if (pressed != 0) {
                    if (output == 8192) {
                        screen = 4;
                    } else if (output == 4) {
                        if (textPage > 0) {
                            textPage--;
                        }
                    } else if (textPage < pageCount - 1) {
                        textPage++;
                    } else {
                        textPage = 0;
                    }
                    delay(2L);
                }
                break;

            // Hero selection entry: drops level data and loads the eight portraits, then falls
            // through.
            case 19:
                img = null;
                ids = null;
                spriteSets = null;
                itemSprites = null;
                path = null;
                brokenPath = null;
                tileMap = null;
                heroImages = new Image[8];
                for (int i = 0; i < 8; i++) {
                    // Resource names logo_01 to logo_08 for i from 0 to 7.
                    heroImages[i] = loadImage("logo_0" + (i + 1));
                }
                screen = 20;
                // fall through
            case 20: {
                // hero selection
                while (lockedHeroes[focusedElement] != 0) {
                    focusedElement++;
                    if (focusedElement >= 8) {
                        focusedElement = 0;
                    }
                }
                playSfx(0, 1);
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                drawPanel(2, 2, 124, 124, g);
                for (int i = 0; i < 8; i++) {
                    if (lockedHeroes[i] == 0) {
                        g.setClip(0, 0, 128, 128);
                        // Grid of 4 columns 25 pixels apart and 2 rows 30 apart from (14, 16),
                        // with portraits centred in their 23×30 cell. Example: hero 6 is column 2,
                        // row 1, cell origin (64, 46).
                        g.drawImage(heroImages[i], 14 + 25 * (i % 4) + 11, 16 + 30 * (i / 4) + 15, 3);
                    } else {
                        g.setColor(8947848);
                        g.fillRect(14 + 25 * (i % 4), 16 + 30 * (i / 4), 23, 30);
                        g.setColor(16777215);
                        g.drawString("?", 14 + 25 * (i % 4) + 11, 16 + 30 * (i / 4) + 6, 17);
                    }
                }
                g.setColor(16777215);
                g.drawRect(14 + 25 * (focusedElement % 4), 16 + 30 * (focusedElement / 4), 23, 30);
                drawOk();
                drawBack();
                // Left steps to the previous selectable hero, wrapping from 0 to 7 and skipping
                // locked ones; right below does the same forward.
                if (output == 16) {
                    focusedElement--;
                    if (focusedElement >= 8) {
                        focusedElement = 0;
                    }
                    if (focusedElement < 0) {
                        focusedElement = 7;
                    }
                    while (lockedHeroes[focusedElement] != 0) {
                        focusedElement--;
                        if (focusedElement >= 8) {
                            focusedElement = 0;
                        }
                        if (focusedElement < 0) {
                            focusedElement = 7;
                        }
                    }
                    delay(1L);
                }
                // Up switches rows by adding or removing 4 and stays put when the hero in the
                // other row is locked; down below behaves the same way.
                if (output == 4) {
                    int previous = focusedElement;
                    if (focusedElement > 3) {
                        focusedElement -= 4;
                    } else {
                        focusedElement += 4;
                    }
                    if (lockedHeroes[focusedElement] != 0) {
                        focusedElement = previous;
                    }
                    delay(1L);
                }
                if (output == 64) {
                    focusedElement++;
                    if (focusedElement >= 8) {
                        focusedElement = 0;
                    }
                    if (focusedElement < 0) {
                        focusedElement = 7;
                    }
                    while (lockedHeroes[focusedElement] != 0) {
                        focusedElement++;
                        if (focusedElement >= 8) {
                            focusedElement = 0;
                        }
                        if (focusedElement < 0) {
                            focusedElement = 7;
                        }
                    }
                    delay(1L);
                }
                if (output == 256) {
                    int previous = focusedElement;
                    if (focusedElement > 3) {
                        focusedElement -= 4;
                    } else {
                        focusedElement += 4;
                    }
                    if (lockedHeroes[focusedElement] != 0) {
                        focusedElement = previous;
                    }
                    delay(1L);
                }
                if (focusedElement >= 8) {
                    focusedElement = 0;
                }
                if (focusedElement < 0) {
                    focusedElement = 7;
                }
                // Confirms the hero; a new game starts at stage 1 while a stage chosen from the
                // stage menu keeps currentStage. The StageLoader object is discarded and later
                // code reads only StageLoader's static fields.
                if (output == 32 || output == 4096) {
                    selectedHero = focusedElement;
                    if (currentStage < 0) {
                        currentStage = 1;
                    }
                    new StageLoader(currentStage);
                    screen = 21;
                    delay(1L);
                }
                if (output == 8192) {
                    screen = 4;
                    delay(1L);
                    focusedElement = 1;
                    break;
                }
                framecounter++;
                if (framecounter > 60000) {
                    framecounter = 0;
                }
                break;
            }

            // Hero text (section 9 + hero) is laid out in the scrolling style 4 for a 78×29 box,
            // then the style returns to 1.
            case 21:
                textStyle = 4;
                showText(9 + selectedHero, 78, 29);
                textStyle = 1;
                screen = 22;
                // fall through
            case 22:
                // hero introduction
                playSfx(0, 1);
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                drawPanel(10, 10, 108, 108, g);
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                g.drawString(reddogs[selectedHero], 64, 55, 17);
                g.setColor(11402752);
                g.fillRect(20, 70, 88, 33);
                g.drawImage(heroImages[selectedHero], 64, 50, 33);
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                // Draws the scrolling text inside the strip filled just above.
                drawTextPage(g, textPage + 1, 25, 74);
                drawOk();
                drawBack();
                // Confirm starts level loading from frame 0 with the tune stopped; back returns to
                // hero selection.
                if (output == 32 || output == 4096) {
                    screen = 24;
                    delay(1L);
                    framecounter = 0;
                    stopSound();
                } else if (output == 8192) {
                    screen = 20;
                    focusedElement = 1;
                    delay(1L);
                    framecounter = 0;
                } else {
                    framecounter++;
                    if (framecounter > 60000) {
                        framecounter = 0;
                    }
                }
                break;

            // Stage selection, reached from Continue.
            case 23: {
                // stage selection
                playSfx(0, 1);
                if (unlockedStage < 1) {
                    unlockedStage = 1;
                }
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                // Five stage rows, a title row and margins.
                int panelHeight = 5 * fontHeight + 24 + fontHeight + 16 + 10;
                g.setClip(0, 0, 128, 128);
                drawPanel(30, (128 - panelHeight) / 2, 68, panelHeight, g);
                int top = (128 - panelHeight) / 2 + 10;
                g.setColor(16777215);
                g.drawString("选择关卡", 64, top, 17);
                int listTop = top + (8 + fontHeight);
                // Window of 5 rows out of 8 stages: focus 0 to 3 shows stages 1 to 5; above 3 the
                // window starts at focus - 3, capped at 3. Example: focus 5 shows stages 3 to 7
                // with the marker on the fourth row; focus 7 shows 4 to 8 with it on the fifth.
                int first = focusedElement > 3 ? focusedElement - 3 : 0;
                if (focusedElement >= 6) {
                    first = 3;
                }
                for (int i = 0; i < 5; ++i) {
                    // Stages beyond unlockedStage are drawn in the grey colour.
                    if (first + i + 1 > unlockedStage) {
                        g.setColor(8947848);
                        g.drawString("第 " + (i + first + 1) + " 关", 64, listTop + i * (fontHeight + 6), 17);
                    } else {
                        g.setColor(16777215);
                        g.drawString("第 " + (i + first + 1) + " 关", 64, listTop + i * (fontHeight + 6), 17);
                    }
                }
                g.setColor(16777215);
                g.drawString("<", 42, listTop + (focusedElement - first) * (fontHeight + 6), 0);
                g.drawString(">", 86, listTop + (focusedElement - first) * (fontHeight + 6), 24);
                drawOk();
                drawBack();
                if (output == 16 || output == 4) {
                    --focusedElement;
                    delay(1L);
                }
                if (output == 64 || output == 256) {
                    ++focusedElement;
                    delay(1L);
                }
                // Focus wraps over the eight stages 0 to 7.
                if (focusedElement > 7) {
                    focusedElement = 0;
                }
                if (focusedElement < 0) {
                    focusedElement = 7;
                }
                // Loads the stage data first and accepts the choice only when the stage is
                // unlocked or unlockAll is set and the load succeeded; the chosen stage then goes
                // through hero selection.
                if (output == 32 || output == 4096) {
                    if (selectedHero < 0) {
                        selectedHero = 0;
                    }
                    new StageLoader(focusedElement + 1);
                    if ((unlockAll || focusedElement + 1 <= unlockedStage) && StageLoader.loaded) {
                        currentStage = focusedElement + 1;
                        screen = 19;
                        focusedElement = 1;
                    }
                    delay(1L);
                }
                if (output == 8192) {
                    screen = 5;
                    delay(1L);
                    focusedElement = 0;
                }
                break;
            }

            // Loading runs one step per frame over frames 0 to 16 while the car drives across: x =
            // 8 + framecounter * 120 / 16, so frame 8 puts it at 68 and frame 16 at 128.
            case 24:
                // level loading, spread over several frames
                if (framecounter == 0) {
                    // Menu images go first so their memory is free before the level images load.
                    gameLogo = null;
                    logoFooter = null;
                    heroImages = null;
                    System.gc();
                    img = new Image[imageNames.length];
                    ids = new int[imageNames.length];
                    // Images and their name hashes must be in place before loadSpriteSet, which
                    // maps each sprite part to an img slot through the hashes.
                    for (int i = 0; i < imageNames.length; ++i) {
                        img[i] = loadImage(imageNames[i]);
                        setImageHash(hashString(imageNames[i]), i);
                    }
                    spriteSets = new SpriteSet[3];
                    for (int i = 0; i < 3; ++i) {
                        spriteSets[i] = loadSpriteSet(spriteNames[i]);
                    }
                    // img[0] is built with palette 1 before the sprites are created, and rebuilt
                    // for the chosen hero once the player sprite exists.
                    loadPalette(1);
                    itemSprites = new Sprite[5];
                    // Room for 400 trail cells of 3 ints and 400 broken cells of 2 ints, the
                    // limits addPathCell and cutPath stay within.
                    path = new int[1200];
                    brokenPath = new int[800];
                    tileMap = new TileMap((byte) 0);
                    reddog = new Sprite(0);
                    loadPalette(selectedHero);
                    reddog.setSequence(1);
                    reddog_trailer = new Sprite(1);
                    reddog_trailer.setSequence(1);
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                reddog_trailer.paint(8 + framecounter * 120 / 16 - 18, 104, g);
                g.setClip(0, 0, 128, 128);
                reddog.paint(8 + framecounter * 120 / 16, 115, g);
                reddog.doAnim();
                reddog_trailer.doAnim();
                // Saves progress, including the current unlockedStage, and starts an empty render
                // queue of renderCapacity entries.
                if (framecounter == 0) {
                    saverms();
                    resetRenderQueue();
                } else if (framecounter == 2) {
                    // Effect sprites and one sprite per item type, each item sprite using its type
                    // as its sequence.
                    trailEffect = new Sprite(1);
                    brokenEffect = new Sprite(1);
                    for (int i = 0; i < 5; ++i) {
                        itemSprites[i] = new Sprite(2);
                        itemSprites[i].setSequence(i);
                    }
                    trailEffect.setSequence(5);
                    brokenEffect.setSequence(4);
                } else if (framecounter == 6) {
                    // Map file named by stage number, for example /3.m10 for stage 3.
                    tileMap.load("/" + currentStage + ".m10", 3, 3, 0);
                    mapWidth = tileMap.getWidth(0);
                    mapHeight = tileMap.getHeight(0);
                } else if (framecounter == 9) {
                    // Counts regions per type; targetCount is the count for the stage's target
                    // type, which StageLoader gives 1-based.
                    typeCounts = new int[8];
                    countTypes();
                    targetCount = typeCounts[StageLoader.targetType - 1];
                } else if (framecounter == 11) {
                    // First start of the level: score and lives are reset along with everything
                    // else.
                    startLevel(true);
                    reddog.setSequence(1);
                    reddog_trailer.setSequence(1);
                } else if (framecounter == 14) {
                    loadSound(3);
                } else if (framecounter == 16) {
                    // Hands over to play; levelStarting makes its first frame show the stage
                    // banner.
                    screen = 25;
                    levelStarting = true;
                    framecounter = 0;
                    reddog.setSequence(3);
                    reddog_trailer.setSequence(3);
                }
                ++framecounter;
                break;

            case 25: {
                // gameplay
                if (levelStarting) {
                    screen = 34;
                    framecounter = 10;
                    levelStarting = false;
                } else {
                    // Star key with unlockAll refills lives, time and path length and sets
                    // boosted.
                    if (output == 1024 && unlockAll) {
                        lives = 10;
                        timeLeft = 999;
                        boosted = true;
                        pathLimit = 800;
                    }
                    // The confirm soft key or the pound key pauses, keeping the elapsed time in
                    // savedSeconds and savedMinutes.
                    if (pressed == 4096 || pressed == 2048) {
                        screen = 35;
                        stopTimer();
                        focusedElement = 0;
                        delay(2L);
                        break;
                    }
                    // Saved so a blocked move below can be undone completely, scrolling included.
                    int oldX = reddog_x;
                    int oldY = reddog_y;
                    int oldOriginX = originX;
                    int oldOriginY = originY;
                    // Left is ignored while moving right (direction 1); each of the other
                    // direction keys likewise ignores its opposite. On a real turn the player
                    // snaps to its tile centre and both sprites switch sequence.
                    if (output == 16) {
                        if (direction != 1) {
                            direction = 0;
                            if (reddog.sequence != direction) {
                                snapToGrid();
                                reddog.setSequence(direction);
                                reddog_trailer.setSequence(direction);
                            }
                        }
                        // Manual mode: the step moves the player on screen, but at or left of the
                        // centre, while the map can still scroll, the origin moves instead.
                        // Example: originX 40, reddog_x 64, speed 4 give reddog_x 64, originX 36.
                        // At originX 0 a step past x 0 is taken back.
                        if (!autoMove) {
                            reddog_x -= speed;
                            if (reddog_x <= 64 && originX >= speed) {
                                reddog_x += speed;
                                originX -= speed;
                            }
                            if (originX == 0 && reddog_x < 0) {
                                reddog_x += speed;
                            }
                        }
                        delay(2L);
                    } else if (output == 64) {
                        if (direction != 0) {
                            direction = 1;
                            if (reddog.sequence != direction) {
                                snapToGrid();
                                reddog.setSequence(direction);
                                reddog_trailer.setSequence(direction);
                            }
                        }
                        if (!autoMove) {
                            reddog_x += speed;
                            // The map scrolls right only while at least one more step of map
                            // remains beyond the 128-pixel view.
                            if (reddog_x >= 64 && originX <= mapWidth - 128 - speed) {
                                reddog_x -= speed;
                                originX += speed;
                            }
                            if (originX == mapWidth - 128 && reddog_x > 128) {
                                reddog_x -= speed;
                            }
                        }
                        delay(2L);
                    } else if (output == 4) {
                        if (direction != 3) {
                            direction = 2;
                            if (reddog.sequence != direction) {
                                snapToGrid();
                                reddog.setSequence(direction);
                                reddog_trailer.setSequence(direction);
                            }
                        }
                        if (!autoMove) {
                            reddog_y -= speed;
                            if (reddog_y <= 64 && originY >= speed) {
                                reddog_y += speed;
                                originY -= speed;
                            }
                            if (originY == 0 && reddog_y < 0) {
                                reddog_y += speed;
                            }
                        }
                        delay(2L);
                    }
                    if (output == 256) {
                        if (direction != 2) {
                            direction = 3;
                            if (reddog.sequence != direction) {
                                snapToGrid();
                                reddog.setSequence(direction);
                                reddog_trailer.setSequence(direction);
                            }
                        }
                        if (!autoMove) {
                            reddog_y += speed;
                            if (reddog_y >= 64 && originY <= mapHeight - 128 - speed) {
                                reddog_y -= speed;
                                originY += speed;
                            }
                            if (originY == mapHeight - 128 && reddog_y > 128) {
                                reddog_y -= speed;
                            }
                        }
                        delay(2L);
                    }
                    // Auto mode: the same step and scroll rules applied every frame in the current
                    // direction; direction -1 stands still.
                    if (autoMove) {
                        if (direction == 0) {
                            reddog_x -= speed;
                            if (reddog_x <= 64 && originX >= speed) {
                                reddog_x += speed;
                                originX -= speed;
                            }
                            if (originX == 0 && reddog_x < 0) {
                                reddog_x += speed;
                            }
                        } else if (direction == 1) {
                            reddog_x += speed;
                            if (reddog_x >= 64 && originX <= mapWidth - 128 - speed) {
                                reddog_x -= speed;
                                originX += speed;
                            }
                            if (originX == mapWidth - 128 && reddog_x > 128) {
                                reddog_x -= speed;
                            }
                        } else if (direction == 3) {
                            reddog_y += speed;
                            if (reddog_y >= 64 && originY <= mapHeight - 128 - speed) {
                                reddog_y -= speed;
                                originY += speed;
                            }
                            if (originY == mapHeight - 128 && reddog_y > 128) {
                                reddog_y -= speed;
                            }
                        } else if (direction == 2) {
                            reddog_y -= speed;
                            if (reddog_y <= 64 && originY >= speed) {
                                reddog_y += speed;
                                originY -= speed;
                            }
                            if (originY == 0 && reddog_y < 0) {
                                reddog_y += speed;
                            }
                        }
                    }
                    // test the four corners of the player against the map
                    int row = (reddog_y + 12 - 2 + originY) / 24;
                    int col = (reddog_x - 12 + 2 + originX) / 24;
                    boolean blocked = tileMap.isBlocked(row, col);
                    if (!blocked) {
                        row = (reddog_y + 12 - 2 + originY) / 24;
                        col = (reddog_x + 12 - 2 + originX) / 24;
                        blocked = tileMap.isBlocked(row, col);
                    }
                    if (!blocked) {
                        row = (reddog_y + 6 - 12 + originY) / 24;
                        col = (reddog_x - 12 + 2 + originX) / 24;
                        blocked = tileMap.isBlocked(row, col);
                    }
                    if (!blocked) {
                        row = (reddog_y + 6 - 12 + originY) / 24;
                        col = (reddog_x + 12 - 2 + originX) / 24;
                        blocked = tileMap.isBlocked(row, col);
                    }
                    // Any blocked corner undoes the whole move. framecounter counts consecutive
                    // blocked frames only, because a free move resets it; that decides when
                    // dropFirstPathCell runs below.
                    if (blocked) {
                        reddog_x = oldX;
                        reddog_y = oldY;
                        originX = oldOriginX;
                        originY = oldOriginY;
                    } else {
                        framecounter = 0;
                    }
                    // Stage 1 shows tip 0 and stage 3 tip 6 on their first play frame while still
                    // pending.
                    if (pendingTips[0] && currentStage == 1) {
                        pendingTips[0] = false;
                        screen = 36;
                        tipIndex = 0;
                    }
                    if (pendingTips[6] && currentStage == 3) {
                        pendingTips[6] = false;
                        screen = 36;
                        tipIndex = 6;
                    }
                }
                // Keeps the player's render entry sorted by its map y plus 10.
                queueRender(0, 0, reddog_y + 10 + originY);
                drawField(g);
                drawHud(g);
                // Opens the curtain by one step a frame after screen 27 left it at 10.
                if (curtain > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 25 * curtain / 10);
                    g.fillRect(0, 128 - 25 * curtain / 10, 128, 25 * curtain / 10);
                    --curtain;
                }
                int oldCellX = cellX;
                int oldCellY = cellY;
                // Trail and chain logic runs only on frames where the tile under the player
                // changes; the cell just left is the one added to the trail.
                updateCellPos();
                if (oldCellX != cellX || oldCellY != cellY) {
                    if (!chaining) {
                        // Leaving an idle, uncaptured region starts a chain: the trail restarts
                        // with that region cell as its first entry, which breakChainIfOffRegion
                        // checks later, and chainTarget becomes the number of regions of its type.
                        if (hasRegionAt(oldCellX, oldCellY)) {
                            clearPath();
                            trailEffect.setSequence(6);
                            addPathCell(oldCellX, oldCellY, 1);
                            chaining = true;
                            chainCount = 1;
                            int region = findRegionAt(oldCellX, oldCellY);
                            if (region == -1) {
                                System.out.println("bbb");
                            }
                            // hasRegionAt and findRegionAt use the same test, so region is a valid
                            // index here.
                            regionState[region] = 1;
                            chainType = StageLoader.regions[region * 3 + 0] - 1;
                            chainTarget = typeCounts[chainType];
                        } else {
                            // Otherwise the cell just left joins the plain trail.
                            addPathCell(oldCellX, oldCellY, 0);
                        }
                    }
                    // Entering a trail cell cuts the trail up to and including that cell, stops
                    // the player and ends the chain when the remaining trail no longer starts on a
                    // region.
                    if (onPath(cellX, cellY)) {
                        cutPath(cellX, cellY);
                        reddog.setSequence(4 + direction);
                        direction = -1;
                        trailEffect.setSequence(5);
                        breakChainIfOffRegion();
                    } else if (chaining) {
                        if (hasRegionAt(cellX, cellY)) {
                            int region = findRegionAt(cellX, cellY);
                            if (region == -1) {
                                System.out.println("ccc");
                            }
                            if (chainType != StageLoader.regions[region * 3 + 0] - 1) {
                                snapToGrid();
                                reddog.setSequence(4 + direction);
                                direction = -1;
                                trailEffect.setSequence(5);
                                for (int i = 0; i < StageLoader.regionCount; ++i) {
                                    if (regionState[i] == 1) {
                                        regionState[i] = 0;
                                    }
                                }
                                chaining = false;
                                chainCount = 0;
                                chainTarget = -1;
                                backupPath();
                                showBroken = true;
                                clearPath();
                            } else {
                                regionState[region] = 1;
                                ++chainCount;
                                // The cell just left is added before the capture check, so the
                                // trail holds the route between linked regions.
                                addPathCell(oldCellX, oldCellY, 1);
                            }
                            // Linking chainTarget regions captures the one just reached: the path
                            // limit grows by 5, 100 points are scored, and one sprite per trail
                            // cell is made for the animation in screen 26.
                            if (chaining && chainCount >= chainTarget) {
                                capturedRegion = region;
                                regionState[region] = 2;
                                reddog.setSequence(9 + direction);
                                snapToGrid();
                                updateCellPos();
                                screen = 26;
                                pathLimit += 5;
                                addScore(2, 1);
                                boosted = false;
                                trailIndex = 0;
                                trailDelay = 2;
                                framecounter = 0;
                                pathSprites = new Sprite[pathLength];
                                for (int i = 0; i < pathLength; ++i) {
                                    pathSprites[i] = new Sprite(1);
                                }
                                break;
                            }
                        } else {
                            // An empty cell while chaining: the cell just left joins the chain's
                            // trail.
                            addPathCell(oldCellX, oldCellY, 1);
                        }
                    }
                    // Only items still on the map count. A pickup plays tune 3, applies the
                    // effect, starts the respawn countdown for its type and shows tip type + 1 the
                    // first time.
                    int item = findItemAt(cellX, cellY, true);
                    if (item >= 0) {
                        playSfx(3, 1);
                        applyPowerUp(items[item * 5 + 0]);
                        items[item * 5 + 4] = 1;
                        items[item * 5 + 3] = respawnTimes[items[item * 5 + 0]];
                        int tip = items[item * 5 + 0] + 1;
                        if (pendingTips[tip]) {
                            screen = 36;
                            tipIndex = tip;
                            pendingTips[tip] = false;
                        }
                    }
                }
                // While no chain is active, the trail loses its oldest cell on every sixth
                // consecutive blocked frame.
                if (framecounter % 6 == 5 && !chaining) {
                    dropFirstPathCell();
                }
                ++framecounter;
                if (framecounter > 10000) {
                    framecounter = 0;
                }
                reddog.doAnim();
                reddog_trailer.doAnim();
                trailEffect.doAnim();
                for (int i = 0; i < 5; ++i) {
                    itemSprites[i].doAnim();
                }
                if (showBroken) {
                    brokenEffect.doAnim();
                }
                // Checked every frame so the broken trail stops drawing once its effect has
                // finished.
                if (brokenEffect.atEnd()) {
                    showBroken = false;
                }
                blinkCounter++;
                if (blinkCounter > 120) {
                    blinkCounter = 0;
                }
                if (lastSeconds != seconds) {
                    // once per second: item respawn, countdown, boost
                    for (int i = 0; i < itemCount; ++i) {
                        if (items[i * 5 + 4] == 1) {
                            if (items[i * 5 + 3] > 0) {
                                --items[i * 5 + 3];
                            }
                            if (items[i * 5 + 3] <= 0) {
                                placeItem(i);
                            }
                        }
                    }
                    // Time out: chain and trail are cleared, tune 2 plays and a life is lost. With
                    // lives left, screen 31 restarts the level after 20 frames or a key; otherwise
                    // screen 32 ends the game.
                    if (timeLeft > 0) {
                        --timeLeft;
                        if (timeLeft == 0) {
                            chaining = false;
                            chainCount = 0;
                            clearPath();
                            screen = 31;
                            playSfx(2, 1);
                            framecounter = 20;
                            if (lives > 0) {
                                --lives;
                            }
                            if (lives == 0) {
                                screen = 32;
                                framecounter = 0;
                            }
                            reddog.setSequence(8);
                            delay(2L);
                        }
                    }
                    // Boost lasts boostTimer seconds. At 0 the speed goes back to 4; at 5 seconds
                    // left the car shows its stopping sequence as a warning.
                    if (boostTimer > 0) {
                        --boostTimer;
                        if (boostTimer == 0) {
                            boosted = false;
                            speed = 4;
                            if (direction == -1) {
                                reddog.setSequence(3);
                            } else {
                                reddog.setSequence(0 + direction);
                            }
                        }
                        if (boosted && boostTimer == 5) {
                            if (direction == -1) {
                                reddog.setSequence(7);
                            } else {
                                reddog.setSequence(4 + direction);
                            }
                        }
                    }
                    // The path limit regrows by one per second up to 5, or up to 10 for hero 4.
                    if (pathLimit < 5) {
                        ++pathLimit;
                    } else if (selectedHero == 4 && pathLimit < 10) {
                        ++pathLimit;
                    }
                }
                // Wraps the HUD blink counter after 12000 frames.
                if (hudCounter <= 12000) {
                    ++hudCounter;
                } else {
                    hudCounter = 0;
                }
                break;
            }

            // Capture animation; drawField skips trail cells whose flag has been set to 3.
            case 26:
                // captured region: the path animates cell by cell
                drawField(g);
                drawHud(g);
                // Nothing happens for the first 5 frames. Then the trail cell at trailIndex gets
                // sequence 4 and captures any uncaptured region under it; a new cell is reached
                // every two frames because trailDelay is reset to 2 and counted down once per
                // frame.
                if (framecounter >= 5) {
                    if (trailIndex < pathLength) {
                        // Every fourth frame the view jumps to the cell being reached, when the
                        // trail is longer than 4 cells.
                        if ((framecounter - 5) % 4 == 0 && pathLength > 4) {
                            scrollTo(path[trailIndex * 3 + 0], path[trailIndex * 3 + 1]);
                        }
                        pathSprites[trailIndex].setSequence(4);
                        pathSprites[trailIndex].mode = 2;
                        pathSprites[trailIndex].tileX = path[trailIndex * 3 + 0];
                        pathSprites[trailIndex].tileY = path[trailIndex * 3 + 1];
                        int region = findRegionAt(path[trailIndex * 3 + 0], path[trailIndex * 3 + 1]);
                        if (region > -1) {
                            regionState[region] = 2;
                        }
                    }
                    // With the whole trail done, the view returns to the player and the
                    // transformation starts with text section 17 + 2 * chainType plus a random 0
                    // or 1, centred (style 3) in a 108×90 box.
                    if (trailIndex >= pathLength && trailDelay == 0) {
                        scrollTo((reddog_x + originX) / 24, (reddog_y + originY) / 24);
                        screen = 27;
                        textStyle = 3;
                        showText(17 + chainType * 2 + Math.abs(random.nextInt()) % 2, 108, 90);
                        textStyle = 1;
                        playSfx(1, 1);
                        framecounter = 10;
                        hudCounter = 0;
                        break;
                    }
                    // Flag 3 removes the cell from drawField's trail pass.
                    path[trailIndex * 3 + 2] = 3;
                    if (trailIndex < pathLength && trailDelay == 0) {
                        trailIndex++;
                        trailDelay = 2;
                    }
                }
                g.setClip(0, 0, 128, 128);
                // Only cells already reached are drawn, each at its tile centre.
                for (int i = 0; i < trailIndex; ++i) {
                    pathSprites[i].paint(pathSprites[i].tileX * 24 - originX + 12,
                            pathSprites[i].tileY * 24 - originY + 12, g);
                }
                // A sprite whose animation has ended is marked invisible and is no longer animated
                // below.
                for (int i = 0; i < trailIndex; ++i) {
                    if (pathSprites[i].visible && pathSprites[i].atEnd()) {
                        pathSprites[i].visible = false;
                    }
                }
                reddog.doAnim();
                reddog_trailer.doAnim();
                trailEffect.doAnim();
                for (int i = 0; i < 5; ++i) {
                    itemSprites[i].doAnim();
                }
                for (int i = 0; i < trailIndex; ++i) {
                    if (pathSprites[i].visible) {
                        pathSprites[i].doAnim();
                    }
                }
                if (framecounter <= 12000) {
                    ++framecounter;
                }
                if (trailDelay > 0) {
                    --trailDelay;
                }
                break;

            case 27: {
                // transformation into the captured character
                g.setClip(0, 0, 128, 128);
                // Transformation. The curtain closes over 10 frames. At 10 the car and trailer are
                // hidden, the sprite switches to type 11 + chainType, and the captured
                // character's portrait is loaded.
                if (curtain < 10) {
                    drawField(g);
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 25 * curtain / 10);
                    g.fillRect(0, 128 - 25 * curtain / 10, 128, 25 * curtain / 10);
                    reddog.doAnim();
                    if (curtain <= 1000000) {
                        ++curtain;
                    }
                    if (curtain == 10) {
                        reddog_y -= 12;
                        reddog_trailer.visible = false;
                        reddog.visible = false;
                        reddog.type = 11 + chainType;
                        framecounter = 15;
                        heroImages = new Image[1];
                        try {
                            heroImages[0] = Image.createImage("/logo_0" + (chainType + 1) + ".png");
                        } catch (Exception exception) {
                        }
                    }
                    break;
                }
                // After the curtain has closed, the screen flashes red and white, switching every
                // 2 frames.
                if (curtain % 4 < 2) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 128, 128);
                } else {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 128, 128);
                }
                reddog.paint(reddog_x, reddog_y + 11, g);
                // The captured character's portrait is drawn over its sprite until the sprite is
                // replaced.
                if (reddog.type == 11 + chainType) {
                    g.drawImage(heroImages[0], reddog_x, reddog_y + 11, 33);
                }
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 25);
                g.fillRect(0, 103, 128, 25);
                // Text 22 pixels below the player, drawn four times offset one pixel diagonally in
                // the outline colour and once in black on top.
                int textY = reddog_y + 22;
                int outline = 16767744;
                g.setClip(0, 0, 128, 128);
                g.setColor(outline);
                drawTextPage(g, textPage + 1, -1, textY - 1);
                g.setClip(0, 0, 128, 128);
                g.setColor(outline);
                drawTextPage(g, textPage + 1, 1, textY + 1);
                g.setClip(0, 0, 128, 128);
                g.setColor(outline);
                drawTextPage(g, textPage + 1, 1, textY - 1);
                g.setClip(0, 0, 128, 128);
                g.setColor(outline);
                drawTextPage(g, textPage + 1, -1, textY + 1);
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                drawTextPage(g, textPage + 1, 0, textY);
                if (curtain <= 1000000) {
                    ++curtain;
                }
                reddog.doAnim();
                // When the character animation ends, the code waits framecounter frames (15). It
                // then swaps in a Sprite(1) animation; when that ends with type 1, the player
                // becomes the captured character.
                if (reddog.atEnd()) {
                    if (reddog.type == 11 + chainType) {
                        if (framecounter > 0) {
                            --framecounter;
                        } else {
                            reddog = new Sprite(1);
                            reddog.mode = 2;
                            reddog.setSequence(4);
                        }
                    } else if (reddog.type == 1) {
                        reddog = new Sprite(0);
                        // The player takes over the captured character's identity and palette and,
                        // for hero 4, five extra path cells.
                        selectedHero = chainType;
                        loadPalette(chainType);
                        if (selectedHero == 4) {
                            pathLimit += 5;
                        }
                        reddog.setSequence(3);
                        reddog_trailer.setSequence(3);
                        reddog_trailer.visible = true;
                        direction = -1;
                        clearPath();
                        chaining = false;
                        chainCount = 0;
                        capturedRegion = -1;
                        trailEffect.setSequence(5);
                        // Capturing the target type clears the stage: time left scores 10 points
                        // per second and the stage high score is updated. Tip 8 shows on stages 3
                        // to 6 and tip 7 on stages 1 and 2 while the hero this clear unlocks is
                        // still locked; otherwise the clear sequence starts at once. Other types
                        // return to play.
                        if (StageLoader.targetType - 1 == chainType) {
                            if (currentStage != 3 && currentStage != 4 && currentStage != 5 && currentStage != 6
                                    || lockedHeroes[currentStage + 1] == 0) {
                                if (currentStage == 1 && lockedHeroes[0] != 0
                                        || currentStage == 2 && lockedHeroes[3] != 0) {
                                    screen = 36;
                                    tipIndex = 7;
                                } else {
                                    screen = 28;
                                }
                            } else {
                                screen = 36;
                                tipIndex = 8;
                            }
                            addScore(0, timeLeft);
                            updateHighScore(currentStage - 1);
                        } else {
                            screen = 25;
                        }
                        // Play opens the curtain again from 10.
                        curtain = 10;
                    }
                }
                break;
            }

            // Stage cleared: after the curtain opens, the player drives down 8 pixels a frame
            // until 40 pixels past the bottom edge. Then the next stage is unlocked and saved if
            // new, its hero unlocked, and hero selection follows; after stage 8 the completion
            // screen shows.
            case 28:
                // stage cleared, the player drives off the screen
                if (curtain == 0) {
                    reddog_y += 8;
                    if (reddog_y - 40 >= 128) {
                        focusedElement = currentStage;
                        if (focusedElement > 7) {
                            focusedElement = 0;
                        }
                        currentStage++;
                        if (currentStage > unlockedStage) {
                            unlockedStage = currentStage;
                            saverms();
                        }
                        if (currentStage == 2) {
                            lockedHeroes[0] = 0;
                        }
                        if (currentStage == 3) {
                            lockedHeroes[3] = 0;
                        }
                        // Stages 4 to 7 unlock the hero of the same index.
                        if (currentStage >= 4 && currentStage <= 7) {
                            lockedHeroes[currentStage] = 0;
                        }
                        screen = 19;
                        focusedElement = 1;
                        if (currentStage > 8) {
                            screen = 29;
                        }
                    }
                }
                drawField(g);
                if (curtain == 0) {
                    g.setClip(0, 0, 128, 128);
                    // Trailer placed behind the player as in drawRenderQueue.
                    if (direction == 3) {
                        reddog_trailer.paint(reddog_x, reddog_y - 20, g);
                    } else if (direction == 2) {
                        reddog_trailer.paint(reddog_x, reddog_y + 16, g);
                    } else if (direction == 0) {
                        reddog_trailer.paint(reddog_x + 18, reddog_y, g);
                    } else if (direction == 1) {
                        reddog_trailer.paint(reddog_x - 18, reddog_y, g);
                    }
                    g.setClip(0, 0, 128, 128);
                    reddog.paint(reddog_x, reddog_y + 11, g);
                }
                if (curtain > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 25 * curtain / 10);
                    g.fillRect(0, 128 - 25 * curtain / 10, 128, 25 * curtain / 10);
                    --curtain;
                }
                reddog.doAnim();
                reddog_trailer.doAnim();
                break;

            // Game completed; any key returns to the main menu.
            case 29:
                screen = 30;
                // fall through
            case 30:
                // game completed
                g.setClip(0, 0, 128, 128);
                g.setColor(16301826);
                g.fillRect(0, 0, 128, 128);
                g.setClip(0, 0, 128, 128);
                g.setColor(16769922);
                // Checkerboard of 16-pixel squares over 9×9 cells, filled where row and column
                // share parity.
                for (int row = 0; row < 9; ++row) {
                    for (int col = 0; col < 9; ++col) {
                        if (row % 2 == 0 && col % 2 == 0 || row % 2 == 1 && col % 2 == 1) {
                            g.fillRect(col * 16, row * 16, 16, 16);
                        }
                    }
                }
                g.setColor(16777215);
                // The four offset white copies outline the red text drawn last.
                g.drawString("恭喜通关!", 63, 29, 17);
                g.drawString("恭喜通关!", 65, 29, 17);
                g.drawString("恭喜通关!", 65, 31, 17);
                g.drawString("恭喜通关!", 63, 31, 17);
                g.setColor(16711680);
                g.drawString("恭喜通关!", 64, 30, 17);
                if (output != 0) {
                    screen = 4;
                    focusedElement = 0;
                    delay(1L);
                }
                break;

            // Waits until framecounter, set to 20 at the timeout, reaches 0 or a key is pressed,
            // then restarts the level keeping score and lives.
            case 31:
                // time ran out, level restarts
                drawField(g);
                drawHud(g);
                if (output != 0 || framecounter == 0) {
                    screen = 25;
                    startLevel(false);
                }
                reddog.doAnim();
                reddog_trailer.doAnim();
                trailEffect.doAnim();
                for (int i = 0; i < 5; ++i) {
                    itemSprites[i].doAnim();
                }
                for (int i = 0; i < trailIndex; ++i) {
                    if (pathSprites[i].visible) {
                        pathSprites[i].doAnim();
                    }
                }
                if (framecounter > 0) {
                    --framecounter;
                }
                break;

            // Game over: the field stays visible under the message until any key returns to the
            // main menu.
            case 32:
            case 33:
                drawField(g);
                drawHud(g);
                g.setColor(16711680);
                g.setClip(0, 0, 128, 128);
                g.drawString("游 戏 结 束", 64, 64, 17);
                if (output != 0) {
                    screen = 4;
                    focusedElement = 0;
                    framecounter = 0;
                    delay(2L);
                }
                break;

            // Banner with stage number and time limit; framecounter counts down from 10, and a key
            // or reaching 0 starts play.
            case 34: {
                // stage number and time limit
                drawField(g);
                drawHud(g);
                int panelHeight = 2 * fontHeight + 16 + 10;
                g.setClip(0, 0, 128, 128);
                drawPanel(30, (128 - panelHeight) / 2, 68, panelHeight, g);
                g.setClip(0, 0, 128, 128);
                int textY = (128 - panelHeight) / 2 + 8;
                g.setColor(16777215);
                g.drawString("第 " + currentStage + " 关", 64, textY, 17);
                textY += 10;
                g.setColor(16777215);
                g.drawString("时间 " + StageLoader.timeLimit + " 秒", 64, textY + fontHeight, 17);
                --framecounter;
                if (output == 0 && framecounter > 0) {
                    break;
                }
                screen = 25;
                break;
            }

            case 35: {
                // pause menu
                drawField(g);
                // Four rows of fontHeight + 2 pixels plus margins.
                int panelHeight = 4 * fontHeight + 6 + 16;
                g.setClip(0, 0, 128, 128);
                drawPanel(30, (128 - panelHeight) / 2, 68, panelHeight, g);
                int top = (128 - panelHeight) / 2 + 8;
                g.setClip(0, 0, 128, 128);
                g.setColor(11402752);
                // Highlight bar behind the focused row.
                g.fillRect(40, top + focusedElement * (fontHeight + 2), 48, fontHeight);
                g.setColor(16777215);
                for (int i = 0; i < 4; ++i) {
                    if (i == 1) {
                        if (music) {
                            g.drawString("声音 开", 64, top + i * (fontHeight + 2), 17);
                        } else {
                            g.drawString("声音 关", 64, top + i * (fontHeight + 2), 17);
                        }
                    } else {
                        g.drawString(options[i], 64, top + i * (fontHeight + 2), 17);
                    }
                }
                if (output == 16 || output == 4) {
                    --focusedElement;
                    delay(1L);
                }
                if (output == 64 || output == 256) {
                    ++focusedElement;
                    delay(1L);
                }
                // Confirm resumes play with the clock restarted, toggles sound, opens help from
                // pause, or returns to the main menu.
                if (output == 32 || output == 4096) {
                    switch (focusedElement) {
                        case 0:
                            screen = 25;
                            resumeTimer();
                            break;
                        case 1:
                            music = !music;
                            if (!music) {
                                stopSound();
                            }
                            break;
                        case 2:
                            screen = 38;
                            focusedElement = 0;
                            break;
                        case 3:
                            screen = 4;
                            focusedElement = 0;
                            break;
                        case 4:
                            running = false;
                            disable = true;
                            break;
                        default:
                            break;
                    }
                    delay(1L);
                }
                // Back returns to play and resumes the clock, as "继续" does.
                if (output == 8192) {
                    screen = 25;
                    resumeTimer();
                    delay(1L);
                    break;
                }
                // Focus wraps over the four entries 0 to 3.
                if (focusedElement < 0) {
                    focusedElement = 3;
                }
                if (focusedElement == 4) {
                    focusedElement = 0;
                }
                break;
            }

            // Lays out tip text section 33 + tipIndex in a box 108 pixels wide and 40 plus one
            // font line high, then falls through.
            case 36:
                showText(33 + tipIndex, 108, 40 + fontHeight);
                screen = 37;
                delay(2L);
                // fall through
            case 37:
                // in-game tip
                drawField(g);
                drawPanel(0, 48, 128, 80, g);
                g.setClip(0, 0, 128, 128);
                g.setColor(16777215);
                g.drawString("温馨提示", 64, 54, 17);
                drawTextPage(g, textPage + 1, 8, 58 + fontHeight);
                if (textPage < pageCount - 1) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 120, 66, 120);
                    g.drawLine(63, 121, 65, 121);
                    g.drawLine(64, 122, 64, 122);
                }
                if (textPage > 0) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(16777215);
                    g.drawLine(62, 56, 66, 56);
                    g.drawLine(63, 55, 65, 55);
                    g.drawLine(64, 54, 64, 54);
                }
                // Up pages back; any other key pages forward, and on the last page returns to
                // play, or for the stage-clear tips 7 and 8 to the clear sequence.
                if (output != 0) {
                    if (output == 4) {
                        if (textPage > 0) {
                            textPage--;
                        }
                    } else if (textPage < pageCount - 1) {
                        textPage++;
                    } else if (tipIndex != 7 && tipIndex != 8) {
                        screen = 25;
                    } else {
                        screen = 28;
                    }
                    delay(1L);
                }
                break;

            // Every screen hidden by the system ends up here; only confirm returns, and keys are
            // then ignored for five frames.
            case 39:
                // shown after the application was hidden
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16777215);
                g.drawString("按 5 返 回", 64, 54, 17);
                if (output != 32 && output != 4096) {
                    break;
                }
                focusedElement = 0;
                screen = lastScreen;
                delay(5L);
                break;

            default:
                break;
        }
        System.gc();
        // Keys released before any paint saw them are cleared now, after this paint has handled
        // them.
        if (released != 0) {
            input = 0;
        }
        released = 0;
        // g is only valid during paint, so it is dropped before the next one.
        GameScreen.g = null;
        disable = false;
    }

    /**
     * Shows the canvas and starts the frame thread; paint stays disabled until run begins, and
     * random is set here, long before the splash first uses it at frame 36.
     */
    public GameScreen() {
        Display.getDisplay(GTSMIDlet.midlet).setCurrent(this);
        new Thread(this).start();
        random = new Random();
    }

    /**
     * Reinstalls the canvas if markDisplayLost was called, then asks for a repaint.
     */
    public final void refresh() {
        if (displayLost) {
            displayLost = false;
            Display.getDisplay(GTSMIDlet.midlet).setCurrent(this);
        }
        repaint();
    }

    /**
     * Passes null to setCurrent, so no Displayable of this MIDlet is requested.
     */
    public static void clearDisplay() {
        Display.getDisplay(GTSMIDlet.midlet).setCurrent(null);
    }

    public static void markDisplayLost() {
        displayLost = true;
    }

    /**
     * Called when the canvas leaves the screen: keys are cleared, the screen to resume is kept
     * (play resumes into pause), and the resume screen 39 is shown unless suppressPause is set.
     * The tune stops.
     */
    public final void hideNotify() {
        output = 0;
        input = 0;
        pressed = 0;
        if (screen != 39) {
            if (screen == 25) {
                lastScreen = 35;
            } else {
                lastScreen = screen;
            }
        }
        if (!suppressPause) {
            screen = 39;
        }
        stopSound();
    }

    /**
     * Ends the one-hide exemption set by suppressPause.
     */
    public final void showNotify() {
        suppressPause = false;
    }

    /**
     * Requests a repaint and waits for it, so each run pass paints once before timing the rest of
     * the frame.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Directions, select and soft keys map from both the codes -1 to -7 and 1 to 7. Digit keys 2,
     * 8, 4, 6 and 5 double as directions and select. Any other code gives 0.
     */
    private static final int keyToMask(int key) {
        switch (key) {
            case -1:
            case 1:
            case KEY_NUM2:
                return 4;
            case -2:
            case 2:
            case KEY_NUM8:
                return 256;
            case -3:
            case 3:
            case KEY_NUM4:
                return 16;
            case -4:
            case 4:
            case KEY_NUM6:
                return 64;
            case -5:
            case 5:
            case KEY_NUM5:
                return 32;
            case -6:
            case 6:
                return 4096;
            case -7:
            case 7:
                return 8192;
            // Bits for 0, 1, 3, 7, 9, star and pound; beyond the any-key checks, the screens read
            // only 1024 (star, with unlockAll) and 2048 (pound, pause).
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM3:
                return 8;
            case KEY_STAR:
                return 1024;
            case KEY_NUM7:
                return 128;
            case KEY_NUM9:
                return 512;
            case KEY_POUND:
                return 2048;
        }
        return 0;
    }

    /**
     * Ignored while a delay is counting down. Replaces input rather than adding to it, so the last
     * key pressed wins.
     */
    public final void keyPressed(int key) {
        if (delay > 0L) {
            return;
        }

        input = keyToMask(key);
    }

    /**
     * If a paint already saw the key (its bit is in output) it is cleared at once; otherwise it is
     * recorded in released and paint clears input after handling it, so a tap shorter than a frame
     * still acts once.
     */
    public final void keyReleased(int key) {
        int mask = keyToMask(key);
        if ((output & mask) != 0) {
            input &= ~mask;
        } else {
            released |= mask;
        }
    }

    /**
     * Types 0 and 1 add 10 points per unit and type 2 adds 100; e.g. addScore(0, 37) for 37
     * seconds left adds 370. The total is capped at 99999999.
     */
    private static void addScore(int type, int amount) {
        switch (type) {
            case 0:
                score += amount * 10;
                break;
            case 1:
                score += amount * 10;
                break;
            case 2:
                score += amount * 100;
                break;
        }
        if (score > 99999999) {
            score = 99999999;
        }
    }

    /**
     * Stores and saves the score only when it beats the stage's best.
     */
    private static void updateHighScore(int stageIndex) {
        if (score > highScores[stageIndex]) {
            highScores[stageIndex] = score;
            saverms();
        }
    }

    /**
     * Appends a cell as the newest. Once 400 cells are held the call does nothing; beyond
     * pathLimit the oldest is dropped, and the chain breaks if the trail then no longer starts on
     * a region. Example: pathLimit 5 and a sixth cell removes cell 0.
     */
    private static void addPathCell(int x, int y, int flag) {
        if (pathLength >= 400) {
            return;
        }
        path[pathLength * 3] = x;
        path[pathLength * 3 + 1] = y;
        path[pathLength * 3 + 2] = flag;
        ++pathLength;
        if (pathLength > pathLimit) {
            dropFirstPathCell();
            breakChainIfOffRegion();
        }
    }

    /**
     * Shifts every triple one place to the front, so the cost grows with the trail length; an
     * empty trail is left as is.
     */
    private static void dropFirstPathCell() {
        if (pathLength <= 0) {
            return;
        }
        for (int i = 0; i < pathLength - 1; ++i) {
            path[i * 3] = path[(i + 1) * 3];
            path[i * 3 + 1] = path[(i + 1) * 3 + 1];
            path[i * 3 + 2] = path[(i + 1) * 3 + 2];
        }
        --pathLength;
    }

    /**
     * Example: a 5-cell trail crossed at index 2: cells 0 to 2 go to brokenPath, cells 3 and 4
     * move to the front, pathLength becomes 2 and pathLimit drops by 3. Crossing the newest cell
     * empties the trail; a cell not on the trail changes nothing.
     */
    private static void cutPath(int x, int y) {
        // Backup path up to the matching cell and remove it from main buffer.
        if (pathLength <= 0) {
            return;
        }
        int idx = indexOnPath(x, y);
        if (idx > -1) {
            for (int i = 0; i < idx + 1; ++i) {
                brokenPath[i * 2] = path[i * 3];
                brokenPath[i * 2 + 1] = path[i * 3 + 1];
            }
            brokenLength = idx + 1;
            showBroken = true;
            if (idx != pathLength - 1) {
                for (int i = idx + 1; i < pathLength; ++i) {
                    path[(i - (idx + 1)) * 3] = path[i * 3];
                    path[(i - (idx + 1)) * 3 + 1] = path[i * 3 + 1];
                    path[(i - (idx + 1)) * 3 + 2] = path[i * 3 + 2];
                }
                pathLength -= idx + 1;
            } else {
                clearPath();
            }
            pathLimit -= idx + 1;
        }
    }

    /**
     * Copies the whole trail into brokenPath as (tileX, tileY) pairs, so it can be drawn as broken
     * after the trail is cleared.
     */
    private static void backupPath() {
        for (int i = 0; i < pathLength; ++i) {
            brokenPath[i * 2] = path[i * 3];
            brokenPath[i * 2 + 1] = path[i * 3 + 1];
        }
        brokenLength = pathLength;
    }

    /**
     * Only resets the length; old triples stay in path and are overwritten by later cells.
     */
    private static void clearPath() {
        pathLength = 0;
    }

    /**
     * Adds one to typeCounts for each region by its 1-based type minus 1; types must be 1 to 8 to
     * fit the 8 slots.
     */
    private static void countTypes() {
        for (int i = 0; i < StageLoader.regionCount; ++i) {
            int type = StageLoader.regions[i * 3 + 0] - 1;
            typeCounts[type]++;
        }
    }

    /**
     * Example: originX 40 and reddog_x 70 give map x 110 and cellX 4.
     */
    private static void updateCellPos() {
        cellX = (reddog_x + originX) / 24;
        cellY = (reddog_y + originY) / 24;
    }

    /**
     * Sets the key lockout and clears all key state, so a key handled in this frame is not seen
     * again by the next screen.
     */
    private static void delay(long ticks) {
        delay = ticks;
        output = 0;
        pressed = 0;
        input = 0;
    }

    /**
     * True when an uncaptured region, idle or linked, sits on the tile; StageLoader.regions holds
     * (type, tileX, tileY) triples.
     */
    private static boolean hasRegionAt(int tileX, int tileY) {
        for (int i = 0; i < StageLoader.regionCount; ++i) {
            if (regionState[i] != 2
                    && tileX == StageLoader.regions[i * 3 + 1]
                    && tileY == StageLoader.regions[i * 3 + 2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * With activeOnly false any item on the tile counts, taken or not; with true only items lying
     * on the map.
     */
    private static boolean hasItemAt(int x, int y, boolean activeOnly) {
        for (int i = 0; i < itemCount; ++i) {
            if (x == items[i * 5 + 1] && y == items[i * 5 + 2]) {
                if (!activeOnly) {
                    return true;
                }
                if (items[i * 5 + 4] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as hasItemAt, returning the first matching index or -1.
     */
    private static int findItemAt(int x, int y, boolean activeOnly) {
        for (int i = 0; i < itemCount; ++i) {
            if (x == items[i * 5 + 1] && y == items[i * 5 + 2]) {
                if (!activeOnly) {
                    return i;
                }
                if (items[i * 5 + 4] == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same test as hasRegionAt, returning the first matching region index or -1.
     */
    private static int findRegionAt(int tileX, int tileY) {
        for (int i = 0; i < StageLoader.regionCount; ++i) {
            if (regionState[i] != 2
                    && tileX == StageLoader.regions[i * 3 + 1]
                    && tileY == StageLoader.regions[i * 3 + 2]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * path[0] is the oldest cell, the region the chain started on; the chain holds only while that
     * cell still has an uncaptured region. An empty trail counts as off.
     */
    private static boolean isPathHeadOffRegion() {
        if (pathLength == 0) {
            return true;
        }
        if (hasRegionAt(path[0], path[1])) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan of the trail's valid cells.
     */
    private static boolean onPath(int x, int y) {
        if (pathLength == 0) {
            return false;
        }
        for (int i = 0; i < pathLength; ++i) {
            if (path[i * 3] == x && path[i * 3 + 1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the oldest trail cell on the tile, or -1.
     */
    private static int indexOnPath(int x, int y) {
        if (pathLength == 0) {
            return -1;
        }
        for (int i = 0; i < pathLength; ++i) {
            if (path[i * 3] == x && path[i * 3 + 1] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the map view: layer 0, then layer 1, then the trail effect on each cell not consumed
     * by a capture with that cell's layer-1 tile redrawn over it, then the depth-sorted objects.
     * It also steps tileFrameCount, so the region bob advances once per drawn frame.
     */
    private static void drawField(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        tileMap.draw(graphics, 0, 0, 0, originX, originY, 128, 128);
        tileMap.draw(graphics, 1, 0, 0, originX, originY, 128, 128);
        for (int i = 0; i < pathLength; ++i) {
            if (path[i * 3 + 2] != 3) {
                drawEffectAt(path[i * 3], path[i * 3 + 1], graphics);
                int x = path[i * 3];
                int y = path[i * 3 + 1];
                // Layer 1 is drawn again for this single tile so foreground tiles cover the
                // effect.
                tileMap.draw(graphics, 1, x * 24 - originX, y * 24 - originY, x * 24, y * 24, 24, 24);
                graphics.setClip(0, 0, 128, 128);
            }
        }
        drawRenderQueue(graphics);
        tileFrameCount++;
        if (tileFrameCount >= 12) {
            tileFrameCount = 0;
        }
    }

    /**
     * Each cell is drawn at its tile centre, 12 pixels in from the tile corner.
     */
    private static void drawBrokenPath(Graphics graphics) {
        for (int i = 0; i < brokenLength; ++i) {
            brokenEffect.paint(brokenPath[i * 2] * 24 - originX + 12,
                    brokenPath[i * 2 + 1] * 24 - originY + 12, graphics);
        }
    }

    private static void drawEffectAt(int x, int y, Graphics graphics) {
        trailEffect.paint(x * 24 - originX + 12, y * 24 - originY + 12, graphics);
    }

    /**
     * Icon for a 0-based type from badgeImage: two per row, 27 pixels apart, offset by (5, 7),
     * with unlit icons 54 pixels further right. Example: type 3 lit is cut from (32, 34). It is
     * drawn at (6, 7).
     */
    private static void drawTargetIcon(int type, boolean lit) {
        int sx = 5 + type % 2 * 27;
        int sy = 7 + type / 2 * 27;
        int column = lit ? sx : sx + 54;
        drawImagePart(badgeImage, column, sy, 16, 16, 6, 7, 0);
    }

    /**
     * Top left: frame, target count and target icon, swapping between two versions every 5 frames
     * of hudCounter, with the three time digits below. Bottom bar: lives and the path limit.
     */
    private static void drawHud(Graphics graphics) {
        if (hudCounter % 10 < 5) {
            drawImagePart(img[2], 35, 0, 33, 23, 3, 3, 0);
            drawDigit(targetCount, 0, 26, 10, graphics);
            drawTargetIcon(StageLoader.targetType - 1, false);
        } else {
            drawImagePart(img[2], 35, 23, 33, 23, 3, 3, 0);
            drawDigit(targetCount, 1, 26, 10, graphics);
            drawTargetIcon(StageLoader.targetType - 1, true);
        }
        drawImagePart(img[2], 18, 13, 15, 15, 3, 26, 0);
        int style = 0;
        if (timeLeft < 30 && hudCounter % 10 < 5) {
            style = 1;
        }
        // Three digits of timeLeft, e.g. 125 gives 1, 2, 5; under 30 seconds the second digit set
        // blinks in on the HUD phase.
        drawDigit(timeLeft / 100, style, 20, 30, graphics);
        drawDigit(timeLeft / 10 % 10, style, 29, 30, graphics);
        drawDigit(timeLeft % 10, style, 38, 30, graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(11109333);
        graphics.fillRect(0, 110, 128, 18);
        graphics.setColor(0);
        graphics.drawLine(0, 110, 128, 110);
        for (int i = 0; i < 5; ++i) {
            // Lives in halves: slot i is full when lives / 2 > i. Example: lives 5 draws two full
            // and three empty icons, then the left 8 pixels of a full icon over slot 2 for the odd
            // life.
            if (lives / 2 > i) {
                drawImagePart(img[2], 18, 0, 16, 13, 0 + i * 16, 113, 0);
            } else {
                drawImagePart(img[2], 35, 74, 16, 13, 0 + i * 16, 113, 0);
            }
        }
        if (lives % 2 == 1) {
            drawImagePart(img[2], 18, 0, 8, 13, 0 + lives / 2 * 16, 113, 0);
        }
        drawImagePart(img[2], 18, 60, 15, 15, 83, 112, 0);
        // Same three-digit split for the path limit, always in the first digit set.
        drawDigit(pathLimit / 100, 0, 101, 114, graphics);
        drawDigit(pathLimit / 10 % 10, 0, 110, 114, graphics);
        drawDigit(pathLimit % 10, 0, 119, 114, graphics);
    }

    /**
     * Cuts one digit out of img[2]: style 0 uses 8×10 glyphs (7×10 for 1), any other style 6×8
     * glyphs. A value outside 0 to 9 leaves a 0×0 part, so nothing is drawn; e.g. timeLeft -1
     * shows 0, 0 and no last digit.
     */
    private static void drawDigit(int digit, int style, int x, int y, Graphics graphics) {
        int sx = 0;
        int sy = 0;
        int w = 0;
        int h = 0;
        if (style == 0) {
            if (digit == 0) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 14;
            } else if (digit == 1) {
                w = 7;
                h = 10;
                sx = 70;
                sy = 25;
            } else if (digit == 2) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 36;
            } else if (digit == 3) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 47;
            } else if (digit == 4) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 58;
            } else if (digit == 5) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 69;
            } else if (digit == 6) {
                w = 8;
                h = 10;
                sx = 69;
                sy = 80;
            } else if (digit == 7) {
                w = 8;
                h = 10;
                sx = 56;
                sy = 47;
            } else if (digit == 8) {
                w = 8;
                h = 10;
                sx = 56;
                sy = 58;
            } else if (digit == 9) {
                w = 8;
                h = 10;
                sx = 56;
                sy = 69;
            }
        } else if (digit == 0) {
            w = 6;
            h = 8;
            sx = 35;
            sy = 47;
        } else if (digit == 1) {
            w = 6;
            h = 8;
            sx = 42;
            sy = 47;
        } else if (digit == 2) {
            w = 6;
            h = 8;
            sx = 49;
            sy = 47;
        } else if (digit == 3) {
            w = 6;
            h = 8;
            sx = 35;
            sy = 56;
        } else if (digit == 4) {
            w = 6;
            h = 8;
            sx = 42;
            sy = 56;
        } else if (digit == 5) {
            w = 6;
            h = 8;
            sx = 49;
            sy = 56;
        } else if (digit == 6) {
            w = 6;
            h = 8;
            sx = 35;
            sy = 65;
        } else if (digit == 7) {
            w = 6;
            h = 8;
            sx = 42;
            sy = 65;
        } else if (digit == 8) {
            w = 6;
            h = 8;
            sx = 49;
            sy = 65;
        } else if (digit == 9) {
            w = 6;
            h = 8;
            sx = 62;
            sy = 80;
        }
        drawImagePart(img[2], sx, sy, w, h, x, y, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Item drawn at its tile centre, 2 pixels lower.
     */
    private static void drawItemAt(int type, int tileX, int tileY, Graphics graphics) {
        int x = tileX * 24 - originX + 12;
        int y = tileY * 24 - originY + 12 + 2;
        itemSprites[type].paint(x, y, graphics);
    }

    /**
     * Skips the region being captured. bob is 11, 12 or 13 and bobActive 10, 12 or 14 as
     * tileFrameCount / 4 runs 0 to 2, so linked markers bounce twice as far. Only markers within
     * 13 pixels of the screen are drawn: idle ones lit, linked ones blinking every 2 frames,
     * captured ones not at all.
     */
    private static void drawRegion(int index, int type, int tileX, int tileY, Graphics graphics) {
        if (index == capturedRegion) {
            return;
        }
        int bob = 12 + tileFrameCount / 4 * 1 - 1;
        int bobActive = 12 + tileFrameCount / 4 * 2 - 2;
        int x = tileX * 24 - originX + 12;
        int y = tileY * 24 - originY + 12;
        int shadowY = y - 12;
        if (x + 13 >= 0 && x - 13 <= 128 && y + 13 >= 0 && y - 13 <= 128) {
            if (regionState[index] == 0) {
                drawBadge(x, y - bob, type - 1, shadowY, true, graphics);
                return;
            }
            if (regionState[index] != 2) {
                drawBadge(x, y - bobActive, type - 1, shadowY, blinkCounter % 4 < 2, graphics);
            }
        }
    }

    /**
     * Draws the shadow strip from img[1] under the cell, then clips to the 26×26 square around (x,
     * y) and draws the whole badge sheet shifted so cell (sx, sy) falls in that square. Example:
     * type 2 unlit uses sx 54, sy 27.
     */
    private static void drawBadge(int x, int y, int type, int shadowY, boolean lit, Graphics graphics) {
        int base = lit ? 0 : 54;
        int sx = base + type % 2 * 27;
        int sy = type / 2 * 27;
        graphics.setClip(0, 0, 128, 128);
        drawImagePart(img[1], 34, 21, 24, 8, x - 12, shadowY + 15, 0);
        graphics.setClip(x - 13, y - 13, 26, 26);
        graphics.drawImage(badgeImage, x - 13 - sx, y - 13 - sy, 0);
    }

    /**
     * Puts the player at screen centre (64, 64) over the tile's centre; e.g. tile (3, 2) gives
     * originX 20 and originY -4.
     */
    private static void centerOn(int tileX, int tileY) {
        int px = tileX * 24 + 12;
        int py = tileY * 24 + 12;
        reddog_x = 64;
        reddog_y = 64;
        originX = px - reddog_x;
        originY = py - reddog_y;
    }

    /**
     * Moves the view so the tile centre lands at screen (64, 64) and shifts reddog_x and reddog_y
     * by the opposite amount, so the player keeps its map position. Example: tile (10, 5) gives
     * originX 188 and originY 68.
     */
    private static void scrollTo(int tileX, int tileY) {
        int px = tileX * 24 + 12;
        int py = tileY * 24 + 12;
        int oldOriginX = originX;
        int oldOriginY = originY;
        if (oldOriginX == px - 64 && oldOriginY == py - 128) {
            return;
        }
        originX = px - 64;
        originY = py - 64;
        reddog_x = oldOriginX + reddog_x - originX;
        reddog_y = oldOriginY + reddog_y - originY;
        updateCellPos();
    }

    /**
     * Item effects by type: 0 adds a life up to 10, 1 adds 15 seconds (30 for hero 5) only while
     * time is still counting, 2 starts a 15-second boost, 4 raises the path limit by 1 (2 for hero
     * 7). Other types change nothing here.
     */
    private static void applyPowerUp(int type) {
        switch (type) {
            case 0:
                if (lives < 10) {
                    lives++;
                }
                break;
            case 1:
                if (timeLeft > 0) {
                    timeLeft += 15;
                    if (selectedHero == 5) {
                        timeLeft += 15;
                    }
                }
                break;
            // Speed is 8, or 12 when already at 8 or more; hero 6 always gets 12. boosted arms the
            // warning five seconds before the boost ends.
            case 2:
                boosted = true;
                if (speed >= 8) {
                    speed = 12;
                } else {
                    speed = 8;
                }
                if (selectedHero == 6) {
                    speed = 12;
                }
                boostTimer = 15;
                break;
            case 4:
                pathLimit++;
                if (selectedHero == 7) {
                    pathLimit++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tries up to 20 random tiles and takes the first that is not under the player, not blocked,
     * not a region, not on the trail and not holding another item. The item then shows again and
     * its render entry is re-sorted by its new row.
     */
    private static void placeItem(int index) {
        for (int attempt = 0; attempt < 20; attempt++) {
            int tileX = Math.abs(random.nextInt()) % (mapWidth / 24);
            int tileY = Math.abs(random.nextInt()) % (mapHeight / 24);
            boolean taken = false;
            if (tileX == (originX + reddog_x) / 24 && tileY == (originY + reddog_y) / 24) {
                taken = true;
            }
            if (!taken) {
                taken = tileMap.isBlocked(tileY, tileX);
            }
            if (!taken) {
                taken = hasRegionAt(tileX, tileY);
            }
            if (!taken) {
                taken = onPath(tileX, tileY);
            }
            if (!taken) {
                taken = hasItemAt(tileX, tileY, false);
            }
            if (!taken) {
                items[index * 5 + 1] = tileX;
                items[index * 5 + 2] = tileY;
                items[index * 5 + 4] = 0;
                queueRender(2, index, items[index * 5 + 2] * 24 + 14);
                return;
            }
        }
        // no free cell found, try again next second
        items[index * 5 + 3] = 1;
    }

    /**
     * Example: originX 40 and reddog_x 70 give map x 110 in tile 4, whose centre 108 maps back to
     * screen x 68.
     */
    private static void snapToGrid() {
        reddog_x = (originX + reddog_x) / 24 * 24 + 12 - originX;
        reddog_y = (originY + reddog_y) / 24 * 24 + 12 - originY;
    }

    /**
     * Draws the mx×my part at (sx, sy) of image at screen (tx, ty) by clipping to the target
     * rectangle and drawing the whole image offset by (tx - sx, ty - sy). With a flip or
     * 180-degree turn the source corner is mirrored first, since the whole image is transformed:
     * width 100, sx 10, mx 20 flipped gives sx 70. The clip stays set afterwards.
     */
    public static final void drawImagePart(Image image, int sx, int sy, int mx,
                                           int my, int tx, int ty, int transform) {
        if (transform == DirectGraphics.FLIP_HORIZONTAL) {
            sx = image.getWidth() - sx - mx;
        } else if (transform == DirectGraphics.FLIP_VERTICAL) {
            sy = image.getHeight() - sy - my;
        } else if (transform == DirectGraphics.ROTATE_180) {
            sx = image.getWidth() - sx - mx;
            sy = image.getHeight() - sy - my;
        }
        g.setClip(tx, ty, mx, my);
        if (transform != 0) {
            dg.drawImage(image, tx - sx, ty - sy, 20, transform);
            return;
        }
        g.drawImage(image, tx - sx, ty - sy, 20);
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. A missing byte throws EOFException.
     */
    private static short readShort(DataInputStream dataInputStream) throws IOException {
        final int b1 = dataInputStream.read();
        final int b2 = dataInputStream.read();
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        return (short) ((b2 << 8) + (b1 << 0));
    }

    /**
     * Little-endian like readShort: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private static int readInt(DataInputStream dataInputStream) throws IOException {
        final int b1 = dataInputStream.read();
        final int b2 = dataInputStream.read();
        final int b3 = dataInputStream.read();
        final int b4 = dataInputStream.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0);
    }

    /**
     * One UTF-16 code unit, low byte first, as the text resource stores it.
     */
    private static char readChar(DataInputStream dataInputStream) throws IOException {
        final int b1 = dataInputStream.read();
        final int b2 = dataInputStream.read();
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        return (char) ((b2 << 8) + (b1 << 0));
    }

    private static void setTextMetrics(int height, int mode) {
        // Three pixels of spacing are added under each font line.
        lineHeight = height + 3;
        wrapMode = mode;
    }

    /**
     * Used by the character wrap to keep a punctuation mark on the line it follows.
     */
    private static boolean isPunctuation(int c) {
        if (",./?;':!，。/？；：！“”、—".indexOf(c) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the previous text and layout before the next section loads; scrollOffset -1 makes the
     * scrolling style start over.
     */
    private static void clearText() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageStarts = null;
        scrollOffset = -1;
    }

    /**
     * Draws the 1-based page with its first line's top at (left, top). A page covers lines
     * pageStarts[page - 1] up to the next page's first line minus 1, or to lineCount on the last
     * page; lines are 1-based. Style 4 ignores page and scrolls every line.
     */
    private static void drawTextPage(Graphics graphics, int page, int left, int top) {
        int y = top;
        final char[] chars = text;
        int line = pageStarts[page - 1];
        int lastLine = page < pageCount ? pageStarts[page] - 1 : lineCount;
        final Font pageFont = graphics.getFont();
        switch (textAlign) {
            case 3:
                // centered lines
                do {
                    int start = lineStarts[line - 1];
                    int length = lineEnds[line - 1] - start;
                    if (length != 0) {
                        graphics.drawChars(chars, start, length,
                                left + (pageWidth - pageFont.charsWidth(chars, start, length)) / 2, y, 20);
                    }
                    y += lineHeight;
                } while (line++ < lastLine);
                return;
            case 4: {
                // all lines scroll upwards through the box
                int scrollLine = pageStarts[0];
                int bottom = top + pageHeight;
                if (scrollTick < 20) {
                    scrollOffset = pageHeight;
                } else if (scrollOffset >= 0 && scrollOffset <= scrollHeight + pageHeight) {
                    if (scrollTick % 2 == 0) {
                        scrollOffset++;
                    }
                } else {
                    scrollOffset = pageHeight;
                    scrollTick = 0;
                }
                scrollTick++;
                int lineY = bottom - scrollOffset;
                graphics.setClip(left, top, pageWidth, pageHeight);
                do {
                    int start = lineStarts[scrollLine - 1];
                    int length = lineEnds[scrollLine - 1] - start;
                    if (length != 0 && lineY > top - lineHeight && lineY < bottom) {
                        graphics.drawChars(chars, start, length, left, lineY, 20);
                    }
                    lineY += lineHeight;
                } while (scrollLine++ < lineCount);
                return;
            }
            default:
                do {
                    int start = lineStarts[line - 1];
                    int length = lineEnds[line - 1] - start;
                    if (length != 0) {
                        graphics.drawChars(chars, start, length, left, y, 20);
                    }
                    y += lineHeight;
                } while (line++ < lastLine);
                return;
        }
    }

    /**
     * Splits text into lines no wider than boxWidth and pages no taller than boxHeight, recording
     * 1-based line numbers for pages and page numbers for sections. Backslash-n ends a line and
     * backslash-p ends the page and starts a section; neither pair is drawn. The work arrays hold
     * 100 lines and 30 pages.
     */
    private static void layoutText(Font textFont, int align, int boxWidth, int boxHeight) {
        if (text == null) {
            throw new NullPointerException();
        }
        pageWidth = boxWidth;
        pageHeight = boxHeight;
        final char[] chars = text;
        textAlign = align;
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pages = new int[30];
        int[] sections = new int[100];
        int lines = 0;
        int pageTotal = 0;
        int pos = 0;
        int sectionTotal = 0;
        int lineWidth = 0;
        int usedHeight = pageHeight;
        int length = textLength;
        int escaped = 0;
        int newSection = 1;

        if (wrapMode == 0) {
            // wrap at any character
            while (pos < length) {
                starts[lines++] = pos;
                if (usedHeight >= pageHeight) {
                    pages[pageTotal++] = lines;
                    // A page that would hold only a final two-character escape is not counted.
                    if (pos == length - 2 && chars[pos] == '\\') {
                        --pageTotal;
                    }
                    usedHeight = lineHeight - 3;
                    if (newSection != 0) {
                        sections[sectionTotal++] = pageTotal;
                        newSection = 0;
                    }
                }
                // Takes a character only while the width including it stays under pageWidth; the
                // width of the next character is added before the test.
                for (int rowWidth = textFont.charWidth(chars[pos]); rowWidth < pageWidth && pos < length;
                     rowWidth += textFont.charWidth(chars[pos < length ? pos : length - 1])) {
                    char c = chars[pos++];
                    if (c == '\\') {
                        char next = chars[pos];
                        if (next == escapeCodes[0]) {
                            ++pos;
                            escaped = 1;
                            break;
                        }
                        if (next == escapeCodes[1]) {
                            ++pos;
                            escaped = 1;
                            usedHeight = pageHeight;
                            newSection = 1;
                            break;
                        }
                    }
                }
                // A line ended by an escape stops two characters early so the backslash and its
                // code are not drawn.
                ends[lines - 1] = escaped != 0 ? pos - 2 : pos;
                // A punctuation mark right after a full line is pulled onto that line, even past
                // the width, so no line starts with one.
                if (pos < length && isPunctuation(chars[pos])) {
                    ++pos;
                    ends[lines - 1] = pos;
                }
                escaped = 0;
                usedHeight += lineHeight;
            }
        } else {
            // wrap at spaces
            int lineStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            while (pos < length) {
                starts[lines++] = lineStart;
                if (usedHeight >= pageHeight) {
                    pages[pageTotal++] = lines;
                    usedHeight = lineHeight - 3;
                    if (newSection != 0) {
                        sections[sectionTotal++] = pageTotal;
                        newSection = 0;
                    }
                }
                while (pos < length) {
                    char c = chars[pos++];
                    if (c == '\\') {
                        char next = chars[pos];
                        if (next == escapeCodes[0]) {
                            ++pos;
                            escaped = 1;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (next == escapeCodes[1]) {
                            ++pos;
                            usedHeight = pageHeight;
                            escaped = 1;
                            newSection = 1;
                            lineStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= length) {
                        if (lineWidth + wordWidth > pageWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            --pos;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        lineStart = pos;
                        lineEnd = pos - 1;
                    }
                    wordWidth += textFont.charWidth(chars[pos < length ? pos : length - 1]);
                }
                if (pos >= length && escaped == 0) {
                    lineEnd = length;
                }
                escaped = 0;
                ends[lines - 1] = lineEnd;
                usedHeight += lineHeight;
            }
        }
        // The work arrays are trimmed to the counts found and replace the previous layout.
        lineStarts = new int[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        lineEnds = new int[lines];
        System.arraycopy(ends, 0, lineEnds, 0, lines);
        pageStarts = new int[pageTotal];
        System.arraycopy(pages, 0, pageStarts, 0, pageTotal);
        sectionStarts = new int[sectionTotal];
        System.arraycopy(sections, 0, sectionStarts, 0, sectionTotal);
        lineCount = lines;
        pageCount = pageTotal;
        // Used by the scrolling style to know when all lines have passed.
        scrollHeight = lineHeight * lines + 10;
    }

    /**
     * Reads one section of a UTF-16 resource, low byte first. The section is the text between the
     * first and second "</TAG>" whose name equals sectionTags[section], with suffix appended for
     * section 5. Line breaks are dropped, and at most 1024 characters are kept.
     */
    private static void loadText(String path, int section, String suffix) {
        try {
            final DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(path));
            int n = sectionTags[section].length;
            char[] prefix;
            if (section == 5) {
                final int baseLength = n;
                prefix = new char[n += suffix.length()];
                System.arraycopy(sectionTags[section], 0, prefix, 0, baseLength);
                char[] extra = suffix.toCharArray();
                System.arraycopy(extra, 0, prefix, baseLength, extra.length);
            } else {
                prefix = new char[n];
                System.arraycopy(sectionTags[section], 0, prefix, 0, n);
            }

            char[] tagName = new char[30];
            char[] sectionText = new char[1024];
            int nameLength = 0;
            int count = 0;
            int inSection = 0;
            int sectionDone = 0;
            int started = 0;

            // skip the byte order mark
            readChar(dis);
            try {
                while (true) {
                    char c = readChar(dis);
                    // Line breaks are skipped before any other test, so the resource's own line
                    // breaks never reach the text.
                    if (c != '\n' && c != '\r') {
                        // The '<' itself is never stored; after it, only a '/' starts reading a
                        // tag name.
                        if (c == '<') {
                            if ((c = readChar(dis)) == '/') {
                                // closing-style tag "</NAME>" marks section boundaries
                                do {
                                    tagName[nameLength++] = readChar(dis);
                                } while (tagName[nameLength - 1] != '>');
                                // The name read includes the '>', so its length is reduced by one
                                // before comparing; a full match sets inSection the first time and
                                // sectionDone the second.
                                if (--nameLength == n) {
                                    for (int m = 0; m < nameLength; ++m) {
                                        if (tagName[m] != prefix[m]) {
                                            nameLength = 0;
                                            break;
                                        }
                                    }
                                    if (nameLength != 0) {
                                        if (inSection != 0) {
                                            sectionDone = 1;
                                        } else {
                                            inSection = 1;
                                        }
                                    }
                                }
                                nameLength = 0;
                            }
                        } else if (inSection != 0) {
                            started = 1;
                        }
                        // As soon as the second matching tag has been read the scan stops, so only
                        // the text between the two tags is kept.
                        if (inSection != 0 && started != 0) {
                            if (sectionDone != 0) {
                                break;
                            }
                            sectionText[count++] = c;
                        }
                    }
                }
            } catch (EOFException endOfFile) {
            }
            dis.close();
            text = null;
            textLength = count;
            text = new char[textLength];
            System.arraycopy(sectionText, 0, text, 0, textLength);
            System.gc();
        } catch (IOException exception) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Multiplies by 33 and adds each character: "ab" gives 97 * 33 + 98 = 3299. Overflow wraps
     * silently; only equality of hashes is used.
     */
    private static int hashString(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            n = (n << 5) + n + (s.charAt(i) & 0xFFFF);
        }
        return n;
    }

    /**
     * Allocates a fresh queue of renderCapacity entries. clearRenderQueue only empties the
     * existing one.
     */
    private static void resetRenderQueue() {
        // Fresh array of three ints per entry.
        renderCount = 0;
        renderQueue = new int[renderCapacity * 3];
    }

    /**
     * Draws queued objects in sorted order; after each one, the layer-1 tiles over its area are
     * drawn again so foreground tiles cover it.
     */
    private static void drawRenderQueue(Graphics graphics) {
        for (int i = 0; i < renderCount; ++i) {
            if (renderQueue[i * 3] == 0) {
                // the player with its trailer
                graphics.setClip(0, 0, 128, 128);
                // Trailer placed behind the player: above when moving down, below when moving up,
                // to the right when moving left and to the left when moving right; stopped
                // (direction -1) draws no trailer.
                if (direction == 3) {
                    reddog_trailer.paint(reddog_x, reddog_y - 20, graphics);
                } else if (direction == 2) {
                    reddog_trailer.paint(reddog_x, reddog_y + 16, graphics);
                } else if (direction == 0) {
                    reddog_trailer.paint(reddog_x + 18, reddog_y, graphics);
                } else if (direction == 1) {
                    reddog_trailer.paint(reddog_x - 18, reddog_y, graphics);
                }
                // The broken trail is drawn in the player's slot, after the trailer and before the
                // player.
                if (showBroken) {
                    drawBrokenPath(graphics);
                }
                graphics.setClip(0, 0, 128, 128);
                reddog.paint(reddog_x, reddog_y + 10, graphics);
                graphics.setClip(0, 0, 128, 128);
                // Layer 1 is drawn again over a 36×28 area starting 18 pixels left of the player,
                // covering the player and the side trailers.
                tileMap.draw(graphics, 1, reddog_x - 18, reddog_y, originX + reddog_x - 18, originY + reddog_y,
                        36, 28);
            } else if (renderQueue[i * 3] == 2) {
                // an item
                final int index = renderQueue[i * 3 + 1];
                graphics.setClip(0, 0, 128, 128);
                // Taken items keep their queue entry but draw nothing until placeItem puts them
                // back.
                if (items[index * 5 + 4] == 0) {
                    drawItemAt(items[index * 5 + 0], items[index * 5 + 1], items[index * 5 + 2], graphics);
                    final int x = items[index * 5 + 1];
                    final int y = items[index * 5 + 2];
                    tileMap.draw(graphics, 1, x * 24 - originX, y * 24 - originY, x * 24, y * 24, 24, 24);
                }
            } else if (renderQueue[i * 3] == 1) {
                // a region marker
                final int index = renderQueue[i * 3 + 1];
                graphics.setClip(0, 0, 128, 128);
                drawRegion(index,
                        StageLoader.regions[index * 3 + 0],
                        StageLoader.regions[index * 3 + 1],
                        StageLoader.regions[index * 3 + 2],
                        graphics);
                final int x = StageLoader.regions[index * 3 + 1];
                final int y = StageLoader.regions[index * 3 + 2];
                tileMap.draw(graphics, 1, x * 24 - originX, y * 24 - originY, x * 24, y * 24, 24, 24);
            }
        }
    }

    /**
     * Empties the queue but keeps the array, unlike resetRenderQueue.
     */
    private static void clearRenderQueue() {
        renderCount = 0;
    }

    /**
     * Updates the priority of an existing (type, index) entry or appends a new one, then re-sorts
     * ascending by priority, ties by type. Negative indices never match, so they always append.
     * Example: the player and a region both at priority 94 sort player first, so the region draws
     * over it.
     */
    private static void queueRender(int type, int targetIndex, int priority) {
        boolean isNew = true;
        for (int i = 0; i < renderCount; ++i) {
            if (type == renderQueue[i * 3] && targetIndex == renderQueue[i * 3 + 1]
                    && targetIndex >= 0) {
                renderQueue[i * 3 + 2] = priority;
                isNew = false;
                break;
            }
        }
        if (isNew) {
            if (renderCount == renderCapacity) {
                return;
            }
            renderQueue[renderCount * 3] = type;
            renderQueue[renderCount * 3 + 1] = targetIndex;
            renderQueue[renderCount * 3 + 2] = priority;
            ++renderCount;
        }
        // selection sort by priority, then by type
        for (int i = 0; i < renderCount; ++i) {
            int min = i;
            for (int j = i; j < renderCount; ++j) {
                if (renderQueue[j * 3 + 2] < renderQueue[min * 3 + 2]) {
                    min = j;
                }
                if (renderQueue[j * 3 + 2] == renderQueue[min * 3 + 2] && min != j
                        && renderQueue[j * 3] < renderQueue[min * 3]) {
                    min = j;
                }
            }
            final int swapType = renderQueue[min * 3];
            renderQueue[min * 3] = renderQueue[i * 3];
            renderQueue[i * 3] = swapType;
            final int swapIndex = renderQueue[min * 3 + 1];
            renderQueue[min * 3 + 1] = renderQueue[i * 3 + 1];
            renderQueue[i * 3 + 1] = swapIndex;
            final int swapPriority = renderQueue[min * 3 + 2];
            renderQueue[min * 3 + 2] = renderQueue[i * 3 + 2];
            renderQueue[i * 3 + 2] = swapPriority;
        }
    }

    /**
     * Records the name hash of img[slot] for later lookup.
     */
    private static void setImageHash(int hash, int slot) {
        ids[slot] = hash;
    }

    /**
     * Slot of the image whose name hash matches; throws IndexOutOfBoundsException when none does,
     * which loadSpriteSet's catch turns into returning a SpriteSet without its data.
     */
    private static final int indexOfHash(int hash) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == hash) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Parses /name.sfb, little-endian after 9 skipped bytes: origin x and y (two more shorts
     * ignored), image references as id byte and name-hash int, rectangles of four shorts, frames,
     * then animations. img and ids must be filled first, since part image ids are resolved to img
     * slots here.
     */
    private static SpriteSet loadSpriteSet(String filename) {
        final SpriteSet spriteSet = new SpriteSet();
        try {
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream("/" + filename + ".sfb"));
            dis.skip(9L);

            short baseX = readShort(dis);
            short baseY = readShort(dis);
            readShort(dis);
            readShort(dis);

            short imageCount = readShort(dis);
            final int[][] imageRefs = new int[imageCount][2];
            for (int i = 0; i < imageCount; ++i) {
                imageRefs[i][0] = dis.readByte();
                imageRefs[i][1] = readInt(dis);
            }

            short rectCount = readShort(dis);
            final short[][] rects = new short[rectCount][4];
            for (int i = 0; i < rectCount; ++i) {
                for (int j = 0; j < 4; ++j) {
                    rects[i][j] = readShort(dis);
                }
            }

            short frameCount = readShort(dis);
            final byte[][] frames = new byte[frameCount][];
            final short[][] frameInfo = new short[frameCount][3];
            for (int i = 0; i < frameCount; ++i) {
                final short partCount = readShort(dis);
                final short frameWidth = readShort(dis);
                final short frameHeight = readShort(dis);
                // Six bytes per part: a byte, the img slot of its image, then four shorts
                // truncated to bytes, the second one masked to its low two bits.
                final byte[] parts = new byte[partCount * 6];
                for (int j = 0; j < partCount; ++j) {
                    parts[j * 6 + 0] = dis.readByte();
                    final byte imageId = dis.readByte();
                    // The image id read from the part is matched against the references read
                    // above, and the hash of the match is turned into an img slot.
                    for (int k = 0; k < imageCount; ++k) {
                        if (imageRefs[k][0] == imageId) {
                            parts[j * 6 + 1] = (byte) indexOfHash(imageRefs[k][1]);
                        }
                    }
                    parts[j * 6 + 2] = (byte) readShort(dis);
                    parts[j * 6 + 3] = (byte) (readShort(dis) & 3);
                    parts[j * 6 + 4] = (byte) readShort(dis);
                    parts[j * 6 + 5] = (byte) readShort(dis);
                }
                frames[i] = parts;
                frameInfo[i][0] = partCount;
                frameInfo[i][1] = frameWidth;
                frameInfo[i][2] = frameHeight;
            }

            short animCount = readShort(dis);
            final short[][] anims = new short[animCount][];
            final short[][] animInfo = new short[animCount][2];
            for (int i = 0; i < animCount; ++i) {
                final short stepCount = readShort(dis);
                final short flags = (short) (readShort(dis) & 3);
                // Five shorts per step, with x and y made relative to the origin read at the start
                // of the file.
                final short[] steps = new short[stepCount * 5];
                for (int j = 0; j < stepCount; ++j) {
                    steps[j * 5 + 0] = (short) (readShort(dis) - baseX);
                    steps[j * 5 + 1] = (short) (readShort(dis) - baseY);
                    steps[j * 5 + 2] = readShort(dis);
                    steps[j * 5 + 3] = (short) (readShort(dis) & 3);
                    steps[j * 5 + 4] = readShort(dis);
                }
                anims[i] = steps;
                animInfo[i][0] = stepCount;
                animInfo[i][1] = flags;
            }
            spriteSet.setData(anims, animInfo, frames, frameInfo, rects);
            dis.close();
            System.gc();
            return spriteSet;
        } catch (Exception exception) {
            System.out.println("create sprite error.");
        }
        return spriteSet;
    }

    /**
     * firstStart is true when a level is first entered and resets score and lives. A restart after
     * a timeout keeps them.
     */
    private static void startLevel(boolean firstStart) {
        if (firstStart) {
            score = 0;
            lives = 5;
        }
        // Path limit 5, or 10 for hero 4.
        pathLimit = 5;
        if (selectedHero == 4) {
            pathLimit += 5;
        }
        // The level clock restarts from zero.
        resetTimer();
        startTimer();
        reddog.setSequence(3);
        reddog_trailer.setSequence(3);
        direction = -1;
        // The player stands still at screen centre over the start tile.
        centerOn(StageLoader.startCell[0], StageLoader.startCell[1]);
        updateCellPos();
        // The queue is rebuilt: the player at map y + 10, each region at its row's y + 22, each
        // item at its row's y + 14. Example: on tile row 3 the player's 94 ties with a region's
        // 94, and an item's 86 draws before both.
        clearRenderQueue();
        queueRender(0, 0, reddog_y + 10 + originY);
        boosted = false;
        boostTimer = 0;
        speed = 4;
        // Every region starts idle again.
        regionState = new int[StageLoader.regionCount];
        for (int i = 0; i < StageLoader.regionCount; ++i) {
            regionState[i] = 0;
            queueRender(1, i, StageLoader.regions[i * 3 + 2] * 24 + 22);
        }
        itemCount = StageLoader.itemCount;
        // Items are copied from StageLoader's (type, tileX, tileY) triples, each placed on the map
        // with no countdown.
        items = new int[StageLoader.itemCount * 5];
        for (int i = 0; i < StageLoader.itemCount; ++i) {
            items[i * 5 + 0] = StageLoader.items[i * 3 + 0];
            items[i * 5 + 1] = StageLoader.items[i * 3 + 1];
            items[i * 5 + 2] = StageLoader.items[i * 3 + 2];
            items[i * 5 + 3] = 0;
            items[i * 5 + 4] = 0;
            queueRender(2, i, items[i * 5 + 2] * 24 + 14);
        }
        timeLeft = StageLoader.timeLimit;
        pathLength = 0;
        chainCount = 0;
        chaining = false;
        trailEffect.setSequence(5);
    }

    /**
     * Returns true when it broke the chain: while chaining and the trail's oldest cell no longer
     * holds an uncaptured region, the player stops, linked regions go back to idle, and the trail
     * is shown as broken and cleared.
     */
    private static boolean breakChainIfOffRegion() {
        if (!chaining) {
            return false;
        }
        if (isPathHeadOffRegion()) {
            reddog.setSequence(4 + direction);
            direction = -1;
            trailEffect.setSequence(5);
            for (int i = 0; i < StageLoader.regionCount; ++i) {
                if (regionState[i] == 1) {
                    regionState[i] = 0;
                }
            }
            chaining = false;
            chainCount = 0;
            capturedRegion = -1;
            trailEffect.setSequence(5);
            backupPath();
            showBroken = true;
            clearPath();
            return true;
        }
        return false;
    }

    /**
     * Framed panel: an outer fill, a fill inset 1 pixel in the second colour, and a fill inset 5
     * pixels in the first colour again, leaving a 4-pixel band of the second colour.
     */
    private static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(5873942);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(11402752);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(5873942);
        graphics.fillRect(x + 5, y + 5, w - 10, h - 10);
    }

    /**
     * Loads a section of /word.txt, lays it out with the current font and textStyle in a width ×
     * height box, and resets to page 0 with scrolling restarted.
     */
    private static void showText(int section, int width, int height) {
        clearText();
        loadText("/word.txt", section, null);
        layoutText(font, textStyle, width, height);
        textPage = 0;
        scrollTick = 0;
    }

    /**
     * Clears the time and stops the clock; startTimer follows it to start a fresh count.
     */
    private static void resetTimer() {
        startTime = 0L;
        seconds = 0;
        minutes = 0;
        savedSeconds = 0;
        savedMinutes = 0;
        timerOn = false;
    }

    /**
     * Starts counting from now with no saved time.
     */
    private static void startTimer() {
        startTime = System.currentTimeMillis();
        seconds = 0;
        minutes = 0;
        savedSeconds = 0;
        savedMinutes = 0;
        timerOn = true;
    }

    /**
     * Keeps the time reached so resumeTimer can continue from it.
     */
    private static void stopTimer() {
        savedSeconds = seconds;
        savedMinutes = minutes;
        timerOn = false;
    }

    /**
     * Only restarts the clock; the time at the pause is kept in savedSeconds and savedMinutes.
     */
    private static void resumeTimer() {
        startTime = System.currentTimeMillis();
        timerOn = true;
    }

    /**
     * Whole seconds since startTime plus the saved time, split into minutes and seconds.
     */
    private static void updateTimer() {
        long elapsed = System.currentTimeMillis() - startTime;
        seconds = (int) (elapsed / 1000L);
        minutes = (seconds + savedSeconds) / 60 + savedMinutes;
        seconds = (seconds + savedSeconds) % 60;
    }

    /**
     * Record 1 of the store GTS1, 40 bytes: byte 0 unlockedStage, bytes 1 to 7 one per tip (0
     * pending), and from byte 8 four bytes per stage score as base-100 digits. Without a record it
     * writes one from the current state with zero scores.
     */
    private static void loadrms() {
        try {
            RecordStore store = RecordStore.openRecordStore("GTS1", true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[40];
                store.getRecord(1, data, 0);
                unlockedStage = data[0];
                for (int i = 0; i < 7; i++) {
                    pendingTips[i] = data[i + 1] == 0;
                }
                // currentStage forces tip 0 on again for stage 1 and tip 6 for stage 4.
                if (currentStage == 1) {
                    pendingTips[0] = true;
                }
                if (currentStage == 4) {
                    pendingTips[6] = true;
                }
                for (int i = 0; i < 8; i++) {
                    // Example: bytes 1, 23, 45, 67 give 1234567.
                    highScores[i] = data[i * 4 + 8] * 1000000 + data[i * 4 + 8 + 1] * 10000
                            + data[i * 4 + 8 + 2] * 100 + data[i * 4 + 8 + 3];
                }
                store.closeRecordStore();
                return;
            }
            byte[] data = new byte[40];
            data[0] = (byte) unlockedStage;
            for (int i = 0; i < 7; i++) {
                data[i + 1] = (byte) (pendingTips[i] ? 0 : 1);
            }
            for (int i = 0; i < 8; i++) {
                data[i * 4 + 8] = 0;
                data[i * 4 + 8 + 1] = 0;
                data[i * 4 + 8 + 2] = 0;
                data[i * 4 + 8 + 3] = 0;
            }
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("loadrms error");
        }
    }

    /**
     * Writes the same layout over record 1; when no record exists yet it writes nothing. Example:
     * 1234567 is stored as 1, 23, 45, 67.
     */
    private static void saverms() {
        try {
            RecordStore store = RecordStore.openRecordStore("GTS1", true);
            if (store.getNumRecords() > 0) {
                byte[] data = new byte[40];
                data[0] = (byte) unlockedStage;
                for (int i = 0; i < 7; i++) {
                    data[i + 1] = (byte) (pendingTips[i] ? 0 : 1);
                }
                for (int i = 0; i < 8; i++) {
                    data[i * 4 + 8] = (byte) (highScores[i] / 1000000);
                    data[i * 4 + 8 + 1] = (byte) (highScores[i] / 10000 % 100);
                    data[i * 4 + 8 + 2] = (byte) (highScores[i] / 100 % 100);
                    data[i * 4 + 8 + 3] = (byte) (highScores[i] % 100);
                }
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("saverms error");
        }
    }

    /**
     * CRC-32 table with the reflected polynomial 0xEDB88320: each byte value is shifted right
     * eight times, XOR-ing the polynomial whenever a 1 bit drops out.
     */
    private void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[i] = value;
        }
        crcReady = 1;
    }

    /**
     * Table-driven CRC-32 as used by PNG chunks: start with all bits set, fold in each byte,
     * invert at the end, and return the unsigned 32-bit value in a long.
     */
    private long crc32(byte[] data, int offset, int length) {
        if (crcReady == 0) {
            buildCrcTable();
        }
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    // recolours the car image by patching its PNG palette chunk and CRC
    private void loadPalette(int hero) {
        // img[0] stays null if anything below fails.
        img[0] = null;
        int[][] palettes = new int[8][];
        // Palette entries 2, 3, 6 and 12 are recoloured, with four colours per hero in the same
        // order.
        int[] slots = {2, 3, 6, 12};
        palettes[4] = new int[]{8062992, 11862016, 16711680, 16742710};
        palettes[2] = new int[]{12436, 24006, 34559, 48895};
        palettes[7] = new int[]{10827776, 16216320, 16760320, 16772888};
        palettes[0] = new int[]{12386370, 15146066, 16741788, 16760509};
        palettes[5] = new int[]{3749945, 5394770, 8681876, 11908806};
        palettes[3] = new int[]{2184472, 4887040, 7065352, 13564820};
        palettes[1] = new int[]{5383283, 8071341, 9722351, 12423935};
        palettes[6] = new int[]{5394770, 8092052, 11908806, 15724527};
        try {
            byte[] data = new byte[830];
            // Reads the first 830 bytes of the car image; the offsets below take the palette
            // chunk's type at byte 52, its data from 56 and its CRC at 110.
            InputStream resourceAsStream = getClass().getResourceAsStream("/car_5_40.png");
            for (int i = 0; i < 830; i++) {
                data[i] = (byte) resourceAsStream.read();
            }
            for (int i = 0; i < palettes[hero].length; i++) {
                // Each colour is written into its entry as three bytes; e.g. 48895 for hero 2 in
                // entry 12 writes 0, 190 and 255 at bytes 92 to 94.
                data[56 + slots[i] * 3] = (byte) ((palettes[hero][i] & 0xff0000) >> 16);
                data[56 + slots[i] * 3 + 1] = (byte) ((palettes[hero][i] & 0xff00) >> 8);
                data[56 + slots[i] * 3 + 2] = (byte) (palettes[hero][i] & 0xff);
            }
            // The CRC covers the 58 bytes of chunk type and palette data, bytes 52 to 109, and is
            // stored big-endian right after them.
            byte[] chunk = new byte[58];
            for (int i = 0; i < 58; i++) {
                chunk[i] = data[i + 48 + 4];
            }
            long crc = crc32(chunk, 0, 58);
            System.out.println("crc=" + crc);
            data[110] = (byte) ((crc & ~0xffffffL) >> 24);
            data[111] = (byte) ((crc & 0xff0000L) >> 16);
            data[112] = (byte) ((crc & 0xff00L) >> 8);
            data[113] = (byte) (crc & 0xffL);
            // The patched bytes are decoded as a new image for img[0].
            img[0] = Image.createImage(data, 0, 830);
            resourceAsStream.close();
        } catch (Exception exception) {
            System.out.println("load pal error");
            exception.printStackTrace();
        }
    }

    /**
     * Confirm label at the bottom left (anchor BOTTOM|LEFT); drawBack puts the back label at the
     * bottom right.
     */
    private static void drawOk() {
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        g.drawString("确认", 6, 122, 36);
    }

    private static void drawBack() {
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        g.drawString("返回", 122, 122, 40);
    }

    /**
     * Any other id leaves sound null, after which playSfx does nothing until a valid id is loaded.
     */
    private static void loadSound(int id) {
        sound = null;
        if (id == 0) {
            sound = new Sound(titleTune, 1);
        } else if (id == 1) {
            sound = new Sound(clearTune, 1);
        } else if (id == 2) {
            sound = new Sound(failTune, 1);
        } else if (id == 3) {
            sound = new Sound(itemTune, 1);
        }
        currentSound = id;
    }

    /**
     * Switches to tune id when another is loaded, then plays it only when getState returns 1, the
     * stopped state, so a tune already playing is left alone; loops is passed on to play.
     */
    private static void playSfx(int id, int loops) {
        if (!music) {
            return;
        }
        if (sound == null) {
            return;
        }
        if (currentSound != id) {
            loadSound(id);
        }
        try {
            if (sound.getState() != 1) {
                return;
            }
            sound.play(loops);
        } catch (Exception exception) {
            System.out.println("playing error");
            exception.printStackTrace();
        }
    }

    /**
     * Stops only when getState reports 0, the playing state; with no tone object nothing happens.
     */
    private static void stopSound() {
        try {
            if (sound == null || sound.getState() != 0) {
                return;
            }
            sound.stop();
        } catch (Exception exception) {
            System.out.println("stopping error");
            exception.printStackTrace();
        }
    }
}
