/*
 * Runs one fighting match on a MIDP screen: loadGame reads the tile sheet, level layers, scenery
 * sprites, effect sprites and two fighters from resources, startMatch places the fighters, and
 * then tick advances one frame about every 70 ms while paint draws it. Most state is static, so
 * paint, tick, the fighters and other screens share the same fields, and current points at the
 * instance that loaded last. Key events set bits through keyToCode, and tick passes them to
 * handleInput, which starts moves for playerA and may make playerB react. A round goes through
 * state 1 (countdown bar), 2 (fight), 3 (waiting for both fighters' animations to end) and 4
 * (result), and endMatch runs once a match is decided. unload releases the sprites and clears the
 * loading flag, which the next loadGame waits on.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Progress counter for the loader; loadLevel sets it to 12, and each later loading step
     * reports it and adds one.
     */
    private int loadStep;
    /**
     * Next free slot in comboKeys; -1 means no combo is being recorded, and the 512 key starts
     * recording at 0.
     */
    public int comboIndex = -1;
    /**
     * Keys entered since the combo start key, after left/right mirroring, compared as prefixes
     * against comboSequences.
     */
    public int[] comboKeys = new int[5];
    // key sequences that trigger the moves in comboResults
    public int[][] comboSequences = new int[][]{{2, 256}, {1, 32}};
    /**
     * Entry i is the move started when comboSequences[i] is fully entered; for example the 512
     * key, then 2, then 256 starts move 15.
     */
    public int[] comboResults = new int[]{15, 16};
    /**
     * Returned by tick, so the frame loop learns of dispose on the next frame.
     */
    private boolean disposed = false;
    /**
     * Stays false until tick sees frameCount above 1; tick then clears the menu once.
     */
    public boolean started;
    private boolean timing;
    /**
     * Sum of frame gaps shorter than one second, counted only while timing is on and the game is
     * not paused.
     */
    private long elapsedTotal;
    public long lastFrameTime;
    /**
     * Object used for repaints, menus, score records and screen changes.
     */
    private RandomUtil display;
    /**
     * While true, pressKey and releaseKey ignore keys and tick skips the whole game update but
     * still paces frames.
     */
    private boolean paused;
    /**
     * While true, key presses and releases are ignored; setInputBlocked also clears pressedKeys.
     */
    public static boolean inputBlocked;
    /**
     * Incremented every tick; its lowest bit drives knockout flashing and half-speed fighter
     * updates.
     */
    public static int frameCount;
    public static int offsetX;
    /**
     * Height of the band at the top that holds the HUD; paint draws the world translated below it.
     */
    public static int statusBarHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int hudOffset;
    /**
     * Bits of every key currently held, each bit produced by keyToCode.
     */
    private static int pressedKeys;
    /**
     * Code of the most recent key press only; handleInput acts on this value, not on the full
     * pressedKeys set.
     */
    private static int keyMask;
    /**
     * Start time of the round clock; resume moves it forward by the paused time, so pauses do not
     * count against timeLeft.
     */
    public long elapsedMillis;
    /**
     * Zero while not paused; otherwise the time pause was first called.
     */
    public long pauseStartTime;
    /**
     * Set by loadGame and cleared by unload; loadGame polls it, so a new load waits for the
     * previous unload.
     */
    private static boolean loading;
    /**
     * Read from the static viewWidth when the object is built, so setViewport must run first or
     * both spreads are 0.
     */
    private int xSpread = viewWidth / 4;
    /**
     * Negative quarter of the view height, used to place the first camera height in startMatch.
     */
    private int ySpread = -viewHeight / 4;
    /**
     * Largest number of pixels the camera moves per tick.
     */
    private static int scrollSpeed = 8;
    /**
     * When true, tick pins camTargetY to half the view height each frame.
     */
    private boolean followPlayer = true;
    /**
     * Camera target and camera centre in world pixels; paint subtracts half the view size to get
     * the top-left corner.
     */
    private int camTargetX;
    private int camTargetY;
    private int camX;
    private int camY;
    /**
     * Horizontal centre of the map; the camera returns here at the start of each round.
     */
    private int startX;
    /**
     * Camera clamp bounds, computed in loadLevel from the last layer's wrap width and the view
     * size.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Stage whose tile sheet is in resource slot 17; loadGame skips reloading the sheet when the
     * stage is unchanged.
     */
    private int loadedStage;
    /**
     * viewY of the previous paint; the change since then drives the vertical parallax offset of
     * each layer.
     */
    private int lastDrawY;
    private short layerCount;
    public static TileMap[]layers;
    /**
     * playerA receives the key input; playerB is driven by decideAction, by updateTutorial or by
     * aiReact, depending on the mode.
     */
    public static Fighter playerA;
    public static Fighter playerB;
    /**
     * Scenery sprites from the level file; each is drawn with the layer whose index equals its
     * layer field.
     */
    private Sprite[] units;
    /**
     * Four sprites that show the target keys in gameMode 0; created only in that mode.
     */
    private Sprite[] keyIcons;
    private Sprite hitSpark;
    private Sprite blockSpark;
    private Sprite koEffect;
    /**
     * Used when playerA faces direction 3: it swaps icon animations 1 and 3, 4 and 6, 7 and 9 and
     * keeps 0, 2, 5 and 8, so 4 becomes 6.
     */
    private static final int[] keyRemap = new int[]{0, 3, 2, 1, 6, 5, 4, 9, 8, 7};
    public static int gameMode;
    public static int difficulty;
    public static int roundNumber;
    public static int playerAIndex;
    public static int playerBIndex;
    public static String playerName;
    public static int matchCount;
    public static int score;
    public static boolean countdownDone;
    /**
     * Bit i is set once opponent i has been beaten; pickNextOpponent only draws indices whose bit
     * is clear.
     */
    public static int usedMask;
    public static GameScreen current;
    private short mapId;
    /**
     * Fighter that won the last round, or null after a draw.
     */
    private Fighter winner;
    public static int winnerIndex;
    /**
     * Round number shown during the countdown; it grows only after a round that had a winner.
     */
    private int turn;
    public static int winsA;
    public static int winsB;
    public boolean matchOver;
    /**
     * Round phase shared with paint and the fighters: 1 countdown, 2 fight, 3 waiting for
     * animations, 4 result shown.
     */
    public static int state;
    /**
     * Frame counter decremented by tick while above 0; in gameMode 0 the value -1 means the player
     * is being waited on.
     */
    public int timer;
    /**
     * Index into stageScripts and stageTargets, -1 before the first step of gameMode 0.
     */
    public int stage;
    /**
     * Wrapped help text, built on first use in paint and kept for the rest of the match.
     */
    public String[] helpLines;
    public String[] helpLinesAlt;
    public static int mapWidth;
    public static int margin = 10;
    /**
     * Moves playerA must perform in each step of gameMode 0; completed entries are overwritten
     * with -1, so an instance's scripts are used up once, and the null entry ends the sequence.
     */
    public int[][] stageScripts = new int[][]{{1, 2}, {6}, {5}, {14}, {4}, {3}, {13}, {15}, {16}, {12}, null};
    /**
     * Icon animations shown for each step, indexed like stageScripts; at most four, as there are
     * four keyIcons.
     */
    public int[][] stageTargets = new int[][]{{4, 6}, {1}, {3}, {8}, {7}, {9}, {2}, {0, 4, 7}, {0, 6, 9}, {4}, null};
    public static int statusTextY;
    /**
     * True while either fighter plays animation 9; paint then flashes the screen and skips
     * scenery, and tick halves fighter update speed.
     */
    public static boolean knockOut;
    /**
     * Fills the whole view for a single paint, which clears it again.
     */
    public static boolean flashRed;
    public static String[] messageLines;
    /**
     * Decremented once per paint; lines are drawn only when the count is even, which makes them
     * blink.
     */
    public static int messageTimer;
    public static String titleText;
    public static int titleTimer;
    /**
     * Integer.MIN_VALUE makes the next paint place the title above playerA and store that
     * position.
     */
    public static int titleX;
    /**
     * Asks paint to redraw the gameMode 0 header band; paint clears it after drawing.
     */
    public static boolean needsRedraw;
    /**
     * Starting clock value; tick lowers it by one every 600 ms, so a full count of 99 runs out
     * after 59.4 seconds.
     */
    public static int maxTime = 99;
    public int timeLeft;
    public boolean roundEnding;
    /**
     * Asks paint to redraw the HUD; tick sets it whenever the shown clock value changes.
     */
    public static boolean dirty;
    private boolean blinkToggle;
    /**
     * Reused for the score text each HUD draw and emptied with setLength(0) first.
     */
    public static StringBuffer scoreBuffer = new StringBuffer();
    /**
     * Time taken at the start of the current tick, also used to schedule the wait that ends the
     * frame.
     */
    public static long now;
    /**
     * Moves playerB may start at random in later gameMode 0 steps.
     */
    private static final int[] tutorialAttacks = new int[]{6, 5, 4, 3};
    /**
     * Set when a gameMode 0 step opens with move 13; playerA then plays animation 2 after the
     * first demo ends, before input is unblocked.
     */
    private boolean pendingSpecial;

    /**
     * The third argument is ignored; status text starts five pixels below the HUD band.
     */
    public static final void setViewport(int width, int height, int unused) {
        statusBarHeight = 46;
        viewWidth = width;
        viewHeight = height;
        statusTextY = statusBarHeight + 5;
    }

    /**
     * setViewport must already have run, because the spread fields read the static view size as
     * the object is built.
     */
    public GameScreen(RandomUtil display) {
        this.display = display;
    }

    /**
     * Needs loadGame's fighters, scenery and layers; it resets HUD timers, places both fighters at
     * xSpread either side of the map centre, links each fighter to the other as opponent, and
     * clears round wins.
     */
    public final void startMatch() {
        titleTimer = 0;
        messageTimer = 0;
        roundEnding = false;
        dirty = true;
        state = 0;
        playerA.init();
        playerA.buildHitBoxes();

        // Every scenery sprite goes back to its first animation so a new match starts from the
        // same scene.
        for (int index = this.units.length - 1; index >= 0; --index) {
            this.units[index].init();
            this.units[index].prepare();
            this.units[index].frames[0][3] = 0;
            this.units[index].setAnimation(0, false);
        }

        // With mapWidth 480 and xSpread 60, playerA spawns at 180 and playerB at 300.
        playerA.spawnX = (short) ((mapWidth >> 1) - this.xSpread);
        playerA.prepare();
        playerA.looping = 0;
        playerA.animSpeed = 0;
        playerA.direction = 1;
        this.startX = mapWidth >> 1;
        this.camY = playerA.y + this.ySpread - 20;
        this.camTargetX = this.camX = this.startX;
        playerA.opponent = playerB;
        playerA.startMove(0);
        playerB.init();
        playerB.buildHitBoxes();
        playerB.spawnX = (short) ((mapWidth >> 1) + this.xSpread);
        playerB.prepare();
        playerB.direction = 1;
        playerB.opponent = playerA;
        playerB.startMove(0);
        // gameMode 0 skips the countdown and goes straight to fighting; other modes start an
        // 80-frame countdown drawn by paint.
        if (gameMode == 0) {
            state = 2;
            needsRedraw = true;
        } else {
            state = 1;
            this.timer = 80;
        }

        // The match starts paused with input blocked; loadGame calls resume right after.
        this.paused = true;
        setInputBlocked(true);
        this.turn = 1;
        winsB = 0;
        winsA = 0;
        this.matchOver = false;
    }

    /**
     * Clears held keys and adds the paused time to elapsedMillis; for example after a 3000 ms
     * pause elapsedMillis moves 3000 ms later, so timeLeft continues where it stopped.
     */
    public final void resume() {
        pressedKeys = 0;
        this.paused = false;
        if (this.pauseStartTime > 0L) {
            this.elapsedMillis += System.currentTimeMillis() - this.pauseStartTime;
            this.pauseStartTime = 0L;
        }

        needsRedraw = true;
    }

    /**
     * Only the first call of a pause records its start, so repeated calls keep the earliest time.
     */
    public final void pause() {
        pressedKeys = 0;
        this.paused = true;
        dirty = true;
        if (this.pauseStartTime == 0L) {
            this.pauseStartTime = System.currentTimeMillis();
        }

    }

    /**
     * Also clears held keys, so nothing pressed before the change carries over.
     */
    public static final void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
        pressedKeys = 0;
    }

    /**
     * keyMask keeps only this key's code, while pressedKeys collects every held key.
     */
    public final void pressKey(int keyCode) {
        if (!this.paused && !inputBlocked) {
            keyMask = this.keyToCode(keyCode);
            pressedKeys |= keyMask;
        }
    }

    public final void releaseKey(int keyCode) {
        if (!this.paused && !inputBlocked) {
            int code = this.keyToCode(keyCode);
            pressedKeys &= ~code;
        }
    }

    /**
     * Configured keys from GMIDlet.keyCodes are first rewritten to number key codes, then each
     * number key 48 to 57 (the Canvas KEY_NUM0 to KEY_NUM9 codes) maps to one bit; any other key
     * gives 0. For example the key in keyCodes[9] becomes 52 and then bit 2.
     */
    public final int keyToCode(int keyCode) {
        if (keyCode == GMIDlet.keyCodes[3]) {
            keyCode = 53;
        }

        if (keyCode == GMIDlet.keyCodes[9]) {
            keyCode = 52;
        }

        if (keyCode == GMIDlet.keyCodes[10]) {
            keyCode = 54;
        }

        if (keyCode == GMIDlet.keyCodes[8]) {
            keyCode = 56;
        }

        if (keyCode == GMIDlet.keyCodes[7]) {
            keyCode = 50;
        }

        switch (keyCode) {
            case 48:
                return 512;
            case 49:
                return 64;
            case 50:
                return 4;
            case 51:
                return 128;
            case 52:
                return 2;
            case 53:
                return 16;
            case 54:
                return 1;
            case 55:
                return 256;
            case 56:
                return 8;
            case 57:
                return 32;
            default:
                return 0;
        }
    }

    /**
     * Draws the scenery sprites that belong to one layer; sprites with looping set jump to the
     * opposite bound once they pass minX or maxX.
     */
    private void updateUnitView(int layer, int scrollX, int scrollY) {
        for (int index = 0; index < this.units.length; ++index) {
            Sprite unit;
            if ((unit = this.units[index]).layer == layer) {
                // The clip is reset to the whole view before each sprite is drawn.
                GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
                if (unit.looping != 0) {
                    if (unit.x < unit.minX) {
                        unit.x = unit.maxX;
                    } else if (unit.x > unit.maxX) {
                        unit.x = unit.minX;
                    }
                }

                // scrolling layers draw the unit a second time, one wrap width further
                if (layers[layer].drift != 0) {
                    scrollX = layers[layer].screenOffset;
                    unit.draw(-scrollX + layers[layer].wrapWidth, -scrollY);
                }

                unit.draw(-scrollX, -scrollY);
            }
        }

    }

    /**
     * Draws one frame: background layers and their sprites, fighters, sparks, foreground layers
     * and the knockout effect in world coordinates, then messages, title, countdown, result,
     * header, HUD and soft key image in screen coordinates. Any exception ends the frame quietly.
     * The view's top-left corner is the camera minus half the view, so camX 240 with width 240
     * gives viewX 120.
     */
    public final void paint() {
        int viewX = this.camX - (viewWidth >> 1);
        int viewY = this.camY - (viewHeight >> 1) - hudOffset;

        try {
            Graphics g;
            (g = GMIDlet.graphics).translate(offsetX - GMIDlet.graphics.getTranslateX(), statusBarHeight - GMIDlet.graphics.getTranslateY());
            g.setColor(0);
            // Fills a 16-pixel strip along the bottom of the view before anything else.
            g.fillRect(0, viewHeight - 16, viewWidth, 16);
            int layerOffsetY = 0;
            if (flashRed) {
                flashRed = false;
                g.setColor(16711680);
                g.fillRect(0, 0, viewWidth, viewHeight);
            } else if (knockOut) {
                // The fill colour alternates with frame parity, so the screen flashes between two
                // colours during a knockout.
                int color = (frameCount & 1) == 0 ? 16777215 : 15728640;
                g.setColor(color);
                g.fillRect(0, 0, viewWidth, viewHeight);
            } else {
                // background layers
                for (int layer = 0; layer < this.layerCount; ++layer) {
                    if (!RandomUtil.layerHidden[layer]) {
                        // A layer scrolls by view*10/parallax, so parallax 10 follows the camera,
                        // 20 moves at half speed and 0 stays fixed; viewX 120 with parallax 20
                        // gives layerX 60.
                        layerOffsetY = layers[layer].parallax == 0 ? 0 : (viewY - this.lastDrawY) * 10 / layers[layer].parallax >> 1;
                        if (!layers[layer].foreground) {
                            int layerX = layers[layer].parallax == 0 ? 0 : viewX * 10 / layers[layer].parallax;
                            layers[layer].paint(layerX, viewY - layers[layer].y + layerOffsetY);
                            this.updateUnitView(layer, layerX, viewY);
                        }
                    }
                }
            }

            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            if (playerB != null) {
                playerB.draw(-viewX, -viewY);
            }

            playerA.draw(-viewX, -viewY);
            if (this.hitSpark.animation != -1) {
                this.hitSpark.draw(-viewX, -viewY);
            }

            if (this.blockSpark.animation != -1) {
                this.blockSpark.draw(-viewX, -viewY);
            }

            // Foreground layers are skipped during a knockout so the effect is not covered.
            if (!knockOut) {
                // foreground layers
                for (int layer = 0; layer < this.layerCount; ++layer) {
                    if (!RandomUtil.layerHidden[layer]) {
                        layerOffsetY = layers[layer].parallax == 0 ? 0 : (viewY - this.lastDrawY) * 10 / layers[layer].parallax >> 1;
                        if (layers[layer].foreground) {
                            int layerX = layers[layer].parallax == 0 ? 0 : viewX * 10 / layers[layer].parallax;
                            layers[layer].paint(layerX, viewY - layers[layer].y + layerOffsetY);
                            this.updateUnitView(layer, layerX, viewY);
                        }
                    }
                }
            }

            if (knockOut) {
                this.koEffect.draw(0, 0);
            }

            // Back to the screen origin, so the overlays below may also draw over the HUD band.
            g.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
            g.setClip(0, 0, viewWidth, viewHeight);
            // Counts down even when hidden; lines appear only on even counts and not during a
            // knockout.
            if (messageTimer > 0) {
                --messageTimer;
                int lineY = statusTextY;
                if (!knockOut && (messageTimer & 1) == 0 && messageLines != null) {
                    for (int line = 0; line < messageLines.length; ++line) {
                        GMIDlet.drawText(0, messageLines[line], viewWidth >> 1, lineY, 17);
                        lineY += GMIDlet.fontHeight(0);
                    }
                }
            }

            if (titleTimer > 0) {
                int titleY = viewHeight / 3 + 15;
                --titleTimer;
                // The title is centred on playerA but kept inside the screen; with a half width of
                // 31 and playerA at screen x 10, titleX becomes 31.
                if (titleX == Integer.MIN_VALUE) {
                    titleX = playerA.x - viewX;
                    int halfWidth = (GMIDlet.stringWidth(2, titleText) >> 1) + 1;
                    if (titleX < halfWidth) {
                        titleX = halfWidth;
                    } else if (titleX > viewWidth - halfWidth) {
                        titleX = viewWidth - halfWidth;
                    }
                }

                // Hidden on every third frame, which makes the title blink.
                if (!knockOut && titleTimer % 3 != 0) {
                    GMIDlet.drawText(2, titleText, titleX, titleY, 17);
                }
            }

            // Countdown: from timer 80 to 70 the bar grows from 0 to full width, from 69 to 40 it
            // stays full with the label and round number, from 39 to 30 it shrinks, and below 30
            // the fight starts.
            if (state == 1) {
                int barY = viewHeight - 35 >> 1;
                // Called every countdown frame, so keys pressed during the countdown are dropped.
                setInputBlocked(true);
                int barWidth = -1;
                String label = null;
                if (this.timer >= 70) {
                    int step = this.timer - 70;
                    barWidth = viewWidth - viewWidth * step / 10;
                } else if (this.timer >= 40) {
                    label = RandomUtil.labels[15];
                    barWidth = viewWidth;
                } else if (this.timer >= 30) {
                    int step = this.timer - 30;
                    barWidth = viewWidth * step / 10;
                } else {
                    // The round clock starts when the countdown ends, not when the match loads.
                    this.elapsedMillis = System.currentTimeMillis();
                    this.timeLeft = maxTime;
                    state = 2;
                    countdownDone = true;
                    setInputBlocked(false);
                }

                if (barWidth != -1) {
                    g.setColor(8388608);
                    g.fillRect(0, barY, barWidth, 35);
                    g.setColor(0);
                    g.drawRect(0, barY, barWidth, 35);
                }

                if (label != null) {
                    GMIDlet.drawText(0, label, viewWidth >> 1, barY + 8, 3);
                    // The round number line is hidden on every third frame.
                    if (this.timer % 3 != 0) {
                        GMIDlet.drawText(0, RandomUtil.labels[16] + this.turn, viewWidth >> 1, barY + 35 - 8, 3);
                    }
                }
            }

            if (state == 4) {
                // Picks one text for a playerA win, another for a playerB win, and a third when
                // winner is null.
                int textIndex = this.winner == playerA ? 42 : (this.winner == playerB ? 43 : 44);
                GMIDlet.drawText(0, RandomUtil.texts[textIndex], viewWidth >> 1, statusTextY + (GMIDlet.fontHeight(0) << 1), 17);
            }

            g.translate(0 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY());
            g.setClip(0, 0, viewWidth, viewHeight);
            // The header band in gameMode 0 is drawn only when needsRedraw was set, not every
            // frame.
            if (gameMode == 0 && needsRedraw) {
                needsRedraw = false;
                g.setColor(0);
                g.fillRect(0, 0, viewWidth, statusBarHeight);
                if (this.helpLines == null) {
                    this.helpLines = Menu.wrapText(RandomUtil.labels[12], viewWidth - 10, 3);
                }

                if (this.helpLinesAlt == null) {
                    this.helpLinesAlt = Menu.wrapText(RandomUtil.labels[13], viewWidth - 10, 3);
                }

                String caption = null;
                String[] lines = null;
                // While timer is above 50 the intro help is shown, hidden on multiples of 5 so it
                // blinks; loadGame sets timer to 9999999 for this phase.
                if (this.timer > 50) {
                    if (this.timer % 5 != 0) {
                        lines = this.helpLines;
                    }
                } else {
                    // Once stage reaches the null entry at the end of stageScripts, the closing
                    // help text is shown.
                    if (this.stage >= this.stageScripts.length - 1) {
                        lines = this.helpLinesAlt;
                    } else if (this.timer == -1) {
                        // The step's caption is shown only while the player is being waited on.
                        caption = RandomUtil.labels[2 + this.stage];
                    }

                    int[] targets;
                    if (this.timer <= 0 && (targets = this.stageTargets[this.stage]) != null) {
                        for (int index = 0; index < targets.length; ++index) {
                            int anim = targets[index];
                            // Target icons are mirrored through keyRemap when playerA faces
                            // direction 3, matching the key mirroring in handleInput.
                            if (playerA.direction == 3) {
                                anim = keyRemap[anim];
                            }

                            if (this.keyIcons[index].animation != anim) {
                                this.keyIcons[index].setAnimation(anim, false);
                            }

                            this.keyIcons[index].nextFrame();
                            this.keyIcons[index].draw(0, 0);
                        }
                    }
                }

                if (caption != null) {
                    GMIDlet.drawText(3, caption, viewWidth >> 1, 10, 17);
                } else if (lines != null) {
                    int lineY = 4;

                    for (int line = 0; line < lines.length; ++line) {
                        GMIDlet.drawText(3, lines[line], viewWidth >> 1, lineY, 17);
                        lineY += 10;
                    }
                }
            }

            // The HUD is redrawn only outside gameMode 0, only when not hidden, and only when
            // dirty was set.
            if (gameMode != 0 && !RandomUtil.hudHidden && dirty) {
                this.drawHud();
            }

            GMIDlet.graphics.setClip(0, 0, viewWidth, viewHeight);
            // The soft key image is drawn only while not paused; gameMode 0 adds a right-aligned
            // text beside it.
            if (!this.paused) {
                GMIDlet.drawImage(8, 0, viewHeight - GMIDlet.imageHeight(8), 20);
                if (gameMode == 0) {
                    int textX = viewWidth - GMIDlet.stringWidth(2, RandomUtil.texts[13]);
                    GMIDlet.drawText(2, RandomUtil.texts[13], textX, viewHeight + 5, 36);
                }
            }

            // Stored so the next paint can compute the vertical parallax change.
            this.lastDrawY = viewY;
        } catch (Exception e) {
        }

    }

    /**
     * Redraws the whole HUD band: two badges, two health gauges, two name strips, round-win
     * markers, clock and score.
     */
    private void drawHud() {
        dirty = false;
        Graphics g;
        (g = GMIDlet.graphics).setColor(0);
        g.fillRect(0, 0, viewWidth, statusBarHeight);
        RandomUtil.drawBadge(4, 4, playerAIndex);
        RandomUtil.drawBadge(viewWidth - 19 - 4, 4, playerBIndex);
        this.drawGauge(4, 31, 50, 10, playerA.health, playerA.maxHealth);
        this.drawGauge(viewWidth - 50 - 4, 31, 50, 10, playerB.health, playerB.maxHealth);
        GMIDlet.drawRegion(12, 24, 6, 0, playerAIndex * 14, 31, 14, 0);
        GMIDlet.drawRegion(12, viewWidth - 19 - 5 - 31, 6, 0, playerBIndex * 14, 31, 14, 0);

        // Each side has two win slots; a slot shows the filled image, taken from source y 9, once
        // the wins exceed its index, so winsA 1 fills slot 0 only.
        for (int win = 0; win < 2; ++win) {
            g.setColor(45232);
            GMIDlet.drawRegion(11, 27 + win * 9, 21, 0, winsA > win ? 9 : 0, 9, 9, 0);
            GMIDlet.drawRegion(11, viewWidth - 19 - 8 - 18 + win * 9, 21, 0, winsB > win ? 9 : 0, 9, 9, 0);
        }

        GMIDlet.drawImage(13, viewWidth >> 1, 4, 17);
        if (state == 2 || this.roundEnding) {
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }

            // the last ten seconds blink
            this.blinkToggle = !this.blinkToggle;
            // At 10 or above both digits are always drawn; below that they show on every other HUD
            // draw. drawNumber keeps one digit each, so 37 draws 3 then 7.
            if (this.timeLeft >= 10 || !this.blinkToggle) {
                this.drawNumber((viewWidth >> 1) - 5, 6, this.timeLeft / 10);
                this.drawNumber((viewWidth >> 1) + 1, 6, this.timeLeft);
            }
        }

        scoreBuffer.setLength(0);
        GMIDlet.drawText(2, scoreBuffer.append(score).toString(), viewWidth >> 1, 20, 17);
    }

    /**
     * Draws a framed bar whose inner width is width minus 4; the fill is proportional to
     * value/max, at least 1 pixel for any value other than 0, and capped at the inner width. Width
     * 50, value 30 and max 100 give a 13-pixel fill.
     */
    private void drawGauge(int x, int y, int width, int height, int value, int max) {
        Graphics g;
        (g = GMIDlet.graphics).setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(15790320);
        g.drawRect(x, y, width - 1, height - 1);
        int fill;
        if ((fill = (width -= 4) * value / max) < 1) {
            fill = 1;
        } else if (fill > width) {
            fill = width;
        }

        // Only an exact zero leaves the bar empty.
        if (value == 0) {
            fill = 0;
        }

        g.setColor(15790080);
        g.fillRect(x + 2, y + 2, fill, height - 4);
    }

    /**
     * Draws only the last decimal digit of value, cut from 5-pixel-wide digit cells in image
     * resource 14.
     */
    private void drawNumber(int x, int y, int value) {
        GMIDlet.drawRegion(14, x, y, value % 10 * 5, 0, 5, 9, 0);
    }

    /**
     * Reads the level in file order: map id, skipped bytes, layer count, each layer's header, map
     * data and tagged properties, then the scenery sprites. Loader progress runs 1 to 5 for
     * layers, 6 to 11 for sprites and then 12. Reading out of this order would misread every later
     * field.
     */
    private final void loadLevel(DataInputStream stream) throws IOException {
        this.mapId = stream.readShort();
        short skipCount = stream.readShort();

        while (--skipCount >= 0) {
            stream.readByte();
        }

        this.layerCount = stream.readShort();
        layers = new TileMap[this.layerCount];

        for (int layer = 0; layer < this.layerCount; ++layer) {
            // Java evaluates arguments left to right, so the constructor values are read in file
            // order; the first boolean is inverted before use.
            layers[layer] = new TileMap(viewWidth, viewHeight, stream.readShort(), !stream.readBoolean(), stream.readBoolean(), stream.readByte());
            stream.readShort();
            layers[layer].load(stream);
            layers[layer].createBuffer(viewWidth, layers[layer].mapRows * 12);
            byte regionSize = 1;
            short propertyCount = stream.readShort();

            // Property tag 0 sets the layer's region size and tag 1 its drift; the region size
            // defaults to 1.
            while (--propertyCount >= 0) {
                switch (stream.readByte()) {
                    case 0:
                        regionSize = stream.readByte();
                        break;
                    case 1:
                        layers[layer].drift = stream.readByte();
                }
            }

            layers[layer].setRegion(0, 0, regionSize, 1);
            // With three layers the progress goes 1, 2, 4, because layer*5/3 gives 0, 1 and 3.
            RandomUtil.loader.setProgress(0, 1 + layer * 5 / this.layerCount);
            display.repaint();
            display.serviceRepaints();
        }

        short unitCount = stream.readShort();
        this.units = new Sprite[unitCount];

        for (int index = 0; index < unitCount; ++index) {
            Sprite unit;
            (unit = new Sprite()).load(stream);
            unit.setup();
            this.units[index] = unit;
            RandomUtil.loader.setProgress(0, 6 + index * 6 / unitCount);
            display.repaint();
            display.serviceRepaints();
        }

        this.loadStep = 12;
        display.repaint();
        // The last layer sets the map width and the camera bounds, from half the view to the wrap
        // width minus half the view.
        int lastLayer = layers.length - 1;
        this.minX = viewWidth >> 1;
        this.minY = viewHeight >> 2;
        this.maxX = layers[lastLayer].wrapWidth - (viewWidth >> 1);
        this.maxY = viewHeight;
        mapWidth = layers[lastLayer].wrapWidth;
        RandomUtil.loader.setProgress(0, this.loadStep++);
        display.repaint();
        display.serviceRepaints();
    }

    /**
     * Waits for any earlier load to be unloaded, then loads tiles, level, effect sprites and both
     * fighters, reporting progress after each step, and starts the match. Exceptions during
     * loading are caught and startMatch still runs.
     */
    public final void loadGame() {
        try {
            while (loading) {
                Thread.sleep(100L);
            }

            current = this;
            loading = true;
            display.serviceRepaints();
            long startTime = System.currentTimeMillis();

            try {
                int savedStage;
                // An index past the stage count loads a wrapped stage; with 4 stages index 6 loads
                // stage 2, and the original index is put back after the level is read.
                if ((savedStage = RandomUtil.stageIndex) >= RandomUtil.stageCount) {
                    RandomUtil.stageIndex %= RandomUtil.stageCount;
                }

                // The tile sheet is reloaded only when its slot is empty or the stage changed;
                // tiles are 12 pixels wide, which gives tilesPerRow.
                if (GMIDlet.resources[17] == null || RandomUtil.stageIndex != this.loadedStage) {
                    this.loadedStage = RandomUtil.stageIndex;
                    DataInputStream tileStream;
                    GMIDlet.loadImage(tileStream = new DataInputStream(this.getClass().getResourceAsStream("/t" + this.loadedStage)), 17);
                    tileStream.close();
                    TileMap.tileSheet = GMIDlet.resources[17];
                    TileMap.tilesPerRow = TileMap.tileSheet.getWidth() / 12;
                }

                RandomUtil.loader.setProgress(0, 1);
                display.repaint();
                display.serviceRepaints();
                DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/" + RandomUtil.stageIndex));
                this.loadLevel(levelStream);
                levelStream.close();
                DataInputStream playerStream = null;
                RandomUtil.stageIndex = savedStage;
                // gameMode 0 gets four key icon sprites and starts before its first step with the
                // intro timer.
                if (gameMode == 0) {
                    this.keyIcons = new Sprite[4];
                    this.stage = -1;
                    this.timer = 9999999;

                    for (int index = 0; index < this.keyIcons.length; ++index) {
                        this.keyIcons[index] = new Sprite(Sprite.templates[RandomUtil.keyIconTemplate]);
                        this.keyIcons[index].setup();
                        this.keyIcons[index].init();
                    }
                }

                RandomUtil.loader.setProgress(0, this.loadStep++);
                display.repaint();
                display.serviceRepaints();
                this.hitSpark = new Sprite(Sprite.templates[RandomUtil.hitSparkTemplate]);
                this.hitSpark.setup();
                this.hitSpark.init();
                RandomUtil.loader.setProgress(0, this.loadStep++);
                display.repaint();
                display.serviceRepaints();
                this.blockSpark = new Sprite(Sprite.templates[RandomUtil.blockSparkTemplate]);
                this.blockSpark.setup();
                this.blockSpark.init();
                RandomUtil.loader.setProgress(0, this.loadStep++);
                display.repaint();
                display.serviceRepaints();
                this.koEffect = new Sprite(Sprite.templates[RandomUtil.koEffectTemplate]);
                this.koEffect.setup();
                this.koEffect.init();
                this.koEffect.setAnimation(0, false);
                this.koEffect.x = viewWidth >> 1;
                this.koEffect.y = viewHeight - statusBarHeight >> 1;
                RandomUtil.loader.setProgress(0, this.loadStep++);
                display.repaint();
                display.serviceRepaints();

                try {
                    playerStream = new DataInputStream(this.getClass().getResourceAsStream("/p" + playerAIndex));
                    playerA = new Fighter();
                    playerA.load(playerStream);
                    playerA.enabled = true;
                    playerA.setup();
                    playerStream.close();
                    playerStream = null;
                    RandomUtil.loader.setProgress(0, this.loadStep++);
                    display.repaint();
                    display.serviceRepaints();
                    playerStream = new DataInputStream(this.getClass().getResourceAsStream("/p" + playerBIndex));
                    playerB = new Fighter();
                    playerB.load(playerStream);
                    playerB.enabled = true;
                    playerB.setup();
                    RandomUtil.loader.setProgress(0, this.loadStep++);
                    display.repaint();
                    display.serviceRepaints();
                    // Both fighters use the level's map id as palette.
                    playerB.palette = this.mapId;
                    playerA.palette = this.mapId;
                    playerName = playerA.name;
                    // In gameMode 5 playerA keeps the health stored in Fighter.stamina at the end
                    // of the previous round.
                    if (gameMode == 5 && Fighter.stamina > 0) {
                        playerA.health = Fighter.stamina;
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        // Closes the fighter stream still open if loading stopped partway.
                        if (playerStream != null) {
                            playerStream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

                RandomUtil.loader.setProgress(0, this.loadStep++);
                display.repaint();
                display.serviceRepaints();
            } catch (Exception e) {
            }

            this.startMatch();
            this.resume();
            display.repaint();
            long loadTime = System.currentTimeMillis() - startTime;
            // keep the loading screen up for at least five seconds in these modes
            if ((gameMode == 1 || gameMode == 3 || gameMode == 5 || gameMode == 2) && loadTime < 5000L) {
                Thread.sleep(5000L - loadTime);
            }

            // The clock restarts after the minimum loading delay; updateTutorial's five-second
            // intro counts from here.
            this.elapsedMillis = System.currentTimeMillis();
            frameCount = 0;
            this.started = false;
            // Input stays blocked until tick unblocks it in gameMode 0 or the countdown ends.
            inputBlocked = true;
        } catch (Exception e) {
        }

        RandomUtil.loader.setProgress(0, 19);
        display.repaint();
        display.serviceRepaints();
    }

    /**
     * Advances one frame and returns whether dispose was called. The update runs only while not
     * paused, in this order: clock, fighters, mode 0 steps, input, AI, bounds, hits, sprites,
     * camera, round state, layer scroll and repaint. The frame then waits until 70 ms after its
     * start.
     */
    public final boolean tick() {
        if (!this.started && frameCount > 1) {
            this.started = true;
            if (gameMode == 0) {
                inputBlocked = false;
            }

            this.display.setMenu(null);
            this.display.serviceRepaints();
        }

        now = System.currentTimeMillis();
        ++frameCount;
        long roundTime = now - this.elapsedMillis;
        int previousTime = this.timeLeft;
        // 6000 ms into a round gives 99 - 10 = 89; the value keeps falling below 0 and drawHud
        // shows it as 0.
        this.timeLeft = maxTime - (int) (roundTime / 600L);
        if (previousTime != this.timeLeft) {
            dirty = true;
        }

        if (!this.paused) {
            if (this.timer > 0) {
                --this.timer;
            }

            // During a knockout the fighters update only on odd frames, so they move at half
            // speed.
            if (!knockOut || (frameCount & 1) != 0) {
                playerA.updateFighter();
                playerB.updateFighter();
            }

            if (gameMode == 0) {
                this.updateTutorial();
            }

            // handleInput runs while any key is held; with no key held and input allowed,
            // animations 1 and 2 of playerA are stopped.
            if (pressedKeys != 0) {
                this.handleInput();
            } else if (!inputBlocked && (playerA.animation == 1 || playerA.animation == 2)) {
                playerA.animation = -1;
            }

            playerA.updateRoundState();
            playerB.keepInScreen(this.camX);
            // playerB picks its own actions only while fighting and outside modes 4 and 0.
            if (state == 2 && gameMode != 4 && gameMode != 0) {
                playerB.decideAction();
            }

            playerB.updateRoundState();
            playerA.clampBetween(margin, mapWidth - margin);
            playerB.clampBetween(margin, mapWidth - margin);
            playerA.resolveAttack(this.hitSpark, this.blockSpark);
            // Only the return value of playerB's resolveAttack is added to the score.
            score += playerB.resolveAttack(this.hitSpark, this.blockSpark);
            this.hitSpark.nextFrame();
            this.blockSpark.nextFrame();

            for (int index = this.units.length - 1; index >= 0; --index) {
                this.units[index].nextFrame();
            }

            // Facing direction 1 the camera aims xSpread ahead of playerA and retargets when
            // playerA leaves the window from camX - xSpread to camX; with xSpread 60, camX 300 and
            // playerA at 310, the target becomes 370.
            int distance = playerA.x - this.camX;
            if (playerA.direction == 1) {
                if (distance < -this.xSpread || distance > 0) {
                    this.camTargetX = playerA.x + this.xSpread;
                }
            } else if (distance > this.xSpread || distance < 0) {
                this.camTargetX = playerA.x - this.xSpread;
            }

            int deltaX;
            // The camera moves at most scrollSpeed per tick and snaps once closer; a distance of
            // 20 takes steps of 8, 8 and 4, then it is clamped to minX..maxX.
            if ((deltaX = this.camTargetX - this.camX) != 0) {
                if (Math.abs(deltaX) < scrollSpeed) {
                    this.camX = this.camTargetX;
                } else if (deltaX > 0) {
                    this.camX += scrollSpeed;
                } else {
                    this.camX -= scrollSpeed;
                }

                if (this.camX < this.minX) {
                    this.camX = this.minX;
                } else if (this.camX > this.maxX) {
                    this.camX = this.maxX;
                }
            }

            if (this.followPlayer) {
                this.camTargetY = viewHeight / 2;
            }

            this.camY = this.camTargetY;
            int deltaY;
            if ((deltaY = this.camTargetY - this.camY) != 0) {
                if (Math.abs(deltaY) < scrollSpeed) {
                    this.camY = this.camTargetY;
                } else if (deltaY > 0) {
                    this.camY += scrollSpeed;
                } else {
                    this.camY -= scrollSpeed;
                }

                if (this.camY < this.minY) {
                    this.camY = this.minY;
                } else if (this.camY > this.maxY) {
                    this.camY = this.maxY;
                }
            }

            if (gameMode != 0) {
                if (state == 2) {
                    // When time runs out the fighter with more health plays move 11 and the
                    // other's round ends; with equal health neither round ends, so winner stays
                    // null.
                    if (this.timeLeft <= 0) {
                        messageLines = Menu.wrapText(RandomUtil.texts[54], viewWidth, 0);
                        messageTimer = 30;
                        this.roundEnding = true;
                        if (playerA.health > playerB.health) {
                            playerA.startMove(11);
                            playerB.roundActive = false;
                        } else if (playerA.health < playerB.health) {
                            playerB.startMove(11);
                            playerA.roundActive = false;
                        }
                    }

                    // A timeout or either fighter's round ending moves play to state 3 and blocks
                    // input.
                    if (this.roundEnding || !playerA.roundActive || !playerB.roundActive) {
                        state = 3;
                        setInputBlocked(true);
                    }
                }

                // The result is decided only after both fighters' animations have ended.
                if (state == 3 && playerA.animation <= 0 && playerB.animation <= 0) {
                    state = 4;
                    this.timer = 50;
                    setInputBlocked(true);
                    this.winner = null;
                    if (playerA.roundActive && !playerB.roundActive) {
                        GMIDlet.playSound(10);
                        this.winner = playerA;
                        winnerIndex = playerAIndex;
                        ++winsA;
                    }

                    if (playerB.roundActive && !playerA.roundActive) {
                        GMIDlet.playSound(11);
                        this.winner = playerB;
                        winnerIndex = playerBIndex;
                        ++winsB;
                    }

                    // Two round wins end the match.
                    if (winsA >= 2 || winsB >= 2) {
                        this.matchOver = true;
                    }

                    // gameMode 5 always ends after one round, and a draw counts as a playerB win.
                    if (gameMode == 5) {
                        this.matchOver = true;
                        if (this.winner == null) {
                            this.winner = playerB;
                        }
                    }
                }
            }

            // After the 50-frame result, playerA's health is stored for gameMode 5, both fighters
            // reset, and either the match ends or a new countdown starts.
            if (state == 4 && this.timer == 0) {
                Fighter.stamina = playerA.health;
                playerA.reset();
                playerB.reset();
                if (this.matchOver) {
                    this.endMatch();
                } else {
                    this.camX = this.camTargetX = this.startX;
                    this.roundEnding = false;
                    titleTimer = 0;
                    messageTimer = 0;
                    state = 1;
                    this.timer = 80;
                    // After a draw the round number stays the same.
                    if (this.winner != null) {
                        ++this.turn;
                    }

                    GMIDlet.playSound(1);
                }
            }

            // Adds each layer's drift and passes the camera offset scaled by parallax; camX 300,
            // parallax 20 and width 240 give 150 - 60 = 90.
            for (int layer = 0; layer < this.layerCount; ++layer) {
                layers[layer].scrollOffset += layers[layer].drift;
                layers[layer].updateScroll((layers[layer].parallax == 0 ? 0 : this.camX * 10 / layers[layer].parallax) - (layers[layer].parallax == 0 ? 0 : viewWidth * 10 / (layers[layer].parallax << 1)), this.camY - (viewHeight >> 1));
            }

            knockOut = playerA.animation == 9 || playerB.animation == 9;
            if (knockOut) {
                this.koEffect.nextFrame();
            }

            this.display.repaint();
            this.display.serviceRepaints();
        }

        long waitTime;
        // If the update took 20 ms the thread waits 50 ms; if it took 70 ms or more it only
        // yields.
        if ((waitTime = now + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    this.wait(waitTime);
                } catch (Exception e) {
                }
            }
        } else {
            Thread.yield();
        }

        if (this.timing && !this.paused) {
            long frameTime;
            if ((frameTime = now - this.lastFrameTime) < 1000L) {
                this.elapsedTotal += frameTime;
            }

            this.lastFrameTime = now;
        }

        return this.disposed;
    }

    /**
     * Sets disposed first, so tick returns true. Modes 1, 2 and 4 always show the end screen. A
     * playerB win shows the score table, or the end screen in gameMode 0; any other result marks
     * the opponent beaten and moves on to the next one, or finishes when none remain.
     */
    private void endMatch() {
        GMIDlet.flushFrame();
        this.dispose();
        if (gameMode != 1 && gameMode != 2 && gameMode != 4) {
            if (gameMode != 0 && this.winner == playerB) {
                this.showResultMenu(null, gameMode == 3);
            } else if (this.winner == playerB) {
                this.display.showEnd();
            } else {
                usedMask |= 1 << playerBIndex;
                pickNextOpponent();
                if (playerBIndex == -1) {
                    RandomUtil.unlocked |= RandomUtil.bonusLevel;
                    if (gameMode != 0) {
                        this.display.setFinished(false);
                        this.showResultMenu(this.display.resultMenu, gameMode == 3);
                    } else {
                        this.display.setFinished(true);
                    }
                } else {
                    ++matchCount;
                    // Each match won raises Fighter.speedFactor, which also raises aiReact's
                    // chance to respond.
                    ++Fighter.speedFactor;
                    this.display.nextRound();
                }
            }
        } else {
            this.display.showEnd();
        }
    }

    /**
     * Records the score under a label made of the first word of playerA's label and roundNumber,
     * then shows the score table at that rank; its back item leads to parent or to the default
     * menu.
     */
    private final void showResultMenu(Menu parent, boolean arcade) {
        String label;
        // The label for fighter index i is labels[29 + 7*i], so index 2 uses labels[43].
        String firstWord = (label = RandomUtil.labels[29 + 7 * playerAIndex]).substring(0, label.indexOf(" "));
        label = firstWord + " " + roundNumber;
        int rank = this.display.recordScore(score, label, arcade);
        this.display.clearMenu();
        Menu menu = this.display.scoreTable(rank, -1, arcade);
        menu.parent = new MenuItem(3, 6, parent != null ? parent : this.display.defaultMenu);
        this.display.setMenu(menu);
    }

    /**
     * Picks a random opponent not yet beaten, or -1 when all are beaten; with 4 fighters allMask
     * is 15, and bits above it are dropped first.
     */
    public static final void pickNextOpponent() {
        int allMask = (1 << RandomUtil.fighterCount) - 1;
        usedMask &= allMask;
        if (usedMask == allMask) {
            playerBIndex = -1;
        } else {
            // Draws again until it hits a clear bit; the loop ends because at least one bit is
            // clear at this point.
            do {
                playerBIndex = RandomUtil.nextInt(RandomUtil.fighterCount);
            } while ((usedMask & 1 << playerBIndex) != 0);

        }
    }

    /**
     * Runs gameMode 0: after a five-second intro, each step has playerA demo the move with input
     * blocked, then waits with timer -1 until the player performs every move of the step, shows a
     * message, and 40 frames later goes to the next step.
     */
    private void updateTutorial() {
        if (this.timer > 50) {
            if (now - this.elapsedMillis < 5000L) {
                return;
            }

            this.timer = 0;
        }

        if (this.timer < 50) {
            if (this.stage > 8 && playerB.animation == -1) {
                // From step 9 on, an idle playerB starts a random action: 3 of 7 picks give move
                // 0, the rest one of the four attacks.
                int pick = RandomUtil.nextInt(tutorialAttacks.length + 3);
                playerB.startMove(pick < 3 ? 0 : tutorialAttacks[pick - 3]);
            }

            if (playerA.animation == -1 && inputBlocked) {
                if (this.pendingSpecial) {
                    this.pendingSpecial = false;
                    playerA.setAnimation(2, false);
                } else {
                    setInputBlocked(false);
                }
            }

            if (this.timer == 0) {
                needsRedraw = true;
                ++this.stage;
                int[] script;
                if ((script = this.stageScripts[this.stage]) != null) {
                    setInputBlocked(true);
                    int move = script[0];
                    playerA.setAnimation(move, false);
                    this.pendingSpecial = move == 13;
                    int[] targets;
                    if ((targets = this.stageTargets[this.stage]) != null) {
                        // Icons are centred 30 pixels apart; width 240 with three icons gives x =
                        // 90, 120, 150.
                        int itemX = viewWidth - 30 * (targets.length - 1) >> 1;

                        for (int index = 0; index < targets.length; ++index) {
                            this.keyIcons[index].setAnimation(targets[index], false);
                            this.keyIcons[index].x = itemX;
                            this.keyIcons[index].y = 35;
                            itemX += 30;
                        }
                    }
                }

                // timer -1 is set even when the new step's script is null.
                this.timer = -1;
            }

            if (this.timer == -1 && this.stageScripts[this.stage] != null) {
                int[] script = this.stageScripts[this.stage];
                boolean completed = true;

                // tick off the moves the player has performed
                for (int index = 0; index < script.length; ++index) {
                    // previousMove is cleared on a match, so one performed move ticks off only one
                    // entry.
                    if (script[index] == playerA.previousMove) {
                        script[index] = -1;
                        playerA.previousMove = 0;
                    }

                    if (script[index] != -1) {
                        completed = false;
                    }
                }

                if (completed) {
                    messageTimer = 35;
                    messageLines = Menu.wrapText(RandomUtil.labels[14], viewWidth, 0);
                    this.timer = 40;
                }
            }

        }
    }

    /**
     * Releases the fighters, effect sprites and scenery, drops the tile sheet and layers, and
     * clears loading so a waiting loadGame can go on. units must have been loaded.
     */
    public final void unload() {
        if (playerB != null) {
            playerB.release();
        }

        if (playerA != null) {
            playerA.release();
        }

        if (this.hitSpark != null) {
            this.hitSpark.release();
            this.hitSpark = null;
        }

        if (this.blockSpark != null) {
            this.blockSpark.release();
            this.blockSpark = null;
        }

        for (int index = 0; index < this.units.length; ++index) {
            this.units[index].release();
        }

        GMIDlet.resources[17] = null;
        TileMap.tileSheet = null;

        for (int layer = 0; layer < this.layerCount; ++layer) {
            layers[layer] = null;
        }

        playerB = null;
        playerA = null;
        this.units = null;
        current = null;
        System.gc();
        Thread.yield();
        loading = false;
    }

    /**
     * Turns the last pressed key into a move. The 512 key starts combo recording; later keys are
     * checked as prefixes of each sequence, and while any prefix matches no single move fires. For
     * example 512, then 2, then 256 gives move 15.
     */
    private void handleInput() {
        int move = -1;
        int key = keyMask;
        // mirror left and right when the player faces the other way
        if (playerA.direction == 3) {
            switch (key) {
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 1;
                    break;
                case 32:
                    key = 256;
                    break;
                case 64:
                    key = 128;
                    break;
                case 128:
                    key = 64;
                    break;
                case 256:
                    key = 32;
                    break;
                default:
                    break;
            }
        }

        // The 512 key itself starts no move; the default case clears held keys and returns.
        if (key == 512) {
            this.comboIndex = 0;
        } else if (this.comboIndex >= 0) {
            this.comboKeys[this.comboIndex++] = key;
            boolean anyMatch = false;

            for (int sequence = 0; sequence < this.comboSequences.length; ++sequence) {
                int[] keys = this.comboSequences[sequence];
                int position = 0;

                boolean matches;
                for (matches = true; position < this.comboIndex && position < keys.length; ++position) {
                    if (keys[position] != this.comboKeys[position]) {
                        matches = false;
                        break;
                    }
                }

                if (matches) {
                    anyMatch = true;
                    key = -1;
                    if (position == keys.length) {
                        this.comboIndex = -1;
                        move = this.comboResults[sequence];
                        break;
                    }
                }
            }

            // A key that matches no sequence ends recording and is used as a single key.
            if (!anyMatch) {
                this.comboIndex = -1;
            }
        }

        switch (key) {
            case 1:
                move = 1;
                break;
            case 2:
                move = playerB != null && playerB.hasFlag(2) ? 12 : 2;
                break;
            case 4:
                move = 13;
                break;
            case 8:
                move = 14;
                break;
            case 16:
            case 64:
                move = 6;
                break;
            case 32:
                move = 3;
                break;
            case 128:
                move = 5;
                break;
            case 256:
                move = 4;
                break;
            // The default case clears held keys, so an unmapped key or combo key acts once; mapped
            // keys stay held and are retried each tick.
            default:
                pressedKeys = 0;
                if (move == -1) {
                    return;
                }
                break;
        }

        // A move starts only when playerA is idle (animation -1 or 0) with pushTimer 0; outside
        // gameMode 0 playerB then gets a chance to react.
        if (move != -1 && (playerA.animation == -1 || playerA.animation == 0) && playerA.pushTimer == 0) {
            playerA.startMove(move);
            if (gameMode != 0) {
                this.aiReact(move);
            }
        }
    }

    /**
     * If playerB lacks flag 2 and playerA's move reaches it, playerB starts move 12 with a chance
     * of 50 + 3*speedFactor percent; speedFactor 5 gives 65, and 17 or more always reacts.
     */
    public final void aiReact(int move) {
        if (!playerB.hasFlag(2)) {
            if (playerA.overlapsOpponent(move)) {
                if (RandomUtil.nextInt(100) < 50 + 3 * Fighter.speedFactor) {
                    playerB.startMove(12);
                }
            }

        }
    }

    public final void dispose() {
        this.disposed = true;
    }

    /**
     * Sets the next screen to 4 after the current frame is flushed.
     */
    public final void openMenu() {
        GMIDlet.flushFrame();
        RandomUtil.nextScreen = 4;
    }

    /**
     * Reads only the first four fields written by saveSave and builds two summary lines; mode 3
     * selects a different title text.
     */
    public static final void readSaveSummary(DataInputStream stream, String[] lines) throws IOException {
        String time = stream.readUTF();
        String name = stream.readUTF();
        byte matches = stream.readByte();
        byte mode = stream.readByte();
        lines[0] = RandomUtil.texts[mode == 3 ? 35 : 38] + " - " + name;
        lines[1] = RandomUtil.texts[28] + ": " + matches + " - " + time;
    }

    /**
     * Reads the fields in saveSave's order; a null stream leaves all values unchanged. Byte fields
     * come back signed, so a playerBIndex of -1 stays -1.
     */
    public static final void loadSave(DataInputStream stream) throws IOException {
        if (stream != null) {
            stream.readUTF();
            stream.readUTF();
            matchCount = stream.readByte();
            gameMode = stream.readByte();
            playerAIndex = stream.readByte();
            playerBIndex = stream.readByte();
            usedMask = stream.readShort();
            score = stream.readInt();
            Fighter.speedFactor = stream.readByte();
            Fighter.stamina = stream.readShort();
            RandomUtil.stageIndex = stream.readShort();
            RandomUtil.bonusLevel = stream.readShort();
        }
    }

    /**
     * The time is written without zero padding, so 9:05:03 is stored as 9:5:3; usedMask keeps 16
     * bits as a short.
     */
    public static final void saveSave(DataOutputStream stream) throws IOException {
        Calendar calendar;
        int hour = (calendar = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        stream.writeUTF(hour + ":" + minute + ":" + second);
        stream.writeUTF(playerName);
        stream.writeByte(matchCount);
        stream.writeByte(gameMode);
        stream.writeByte(playerAIndex);
        stream.writeByte(playerBIndex);
        stream.writeShort(usedMask);
        stream.writeInt(score);
        stream.writeByte(Fighter.speedFactor);
        stream.writeShort(Fighter.stamina);
        stream.writeShort(RandomUtil.stageIndex);
        stream.writeShort(RandomUtil.bonusLevel);
    }

    /**
     * A sprite without an owner loses its attached link; one with an owner stops its animation and
     * is detached from the owner.
     */
    public final void resetUnit(Sprite unit) {
        if (unit.owner == null) {
            unit.attached = null;
        } else {
            unit.animation = -1;
            unit.owner = null;
        }
    }
}
