/*
 * Runs a MIDP rhythm game on one canvas. A single thread repeats handleInput, updateTime and
 * updateFrame, then asks for a repaint and waits until paint has drawn the frame, so logic and
 * drawing take turns. screenState picks which draw method runs, which keys are read and whether
 * gameplay updates. setScreen either switches at once or goes through a loading screen that
 * updateTransition finishes later. During play, notes sit at fixed angles on a circle around a
 * central figure, a cursor sweeps the circle as game time grows, and key presses are judged by the
 * angle between cursor and note.
 */
package dance;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runnable drives the game loop, CommandListener receives the OK command of the name-entry text
 * box, and PlayerListener lets the MIDI player register this canvas.
 */
public final class DanceCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Glyph order for the bitmap font. It is read from string-table entry alphabetIndex and passed
     * with the sprite frames to initGlyphs, so it must be loaded before the renderer is set up.
     */
    static String alphabet;
    static String resumeText;
    static String loadingText;
    static String menuText;
    static String topText;
    static String middleText;
    static String backText;
    static String firstLine;
    static String secondLine;
    /**
     * Intro text per level, indexed by level and shown until the player starts. Entries 30 to 39
     * of the string table fill it, one slot for each row of levelConfigs.
     */
    String[] levelTexts = new String[10];

    /**
     * Player events are ignored. The canvas implements the listener only so that loadMusic can
     * register it on each new player.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * One MIDI player is shared by all screens. loadMusic replaces it, and playMusic and stopMusic
     * touch it only when it is non-null and not CLOSED.
     */
    private static Player player;

    private Random random;
    /**
     * Pixel height of one text row. Every popup and list layout below multiplies and adds this
     * value together with margin.
     */
    static int lineHeight;
    /*============================================================================
		OFFLINE RENDERING BUFFER
	============================================================================*/
    Image backBuffer;
    /**
     * Graphics for backBuffer. paint draws each screen into it and then copies the whole image to
     * the display in one drawImage call.
     */
    Graphics bufferGraphics;

    /**
     * Closes and drops any previous player before creating a new one from the resource path plus
     * ".mid", then prefetches it so that a later start has the data ready. Any exception is
     * swallowed. If creation fails, the field stays null and later play and stop calls do nothing.
     */
    private final void loadMusic(String musicPath) {
        try {
            if (player != null) {
                // The listener is removed only while the player is not CLOSED, but close is still
                // called in both cases.
                if (player.getState() != Player.CLOSED) {
                    player.removePlayerListener(this);
                }
                player.close();
                player = null;
            }

            player = Manager.createPlayer(getClass().getResourceAsStream(musicPath + ".mid"), "audio/midi");
            player.prefetch();
            player.addPlayerListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the current player with the given loop count, and only while musicEnabled is set.
     * Callers pass 1000 so that level music keeps repeating. Exceptions from the player are
     * ignored.
     */
    private final void playMusic(int loops) {
        if (musicEnabled) {
            try {
                if (player != null) {
                    if (player.getState() != Player.CLOSED) {
                        player.setLoopCount(loops);
                        player.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public volatile Thread gameThread = null;

    /**
     * run keeps looping while this is true. Once the loop sees false it ends and asks the MIDlet
     * to destroy itself.
     */
    public boolean running;

    //---- Tick time keeper
    public static long gameTime = 0;
    /**
     * Clock offset that updateTime subtracts from System.currentTimeMillis, so elapsedTime counts
     * milliseconds from this base.
     */
    public static long timeBase; // System Time for 0 GameTime;

    /**
     * Holds one of the CANVAS_ constants. paint uses it to choose the drawing, handleInput to
     * choose the key branch, and updateFrame to decide whether updateGameplay runs.
     */
    int screenState = 0;

    /*============================================================================
		SPRITES
	============================================================================*/
    static SpriteFrame[] sprites;

    /**
     * Maps an image path ending in ".png" to a Hashtable that maps Integer frame indices to
     * SpriteFrame rectangles. loadFrameTables fills it.
     */
    public static Hashtable frameTables;

    /**
     * Wall-clock milliseconds since timeBase, as of the last updateTime call. gameTime moves by
     * the change in this value only while time is not frozen.
     */
    static long elapsedTime;

    /**
     * While true, gameTime stops advancing. The cursor, level timer, cooldown and bonus animations
     * stand still, but elapsedTime keeps tracking the clock.
     */
    private boolean timeFrozen = false;
    /**
     * Cache of images keyed by resource path, filled by loadImage. releaseScreen and prepareScreen
     * remove entries so the images can be garbage collected between screens.
     */
    public Hashtable imageCache;

    public Random spawnRandom = new Random();

    /**
     * Default size of a 176x220 screen. createBuffer calls applyLayout, which overwrites these and
     * the other layout fields with 128x128 values.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    static int fullHeight = screenHeight;

    /**
     * Pending key as a single KEY_ value, or 0 when none. keyPressed stores a key only while this
     * is 0, and handleInput clears it each frame. At most one press is handled per frame, and
     * presses arriving before the next frame are dropped.
     */
    private byte keyMask = 0;

    // cos/sin pairs for every degree, scaled by 4096
    public int[] sinTable = {4096, 0, 4095, 71, 4093, 142, 4090, 214, 4086, 285, 4080, 356, 4073, 428, 4065, 499, 4056, 570,
            4045, 640, 4033, 711, 4020, 781, 4006, 851, 3991, 921, 3974, 990, 3956, 1060, 3937, 1129, 3917, 1197, 3895,
            1265, 3872, 1333, 3848, 1400, 3823, 1467, 3797, 1534, 3770, 1600, 3741, 1665, 3712, 1731, 3681, 1795, 3649,
            1859, 3616, 1922, 3582, 1985, 3547, 2047, 3510, 2109, 3473, 2170, 3435, 2230, 3395, 2290, 3355, 2349, 3313,
            2407, 3271, 2465, 3227, 2521, 3183, 2577, 3137, 2632, 3091, 2687, 3043, 2740, 2995, 2793, 2946, 2845, 2896,
            2896, 2845, 2946, 2793, 2995, 2740, 3043, 2687, 3091, 2632, 3137, 2577, 3183, 2521, 3227, 2465, 3271, 2407,
            3313, 2349, 3355, 2290, 3395, 2230, 3435, 2170, 3473, 2109, 3510, 2048, 3547, 1985, 3582, 1922, 3616, 1859,
            3649, 1795, 3681, 1731, 3712, 1665, 3741, 1600, 3770, 1534, 3797, 1467, 3823, 1400, 3848, 1333, 3872, 1265,
            3895, 1197, 3917, 1129, 3937, 1060, 3956, 990, 3974, 921, 3991, 851, 4006, 781, 4020, 711, 4033, 640, 4045,
            570, 4056, 499, 4065, 428, 4073, 356, 4080, 285, 4086, 214, 4090, 142, 4093, 71, 4095, 0, 4095, -71, 4095,
            -142, 4093, -214, 4090, -285, 4086, -356, 4080, -428, 4073, -499, 4065, -570, 4056, -640, 4045, -711, 4033,
            -781, 4020, -851, 4006, -921, 3991, -990, 3974, -1060, 3956, -1129, 3937, -1197, 3917, -1265, 3895, -1333,
            3872, -1400, 3848, -1467, 3823, -1534, 3797, -1600, 3770, -1665, 3741, -1731, 3712, -1795, 3681, -1859,
            3649, -1922, 3616, -1985, 3582, -2047, 3547, -2109, 3510, -2170, 3473, -2230, 3435, -2290, 3395, -2349,
            3355, -2407, 3313, -2465, 3271, -2521, 3227, -2577, 3183, -2632, 3137, -2687, 3091, -2740, 3043, -2793,
            2995, -2845, 2946, -2896, 2896, -2946, 2845, -2995, 2793, -3043, 2740, -3091, 2687, -3137, 2632, -3183,
            2577, -3227, 2521, -3271, 2465, -3313, 2407, -3355, 2349, -3395, 2290, -3435, 2230, -3473, 2170, -3510,
            2109, -3547, 2048, -3582, 1985, -3616, 1922, -3649, 1859, -3681, 1795, -3712, 1731, -3741, 1666, -3770,
            1600, -3797, 1534, -3823, 1467, -3848, 1400, -3872, 1333, -3895, 1265, -3917, 1197, -3937, 1129, -3956,
            1060, -3974, 990, -3991, 921, -4006, 851, -4020, 781, -4033, 711, -4045, 640, -4056, 570, -4065, 499, -4073,
            428, -4080, 356, -4086, 285, -4090, 214, -4093, 142, -4095, 71, -4095, 0, -4095, -71, -4093, -142, -4090,
            -214, -4086, -285, -4080, -356, -4073, -428, -4065, -499, -4056, -570, -4045, -640, -4033, -711, -4020,
            -781, -4006, -851, -3991, -921, -3974, -990, -3956, -1060, -3937, -1128, -3917, -1197, -3895, -1265, -3872,
            -1333, -3848, -1400, -3823, -1467, -3797, -1534, -3770, -1600, -3741, -1665, -3712, -1731, -3681, -1795,
            -3649, -1859, -3616, -1922, -3582, -1985, -3547, -2047, -3510, -2109, -3473, -2170, -3435, -2230, -3395,
            -2290, -3355, -2349, -3313, -2407, -3271, -2465, -3227, -2521, -3183, -2577, -3137, -2632, -3091, -2687,
            -3043, -2740, -2995, -2793, -2946, -2845, -2896, -2896, -2845, -2946, -2793, -2995, -2740, -3043, -2687,
            -3091, -2632, -3137, -2577, -3183, -2521, -3227, -2465, -3271, -2407, -3313, -2349, -3355, -2290, -3395,
            -2230, -3435, -2170, -3473, -2109, -3510, -2048, -3547, -1985, -3582, -1922, -3616, -1859, -3649, -1795,
            -3681, -1731, -3712, -1666, -3741, -1600, -3770, -1534, -3797, -1467, -3823, -1400, -3848, -1333, -3872,
            -1265, -3895, -1197, -3917, -1129, -3937, -1060, -3956, -990, -3974, -921, -3991, -851, -4006, -781, -4020,
            -711, -4033, -640, -4045, -570, -4056, -499, -4065, -428, -4073, -357, -4080, -285, -4086, -214, -4090,
            -142, -4093, -71, -4095, 0, -4095, 71, -4095, 142, -4093, 214, -4090, 285, -4086, 356, -4080, 428, -4073,
            499, -4065, 570, -4056, 640, -4045, 711, -4033, 781, -4020, 851, -4006, 921, -3991, 990, -3974, 1060, -3956,
            1128, -3937, 1197, -3917, 1265, -3895, 1333, -3872, 1400, -3848, 1467, -3823, 1534, -3797, 1600, -3770,
            1665, -3741, 1731, -3712, 1795, -3681, 1859, -3649, 1922, -3616, 1985, -3582, 2047, -3547, 2109, -3510,
            2170, -3473, 2230, -3435, 2290, -3395, 2349, -3355, 2407, -3313, 2465, -3271, 2521, -3227, 2577, -3183,
            2632, -3137, 2687, -3091, 2740, -3043, 2793, -2995, 2845, -2946, 2896, -2896, 2946, -2845, 2995, -2793,
            3043, -2740, 3091, -2687, 3137, -2632, 3183, -2577, 3227, -2521, 3271, -2465, 3313, -2407, 3355, -2349,
            3395, -2290, 3435, -2230, 3473, -2170, 3510, -2109, 3547, -2048, 3582, -1985, 3616, -1922, 3649, -1859,
            3681, -1795, 3712, -1731, 3741, -1666, 3770, -1600, 3797, -1534, 3823, -1467, 3848, -1400, 3872, -1333,
            3895, -1265, 3917, -1197, 3937, -1129, 3956, -1060, 3974, -990, 3991, -921, 4006, -851, 4020, -781, 4033,
            -711, 4045, -640, 4056, -570, 4065, -499, 4073, -428, 4080, -357, 4086, -285, 4090, -214, 4093, -142, 4095,
            -71};
    TextRenderer renderer = new TextRenderer();

    /**
     * Sets up all game data, and the order matters. The string table must load before initGlyphs
     * reads alphabet. Frame tables must load before framesFor looks up the sheet. sprites must
     * exist before the circle uses the figure sprite's height. The note, effect and flyer tables
     * must exist before setScreen can reach code that clears them.
     */
    public final void initGame() {
        loadStrings("/ingame.txt");
        this.random = new Random();
        random.setSeed(System.currentTimeMillis());
        TextRenderer.resources = this;
        this.imageCache = new Hashtable();
        frameTables = new Hashtable();
        loadFrameTables("/gfx.obj");
        sprites = renderer.framesFor("/ingame.png");

        renderer.load();
        renderer.initGlyphs(alphabet, sprites);
        renderer.clipArea.setBounds(0, 0, screenWidth, screenHeight);
        this.spawnRandom.setSeed(System.currentTimeMillis());
        // 720 ints hold an x,y pair for each of 360 degrees. Pair i sits at indices 2i and 2i+1.
        this.angleCoords = new int[720];
        // screen position of every degree on the circle around the figure
        int centerX = screenWidth / 2;
        int centerY = figureY + sprites[18].height / 2;
        int radius = sprites[18].height / 2 - centerOffset;
        // Degree i reads table entry 359 - i, so stored degrees run the opposite way round from
        // the sine table. x uses the cosine, and y negates the sine because screen y grows
        // downward. Example with a radius of 40: i = 0 reads cosine 4095 and sine -71, giving x =
        // centerX + 39 and y = centerY + 0.
        for (int i = 0; i != 360; i++) {
            int angle = 359 - i;
            angleCoords[i * 2] = sinTable[angle * 2] * radius / 4096 + centerX;
            angleCoords[i * 2 + 1] = -sinTable[angle * 2 + 1] * radius / 4096 + centerY;
        }
        // Fixed pools of 10 notes, 5 effects and FLY_LIMIT flyers. When a pool is full, new
        // entries are dropped.
        noteTable = new int[10 * NOTE_WIDTH];
        clearNotes();
        effectTable = new int[5 * EFX_WIDTH];
        clearEffects();
        flyerTable = new int[FLY_LIMIT * FLY_WIDTH];
        clearFlyers();
        // An instant switch to the menu runs prepareScreen, which loads the cover image and builds
        // menuOrder before the first paint.
        setScreen(CANVAS_MENU, true);
    }

    /**
     * Each row holds a sprite frame index for the dancer, an x offset subtracted from stageX, and
     * the milliseconds the frame stays before updatePattern may change it. Rows 0 and 1 are the
     * pair updatePattern alternates between. Rows from 2 up are picked at random.
     */
    int[][] patterns = {{42, 23, 300}, {43, 23, 300}, {38, 13, 600}, {39, 12, 600}, {35, 10, 600}, {44, 32, 600},
            {45, 31, 300}, {36, 23, 600}, {37, 29, 600}, {40, 17, 600}, {41, 18, 600}, {46, 30, 600}, {47, 27, 600},
            {48, 27, 600}, {49, 27, 600}, {50, 27, 600}, {51, 19, 600}, {52, 23, 600}};

    /**
     * Frees a note slot by resetting only field 0. The other fields keep stale values until
     * spawnNote overwrites them.
     */
    final void clearNotes() {
        for (int i = 0; i != 10; i++) {
            noteTable[i * NOTE_WIDTH + 0] = N_NONE;
        }
    }

    // per note: type, judge time, spawn time, state, angle, passed flag, screen x, screen y
    private int[] noteTable;
    /**
     * Note types stored in field 0 of a note record. N_NONE marks a free slot.
     */
    static final int N_NONE = 0;
    static final int N_LT = 1;
    static final int N_DN = 2;
    static final int N_UP = 3;
    static final int N_RT = 4;
    /**
     * Record width in ints. It must match the eight per-note fields, since every index is computed
     * as slot * NOTE_WIDTH + field.
     */
    static final int NOTE_WIDTH = 8;

    final void clearEffects() {
        for (int i = 0; i != 5; i++) {
            effectTable[i * EFX_WIDTH + 0] = EF_NONE;
        }
    }

    // per effect: type, start time, x, y
    private int[] effectTable;

    /**
     * Counts occupied effect slots. updateGameplay needs this count to be zero before it ends a
     * level.
     */
    final int countEffects() {
        int counter = 0;
        for (int i = 0; i != 5; i++) {
            if (effectTable[i * EFX_WIDTH + 0] != EF_NONE) {
                counter++;
            }
        }
        return counter;
    }

    final void clearFlyers() {
        for (int i = 0; i != FLY_LIMIT; i++) {
            flyerTable[i * FLY_WIDTH + 0] = FLY_NONE;
        }
    }

    // per flyer: sprite, start time, x, y, angle, speed, lifetime
    private int[] flyerTable;

    /**
     * Counts live flyers. Like the note and effect counts, it must reach zero before a finished
     * level can end.
     */
    final int countFlyers() {
        int counter = 0;
        for (int i = 0; i != FLY_LIMIT; i++) {
            if (flyerTable[i * FLY_WIDTH + 0] != FLY_NONE) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Free flyer slots use -1, not 0, because field 0 holds a sprite index and 0 is a valid one.
     */
    static final int FLY_NONE = -1;
    static final int FLY_WIDTH = 7;

    final int countNotes() {
        int counter = 0;
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] != N_NONE) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Takes the first free of the 10 slots and returns, so a full table drops the note silently.
     * The angle is reduced with % 359; an incoming 400 becomes 41. Fields 1 and 2 both start at
     * the current gameTime, and the passed flag starts at 0. lastNoteAngle records this angle so
     * trySpawnNote places the next note after it.
     */
    final void spawnNote(int note, int angle) {
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] == N_NONE) {
                int offset = angle % 359;
                noteTable[i * NOTE_WIDTH + 0] = note;
                noteTable[i * NOTE_WIDTH + 3] = NOTE_ACTIVE;
                noteTable[i * NOTE_WIDTH + 1] = (int) gameTime;
                noteTable[i * NOTE_WIDTH + 2] = (int) gameTime;
                noteTable[i * NOTE_WIDTH + 4] = offset;
                noteTable[i * NOTE_WIDTH + 5] = 0;
                lastNoteAngle = offset;
                return;
            }
        }
    }

    /**
     * Stores the effect type, start time and position in the first free of five slots. When all
     * five are busy, the effect is dropped.
     */
    final void addEffect(int effect, int x, int y) {
        for (int j = 0; j != 5; j++) {
            if (effectTable[j * EFX_WIDTH + 0] == EF_NONE) {
                effectTable[j * EFX_WIDTH + 0] = effect;
                effectTable[j * EFX_WIDTH + 1] = (int) gameTime;
                effectTable[j * EFX_WIDTH + 2] = x;
                effectTable[j * EFX_WIDTH + 3] = y;
                return;
            }
        }
    }

    /**
     * Draws each effect hopping along an arc and frees it once effectDuration has passed, so
     * effects expire during painting, not in updateGameplay. Sprites 204, 206 and 205 stand for
     * star, ok and hit.
     */
    final void drawEffects(Graphics g) {
        for (int i = 0; i != 5; i++) {
            if (effectTable[i * EFX_WIDTH + 0] != EF_NONE) {
                int effect = effectTable[i * EFX_WIDTH + 0];

                int startTime = effectTable[i * EFX_WIDTH + 1];
                int x = effectTable[i * EFX_WIDTH + 2];
                int y = effectTable[i * EFX_WIDTH + 3];
                SpriteFrame frame = null;
                if (effect == EF_STAR) {
                    frame = sprites[204];
                }
                if (effect == EF_OK) {
                    frame = sprites[206];
                }
                if (effect == EF_HIT) {
                    frame = sprites[205];
                }
                int passed = ((int) gameTime - startTime);
                if (passed < effectDuration) {
                    // angle runs from 0 to 59 over the effect's life. The horizontal shift is sine
                    // times noteRadius, and the lift is twice that. Example: 500 of 1000 ms gives
                    // angle 30 and sine 2047. With noteRadius 20, the effect moves 9 px sideways
                    // and 19 px up.
                    int angle = 60 * passed / effectDuration;
                    int hopx = (x + (sinTable[Math.abs(angle) * 2 + 1] * noteRadius) / 4096);
                    int hopy = (y - (sinTable[Math.abs(angle) * 2 + 1] * (noteRadius * 2)) / 4096);
                    // Effects left of the screen's centre move left instead of right, so they
                    // spread outward from the circle.
                    if (x < screenWidth / 2) {
                        hopx = (x - (sinTable[Math.abs(angle) * 2 + 1] * noteRadius) / 4096);
                    }

                    renderer.drawClipped(g, renderer.sheet, hopx, hopy - frame.height, frame.x, frame.y, frame.width, frame.height);
                } else {
                    effectTable[i * EFX_WIDTH + 0] = EF_NONE;
                }
            }
        }
    }

    static final int EFX_WIDTH = 4;
    static final int EF_NONE = 0;

    /**
     * The stored start time is set startOffset milliseconds in the past, so the flyer appears
     * already part way along its path. Field 5 holds endRadius, which drawFlyers uses as distance
     * per animDuration. Field 6 holds the lifetime.
     */
    final void addFlyer(int flyType, int sx, int sy, int endAngle, int duration, int endRadius, int startOffset) {
        for (int j = 0; j != FLY_LIMIT; j++) {
            if (flyerTable[j * FLY_WIDTH + 0] == FLY_NONE) {
                flyerTable[j * FLY_WIDTH + 0] = flyType;
                flyerTable[j * FLY_WIDTH + 2] = sx;
                flyerTable[j * FLY_WIDTH + 3] = sy;
                flyerTable[j * FLY_WIDTH + 4] = endAngle;
                flyerTable[j * FLY_WIDTH + 6] = duration;
                flyerTable[j * FLY_WIDTH + 5] = endRadius;
                flyerTable[j * FLY_WIDTH + 1] = ((int) gameTime - startOffset);
                return;
            }
        }
    }

    /**
     * Spawns a burst of flyers at one point, each with random values. With the defaults: count 8
     * to 11, speed 6 to 8, direction 0 to 358 degrees, lifetime 800 to 1199 ms, sprite from the
     * first eleven noteFrames, and a head start below half the lifetime. flyersBase, flyRadBase
     * and flyDurationBase must be at least 2, or the modulo divides by zero.
     */
    final void spawnFlyers(int sx, int sy) {
        int count = flyersBase + Math.abs(spawnRandom.nextInt()) % (flyersBase / 2);
        for (int i = 0; i != count; i++) {
            int radius = flyRadBase + Math.abs(spawnRandom.nextInt()) % (flyRadBase / 2);
            int endAngle = Math.abs(spawnRandom.nextInt()) % 359;
            int duration = flyDurationBase + Math.abs(spawnRandom.nextInt()) % (flyDurationBase / 2);
            int note = Math.abs(spawnRandom.nextInt()) % (noteFrames.length - 1);

            addFlyer(noteFrames[note], sx, sy, endAngle, duration, radius, Math.abs(spawnRandom.nextInt()) % (duration / 2));
        }
    }

    /**
     * Moves each flyer outward from its start point in a straight line. The distance is speed
     * times age divided by animDuration. Example: speed 7 at age 300 ms gives 7 * 300 / 150 = 14
     * px along the stored direction. The sprite is centred on that point. The slot is freed once
     * the age exceeds the lifetime, which happens here during drawing.
     */
    final void drawFlyers(Graphics g) {
        for (int i = 0; i != FLY_LIMIT; i++) {
            if (flyerTable[i * FLY_WIDTH + 0] != FLY_NONE) {
                SpriteFrame frame = sprites[flyerTable[i * FLY_WIDTH + 0]];
                int sx = flyerTable[i * FLY_WIDTH + 2];
                int sy = flyerTable[i * FLY_WIDTH + 3];
                int offset = flyerTable[i * FLY_WIDTH + 4];

                if (gameTime >= flyerTable[i * FLY_WIDTH + 1]) {
                    int flyTimeStamp = Math.abs(((int) gameTime - flyerTable[i * FLY_WIDTH + 1]));
                    int length = (flyerTable[i * FLY_WIDTH + 5] * flyTimeStamp / animDuration);
                    // The cosine moves x and the sine moves y. Since screen y points down,
                    // directions below 180 degrees head downward.
                    int postx = sx + (sinTable[offset * 2] * (length)) / 4096;
                    int posty = sy + (sinTable[offset * 2 + 1] * (length)) / 4096;

                    renderer.drawClipped(g, renderer.sheet, postx + (-frame.width / 2), posty + (-frame.height / 2), frame.x, frame.y, frame.width, frame.height);
                    if (flyTimeStamp > flyerTable[i * FLY_WIDTH + 6])
                        flyerTable[i * FLY_WIDTH + 0] = FLY_NONE;
                }
            }
        }
    }

    /**
     * Menu entries as MENU_ codes in display order. updateMenu replaces this list each time the
     * menu is prepared.
     */
    private int[] menuOrder = {MENU_START, MENU_RECORDS, MENU_HELP, MENU_EXIT};

    /**
     * Puts Continue first only when a non-zero saved level exists, and adds the options entry.
     * item is clamped afterwards so the selection stays in range when the list has shrunk.
     */
    final void updateMenu() {
        int savedLevel = ScoreStore.loadLevel();

        if (savedLevel != 0) {
            menuOrder = new int[]{MENU_CONTINUE, MENU_START, MENU_OPTIONS, MENU_RECORDS, MENU_HELP, MENU_EXIT};
        } else {
            menuOrder = new int[]{MENU_START, MENU_OPTIONS, MENU_RECORDS, MENU_HELP, MENU_EXIT};
        }

        item = renderer.clamp(item, 0, menuOrder.length - 1);
    }

    // NOTE SPRITE
    final SpriteFrame noteSprite(int note, int state) {
        // Sprites 8 to 11 show the active or warn state of types LT, DN, UP and RT. Sprites 0 to 3
        // show ok and hit, and 4 to 7 show failed. An unknown type or state returns null, which
        // drawNotes skips.
        SpriteFrame frame = null;
        if (note == N_LT) {

            if (state == NOTE_ACTIVE) {
                frame = sprites[8];
            }
            if (state == NOTE_WARN) {

                frame = sprites[8];
            }
            if (state == NOTE_OK) {
                frame = sprites[0];
            }
            if (state == NOTE_FAILED) {
                frame = sprites[4];
            }

            if (state == NOTE_HIT) {
                frame = sprites[0];

            }
        }
        if (note == N_DN) {

            if (state == NOTE_ACTIVE) {
                frame = sprites[9];
            }
            if (state == NOTE_WARN) {
                frame = sprites[9];
            }
            if (state == NOTE_OK) {
                frame = sprites[1];
            }
            if (state == NOTE_FAILED) {
                frame = sprites[5];
            }
            if (state == NOTE_HIT) {
                frame = sprites[1];
            }
        }
        if (note == N_UP) {
            if (state == NOTE_ACTIVE) {
                frame = sprites[10];
            }
            if (state == NOTE_WARN) {
                frame = sprites[10];
            }
            if (state == NOTE_OK) {
                frame = sprites[2];
            }
            if (state == NOTE_FAILED) {
                frame = sprites[6];
            }
            if (state == NOTE_HIT) {
                frame = sprites[2];

            }
        }
        if (note == N_RT) {
            if (state == NOTE_ACTIVE) {
                frame = sprites[11];
            }
            if (state == NOTE_WARN) {
                frame = sprites[11];
            }
            if (state == NOTE_OK) {
                frame = sprites[3];
            }
            if (state == NOTE_FAILED) {
                frame = sprites[7];
            }
            if (state == NOTE_HIT) {
                frame = sprites[3];
            }
        }
        return frame;
    }

    /**
     * Note states kept in field 3. spawnNote sets NOTE_ACTIVE. judgeNote moves a note to OK, HIT
     * or FAILED, and then it is removed after missTimeout.
     */
    static final int NOTE_ACTIVE = 1;
    static final int NOTE_OK = 4;
    static final int NOTE_HIT = 2;
    static final int NOTE_FAILED = 3;
    static final int NOTE_WARN = 0;

    /**
     * Draws notes at their circle positions. It also writes each note's centre into fields 6 and
     * 7, which judgeNote reads to place effects and flyers, so a note's position is known only
     * after its first draw.
     */
    final void drawNotes(Graphics g) {
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] != N_NONE) {
                int note = noteTable[i * NOTE_WIDTH + 0];

                SpriteFrame frame = null;
                boolean noteVisible = true;
                frame = noteSprite(note, noteTable[i * NOTE_WIDTH + 3]);
                if (noteTable[i * NOTE_WIDTH + 3] == NOTE_FAILED || noteTable[i * NOTE_WIDTH + 3] == NOTE_OK || noteTable[i * NOTE_WIDTH + 3] == NOTE_HIT) {
                    int delta = (int) gameTime - noteTable[i * NOTE_WIDTH + 1];
                    int abs = Math.abs(delta);
                    // Judged notes blink once more than a third of missTimeout has passed since
                    // judging. With 1000 ms, from 334 ms on the note is hidden whenever the time
                    // since judging modulo 600 is above 300.
                    if (abs > missTimeout / 3) {
                        if (abs % 600 > 300) {
                            noteVisible = false;
                        }
                    }
                }
                int angle = noteTable[i * NOTE_WIDTH + 4];

                if (frame != null && angle >= 0 && angle <= 359) {

                    int x = angleCoords[angle * 2] - (frame.width / 2);
                    int y = angleCoords[angle * 2 + 1] - (frame.height / 2);
                    noteTable[i * NOTE_WIDTH + 6] = angleCoords[angle * 2];
                    noteTable[i * NOTE_WIDTH + 7] = angleCoords[angle * 2 + 1];

                    if (noteVisible == true) {
                        renderer.drawClipped(g, renderer.sheet, x, y, frame.x, frame.y, frame.width, frame.height);
                    }
                }
            }
        }
    }

    /**
     * Returns the distance between two angles going the short way round. Example: 350 and 10 give
     * a raw 340, which is above 180, so the result is 359 - 340 = 19.
     */
    final int angleDiff(int first, int second) {
        int diff = Math.abs(first - second);

        if (diff > 180) {
            diff = 359 - diff;
        }
        return (diff);
    }

    /**
     * Tests whether angle lies on the arc from `from` up to `to`, ends included. When the arc
     * wraps past 359, `to` is raised by 360, and so is any angle below `from`. Example: from 355,
     * to 3, angle 1 becomes 355 to 363 with angle 361, which is inside.
     */
    final boolean angleInRange(int from, int to, int angle) {
        if (to - from < 0) {
            to += 360;
            if (angle < from) {
                angle += 360;
            }
        }
        if (angle - from >= 0 && angle - to <= 0) {
            return (true);
        }
        return (false);
    }

    /**
     * Moves gameTime forward by the wall-clock change since the last call, but only while not
     * frozen. elapsedTime is refreshed either way, so time spent frozen is skipped instead of
     * added back later. Example: after 200 ms frozen and then unfreezing, the next call adds only
     * the milliseconds after unfreezing.
     */
    private final void updateTime() {
        long sysTime = System.currentTimeMillis();
        if (elapsedTime != (sysTime - timeBase)) {
            if (!timeFrozen) {
                long dif = ((sysTime - timeBase) - elapsedTime);
                gameTime += dif;
            }
            elapsedTime = (sysTime - timeBase);
        }
    }

    /**
     * One frame per pass: read input, advance time, update logic, then block until paint has drawn
     * the frame. After running becomes false, the MIDlet is destroyed, and any failure there is
     * ignored.
     */
    public final void run() {
        while (running) {

            handleInput();
            updateTime();
            updateFrame();

            // The flag is set before repaint. If paint runs before this thread reaches wait, it
            // has already cleared the flag, and the while test skips waiting instead of blocking.
            repaintPending = true;
            repaint();

            synchronized (this) {
                try {
                    while (repaintPending == true) {
                        wait();
                    }
                } catch (Throwable t) {
                }
            }
        }

        try {
            Dance.getInstance().destroyApp(false);
        } catch (Exception e) {
        }
    }

    private boolean repaintPending;

    /**
     * paint is synchronized with handleInput, setScreen and commandAction, so screen state cannot
     * change during a draw. Everything is drawn into backBuffer first. Screens that draw nothing
     * on a frame leave the previous buffer contents visible.
     */
    public final synchronized void paint(Graphics g) {
        Graphics gr = this.bufferGraphics;
        screenHeight = fullHeight;
        if (screenState == CANVAS_MENU) {
            drawMainMenu(gr);
        }
        if (screenState == CANVAS_GAME) {
            drawGame(gr);
        }
        if (screenState == CANVAS_HELP) {
            drawMessage(gr);
        }
        if (screenState == CANVAS_CREDITS) {
            drawCredits(gr);
        }
        if (screenState == CANVAS_HIGHSCORES) {
            drawHighScores(gr);
        }
        if (screenState == CANVAS_ENDLEVEL) {
            drawEndScreen(gr);
        }
        if (screenState == CANVAS_ENDGAME) {
            drawResults(gr);

        }
        // The loading panel is drawn only on the first paint after a deferred switch. That paint
        // stamps transitionStart and sets introShown, which lets updateTransition prepare the
        // target screen while the panel stays in the buffer.
        if (screenState == CANVAS_LOADING && !this.introShown) {
            drawLoading(gr);
            updateTime();
            transitionStart = elapsedTime;
            this.introShown = true;

        }
        if (screenState == CANVAS_MAP) {
            drawLevelMap(gr);
        }
        if (screenState == CANVAS_PAUSE) {
            drawPauseMenu(gr);
        }

        gr.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(this.backBuffer, 0, 0, 0);
        // Clears the flag and wakes the loop thread waiting in run. Without this, run would block
        // for good.
        repaintPending = false;
        notifyAll();
    }

    /**
     * Cursor speed in degrees per second of game time. At 35, one lap of the circle takes about
     * 10.3 seconds.
     */
    int rotationSpeed = 35;
    boolean introShown;
    boolean transitionDone;
    /**
     * Wall-clock time, from elapsedTime, when the loading panel was first drawn.
     */
    long transitionStart;
    int transitionTarget;
    int previousState;
    /*============================================================================
		GAME CANVAS
	============================================================================*/
    Image background = null;

    /**
     * Finishes a deferred switch. On the first frame after the panel is drawn, it releases the old
     * screen's resources and loads the new one's, all on the game thread. After 1500 ms of wall
     * time, which passes even while game time is frozen, it enters the target screen. On the map
     * screen it starts the level by itself once idleTimeout of game time has passed.
     */
    private final void updateTransition() {
        if (this.screenState == CANVAS_LOADING && this.introShown == true) {
            if (this.transitionDone == false) {
                transitionDone = true;
                releaseScreen(previousState);
                prepareScreen(transitionTarget);
            }
            updateTime();
            if (elapsedTime - transitionStart > 1500L) {
                this.screenState = transitionTarget;
                this.stateStart = gameTime;
            }
        }
        if (screenState == CANVAS_MAP) {
            if (gameTime - stateStart > idleTimeout) {
                setScreen(CANVAS_GAME, false);
            }
        }
    }

    /**
     * Milliseconds after an accepted key press during which further presses are ignored and the
     * cursor corners pulse.
     */
    int cooldownMs = 300;

    private final void updateFrame() {
        updateTransition();
        if (screenState == CANVAS_GAME) {
            updateGameplay();
        }
    }

    /**
     * Draws a dialog with a best-score line, the score stored at recordList element 1, and two
     * choices, with a box around the current dialogChoice. prepareScreen loads recordList for this
     * screen, and the list needs at least two elements.
     */
    final void drawCredits(Graphics g) {
        int popupHeight = margin * 5 + 4 * lineHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 99);
        int y = (screenHeight - popupHeight) / 2;
        g.fillRect(0, y, screenWidth, popupHeight);
        g.setColor(3, 147, 236);
        g.drawLine(0, y + 1, screenWidth, y + 1);
        g.drawLine(0, y + popupHeight - 1, screenWidth, y + popupHeight - 1);
        int bestScoreWidth = renderer.measureText(bestScoreText);
        int nextWidth = renderer.measureText(nextText);
        int menuWidth = renderer.measureText(menuText);
        int numberWidth = sprites[22].width * 5;
        Integer best = (Integer) recordList.elementAt(1);
        renderer.drawText(g, (screenWidth - bestScoreWidth) / 2, y + margin, sprites, bestScoreText, true);
        drawNumber(g, best.intValue(), (screenWidth - numberWidth) / 2, y + lineHeight + 2 * margin, 5);
        renderer.drawText(g, (screenWidth - nextWidth) / 2, y + lineHeight * 2 + 3 * margin, sprites, nextText, true);
        renderer.drawText(g, (screenWidth - menuWidth) / 2, y + lineHeight * 3 + 4 * margin, sprites, menuText, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (dialogChoice == 0) {
            g.drawRect((screenWidth - nextWidth) / 2 - 2 * margin, y + lineHeight * 2 + 3 * margin - 3, nextWidth + 4 * margin, lineHeight + 2);
            return;
        }
        g.drawRect((screenWidth - menuWidth) / 2 - 2 * margin, y + lineHeight * 3 + 4 * margin - 3, menuWidth + 4 * margin, lineHeight + 2);
    }

    /**
     * Draws five centred rows on a panel: two text lines, a caption, the score padded to five
     * digits, and the back text with a box around it.
     */
    final void drawResults(Graphics g) {
        int popupHeight = margin * 6 + 5 * lineHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = (screenHeight - popupHeight) / 2;
        drawPanel(g, y, popupHeight);
        int firstWidth = renderer.measureText(firstLine);
        int secondWidth = renderer.measureText(secondLine);
        int middleWidth = renderer.measureText(middleText);
        int numberWidth = sprites[22].width * 5;
        int backWidth = renderer.measureText(backText);
        renderer.drawText(g, (screenWidth - firstWidth) / 2, y + margin, sprites, firstLine, true);
        renderer.drawText(g, (screenWidth - secondWidth) / 2, y + lineHeight + margin * 2, sprites, secondLine, true);
        renderer.drawText(g, (screenWidth - middleWidth) / 2, y + lineHeight * 2 + 3 * margin, sprites, middleText, true);
        drawNumber(g, score, (screenWidth - numberWidth) / 2, y + lineHeight * 3 + 4 * margin, 5);
        renderer.drawText(g, (screenWidth - backWidth) / 2, y + lineHeight * 4 + 5 * margin, sprites, backText, true);
        g.setColor(255, 255, 255);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRect((screenWidth - backWidth) / 2 - 2 * margin, y + lineHeight * 4 + 5 * margin - 2, backWidth + 4 * margin, lineHeight + 2);
    }

    /**
     * Draws the level-complete popup: a heading, a caption, the score padded to five digits, and a
     * boxed back option.
     */
    final void drawEndScreen(Graphics g) {
        int popupHeight = margin * 4 + 4 * lineHeight;
        int y = (screenHeight - popupHeight) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(g, y, popupHeight);
        int topWidth = renderer.measureText(topText);
        int middleWidth = renderer.measureText(middleText);
        int backWidth = renderer.measureText(backText);
        int numberWidth = sprites[22].width * 5;
        renderer.drawText(g, (screenWidth - topWidth) / 2, y + margin, sprites, topText, true);
        renderer.drawText(g, (screenWidth - middleWidth) / 2, y + lineHeight + margin, sprites, middleText, true);
        drawNumber(g, score, (screenWidth - numberWidth) / 2, y + lineHeight * 2 + 2 * margin, 5);
        renderer.drawText(g, (screenWidth - backWidth) / 2, y + lineHeight * 3 + 3 * margin, sprites, backText, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRect((screenWidth - backWidth) / 2 - 2 * margin, y + lineHeight * 3 + 3 * margin - 3, backWidth + 4 * margin, lineHeight + 2);
    }

    /**
     * Lists the record table, which stores a name followed by an Integer score in each pair of
     * elements. Each row sits on a band of alternating red lines. The score starts at a fixed x
     * that leaves room for five digit glyphs.
     */
    final void drawHighScores(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(222, 81, 24);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(165, 12, 8);
        g.drawLine(0, 0, screenWidth, 0);
        g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        int titleWidth = renderer.measureText(resultsTitle);
        renderer.drawText(g, (screenWidth - titleWidth) / 2, margin, sprites, resultsTitle, true);
        int listTop = margin * 2 + lineHeight;
        int scoreX = screenWidth - (sprites[152].width * 5 + margin);
        for (int i = 0; i != recordList.size() / 2; i++) {
            Integer value = (Integer) recordList.elementAt(i * 2 + 1);
            String name = (String) recordList.elementAt(i * 2);
            String valueText = value.toString();
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int j = 0; j != lineHeight + 2; j++) {
                g.setColor(165, 12, 8);
                if (j % 2 == 0) {
                    g.setColor(255, 56, 33);
                }
                g.drawLine(0, listTop + i * (lineHeight + margin) - 2 + j, screenWidth, listTop + i * (lineHeight + margin) - 2 + j);
            }
            renderer.drawText(g, margin, listTop + i * (lineHeight + margin), sprites, name, true);
            renderer.drawText(g, scoreX, listTop + i * (lineHeight + margin), sprites, valueText, true);
        }
        int backY = screenHeight - 2 - margin - lineHeight;
        int backWidth = renderer.measureText(backText);
        renderer.drawText(g, (screenWidth - backWidth) / 2, backY, sprites, backText, true);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRect((screenWidth - backWidth) / 2 - 2 * margin, backY - 2, backWidth + 4 * margin, lineHeight + 2);
    }

    /**
     * Fills a dark strip the full width of the screen and tiles border sprite 227 along its top
     * and bottom. The last tile is trimmed so nothing is drawn in the final 2 px. Example: width
     * 128 with a 20 px tile gives 7 tiles, and the last one at x 121 is trimmed to 5 px. Grey
     * vertical lines close the sides.
     */
    final void drawPanel(Graphics g, int y, int panelHeight) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 99);
        g.fillRect(0, y, screenWidth, panelHeight);
        SpriteFrame border = sprites[227];
        int tiles = screenWidth / border.width + 1;
        for (int i = 0; i != tiles; i++) {
            int x = 1 + i * border.width;
            int width = border.width;
            if (width + x > screenWidth - 2) {
                width = screenWidth - 2 - x;
            }
            renderer.drawClipped(g, renderer.sheet, x, y + 1, border.x, border.y, width, border.height);
            renderer.drawClipped(g, renderer.sheet, x, y + panelHeight - border.height - 1, border.x, border.y, width, border.height);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(179, 179, 179);
        g.drawLine(1, y + 1 + border.height / 2, 1, y + panelHeight - 2 - border.height / 2);
        g.drawLine(screenWidth - 2, y + 1 + border.height / 2, screenWidth - 2, y + panelHeight - 2 - border.height / 2);
    }

    /**
     * Wraps the current level's intro text to the screen width minus 10 and centres a panel 10 px
     * taller than the wrapped lines.
     */
    final void drawLevelText(Graphics g) {
        String[] wrap = renderer.wrapText(levelTexts[level], screenWidth - 10);
        int window_height = (wrap.length * lineHeight + 10);
        SpriteFrame mainFrame = new SpriteFrame(0, (screenHeight - window_height) / 2, screenWidth, window_height);
        drawPanel(g, mainFrame.y, mainFrame.height);
        for (int i = 0; i != wrap.length; i++) {
            renderer.drawText(g, mainFrame.x + 5, mainFrame.y + 5 + (i * lineHeight), sprites, wrap[i], true);
        }
    }

    /**
     * Draws layers in a fixed order: background, dancer, central figure, flyers, notes, effects,
     * cursor corners, streak bonus, timer, score, and the intro text until play starts.
     */
    final void drawGame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 0);
        drawStage(g);
        SpriteFrame figure = sprites[18];
        int figureX = (screenWidth - figure.width) / 2;
        renderer.drawClipped(g, renderer.sheet, figureX, figureY, figure.x, figure.y, figure.width, figure.height);
        drawFlyers(g);
        drawNotes(g);
        drawEffects(g);
        // cursor corners pulse while the key cooldown runs
        int spread = 2;
        // During cooldown, angle goes from 0 to 180 over cooldownMs, and the corners move from 2
        // px out to closer in and back. Example: 150 of 300 ms gives angle 90, sine 4095, and
        // spread 2 - 3 = -1.
        if (cooldown) {
            int passed = (int) Math.abs(gameTime - cooldownStart);
            int angle = passed * 180 / cooldownMs;
            spread = 2 - sinTable[angle * 2 + 1] * 4 / 4096;
        }
        SpriteFrame topLeft = sprites[12];
        SpriteFrame topRight = sprites[13];
        SpriteFrame bottomLeft = sprites[14];
        SpriteFrame bottomRight = sprites[15];
        int cursorX = angleCoords[this.figureAngle * 2];
        int cursorY = angleCoords[this.figureAngle * 2 + 1];
        renderer.drawClipped(g, renderer.sheet, cursorX - topLeft.width - spread, cursorY - topLeft.height - spread, topLeft.x, topLeft.y, topLeft.width, topLeft.height);
        renderer.drawClipped(g, renderer.sheet, cursorX + spread, cursorY - topRight.height - spread, topRight.x, topRight.y, topRight.width, topRight.height);
        renderer.drawClipped(g, renderer.sheet, cursorX - bottomLeft.width - spread, cursorY + spread, bottomLeft.x, bottomLeft.y, bottomLeft.width, bottomLeft.height);
        renderer.drawClipped(g, renderer.sheet, cursorX + spread, cursorY + spread, bottomRight.x, bottomRight.y, bottomRight.width, bottomRight.height);
        // A streak bonus blinks every 300 ms. Sprites 224 and 223 show in the first half of
        // bonusDuration, and 225 and 226 in the second. bonusAwarded makes the two flyer bursts
        // fire once, at the halfway point. The bonus clears after bonusDuration.
        if (bonusStart != 0L) {
            long bonusTime = gameTime - bonusStart;
            int centerX = figureX + figure.width / 2;
            int centerY = figureY + figure.height / 2;
            boolean blink = true;
            if (bonusTime % 600L > 300L) {
                blink = false;
            }
            SpriteFrame bonus;
            if (bonusTime < bonusDuration / 2) {
                bonus = blink ? sprites[224] : sprites[223];
            } else {
                bonus = blink ? sprites[225] : sprites[226];
                if (!bonusAwarded) {
                    bonusAwarded = true;
                    spawnFlyers(centerX - bonus.width / 2, centerY);
                    spawnFlyers(centerX + bonus.width / 2, centerY);
                }
            }
            renderer.drawClipped(g, renderer.sheet, centerX - bonus.width / 2, centerY - bonus.height / 2, bonus.x, bonus.y, bonus.width, bonus.height);
            if (bonusTime > bonusDuration) {
                bonusStart = 0L;
                bonusAwarded = false;
            }
        }
        int levelTime = levelConfigs[level][C_TIMELIMIT];
        // The remaining level time is clamped at 0 so the timer never shows negative values.
        // Example: 45000 ms limit with 12345 ms played leaves 32655, shown as 00:32.
        int timeLeft = levelTime - (int) (gameTime - startTime);
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        int minutes = timeLeft / 60000;
        int seconds = (timeLeft - minutes * 60000) / 1000;
        drawNumber(g, minutes, timerX, timerY, 2);
        int colonX = timerX + (sprites[22].width * 2 + 3);
        renderer.drawClipped(g, renderer.sheet, colonX, timerY, sprites[34].x, sprites[34].y, sprites[34].width, sprites[34].height);
        drawNumber(g, seconds, colonX + (sprites[34].width + 2), timerY, 2);
        // The displayed score counts toward the real score by 1 per frame plus 1 per 20 ms of game
        // time, capped at score. Example: 40 ms since the last frame adds 3. A penalty that lowers
        // score pulls the display down at once through the cap.
        if (!timeFrozen) {
            displayedScore++;
        }
        displayedScore += (int) (gameTime - lastScoreTime) / 20;
        lastScoreTime = gameTime;
        if (displayedScore > score) {
            displayedScore = score;
        }
        if (displayedScore < 0) {
            displayedScore = 0;
        }
        drawNumber(g, displayedScore, scoreX, scoreY, 5);
        if (!started) {
            drawLevelText(g);
        }
    }

    /**
     * Clears the screen to black and shows the loading text centred on a panel three rows tall.
     */
    final void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 99);
        int popupHeight = lineHeight * 3;
        int y = (screenHeight - popupHeight) / 2;
        drawPanel(g, y, popupHeight);
        int width = renderer.measureText(loadingText);
        renderer.drawText(g, (screenWidth - width) / 2, y + lineHeight, sprites, loadingText, true);
    }

    /**
     * Draws value with digit sprites 22 to 31, each glyph followed by a 1 px gap. Shorter values
     * are padded on the left with the zero glyph. Example: 42 with 5 digits draws 0, 0, 0, 4, 2. A
     * value with more digits than requested draws all of them.
     */
    private final void drawNumber(Graphics g, int value, int x, int y, int digits) {
        int posX = x;
        byte[] bytes = Integer.toString(value).getBytes();
        int padding = digits - bytes.length;
        SpriteFrame digit = new SpriteFrame();
        if (padding > 0) {
            digit = sprites[22];
            for (int i = 0; i != padding; i++) {
                renderer.drawClipped(g, renderer.sheet, posX, y, digit.x, digit.y, digit.width, digit.height);
                posX += digit.width + 1;
            }
        }
        for (int i = 0; i != bytes.length; i++) {
            switch (bytes[i]) {
                case '0':
                    digit = sprites[22];
                    break;
                case '1':
                    digit = sprites[23];
                    break;
                case '2':
                    digit = sprites[24];
                    break;
                case '3':
                    digit = sprites[25];
                    break;
                case '4':
                    digit = sprites[26];
                    break;
                case '5':
                    digit = sprites[27];
                    break;
                case '6':
                    digit = sprites[28];
                    break;
                case '7':
                    digit = sprites[29];
                    break;
                case '8':
                    digit = sprites[30];
                    break;
                case '9':
                    digit = sprites[31];
                    break;
                default:
                    break;
            }
            renderer.drawClipped(g, renderer.sheet, posX, y, digit.x, digit.y, digit.width, digit.height);
            posX += digit.width + 1;
        }
    }

    /**
     * Draws the menu over the cover image as a window of rows that scrolls so the selected item
     * stays in view. Rows from `first` through `first + visibleRows` are drawn. The selected row
     * gets a solid band and the others a striped one.
     */
    final void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(coverImage, 0, 0, 0);
        int[] rows = new int[menuOrder.length];
        for (int i = 0; i != rows.length; i++) {
            rows[i] = listY + i * (margin + lineHeight);
        }
        // Example with height 128, listY 40 and a line height of 8: listHeight = 128 - 40 - 24 =
        // 64, and visibleRows = 64 / 14 = 4.
        int listHeight = screenHeight - listY - lineHeight * 3;
        int visibleRows = listHeight / (margin + lineHeight);
        int first = 0;
        if (item + 1 > visibleRows) {
            first = item - visibleRows + 1;
        }
        String label = "";
        for (int i = 0; i != menuOrder.length; i++) {
            int row = i - first;
            if (row >= 0 && row <= visibleRows) {
                switch (menuOrder[i]) {
                    case MENU_OPTIONS:
                        label = soundOffText;
                        break;
                    case MENU_RECORDS:
                        label = scoresText;
                        break;
                    case MENU_HELP:
                        label = helpText;
                        break;
                    case MENU_EXIT:
                        label = exitText;
                        break;
                    case MENU_CONTINUE:
                        label = continueText;
                        break;
                    case MENU_CREDITS:
                        label = creditsText;
                        break;
                    case MENU_START:
                        label = playText;
                        break;
                    default:
                        break;
                }
                // The options entry shows the sound-on text while soundOff is false and the
                // sound-off text while it is true.
                if (menuOrder[i] == MENU_OPTIONS && !soundOff) {
                    label = soundOnText;
                }
                int width = renderer.measureText(label);
                int textX = leftMargin + (listWidth - width) / 2;
                int rowY = rows[row];
                boolean selected = false;
                if (item == i) {
                    selected = true;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int j = 0; j != lineHeight + 2; j++) {
                    g.setColor(255, 59, 33);
                    if (j % 2 == 0 && !selected) {
                        g.setColor(164, 14, 12);
                    }
                    g.drawLine(leftMargin, rowY - 2 + j, leftMargin + listWidth, rowY - 2 + j);
                }
                renderer.drawText(g, textX, rowY, sprites, label, true);
            }
        }
    }

    /**
     * Freezes time and shows the pause screen only during a started level, but stops the music on
     * every call. hideNotify calls this when the canvas is hidden.
     */
    final void pauseGame() {
        if (screenState == CANVAS_GAME && started) {
            timeFrozen = true;
            setScreen(CANVAS_PAUSE, true);
        }
        stopMusic();
    }

    /**
     * Restarts the level music when the canvas is shown again while a level or its pause screen is
     * current.
     */
    protected final void showNotify() {
        if (screenState == CANVAS_GAME || screenState == CANVAS_PAUSE) {
            playMusic(1000);
        }
    }

    protected final void hideNotify() {
        pauseGame();
    }

    /*============================================================================
		KEY HANDLING
	============================================================================*/
    private final synchronized void handleInput() {
        // Runs synchronized with paint and setScreen, and reads the single pending key once per
        // frame. The menu, end-game, high-score and help branches clear keyMask right after
        // handling it. When they switch screens instantly, later branches in this same call then
        // see no key.
        if (screenState == CANVAS_MENU) {
            if (keyMask == KEY_UP) {
                item--;

            }
            if (keyMask == KEY_DOWN) {
                item++;

            }
            // Clamping after the up and down moves keeps item a valid index into menuOrder.
            item = renderer.clamp(item, 0, menuOrder.length - 1);
            if (keyMask == KEY_BUT) {

                // A new game resets level, score and the saved progress, then reaches the map
                // through the loading screen.
                if (menuOrder[item] == MENU_START) {
                    level = 0;
                    score = 0;
                    ScoreStore.saveLevel((byte) 0);
                    ScoreStore.saveScore(0);
                    setScreen(CANVAS_MAP, false);
                }
                if (menuOrder[item] == MENU_RECORDS) {
                    setScreen(CANVAS_HIGHSCORES, true);
                }
                if (menuOrder[item] == MENU_OPTIONS) {
                    this.soundOff = !this.soundOff;
                    toggleSound();
                }
                if (menuOrder[item] == MENU_CREDITS) {
                    setScreen(CANVAS_CREDITS, true);
                }
                if (menuOrder[item] == MENU_HELP) {
                    setScreen(CANVAS_HELP, true);
                }
                // Continue restores the saved level and score before the deferred switch to the
                // map.
                if (menuOrder[item] == MENU_CONTINUE) {
                    level = ScoreStore.loadLevel();
                    score = ScoreStore.loadScore();
                    setScreen(CANVAS_MAP, false);
                }
                if (menuOrder[item] == MENU_EXIT) {
                    try {
                        Dance.getInstance().destroyApp(false);
                    } catch (MIDletStateChangeException e) {
                    }
                }
            }
            keyMask = 0;
        }
        if (screenState == CANVAS_ENDGAME) {

            // promptName may replace the display with a name-entry box. The state still moves to
            // the menu, so closing the box returns to the menu.
            if (keyMask == KEY_BUT) {
                this.promptName();
                setScreen(CANVAS_MENU, true);
            }
            keyMask = 0;
        }
        if (screenState == CANVAS_HIGHSCORES) {
            if (keyMask == KEY_BUT) {
                setScreen(CANVAS_MENU, true);
            }
            keyMask = 0;

        }
        if (screenState == CANVAS_HELP) {
            if (keyMask == KEY_UP) {
                scrollOffset--;
            }
            if (keyMask == KEY_DOWN) {
                scrollOffset++;
            }
            // messageLines and visibleLines come from the last drawMessage call, which limits
            // scrolling to the wrapped help text.
            scrollOffset = renderer.clamp(scrollOffset, 0, messageLines - visibleLines);

            if (keyMask == KEY_BUT) {
                setScreen(CANVAS_MENU, true);
            }
            keyMask = 0;
        }
        if (screenState == CANVAS_GAME) {

            // Up, down and left reach checkHits whenever this branch runs, and right only after
            // the level has started.
            if (keyMask == KEY_UP || keyMask == KEY_DOWN ||
                    keyMask == KEY_LEFT || (keyMask == KEY_RIGHT && started)) {
                checkHits(keyMask);
            }
            // Pausing works only after the level has started, and it freezes game time first.
            if ((keyMask == KEY_END || keyMask == KEY_START) && started == true) {
                timeFrozen = true;
                setScreen(CANVAS_PAUSE, true);
                keyMask = 0;
                return;
            }
            if (keyMask == KEY_BUT) {

                // The first fire press unfreezes time and starts the level. resetGame set
                // startTime while time was frozen, so the level timer and cursor start from zero
                // at this point.
                if (started == false) {
                    timeFrozen = false;
                    started = true;

                    return;
                }

            }

        }

        // Any confirm key moves to the next level, saves level and score, and loads the map
        // through the loading screen.
        if (screenState == CANVAS_ENDLEVEL) {
            if (keyMask == KEY_END || keyMask == KEY_START || keyMask == KEY_BUT) {
                level++;
                ScoreStore.saveLevel((byte) level);
                ScoreStore.saveScore(score);
                setScreen(CANVAS_MAP, false);
            }

        }
        if (screenState == CANVAS_PAUSE) {
            if (keyMask == KEY_UP) {
                pauseSelection--;
            }
            if (keyMask == KEY_DOWN) {
                pauseSelection++;
            }

            pauseSelection = renderer.clamp(pauseSelection, 0, 1);

            if (keyMask == KEY_END || keyMask == KEY_START || keyMask == KEY_BUT) {
                // Resuming switches instantly to the game while screenState is still PAUSE.
                // prepareScreen sees that and keeps the level's notes, timer and assets instead of
                // reloading them.
                if (pauseSelection == 0) {
                    timeFrozen = false;
                    setScreen(CANVAS_GAME, true);
                }
                if (pauseSelection == 1) {
                    timeFrozen = false;
                    setScreen(CANVAS_MENU, true);
                    stopMusic();
                }
            }
        }
        if (screenState == CANVAS_CREDITS) {
            if (keyMask == KEY_UP) {
                dialogChoice--;
            }
            if (keyMask == KEY_DOWN) {
                dialogChoice++;
            }
            dialogChoice = renderer.clamp(dialogChoice, 0, 1);

            // Both dialog choices return to the menu. Choice 1 also resets the choice to 0 for the
            // next time.
            if (keyMask == KEY_END || keyMask == KEY_START || keyMask == KEY_BUT) {
                if (dialogChoice == 0)
                    setScreen(CANVAS_MENU, true);
                if (dialogChoice == 1) {
                    dialogChoice = 0;
                    setScreen(CANVAS_MENU, true);
                }
            }
        }
        keyMask = 0;
    }

    /**
     * Static, so the setting is shared across canvas instances. It is checked by playMusic and
     * flipped by toggleSound.
     */
    static boolean musicEnabled = true;

    /**
     * Turning music off stops the player at once. Turning it on starts nothing; playMusic picks it
     * up on the next call.
     */
    private final void toggleSound() {
        musicEnabled = !musicEnabled;
        if (musicEnabled != false)
            return;
        this.stopMusic();
    }

    /*============================================================================
		SCREEN PREPARATION AND STATE
	============================================================================*/
    private final void stopMusic() {
        // Stops the player only when it exists and is not CLOSED. Exceptions are ignored, so
        // callers can stop at any time.
        try {
            if (player != null) {
                if (player.getState() != Player.CLOSED) {
                    player.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads what a target screen needs, and runs either in setScreen or in updateTransition. For a
     * level it drops the cover image, sleeps 300 ms and requests garbage collection before loading
     * the level's background and music. It then resets the cursor and tables and starts the music.
     * That whole step is skipped when returning from pause.
     */
    final void prepareScreen(int s) {
        if (s == CANVAS_MENU) {
            coverImage = loadImage("/cover.png");

        }

        if (s == CANVAS_GAME && screenState != CANVAS_PAUSE) {

            coverImage = null;
            if (imageCache.containsKey("/cover.png")) {
                imageCache.remove("/cover.png");
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            Runtime.getRuntime().gc();
            loadLevelAssets(level);
            previousAngle = 0;
            figureAngle = 0;
            resetGame();
            playMusic(1000);

        }
        if (s == CANVAS_PAUSE) {
            pauseSelection = 0;
        }
        // The map screen also frees the cover and collects garbage before loading the map image
        // into background.
        if (s == CANVAS_MAP) {
            coverImage = null;
            if (imageCache.containsKey("/cover.png")) {
                imageCache.remove("/cover.png");
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            Runtime.getRuntime().gc();
            background = loadImage("/map.png");
        }
        if (s == CANVAS_HIGHSCORES || s == CANVAS_CREDITS) {
            recordList = ScoreStore.loadScores();

        }
        if (s == CANVAS_MENU) {
            updateMenu();
        }
    }

    /**
     * Drops the background reference and the cached level and map images so memory is freed before
     * the next screen loads. Leaving a level screen also stops the music.
     */
    final void releaseScreen(int s) {

        if (s == CANVAS_GAME || s == CANVAS_ENDLEVEL || s == CANVAS_ENDGAME) {
            background = null;
            if (imageCache.containsKey("/back1.png")) {
                imageCache.remove("/back1.png");
            }
            if (imageCache.containsKey("/back2.png")) {
                imageCache.remove("/back2.png");
            }
            if (imageCache.containsKey("/back3.png")) {
                imageCache.remove("/back3.png");
            }
            if (imageCache.containsKey("/back4.png")) {
                imageCache.remove("/back4.png");
            }
            if (imageCache.containsKey("/map.png")) {
                imageCache.remove("/map.png");
            }
            stopMusic();
        }
        if (s == CANVAS_MAP) {
            background = null;
            if (imageCache.containsKey("/map.png")) {
                imageCache.remove("/map.png");
            }
        }
    }

    /**
     * C_STAGE picks one of four background and music pairs. A stage value outside 0 to 3 loads
     * neither.
     */
    final void loadLevelAssets(int l) {
        if (levelConfigs[l][C_STAGE] == 0) {
            background = loadImage("/back1.png");
            loadMusic("/dance2");
        }
        if (levelConfigs[l][C_STAGE] == 1) {
            background = loadImage("/back2.png");
            loadMusic("/dance3");
        }
        if (levelConfigs[l][C_STAGE] == 2) {
            background = loadImage("/back3.png");
            loadMusic("/dance1");
        }
        if (levelConfigs[l][C_STAGE] == 3) {
            background = loadImage("/back4.png");
            loadMusic("/dance4");

        }
    }

    /**
     * An instant switch prepares the target on the calling thread while screenState still holds
     * the old screen, then stamps stateStart. A deferred switch only records the previous and
     * target screens and shows the loading screen. paint and updateTransition do the rest over
     * later frames.
     */
    final synchronized void setScreen(int s, boolean instant) {
        if (instant == true) {
            this.prepareScreen(s);
            updateTime();
            stateStart = gameTime;
            this.screenState = s;
        } else {
            this.previousState = this.screenState;
            this.screenState = CANVAS_LOADING;
            this.introShown = false;
            this.transitionDone = false;
            this.transitionTarget = s;

        }
    }

    int stageX = 88, stageY = 152;

    /**
     * Draws the current dancer frame with its bottom at stageY, shifted left by the row's offset.
     * An out-of-range patternIndex draws nothing.
     */
    final void drawStage(Graphics g) {

        if (patternIndex >= 0 && patternIndex < patterns.length) {
            int frame = patterns[patternIndex][0];
            SpriteFrame walk = sprites[frame];
            int x = stageX - patterns[patternIndex][1];
            int y = (stageY - walk.height);
            renderer.drawClipped(g, renderer.sheet, x, y, walk.x, walk.y, walk.width, walk.height);

        }
    }

    /**
     * Applies the 128x128 layout before creating the back buffer, so the buffer matches the final
     * screen size. It must run before the first paint.
     */
    final void createBuffer() {
        applyLayout();
        this.backBuffer = Image.createImage(screenWidth, fullHeight);
        this.bufferGraphics = backBuffer.getGraphics();

    }

    /**
     * Clears all three tables and sets startTime to the current game time with time frozen and
     * started false. The level clock then waits until the first fire press.
     */
    final void resetGame() {
        clearNotes();
        clearEffects();
        clearFlyers();
        updateTime();
        startTime = gameTime;
        timeFrozen = true;
        started = false;
    }

    /**
     * Draws a marker for every level up to the current one over the map. The current level's
     * marker blinks, hidden for 200 ms out of every 400 ms of game time. Levels past the end of
     * stagePositions are skipped.
     */
    final void drawLevelMap(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 0);
        int x;
        int y;
        SpriteFrame fr = sprites[191];

        for (int i = 0; i != (level + 1); i++) {
            if (i < stagePositions.length) {
                x = (stagePositions[i][0]) - (fr.width / 2);
                y = (stagePositions[i][1]) - (fr.height / 2);
                boolean visible = true;
                if (i == level) {
                    if (gameTime % 400 > 200) {
                        visible = false;
                    }
                }

                if (visible == true) {
                    renderer.drawClipped(g, renderer.sheet, x, y, fr.x, fr.y, fr.width, fr.height);
                }
            }
        }

    }

    /**
     * Map marker centres, one per level. The last entry lies off screen.
     */
    int[][] stagePositions = {{79, 168}, {102, 160}, {124, 149}, {97, 109}, {72, 107}, {47, 99}, {40, 51}, {64, 43}, {84, 32},
            {-100, -100}};

    /**
     * Sprite indices the flyer bursts choose from.
     */
    int[] noteFrames = {207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218};

    /**
     * Draws resume and menu on a five-row panel and outlines whichever one pauseSelection marks.
     */
    final void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 99);
        int popupHeight = lineHeight * 5;
        int y = (screenHeight - popupHeight) / 2;
        drawPanel(g, y, popupHeight);

        int resumeWidth = renderer.measureText(resumeText);
        int menuWidth = renderer.measureText(menuText);

        renderer.drawText(g, (screenWidth - resumeWidth) / 2, y + lineHeight, sprites, resumeText, true);
        renderer.drawText(g, (screenWidth - menuWidth) / 2, y + (lineHeight * 3), sprites, menuText, true);
        int boxY = 0, boxX = 0;
        int boxHeight, boxWidth;
        boxY = y + lineHeight - 3;
        boxX = (screenWidth - resumeWidth) / 2 - 13;
        boxWidth = resumeWidth + 26;
        if (pauseSelection == 1) {
            boxY = y + (lineHeight * 3) - 3;
            boxX = (screenWidth - menuWidth) / 2 - 13;
            boxWidth = menuWidth + 26;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        boxHeight = lineHeight + 6;
        g.drawRect(boxX, boxY, boxWidth, boxHeight - 2);

    }

    boolean started = false;
    private long stateStart = -1;

    /**
     * Opens the name-entry box only when the score beats at least one stored record. commandAction
     * does the actual insert. When no record is beaten, nothing is shown.
     */
    private final void promptName() {
        Vector lst = ScoreStore.loadScores();
        for (int i = 0; i != lst.size() / 2; i++) {
            Integer entry = (Integer) lst.elementAt(i * 2 + 1);
            if (entry.intValue() < this.score) {
                TextBox textbox = new TextBox("Ваше имя?", "", 8, 0);
                Display disp = Display.getDisplay(Dance.getInstance());
                textbox.addCommand(okCommand);

                textbox.setCommandListener(this);
                disp.setCurrent(textbox);
                return;
            }
        }

    }

    private static final Command okCommand = new Command("Ok", Command.OK, 0);

    /**
     * An empty entry is replaced with a fixed placeholder name, and the canvas is shown again. The
     * scores are reloaded and the new pair goes in before the first lower score. The score is
     * inserted first and the name at the same index, which keeps the name-then-score order.
     * Example: [A,900,B,400] with 500 gives [A,900,N,500,B,400].
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {

            String eName = ((TextBox) displayable).getString();

            if ("".equals(eName)) eName = "БЕЗ ИМЕНИ";
            Display.getDisplay(Dance.getInstance()).setCurrent(this);
            Vector lst = ScoreStore.loadScores();
            for (int i = 0; i != lst.size() / 2; i++) {
                Integer entry = (Integer) lst.elementAt(i * 2 + 1);
                if (entry.intValue() < this.score) {
                    lst.insertElementAt(new Integer(this.score), (i * 2));
                    lst.insertElementAt(eName, (i * 2));
                    break;
                }
            }
            ScoreStore.saveScores(lst);

        }

    }

    // Layout for 128x128 screens
    private final void applyLayout() {
        // Replaces every screen-dependent value with 128x128 settings. That covers the dancer
        // pattern table, which shrinks to 10 rows, the figure and circle geometry, the HUD and
        // menu positions, the map markers, and the number of stored records.
        screenWidth = 128;
        screenHeight = 128;
        fullHeight = screenHeight;
        patterns = new int[][]{
                {42, 8, 300},
                {43, 8, 300},
                {38, 6, 600},
                {39, 6, 600},
                {35, 4, 600},
                {44, 14, 600},
                {36, 10, 600},
                {37, 10, 600},
                {40, 7, 600},
                {41, 7, 600},

        };
        figureY = 14;
        centerOffset = 4;
        noteRadius = 8 * 2;
        stageX = (128 / 2 - 1);
        stageY = (128 / 2 + 26);
        scoreX = 13;
        scoreY = 114;
        timerX = 101;
        timerY = 114;
        margin = 6;
        leftMargin = 1;
        listY = 40;
        listWidth = 64;
        stagePositions = new int[][]{
                {57, 108},
                {71, 103},
                {86, 96},
                {68, 71},
                {53, 70},
                {37, 65},
                {32, 34},
                {47, 29},
                {60, 22},
                {-100, -100}

        };
        ScoreStore.entryCount = 6;

    }

    /**
     * Fills all UI text from fixed string-table indices after loading the table. The scores menu
     * entry and the records title share entry 5.
     */
    private final void loadStrings(String path) {
        TextRenderer.loadTable(path);

        alphabet = TextRenderer.getString(alphabetIndex, false);

        resumeText = TextRenderer.getString(7, false);
        menuText = TextRenderer.getString(8, false);

        playText = TextRenderer.getString(2, false);
        soundOffText = TextRenderer.getString(3, false);
        soundOnText = TextRenderer.getString(4, false);
        scoresText = TextRenderer.getString(5, false);
        helpText = TextRenderer.getString(6, false);
        continueText = TextRenderer.getString(11, false);

        resultsTitle = TextRenderer.getString(5, false);
        exitText = TextRenderer.getString(10, false);
        creditsText = TextRenderer.getString(20, false);

        loadingText = TextRenderer.getString(12, false);

        topText = TextRenderer.getString(13, false);
        middleText = TextRenderer.getString(14, false);
        backText = TextRenderer.getString(15, false);

        firstLine = TextRenderer.getString(16, false);
        secondLine = TextRenderer.getString(17, false);

        messageText = TextRenderer.getString(19, false);
        bestScoreText = TextRenderer.getString(21, false);
        nextText = TextRenderer.getString(22, false);

        levelTexts[0] = TextRenderer.getString(30, false);
        levelTexts[1] = TextRenderer.getString(31, false);
        levelTexts[2] = TextRenderer.getString(32, false);
        levelTexts[3] = TextRenderer.getString(33, false);
        levelTexts[4] = TextRenderer.getString(34, false);
        levelTexts[5] = TextRenderer.getString(35, false);
        levelTexts[6] = TextRenderer.getString(36, false);
        levelTexts[7] = TextRenderer.getString(37, false);
        levelTexts[8] = TextRenderer.getString(38, false);
        levelTexts[9] = TextRenderer.getString(39, false);

    }

    String playText;
    String soundOffText;
    String soundOnText;

    /**
     * Index into menuOrder of the selected menu entry.
     */
    private int item = 0;
    String scoresText;
    String exitText;
    String helpText;
    String continueText;

    String resultsTitle;
    String creditsText;

    String bestScoreText;
    String nextText;
    int dialogChoice = 0;

    /**
     * The help text, with its wrapped line count and visible row count as set by drawMessage.
     * handleInput clamps scrollOffset with these.
     */
    String messageText = null;
    int messageLines = 0;
    int visibleLines = 0;
    int scrollOffset = 0; // VERTICAL

    final void drawMessage(Graphics g) {
        // Draws a panel three fifths of the screen height, centred, with the wrapped help text
        // starting scrollOffset lines down. Example at 128 px with a line height of 8: the panel
        // is 76 px tall at y 26 and shows (76 - 16) / 8 = 7 lines.
        SpriteFrame mainFrame = new SpriteFrame(0, (screenHeight - (3 * screenHeight / 5)) / 2, screenWidth, 3 * screenHeight / 5);
        drawPanel(g, mainFrame.y, mainFrame.height);
        int i = 0;
        String[] wrap = renderer.wrapText(messageText, mainFrame.width - 16);
        int max = ((mainFrame.height - 16) / lineHeight);
        this.messageLines = wrap.length;
        this.visibleLines = max;
        for (i = 0; i != max; i++) {
            int j = i + scrollOffset;
            if (j <= wrap.length - 1) {
                renderer.drawText(g, mainFrame.x + 8, mainFrame.y + 8 + (i * lineHeight), sprites, wrap[j], true);
            }
        }

    }

    /**
     * score is the real value. displayedScore counts up toward it on screen, with lastScoreTime as
     * the game time of its last step.
     */
    int score = 0;
    int displayedScore = 0;
    long lastScoreTime = 0;
    long startTime = 0;

    /**
     * Consecutive perfect hits. The third one grants STREAK_BONUS and starts the bonus animation
     * at bonusStart.
     */
    int streak = 0;
    long bonusStart = 0;
    boolean bonusAwarded = false;
    static final int STREAK_BONUS = 500;

    int hitsInRow = 0;

    /**
     * Row of patterns currently drawn, and the game time at which it was picked.
     */
    int patternIndex = 0;
    long lastPatternChange = 0;

    /**
     * Set when a key press is accepted in checkHits. updateGameplay clears it once more than
     * cooldownMs has passed.
     */
    boolean cooldown = false;
    long cooldownStart = 0;
    int figureAngle = 0;
    int previousAngle = 0;
    long lastSpawnTime = 0;
    // Screen positions of the circle, per degree
    int[] angleCoords = null;
    int level = 0;
    /**
     * One row per level, indexed by level. The four type flags enable note types, COUNT caps how
     * many notes are on the circle at once, SPACING sets the minimum and random extra degrees
     * between notes, and TIME is the level length in milliseconds.
     */
    int[][] levelConfigs = new int[][]{
            // LT DN UP RT COUNT SPACING UNUSED TIME STAGE
            {1, 0, 0, 1, 3, 50, 0, 30000, 0},
            {1, 0, 0, 1, 4, 50, 0, 45000, 0},
            {1, 1, 0, 1, 4, 40, 0, 45000, 0},
            {1, 1, 1, 1, 4, 50, 0, 45000, 1},
            {1, 1, 1, 1, 4, 40, 0, 60000, 1},
            {1, 1, 1, 1, 4, 50, 0, 60000, 1},
            {1, 1, 1, 1, 4, 40, 0, 60000, 2},
            {1, 1, 1, 1, 4, 50, 0, 60000, 2},
            {1, 1, 1, 1, 4, 40, 0, 60000, 2},
            {1, 1, 1, 1, 4, 50, 0, 60000, 3},

    };

    /**
     * Angle of the last spawned note. trySpawnNote measures the next spacing from it.
     */
    int lastNoteAngle = 0;
    private boolean soundOff = false;

    /**
     * Per-frame level logic. The cursor angle comes from level time. Example: 12000 ms at 35
     * degrees per second gives 420 % 360 = 60. A note the cursor sweeps over between frames is
     * marked as passed. A passed note still active more than turnAngle behind is judged a miss.
     * Judged notes are removed missTimeout after judging.
     */
    final void updateGameplay() {
        previousAngle = figureAngle;
        figureAngle = (int) (gameTime - startTime) * rotationSpeed / 1000 % 360;
        figureAngle = renderer.clamp(figureAngle, 0, 359);
        trySpawnNote();
        // Key cooldown expired?
        if (Math.abs((gameTime - cooldownStart)) > cooldownMs && cooldown == true)
            cooldown = false;
        //Hit detection, 1st step
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] != N_NONE) {
                if (noteTable[i * NOTE_WIDTH + 3] == NOTE_ACTIVE) {
                    if (noteTable[i * NOTE_WIDTH + 5] == 0) {
                        int angle = noteTable[i * NOTE_WIDTH + 4];
                        // Tests the arc swept since the last frame, so a fast cursor or a long
                        // frame cannot skip a note.
                        if (angleInRange(previousAngle, figureAngle, angle) == true) {
                            noteTable[i * NOTE_WIDTH + 5] = 1;
                        }
                    }
                }
                if (noteTable[i * NOTE_WIDTH + 3] == NOTE_ACTIVE) {
                    if (noteTable[i * NOTE_WIDTH + 5] == 1) {
                        int angle = noteTable[i * NOTE_WIDTH + 4];
                        // Example: a note at 100 with the cursor at 116 gives a distance of 16,
                        // above 15, so the note counts as missed.
                        if (angleDiff(figureAngle, angle) > turnAngle) {
                            judgeNote(i, HIT_MISS);

                        }
                    }
                }
            }
        }
        // Remove judged notes
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] != N_NONE) {
                if (noteTable[i * NOTE_WIDTH + 3] == NOTE_OK ||
                        noteTable[i * NOTE_WIDTH + 3] == NOTE_HIT ||
                        noteTable[i * NOTE_WIDTH + 3] == NOTE_FAILED) {
                    int delta = (int) gameTime - noteTable[i * NOTE_WIDTH + 1];
                    int abs = Math.abs(delta);
                    if (abs > missTimeout)
                        noteTable[i * NOTE_WIDTH + 0] = N_NONE;
                }
            }
        }
        updatePattern();
        // Time and level tests
        int levelTime = levelConfigs[level][C_TIMELIMIT];
        int timeLeft = levelTime - (int) (gameTime - startTime);
        if (timeLeft < 0) {
            // The level ends only after time runs out and every note, flyer and effect has
            // finished. The last level clears the saved progress and shows the final results
            // instead of the level-complete popup.
            if (countNotes() == 0 && countFlyers() == 0 && countEffects() == 0) {
                if (level != levelConfigs.length - 1) {

                    setScreen(CANVAS_ENDLEVEL, true);
                    stopMusic();

                } else {
                    ScoreStore.saveLevel((byte) 0);
                    ScoreStore.saveScore(0);
                    setScreen(CANVAS_ENDGAME, true);

                    stopMusic();
                }
            }
        }
    }

    /**
     * Key codes stored in keyMask, one bit each, set by keyPressed and compared for equality in
     * handleInput.
     */
    public static final byte KEY_RIGHT = 8;
    public static final byte KEY_LEFT = 4;
    public static final byte KEY_DOWN = 2;
    public static final byte KEY_UP = 1;
    public static final byte KEY_BUT = 16;
    private static final byte KEY_START = 32;
    private static final byte KEY_END = 64;

    /**
     * Judgement kinds passed to judgeNote. HIT_GOOD is a perfect hit and HIT_OK a near one.
     */
    static final int HIT_MISS = 0;
    static final int HIT_OK = 2;
    static final int HIT_GOOD = 1;

    /**
     * Once the current row's hold time has passed, the dancer mostly alternates between the idle
     * rows 0 and 1. A random roll of 9 out of 0 to 9 picks a row from 2 up instead. Example with
     * 18 rows: the pick falls in 2 to 17. patterns needs at least 3 rows for that modulo.
     */
    final void updatePattern() {
        int limit = 0;
        if (patternIndex >= 0 && patternIndex < patterns.length) {
            limit = patterns[patternIndex][2];
        }
        if (Math.abs(gameTime - lastPatternChange) > limit) {
            int chance = Math.abs(spawnRandom.nextInt()) % 10;
            if (chance > 8) {
                int next = Math.abs(spawnRandom.nextInt()) % (patterns.length - 2) + 2;
                if (next >= 0 && next < patterns.length)
                    patternIndex = next;
            } else {
                if (patternIndex == 0) {
                    patternIndex = 1;
                } else {
                    patternIndex = 0;
                }
            }
            lastPatternChange = gameTime;

        }
    }

    /**
     * A miss costs 50, floored at 0, and resets the streak. A perfect hit adds 100, but every
     * third in a row adds STREAK_BONUS instead and starts the bonus. Example: three perfect hits
     * give 100 + 100 + 500. An ok hit adds 50 and resets the streak. Field 1 is rewritten to the
     * judge time, which drawNotes and updateGameplay use for blinking and removal.
     */
    final void judgeNote(int index, int hit) {
        if (hit == HIT_MISS) {
            noteTable[index * NOTE_WIDTH + 3] = NOTE_FAILED;
            addEffect(EF_STAR, noteTable[index * NOTE_WIDTH + 6], noteTable[index * NOTE_WIDTH + 7]);
            streak = 0;
            hitsInRow = 0;
            score -= 50;
            if (score < 0) {
                score = 0;
            }
        }
        if (hit == HIT_GOOD) {
            noteTable[index * NOTE_WIDTH + 3] = NOTE_HIT;
            addEffect(EF_HIT, noteTable[index * NOTE_WIDTH + 6], noteTable[index * NOTE_WIDTH + 7]);

            spawnFlyers(noteTable[index * NOTE_WIDTH + 6], noteTable[index * NOTE_WIDTH + 7]);

            streak += 1;
            hitsInRow++;
            if (streak == 3) {
                streak = 0;
                bonusStart = gameTime;
                bonusAwarded = false;
                score += STREAK_BONUS;
            } else {
                score += 100;
            }
            if (hitsInRow == comboLimit) {
                hitsInRow = 0;
            }

        }
        if (hit == HIT_OK) {
            noteTable[index * NOTE_WIDTH + 3] = NOTE_OK;
            addEffect(EF_OK, noteTable[index * NOTE_WIDTH + 6], noteTable[index * NOTE_WIDTH + 7]);
            streak = 0;
            hitsInRow = 0;
            score += 50;
        }
        // Any successful hit while the dancer is idle switches to a random row from 2 up and
        // restarts its hold time.
        if (hit == HIT_GOOD || hit == HIT_OK) {
            if (patternIndex == 0 || patternIndex == 1) {
                int next = Math.abs(spawnRandom.nextInt()) % (patterns.length - 2) + 2;
                if (next >= 0 && next < patterns.length)
                    patternIndex = next;
                lastPatternChange = gameTime;
            }
        }
        noteTable[index * NOTE_WIDTH + 1] = (int) gameTime;
    }

    /**
     * Stops spawning in the last 5 seconds so the level can empty before it ends. Otherwise it
     * allows one attempt per NOTE_INTERVAL. lastSpawnTime resets on each attempt, even when COUNT
     * notes are already present, so a freed slot can wait up to another 500 ms.
     */
    final void trySpawnNote() {
        int levelTime = levelConfigs[level][C_TIMELIMIT];
        int timeLeft = levelTime - (int) (gameTime - startTime);
        if (timeLeft < 5000) {
            return;
        }
        int active = countNotes();
        if (Math.abs(gameTime - lastSpawnTime) < NOTE_INTERVAL) {
            return;
        }
        lastSpawnTime = gameTime;
        int[] lev = levelConfigs[level];
        if (lev[C_COUNT] > active) {
            int note = -1;
            // Draws random type indices until one is enabled in the level row. Each row needs at
            // least one type flag set to 1, or this loop does not end.
            do {
                int max = 4;
                int index;

                index = Math.abs(spawnRandom.nextInt()) % max;
                if (lev[C_LT] == 1)
                    if (index == INDEX_LT) note = N_LT;
                if (lev[C_DN] == 1)
                    if (index == INDEX_DN) note = N_DN;
                if (lev[C_UP] == 1)
                    if (index == INDEX_UP) note = N_UP;
                if (lev[C_RT] == 1)
                    if (index == INDEX_RT) note = N_RT;
            } while (note == -1);
            // The next angle is the previous one plus SPACING plus a random part below SPACING.
            // Example: last 100 with spacing 50 gives 150 to 199 before spawnNote reduces it.
            int angle = lastNoteAngle + (lev[C_SPACING]) + Math.abs(spawnRandom.nextInt()) % (lev[C_SPACING]);
            spawnNote(note, angle);
        }
    }

    /**
     * A press within cooldownMs of the last accepted press is ignored, and an accepted press
     * starts a new cooldown. The key must match the note type: down for RT, up for LT, right for
     * UP, left for DN. Every active note within goodAngle is judged in one press. A match within
     * perfectAngle is perfect, one further out is ok, and any wrong key within range is a miss. A
     * distance of exactly goodAngle matches no branch.
     */
    final void checkHits(int direction) {
        if (Math.abs(gameTime - cooldownStart) < cooldownMs && cooldown == true)
            return;
        if (Math.abs(gameTime - cooldownStart) > cooldownMs && cooldown == false) {
            cooldownStart = gameTime;
            cooldown = true;
        }
        for (int i = 0; i != 10; i++) {
            if (noteTable[i * NOTE_WIDTH + 0] != N_NONE) {
                int note = noteTable[i * NOTE_WIDTH + 0];

                int state = noteTable[i * NOTE_WIDTH + 3];
                int angle = noteTable[i * NOTE_WIDTH + 4];
                if (state == NOTE_ACTIVE) {

                    int delta = angleDiff(figureAngle, angle);
                    boolean target = false;

                    if (direction == KEY_DOWN && note == N_RT) target = true;
                    if (direction == KEY_UP && note == N_LT) target = true;
                    if (direction == KEY_RIGHT && note == N_UP) target = true;
                    if (direction == KEY_LEFT && note == N_DN) target = true;

                    if (delta <= perfectAngle && target == true) {
                        judgeNote(i, HIT_GOOD);
                    }
                    if (delta > perfectAngle && delta < goodAngle && target == true) {
                        judgeNote(i, HIT_OK);
                    }
                    if (delta > perfectAngle && delta < goodAngle && target == false) {
                        judgeNote(i, HIT_MISS);
                    }
                    if (delta <= perfectAngle && target == false) {
                        judgeNote(i, HIT_MISS);
                    }

                }

            }
        }
    }

    static final int EF_OK = 1;
    static final int EF_HIT = 2;
    static final int EF_STAR = 3;

    /**
     * Minimum milliseconds of game time between note spawn attempts.
     */
    static final int NOTE_INTERVAL = 500;

    /**
     * missTimeout sets how long judged notes stay on screen. effectDuration is the effect hop
     * length. animDuration is the time unit for flyer speed.
     */
    int missTimeout = 1000;
    int effectDuration = 1000;
    int animDuration = 150;

    int flyersBase = 8;
    int flyRadBase = 6;
    int flyDurationBase = 800;
    int bonusDuration = 2000;
    long idleTimeout = 2000;
    long comboLimit = 7;

    int figureY = 47;

    int centerOffset = 5;
    /**
     * Judging windows in degrees. turnAngle is how far the cursor may pass a note before it counts
     * as missed.
     */
    int goodAngle = 6;
    int perfectAngle = 3;
    int turnAngle = 15;
    int noteRadius = 20;

    int scoreX = 24;
    int scoreY = 186;
    int timerX = 141;
    int timerY = 186;

    int margin = 7;
    int leftMargin = 1;
    int listY = 89;
    int listWidth = 73;
    /**
     * Column indices into levelConfigs rows. Column 6 has no constant, and the INDEX_ values map
     * random draws to note types.
     */
    static final int C_LT = 0;
    static final int C_DN = 1;
    static final int C_UP = 2;
    static final int C_RT = 3;
    static final int C_COUNT = 4;
    static final int C_SPACING = 5;
    static final int C_TIMELIMIT = 7;
    static final int C_STAGE = 8;
    static final int INDEX_LT = 0;
    static final int INDEX_DN = 1;
    static final int INDEX_UP = 2;
    static final int INDEX_RT = 3;

    public static final int FLY_LIMIT = 20;

    /**
     * Screen states kept in screenState. The MENU_ values are separate codes stored in menuOrder.
     */
    static final int CANVAS_MENU = 0;
    static final int CANVAS_GAME = 1;
    private static final int CANVAS_LOADING = 2;
    static final int MENU_CREDITS = 9;
    static final int MENU_CONTINUE = 8;
    static final int MENU_OPTIONS = 3;
    static final int MENU_START = 24;
    static final int MENU_RECORDS = 4;
    static final int MENU_HELP = 5;
    static final int MENU_EXIT = 6;
    static final int CANVAS_PAUSE = 3;
    static final int CANVAS_MAP = 4;
    static final int CANVAS_ENDLEVEL = 5;
    static final int CANVAS_ENDGAME = 6;
    static final int CANVAS_HIGHSCORES = 7;
    static final int CANVAS_HELP = 8;
    static final int CANVAS_CREDITS = 9;
    static int alphabetIndex = 0;

    private int pauseSelection = 0;
    private Vector recordList = null;

    Image coverImage = null;

    /**
     * Returns the cached image for the path, or loads it and caches it. A load failure is logged
     * to System.err.
     */
    final Image loadImage(String name) {
        Image img = (Image) imageCache.get(name);
        if (img == null) {
            try {
                img = Image.createImage(name);
            } catch (IOException e) {
                System.err.println("GetImageFromMgr( name:" + name + ") " + e.toString());
            }
            imageCache.put(name, img);
        }
        return (img);
    }

    /**
     * Builds all game data on the calling thread before the loop thread starts, then resets
     * gameTime and elapsedTime to 0.
     */
    final synchronized void startGame() {
        initGame();
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        gameTime = 0;
        elapsedTime = 0;
    }

    /**
     * Reads the frame-table resource as follows: a header string that is skipped, a table count,
     * and then per table a file name and an entry count. Each entry holds an index, x, y, width
     * and height, read with readSwappedInt. Each table is stored under "/" plus the file name
     * minus its last four characters plus ".png", so "sheet.bmp" becomes "/sheet.png". An
     * IOException is logged and the remaining tables are skipped.
     */
    public final void loadFrameTables(String fname) {
        try {
            frameTables.clear();
            InputStream is = getClass().getResourceAsStream(fname);
            DataInputStream ds = new DataInputStream(is);
            renderer.readString(ds);
            int tables = renderer.readSwappedInt(ds);
            for (int i = 0; i != tables; i++) {
                Hashtable frameTable = new Hashtable();
                String fileName = renderer.readString(ds);
                int entries = renderer.readSwappedInt(ds);
                for (int j = 0; j != entries; j++) {
                    int index = renderer.readSwappedInt(ds);
                    int x = renderer.readSwappedInt(ds);
                    int y = renderer.readSwappedInt(ds);
                    int width = renderer.readSwappedInt(ds);
                    int height = renderer.readSwappedInt(ds);
                    frameTable.put(new Integer(index), new SpriteFrame(x, y, width, height));
                }
                String path = "/" + fileName.substring(0, fileName.length() - 4) + ".png";
                frameTables.put(path, frameTable);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Releases are ignored; input is handled on press only.
     */
    protected final void keyReleased(int keyCode) {
    }

    /**
     * Records a press only when no key is pending. The game action is tried first, and an invalid
     * code logs the error and leaves action 0. Number keys and the listed raw codes then override
     * it, with star and pound mapping to the start and end keys used for pausing.
     */
    protected final void keyPressed(int keyCode) {
        if (keyMask == 0) {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                System.err.println(e.toString());
            }
            if (action == UP) keyMask = KEY_UP;
            else if (action == DOWN) keyMask = KEY_DOWN;
            else if (action == LEFT) keyMask = KEY_LEFT;
            else if (action == RIGHT) keyMask = KEY_RIGHT;
            else if (action == FIRE) keyMask = KEY_BUT;
            if (keyCode == KEY_NUM2) {
                keyMask = KEY_UP;
                return;
            }
            if (keyCode == KEY_NUM8) {
                keyMask = KEY_DOWN;
                return;

            }

            if (keyCode == KEY_NUM4) {
                keyMask = KEY_LEFT;
                return;
            }
            if (keyCode == KEY_NUM6) {
                keyMask = KEY_RIGHT;
                return;
            }
            if (keyCode == KEY_NUM5 || keyCode == -5) {
                keyMask = KEY_BUT;
                return;
            }
            if (keyCode == KEY_STAR || keyCode == -6) {
                keyMask = KEY_START;
                return;
            }
            if (keyCode == KEY_POUND || keyCode == -7) {
                keyMask = KEY_END;
            }
        }
    }
}
