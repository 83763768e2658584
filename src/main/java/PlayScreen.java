/*
 * Runs one stage at a time on top of a Scene. gameLoop handles the overlay or pause input first,
 * then applies a queued mode together with its entry actions, runs the branch for the current
 * mode, updates the sprites through one handler per kind, and moves the camera; paint draws the
 * scene and the overlays for that same state. Most changes are asked for by writing a pending
 * field or a sprite's nextState, and they take effect on the next update, so a handler never acts
 * on a half-made change. Progress is kept in GameCanvas storage, and a per-stage snapshot in
 * savedStates lets a retry roll back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 6, the game itself: stages, player, enemies, skills, results, stage select and the shop.
 */
public final class PlayScreen implements GameScene {
    /**
     * These are set once, when the class is initialised, so they keep the GameConfig view values
     * present at that moment.
     */
    private static final int viewX = GameConfig.viewX;
    private static final int viewY = GameConfig.viewY;
    private static final int viewSize = GameConfig.viewSize;
    private byte sceneState = 0;                  // 0: 正常, 1: 菜单, 2: 失败, 3: 选关, 4: 商店
    /**
     * The percentage limit for an enemy's counter roll in updateEnemy, set by initStage from the
     * run of cleared stages. A value above 100 makes every roll of randomInt(0, 100) pass.
     */
    private byte counterChance;
    /**
     * currentMode chooses the branch of gameLoop and of paint. pendingMode -1 means nothing is
     * queued, and its starting value of 0 makes the first frame enter mode 0.
     */
    private byte currentMode;
    private byte pendingMode = 0;
    private byte tick;
    /**
     * The alert runs from 0 to 2. pendingAlertLevel -1 means no queued change. alertTimer counts
     * frames at the current level and drives the decay in updateAlert.
     */
    public byte alertLevel = 0;
    public byte pendingAlertLevel = 0;
    public int alertTimer;
    // 0 技能击杀数, 1 普通击杀数, 2 被发现次数, 3 重试次数, 4 道具使用次数, 5 金币, 6 道具数, 7 血包数, 8-16 各技能击杀数
    private byte[] stats = new byte[17];
    /**
     * In mode 5 score is the results total. In mode 6 it holds the stored best of the highlighted
     * stage. rank holds rateScore's 0 to 5, or -1 to hide it.
     */
    private int score;
    private byte rank;
    /**
     * Bits are indexed by skillTable column 0 and by the hitKind values findTarget returns.
     */
    private int unlockMask = -1040449537;
    /**
     * Every flag set on the player is ANDed with this mask. Power-ups add bits, and the value is
     * saved to storage int 41.
     */
    private int flagMask = -32909;
    // 每行: 技能解锁位, 价格, 每次击杀得分
    private byte[][] skillTable = new byte[][]{
            {16, 0, 4},
            {17, 0, 5},
            {19, 0, 4},
            {28, 20, 6},
            {18, 30, 7},
            {25, 35, 8},
            {26, 40, 9},
            {27, 44, 8},
            {29, 48, 10}
    };
    /**
     * One entry per stage index 0 to 7, read by rateScore. The stage stored in byte 0 never
     * exceeds 7.
     */
    private short[] rankThresholds = new short[]{
            0x84, 0xB4, 0xDE, 0x60,
            0xf6, 0xd2, 0x60, 0x78
    };
    /**
     * The stage id that initStage last ran for. gameLoop calls initStage whenever slot (0, 0)
     * differs from it.
     */
    private byte loadedLevel;
    /**
     * One coin bitmask per slot, indexed by bits 8-11 of slot (0, 1) and stored per stage by
     * saveToStorage.
     */
    private int[] pickupMasks;
    /**
     * Bits 0-5 are gems by sprite id, and updateGoal sets bit 7. The value is kept in storage byte
     * 5.
     */
    private byte gemMask;
    /**
     * A screen effect that paint reads only in mode 1. updateEffectTimer counts it down.
     */
    public byte effectType;
    public byte effectTimer;
    /**
     * panelState is 0 idle, 1 fully in, 2 sliding out and 3 sliding in. A pending value of -1
     * means no change. panelSlide is the thickness of the bars in pixels, from 0 to 27.
     */
    private byte panelState;
    private byte pendingPanelState;
    private byte panelFrames;
    private byte panelSlide;
    private byte panelSide;
    /**
     * -1 means no flash. startFlash sets 0, and gameLoop counts up to 5.
     */
    private byte flashTimer;
    private byte flashIndex;
    /**
     * null on a stage whose slot (0, 5) is -1. The code that reads it runs only when the stage has
     * a player.
     */
    private Sprite player;
    private byte health;
    private byte hitKind;
    private Sprite[] trail;
    private boolean showTrail;
    /**
     * The value returned by the player's last slide. updatePlayer and updateHook test its bits for
     * terrain contact.
     */
    private int contacts;
    private int dashTap;
    /**
     * The enemy that a skill or the cursor acts on. Each mode-0 frame clears it, and findTarget or
     * updateCursor sets it again.
     */
    private Sprite targetSprite;
    /**
     * The kind-10 anchor chosen when the hook is fired, or null when none was in reach.
     */
    private Sprite hookTarget;
    private Sprite hud;
    private Sprite hudHealth;
    private Sprite hudItems;
    private Sprite hudAlert;
    private Sprite[] portraits;
    private byte speaker;
    private Sprite probe;
    private Scene scene;
    /**
     * One long[] per stage: [0] is the stage id and [m] packs sprite m - 1 of group 1.
     */
    private long[][] savedStates;
    /**
     * A snapshot taken by saveState and written back by restoreState. loadFromStorage also fills
     * it from storage.
     */
    private byte[] savedStats;
    private byte savedGemMask;
    private int savedFlagMask;
    private short savedStageFlags;
    private int[] savedPickupMasks;
    /**
     * false makes the next call to initialize skip saveState once and then arms it again.
     */
    private boolean autoSave;
    private boolean restartStage;
    /**
     * Set after each scene switch, so the next mode-0 frame calls GameCanvas.loadData before it
     * updates the scene.
     */
    private boolean needsLoad;
    private ScrollingText dialog;
    private int zoom;
    /**
     * Set only while the menu (sceneState 1) is open. While it is set, onEvent and initialize go
     * to it.
     */
    public MenuScreen subScreen;
    private Image fullGameImage;

    public PlayScreen() {
        // -1 matches no stage id, so the first mode-0 frame runs initStage.
        loadedLevel = -1;
        pickupMasks = new int[5];
        effectType = 0;
        pendingPanelState = 0;
        panelSide = 0;
        // -1 keeps the HUD flash off until startFlash runs.
        flashTimer = -1;
        trail = new Sprite[4];
        dashTap = 0;
        portraits = new Sprite[5];
        savedStates = new long[0][];
        // Sized to stats so the arraycopy calls in both directions cover every counter.
        savedStats = new byte[stats.length];
        savedPickupMasks = new int[5];
        autoSave = true;
        restartStage = false;
        needsLoad = true;
        // 0x100 is also the value skill 29 restores at its end.
        zoom = 0x100;
        fullGameImage = Image.createImage(GameConfig.imageWidth, GameConfig.imageHeight);
        // Below, the initial flagMask bits are ORed into stored int 41, the same slot
        // saveToStorage writes flagMask to and loadFromStorage reads it from. The record is saved
        // at once, since the first frame reloads it from storage.
        GameConfig.paused = false;
        // 设置标志位41
        GameCanvas.setInt(41, GameCanvas.getInt(41) | flagMask);
        GameCanvas.saveData();
        // 创建场景
        scene = new Scene();
        scene.load(null, null);
        // Scene mode 1 is used once any stage's cleared bit is set.
        if (GameCanvas.getByte(2) == 0) {
            scene.setMode(0);
        } else {
            scene.setMode(1);
        }

        // The probe is a reusable sprite whose part 0 hitsTerrain rewrites for each test.
        probe = new Sprite();
        probe.hitShape = new HitShape();
        // Setting part 0 twice ORs kinds 1 and 2 into 3, the same value that hitsTerrain writes
        // before each test.
        probe.hitShape.setPart(0, 1, new byte[]{0, 0, 1, 1});
        probe.hitShape.setPart(0, 2, new byte[]{0, 0, 1, 1});
    }

    public final void onEvent(int state) {
        if (subScreen != null) {
            subScreen.onEvent(state);
        }
    }

    // 存档当前状态
    private final void saveState() {
        int stage;
        // Snapshots are kept only for stage ids 4 to 40. An existing entry for the stage is
        // replaced in place; otherwise the array grows by one slot.
        if ((stage = scene.getSlot(0, 0)) > 3 && stage < 41) {
            int index = savedStates.length;
            // Searched from the end. The first match is nulled and filled again below, so each
            // stage has at most one entry.
            for (int i = savedStates.length - 1; i >= 0; i--) {
                if (savedStates[i][0] == stage) {
                    index = i;
                    savedStates[i] = null;
                    break;
                }
            }
            if (index == savedStates.length) {
                long[][] oldStates = savedStates;
                savedStates = new long[index + 1][];
                System.arraycopy(oldStates, 0, savedStates, 0, index);
            }

            Sprite[] sprites = scene.groups[1];
            // One slot for the stage id plus one per sprite of group 1.
            savedStates[index] = new long[sprites.length + 1];
            savedStates[index][0] = stage;

            // Each entry is built with long multiplication (0x1000000L and 0x10000000000L) rather
            // than int shifts, so y at bit 24 and x at bit 40 do not overflow 32 bits.
            for (int m = sprites.length; m >= 1; m--) {
                Sprite sprite = sprites[m - 1];
                // Packs one enemy into a long: bits 0-15 hold patrolX[0], bits 16-21 the id (restore
                // masks it with 63), bit 22 the 256 flag, bit 23 facing right, y starts at bit 24
                // and x at bit 40. Example: patrolX 200, id 5, y 50, x 100 gives 200 | 5 << 16 | 50
                // << 24 | 100 << 40. Slot m holds sprites[m - 1], so a restore needs group 1 in
                // the same order and length as when it was saved.
                savedStates[index][m] = sprite.patrolX[0] | sprite.id << 16 |
                        (GameConfig.hasFlag(sprite.flags[0], 256) ? 1 << 22 : 0) |
                        (sprite.facing > 0 ? 1 << 23 : 0) |
                        sprite.y * 0x1000000L | sprite.x * 0x10000000000L;
            }

            // The fields below mirror the live counters, so restoreState can roll back everything
            // the stage changed.
            savedGemMask = gemMask;
            savedFlagMask = flagMask;
            savedStageFlags = (short) scene.getSlot(2, 0);
            System.arraycopy(stats, 0, savedStats, 0, stats.length);
            System.arraycopy(pickupMasks, 0, savedPickupMasks, 0, pickupMasks.length);
            return;
        }
    }

    // 读取当前状态
    private final void restoreState() {
        int stage;
        // Acts for stage ids 3 to 40. gemMask, flagMask, the stage flags, stats and pickupMasks are
        // restored from the snapshot even when no sprite entry matches the stage.
        if ((stage = scene.getSlot(0, 0)) > 2 && stage < 41) {
            for (int i = savedStates.length - 1; i >= 0; i--) {
                if (savedStates[i][0] == stage) {
                    Sprite[] sprites = scene.groups[1];
                    for (int m = sprites.length; m >= 1; m--) {
                        Sprite sprite = sprites[m - 1];
                        long packed = savedStates[i][m];
                        // Each field is read back with the mask or cast that matches how saveState
                        // packed it.
                        sprite.patrolX[0] = (short) (packed & 0xffffL);
                        sprite.id = (byte) (packed >> 16 & 63L);
                        // (int) packed keeps the low 32 bits, which hold both flag bits at 22 and
                        // 23.
                        if (GameConfig.hasFlag((int) packed, 1 << 22)) {
                            sprite.nextState = 10;
                            // A sprite saved with the 256 flag is put straight into state 10 with
                            // animation (3, 8), and it is turned when its facing differs from the
                            // saved bit.
                            setSpriteFlags(sprite, 256);
                            sprite.setAnim(3, 8);
                            if (GameConfig.hasFlag((int) packed, 1 << 23) ? sprite.facing < 0 : sprite.facing > 0) {
                                sprite.turn(2);
                            }
                        }

                        // Dividing by 2^40 yields x. Dividing by 2^24 leaves x above y, and the
                        // (short) cast keeps only the low 16 bits, which are y. Both are shifted
                        // back to 1/256-pixel units for setPos.
                        sprite.setPos((short) (packed / 0x10000000000L) << 8, (short) (packed / 0x1000000L) << 8);
                    }

                    break;
                }
            }

            gemMask = savedGemMask;
            flagMask = savedFlagMask;
            scene.setSlot(2, 0, savedStageFlags);
            System.arraycopy(savedStats, 0, stats, 0, stats.length);
            System.arraycopy(savedPickupMasks, 0, pickupMasks, 0, pickupMasks.length);
            return;
        }
    }

    // 保存数据到手机存储
    private void saveToStorage() {
        // i is bits 12-15 of slot (0, 1), the same field mode 3 compares against 9.
        int i = scene.getSlot(0, 1) >> 12 & 0xF;

        // The best score is written on the first clear of a stage even if it is low or negative.
        // After that it is written only when beaten.
        if (!GameConfig.hasFlag(GameCanvas.getByte(2), 1 << i) || score > GameCanvas.getShort(i)) {
            GameCanvas.setShort(i, score);
        }

        GameCanvas.setByte(2, GameCanvas.getByte(2) | 1 << i);
        // This run's coins are added to the stored total in short 8, which the shop spends.
        GameCanvas.setShort(8, GameCanvas.getShort(8) + stats[5]);
        // The pack and item counts replace the stored values rather than adding to them.
        GameCanvas.setByte(3, stats[7]);
        GameCanvas.setByte(1, stats[6]);
        // The next stage index is i + 1 but never above 7, the last rankThresholds index. Clearing
        // stage 6 and clearing stage 7 both store 7.
        GameCanvas.setByte(0, (i + 1 < 7) ? (i + 1) : 7);
        GameCanvas.setByte(5, gemMask);
        GameCanvas.setInt(41, flagMask);

        // Stage i owns storage ints i * 5 to i * 5 + 4. Stage 7 uses ints 35 to 39, just below int
        // 40 (unlockMask) and int 41 (flagMask).
        for (int j = 0; j < 5; j++) {
            GameCanvas.setInt(i * 5 + j, pickupMasks[j]);
        }

        // One saveData writes every field set above.
        GameCanvas.saveData();
    }

    // 从手机存储加载数据
    private void loadFromStorage() {
        // This fills the saved* snapshot, not the live fields. restoreState, called right after in
        // initStage, copies the snapshot into stats, gemMask, flagMask and pickupMasks.
        savedStats[7] = GameCanvas.getByte(3);
        savedStats[6] = GameCanvas.getByte(1);
        // Byte 0 is the stage chosen on stage select or the next stage written by saveToStorage.
        byte stage = GameCanvas.getByte(0);
        // Per-stage masks are read only when the stage's cleared bit is set. Otherwise a zeroed
        // array replaces pickupMasks.
        if (GameConfig.hasFlag(GameCanvas.getByte(2), 1 << stage)) {
            for (int i = 0; i < 5; i++) {
                pickupMasks[i] = GameCanvas.getInt(stage * 5 + i);
            }

        } else {
            // A new array replaces pickupMasks, and savedPickupMasks then receives its zeros in
            // the copy below.
            pickupMasks = new int[5];
        }

        System.arraycopy(pickupMasks, 0, savedPickupMasks, 0, pickupMasks.length);
        savedGemMask = GameCanvas.getByte(5);
        // unlockMask only gains bits here. Stored unlocks are ORed onto the defaults and never
        // replace them.
        unlockMask |= GameCanvas.getInt(40);
        // flagMask goes only to the snapshot. restoreState later makes it live.
        savedFlagMask = GameCanvas.getInt(41);
    }

    /**
     * With the menu open this only forwards. Otherwise it snapshots the stage and drops every
     * per-stage sprite reference, so HUD copies, portraits, player and trail cannot point into the
     * old scene until initStage sets them again.
     */
    public final void initialize() {
        if (subScreen != null) {
            subScreen.initialize();
            return;
        }
        // When autoSave is false the snapshot is skipped this once and autoSave is armed again, so
        // a retry keeps the previous snapshot.
        if (autoSave) {
            saveState();
        } else {
            autoSave = true;
        }
        hudItems = null;
        hudAlert = null;
        hudHealth = null;
        hud = null;

        for (int i = portraits.length - 1; i >= 0; i--) {
            portraits[i] = null;
        }
        player = null;
        showTrail = false;
        trail = new Sprite[4];
    }

    // 初始化当前场景关卡
    private final void initStage() {
        // 低8位为进入方式
        int entryType = scene.getSlot(0, 1) & 0xFF;
        // Recorded before anything else, so that on the next frame gameLoop's comparison with slot
        // (0, 0) no longer calls initStage.
        loadedLevel = (byte) scene.getSlot(0, 0);
        // The entry type is cleared and bits 8-15 are kept, so the entry action runs only once per
        // stage load.
        scene.setSlot(0, 1, scene.getSlot(0, 1) & 0xFF00);

        // Entry types: 1 starts a fresh run from storage, 2 opens results (mode 5), 3 opens stage
        // select (mode 6), 4 opens the shop (mode 7) after loading storage.
        if (entryType == 1) {
            // A fresh run resets health and throws away every snapshot, and then loadFromStorage
            // fills the saved* copies again.
            health = 5;
            savedStates = new long[0][];
            savedStats = new byte[stats.length];
            loadFromStorage();
            byte i = GameCanvas.getByte(0);

            // -2 has every bit set except bit 0. So on an uncleared stage, checks such as
            // updateEmitter's bit 1 pass, while bit 0 stays clear until an orb set or a power-up
            // sets it.
            if (!GameConfig.hasFlag(GameCanvas.getByte(2), 1 << i)) {
                scene.setSlot(2, 0, -2);
            }
            counterChance = 50;
            // counterChance is 50 plus j * 50 / 6, where j is the last stage of an unbroken run of
            // cleared stages starting at 0. Stages 0-2 cleared give 50 + 16 = 66; all eight give
            // 50 + 58 = 108. The first uncleared stage ends the run.
            for (int j = 0; j < 8 && GameConfig.hasFlag(GameCanvas.getByte(2), 1 << j); j++) {
                counterChance = (byte) (50 + j * 50 / 6);
            }
            pendingAlertLevel = 0;
            // savedStageFlags takes the value that was just set, so restoreState below writes it
            // straight back.
            savedStageFlags = (short) scene.getSlot(2, 0);
        } else if (entryType == 2) {
            pendingMode = 5;
        } else if (entryType == 3) {
            pendingMode = 6;
        } else if (entryType == 4) {
            pendingMode = 7;
            loadFromStorage();
        }
        // Runs for every entry type, and after any loadFromStorage, so freshly loaded values reach
        // the live fields.
        restoreState();
        // Portraits are Scene.sprites[33] to [37]. The copy is of references, so a setAnim on a
        // portrait changes the shared sprite.
        System.arraycopy(Scene.sprites, 33, portraits, 0, portraits.length);
        hud = Scene.sprites[14];
        if (hud != null) {
            // hud is placed at the origin before copying because the copies are painted at hud.x,
            // hud.y as an offset. hud is moved into place only after the copies exist.
            hud.setPos(0, 0);
            hudHealth = hud.copy();
            hudItems = hud.copy();
            hudAlert = hud.copy();
            // Health 1 to 5 maps to frames 0 to 4.
            hudHealth.setAnim(1, health - 1);
            // Frame 2 of animation 2 is only a start. updateHud sets the real frame from the
            // counts every frame.
            hudItems.setAnim(2, 2);
            hudAlert.setAnim(4);
            // + binds tighter than <<, so this is (viewY + viewSize) << 8: the HUD starts at the
            // bottom edge of the view, and updatePanel then moves it 4 pixels per step.
            hud.setPos(viewX << 8, viewY + viewSize << 8);
        }

        if (Scene.sprites[22] != null) {
            Scene.sprites[22].visible = false;
            Scene.sprites[22].state = 0;
            // Scene.sprites[22] is the sprite that updateHook drives. Each stage load puts it back
            // hidden, in state 0 and in group 4.
            scene.add(4, Scene.sprites[22]);
        }

        // A value of -1 means the stage has no player.
        if (scene.getSlot(0, 5) != -1) {
            // 从场景槽位5恢复玩家精灵引用: 第8-11位为组索引，低4位为组内索引
            player = scene.groups[scene.getSlot(0, 5) >> 8 & 0xf][scene.getSlot(0, 5) & 0xf];
            // nextState 0 runs the spawn action in updatePlayer, which drops the player onto the
            // floor.
            player.nextState = 0;
        }

        panelSlide = 0;
        panelState = 0;
    }

    // 更新游戏场景状态和逻辑
    public final void gameLoop() {

        // A sceneState above 0 is an overlay. Its input runs first and may end the frame before
        // any sprite updates.
        if (sceneState > 0) {
            // The pause flag is forced off while an overlay is up, so paint never shows both.
            GameConfig.paused = false;
            switch (sceneState) {
                case 1: {
                    int i = -1;

                    // The 65536 key closes the menu only from its top level (group 1, state 0).
                    // Anywhere else the key goes to the menu's own input.
                    if (GameCanvas.isPressed(65536) && subScreen.groupIndex == 1 && subScreen.state == 0) {
                        sceneState = 0;
                        subScreen = null;
                    } else {
                        // handleInput's result: 14 closes the menu, 15 leaves to scene 2, and 16
                        // and 17 restart the stage. Any other value keeps the menu open.
                        i = subScreen.handleInput();
                    }

                    if (i == 14) {
                        sceneState = 0;
                        subScreen = null;
                        return;
                    }
                    if (i == 15) {
                        GameCanvas.setTransitionType(-2);
                        scene.reload();
                        GameCanvas.sceneReady = false;
                        GameCanvas.setScene(2);
                        return;
                    }
                    if (i == 16) {
                        // As with a retry, the snapshot is skipped once. loadedLevel -1 makes the
                        // next update run initStage.
                        autoSave = false;
                        GameCanvas.sceneReady = false;
                        GameCanvas.setTransitionType(-2);
                        GameCanvas.switchScene(0);
                        sceneState = 0;
                        subScreen = null;
                        loadedLevel = -1;
                        // Result 16 also clears slot (0, 7), while result 17 sets scene mode 1
                        // instead.
                        scene.setSlot(0, 7, 0);
                    } else {
                        if (i != 17) {
                            return;
                        }

                        autoSave = false;
                        GameCanvas.sceneReady = false;
                        GameCanvas.setTransitionType(-2);
                        GameCanvas.switchScene(0);
                        sceneState = 0;
                        subScreen = null;
                        loadedLevel = -1;
                        scene.setMode(1);
                    }

                    // The shared end of 16 and 17: storage is reloaded on the next mode-0 frame,
                    // and mode 0 is entered again.
                    needsLoad = true;
                    pendingMode = 0;
                    return;
                }
                case 2:
                    if (panelState == 1) {
                        if (GameCanvas.isPressed(131072)) {
                            scene.setSlot(0, 10, -scene.getSlot(0, 10));
                            // autoSave false makes the next resetScene skip saveState once and
                            // then reset the flag. This keeps the failed state from replacing the
                            // last snapshot.
                            autoSave = false;
                            // The retry is counted in the snapshot, not in stats. restoreState
                            // copies savedStats over stats when the stage reloads, so a
                            // live increment would be overwritten. Each retry costs 40 points on
                            // the results screen.
                            savedStats[3]++;
                            sceneState = 0;
                            // restartStage makes the next scene switch set loadedLevel to -1, which
                            // forces initStage to run again.
                            restartStage = true;
                            GameCanvas.sceneReady = false;
                            pendingMode = 0;
                            health = 5;
                            pendingAlertLevel = 0;
                            // break rather than return, so the rest of this frame runs and mode 0
                            // can act on the retry.
                            break;
                        }

                        if (GameCanvas.isPressed(65536)) {
                            GameCanvas.setTransitionType(-2);
                            scene.reload();
                            GameCanvas.sceneReady = false;
                            GameCanvas.setScene(2);
                            return;
                        }
                    }
                    break;
                case 3:
                case 4:
                    // On stage select and in the shop, the 65536 key leaves to scene 2, just as
                    // the menu's result 15 does.
                    if (GameCanvas.isPressed(65536)) {
                        GameCanvas.setTransitionType(-2);
                        scene.reload();
                        GameCanvas.sceneReady = false;
                        GameCanvas.setScene(2);
                        return;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // While paused, only the 65536 key is read and nothing else updates or animates.
            if (GameConfig.paused) {
                if (GameCanvas.isPressed(65536)) {
                    GameConfig.paused = false;
                }
                return;
            }

            if (GameCanvas.isPressed(65536)) {
                GameConfig.paused = true;
                return;
            }

            // The 131072 key opens the menu. The frame ends here, so no sprite acts on the same
            // press.
            if (GameCanvas.isPressed(131072)) {
                sceneState = 1;
                subScreen = new MenuScreen(false);
                return;
            }
        }

        // Stays true unless an empty trail slot was filled this frame. In that case no shift
        // happens.
        boolean shiftTrail = true;

        // While showTrail is set, one ghost per frame fills the four trail slots. Once they are
        // full, the oldest is shifted out and a fresh copy is appended. When holding stops, the
        // same shift drains one ghost per frame. kind -1 makes updateSprites skip ghosts.
        if (showTrail) {
            for (int j = 0; j < trail.length; j++) {
                if (trail[j] == null) {
                    // Each ghost copies the player with its pose lowered by one.
                    trail[j] = player.copy();
                    trail[j].kind = -1;
                    trail[j].pose = (byte) (player.pose - 1);
                    shiftTrail = false;
                    break;
                }
            }
        }

        if (shiftTrail && trail[0] != null) {
            for (int j = 0; j < trail.length - 1; j++) {
                trail[j] = trail[j + 1];
            }

            trail[trail.length - 1] = null;

            if (showTrail) {
                trail[trail.length - 1] = player.copy();
                trail[trail.length - 1].pose = (byte) (player.pose - 1);
                trail[trail.length - 1].kind = -1;
            }
        }

        updateEffectTimer();
        // Counts 0 to 5 and then turns off, so the HUD flash is drawn for six frames.
        if (flashTimer >= 0) {
            flashTimer++;

            if (flashTimer > 5) {
                flashTimer = -1;
            }
        }

        // pendingMode -1 means no change. Any other value runs that mode's entry actions once and
        // restarts tick at 0. The runScript schedules count from that 0; tick is a byte, and the
        // longest schedule here reaches 107, below 127.
        if (pendingMode != -1) {
            currentMode = pendingMode;
            pendingMode = -1;
            tick = 0;
            switch (currentMode) {
                case 0:
                    // Returning to normal play drops any dialog box.
                    dialog = null;
                    break;
                case 1:
                    showTrail = false;
                    // Pose 4 and zero speed freeze the player for the skill script. The animation
                    // index is hitKind, so each skill plays the animation with its own number.
                    player.pose = 4;
                    player.vx = 0;
                    player.vy = 0;
                    // Sets the player's y so the bottom of its part 0 lines up with the bottom of
                    // the target's part 0.
                    player.setPos(targetSprite.anchorX, targetSprite.y + targetSprite.hitShape.height(0) + targetSprite.hitShape.offsetY(0)
                            - player.hitShape.height(0) - player.hitShape.offsetY(0) << 8);
                    player.setAnim(hitKind);
                    // State -1 matches no case in updatePlayer, and mode 1 skips updateSprites
                    // anyway, so only runScript moves the player.
                    player.state = -1;
                    targetSprite.vx = 0;
                    targetSprite.vy = 0;
                    // -513 is ~512, so this clears every bit except 512 and keeps the skill-kill
                    // mark set when the target was chosen. Bit 256 is then added on top.
                    clearSpriteFlags(targetSprite, -513);
                    addSpriteFlags(targetSprite, 256);
                    break;
                case 2:
                    // Slot (0, 13) is the index of the speaking portrait, and index 0 draws on the
                    // left.
                    speaker = (byte) scene.getSlot(0, 13);

                    // Slots past the fifth reuse the last portrait with frame speaker - 4.
                    // Slot 6 shows portrait 4 at frame 2.
                    if (speaker >= portraits.length) {
                        portraits[portraits.length - 1].setAnim(0, speaker - portraits.length + 1);
                        speaker = (byte) (portraits.length - 1);
                    }

                    dialog = new ScrollingText(1, 108, GameConfig.dialogHeight, -1, 0, 0, 2);
                    dialog.keyMasks[3] = 262176;
                    dialog.setText(scene.getText(0, 1));
                    break;
                case 3:
                    dialog = new ScrollingText(2, 108, viewSize - 10, -1, 0, 0, 0);
                    dialog.setText(scene.getText(0, 2));
                    break;
                case 4: {
                    Sprite cursor = Scene.sprites[31];
                    cursor.setPos(player.x + mirrorForFacing(scene.viewports[0].viewW) << 8,
                            player.y + player.hitShape.offsetY(0) << 8);

                    // The aim cursor starts one viewport width ahead of the player and is clamped
                    // to 0 to mapW.
                    if (cursor.x < 0) {
                        // setPos takes 1/256-pixel units, so 0 is x 0 and mapW << 8 is the right
                        // edge. anchorY is already in those units and passes through unchanged.
                        cursor.setPos(0, cursor.anchorY);
                    } else if (cursor.x > scene.mapW) {
                        cursor.setPos(scene.mapW << 8, cursor.anchorY);
                    }

                    scene.add(4, Scene.sprites[31]);
                    break;
                }
                case 5: {
                    // (mapH - viewSize) >> 1 centres the map vertically in the view. The same call
                    // opens modes 6 and 7.
                    scene.viewports[0].setCamera(0, scene.mapH - viewSize >> 1);
                    // The labels below pair a count at y 70 with its points at y 103, and the
                    // lines step 12 pixels in x, from 96 for skill kills down to 6 for the rank.
                    // Anchor 3 is HCENTER | VCENTER, and with base '-' and n 0 the '-' sign is
                    // frame 0 while '0' to '9' are frames 3 to 12.
                    score = 0;
                    // The results labels are drawn once, on entering the mode, into the viewport's
                    // canvas rather than in paint.
                    Graphics canvas = scene.viewports[0].canvas;

                    // 技能击杀数
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(stats[0]), 96, 70, 12, 0, 3);
                    // Score is the sum of stats[8 + s] * skillTable[s][2], plus 1 per normal kill,
                    // minus 10 per detection, 1 per item used and 40 per retry. Example: 3 kills
                    // with row 0 (4 each), 5 normal kills, 1 detection and 2 items give 12 + 5 -
                    // 10 - 2 = 5.
                    int skillScore = 0;

                    // skillTable row s pairs with stats[8 + s], so the row order must match the
                    // counters that updateEnemy's state 5 increments.
                    for (int s = 0; s < skillTable.length; s++) {
                        skillScore += stats[8 + s] * skillTable[s][2];
                    }

                    score += skillScore;

                    // 技能击杀得分
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(skillScore), 96, 103, 12, 0, 3);

                    // 普通击杀
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(stats[1]), 84, 70, 12, 0, 3);
                    int part = stats[1];
                    score += part;
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(part), 84, 103, 12, 0, 3);

                    // 被发现次数
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(stats[2]), 72, 70, 12, 0, 3);
                    part = stats[2] * -10;
                    score += part;
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0, String.valueOf(part), 72, 103, 12, 0, 3);

                    // 道具使用次数
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(stats[4]), 60, 70, 12, 0, 3);
                    part = stats[4] * -1;
                    score += part;
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0, String.valueOf(part), 60, 103, 12, 0, 3);

                    // 重试次数
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0,
                            String.valueOf(stats[3]), 48, 70, 12, 0, 3);
                    part = stats[3] * -40;
                    score += part;
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0, String.valueOf(part), 48, 103, 12, 0, 3);

                    // 总计
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0, String.valueOf(score), 36, 103, 12, 0, 3);

                    // 硬币
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '-', 0, String.valueOf(stats[5]), 24, 103, 12, 0, 3);
                    // The rank uses the stage stored in byte 0.
                    rank = (byte) rateScore(GameCanvas.getByte(0), score);
                    GameConfig.drawLabel(canvas, Scene.sprites[38].art, '#', 0, String.valueOf(rank), 6, 103, 0, 0, 3);
                    break;
                }
                case 6: {
                    scene.viewports[0].setCamera(0, scene.mapH - viewSize >> 1);
                    sceneState = 3;
                    // The marker centres for stages 0 to 7, in 1/256 pixels.
                    int[][] positions = new int[][]{
                            {50 * 256, 109 * 256},
                            {66 * 256, 98 * 256},
                            {99 * 256, 87 * 256},
                            {75 * 256, 81 * 256},
                            {59 * 256, 76 * 256},
                            {62 * 256, 62 * 256},
                            {82 * 256, 67 * 256},
                            {73 * 256, 54 * 256}
                    };

                    // k is the marker index. The loop below increments it in the condition after
                    // testing bit k.
                    int k = 0;
                    byte cleared = GameCanvas.getByte(2);

                    // Marker 0 is always spawned. Then marker k + 1 is spawned for each cleared
                    // stage k in an unbroken run from 0, up to marker 7. Cleared bits 0 and 1 give
                    // markers 0, 1 and 2; nothing cleared gives only marker 0. k++ in the
                    // condition tests bit k before moving on.
                    do {
                        spawnDrop(0, 0, positions[k][0], positions[k][1]);
                    } while (k < 7 && GameConfig.hasFlag(cleared, 1 << k++));

                    byte current = GameCanvas.getByte(0);
                    // The cursor's state is the index of the highlighted stage. It starts on the
                    // stored stage and is placed on that stage's marker in group 5.
                    scene.groups[4][0].state = current;
                    scene.groups[4][0].setPos(scene.groups[5][current].anchorX, scene.groups[5][current].anchorY);
                    break;
                }
                case 7: {
                    scene.viewports[0].setCamera(0, scene.mapH - viewSize >> 1);
                    sceneState = 4;
                    // Shop cursor state s selects skillTable row s.
                    scene.groups[4][0].state = 0;

                    // The two text boxes differ in the colour arguments they pass. Mode 7's paint
                    // also places them differently for views above 128 pixels.
                    dialog = viewSize > 128 ? new ScrollingText(0, 126, 24, -1, 0, 0, 0) :
                            new ScrollingText(0, 126, 24, -13824256, 0, -1991592, 0);

                    dialog.setText(scene.getText(2, 0));
                    dialog.keyMasks[2] = 0;
                    dialog.keyMasks[3] = 0;
                    break;
                }
                default:
                    break;
            }
        }

        switch (currentMode) {
            case 0: {
                // findTarget sets targetSprite again when a skill can start, so no target from an
                // earlier skill is kept.
                targetSprite = null;

                if (needsLoad) {
                    GameCanvas.loadData();
                    needsLoad = false;
                }

                // The scene script runs before the stage check, so slot (0, 0) may name a new
                // stage in this same frame.
                scene.update();
                if (scene.getSlot(0, 0) != loadedLevel) {
                    initStage();
                }

                int transition;

                // Values -2 to 6 request a transition. Writing -3 marks the request as consumed.
                if ((transition = scene.getSlot(0, 4)) >= -2 && transition < 7) {
                    GameCanvas.setTransitionType(transition);
                    GameCanvas.switchScene(0);
                    scene.setSlot(0, 4, -3);

                    if (restartStage) {
                        loadedLevel = -1;
                        restartStage = false;
                    }

                    needsLoad = true;
                }

                // Slot (0, 2) set to 1 shows a full-screen text (mode 3). Set to 2 it starts a
                // dialog (mode 2) with the panel sliding in.
                switch (scene.getSlot(0, 2)) {
                    case 1:
                        pendingMode = 3;
                        return;
                    case 2:
                        pendingMode = 2;
                        pendingPanelState = 3;
                        return;
                    default:
                        // A skill starts only below alert level 2. panelSide 1 draws side bars
                        // instead of top and bottom bars when the player is at y 80 or above.
                        if (alertLevel != 2 && GameCanvas.isPressed(262176) && (hitKind = findTarget()) != -1) {
                            pendingMode = 1;
                            pendingPanelState = 3;

                            if (player.y <= 80) {
                                panelSide = 1;
                            }

                            addSpriteFlags(targetSprite, 512);
                            return;
                        }
                        break;
                }
                break;
            }
            case 1:
                // Effect sprites in group 7 keep animating during a skill, even though
                // updateSprites is skipped.
                for (int n = scene.groups[7].length - 1; n >= 0; n--) {
                    updateEffectSprite(scene.groups[7][n]);
                }

                // The skill ends once delay has run out, at least one frame has passed and the
                // player's animation has finished. The target then dies (state 5), the player
                // falls (27) and the panel slides out.
                if (--player.delay <= 0 && tick > 0 && player.finished()) {
                    player.nextState = 27;
                    pendingMode = 0;
                    pendingPanelState = 2;
                    targetSprite.nextState = 5;
                }

                // runScript sees this frame's tick, since tick++ comes later in gameLoop.
                runScript();
                updateHook(Scene.sprites[22]);
                break;
            case 2:
                // The dialog advances only once the panel is fully in (panelState 1). When it ends,
                // the scene script decides: a value above 0 queues another dialog, 0 slides the
                // panel out, and a negative value leaves the panel as it is.
                if (panelState == 1 && dialog.updateScroll()) {
                    scene.update();

                    if (scene.getSlot(0, 2) > 0) {
                        pendingMode = 2;
                    } else {
                        pendingMode = 0;

                        if (scene.getSlot(0, 2) == 0) {
                            pendingPanelState = 2;
                        }
                    }
                }

                // Input is cleared so keys used for the dialog do not reach gameplay.
                GameCanvas.clearInput();
                break;
            case 3:
                // Ends when the text has finished or on the 1 key. Bits 12-15 equal to 9 go back
                // to scene 2; otherwise normal play resumes.
                if (dialog.updateScroll() || GameCanvas.isPressed(1)) {
                    // 61440 is 0xF000 and 36864 is 0x9000, so this tests whether the stage field
                    // in bits 12-15 equals 9.
                    if ((scene.getSlot(0, 1) & 61440) == 36864) {
                        GameCanvas.setTransitionType(-2);
                        scene.reload();
                        GameCanvas.sceneReady = false;
                        GameCanvas.setScene(2);
                    } else {
                        pendingMode = 0;
                    }
                }
                break;
            case 4: {
                // Until the cursor picks an enemy, targetSprite is null and the mode only waits.
                // updateCursor runs inside updateSprites below.
                if (targetSprite == null) {
                    break;
                }

                targetSprite.vx = 0;

                // hitKind 127 is a precise cursor hit: an effect at tick 0, a kill marked with 512
                // at tick 8, and control returns at tick 16. Any other hit stuns the target at
                // tick 0 and returns at tick 8.
                if (hitKind != -1) {
                    if (tick <= 8) {
                        targetSprite.state = -1;
                    }

                    if (tick == 0) {
                        pendingPanelState = 3;
                        spawnEffect(7, targetSprite.anchorX, targetSprite.y - 15 << 8, targetSprite.flip);
                    } else if (tick == 8) {
                        addSpriteFlags(targetSprite, 512);
                        targetSprite.nextState = 5;
                    } else if (tick >= 16) {
                        pendingPanelState = 2;
                        pendingMode = 0;
                        // A player whose previous state was 4 or 5 returns to state 4; every other
                        // player returns to state 1.
                        player.nextState = (byte) (player.prevState != 4 && player.prevState != 5 ? 1 : 4);
                    }
                    break;
                }

                // A hit that is not precise stuns the target (state 7) at tick 0, and control
                // returns to the player from tick 8.
                if (tick == 0) {
                    targetSprite.nextState = 7;
                    break;
                }

                if (tick >= 8) {
                    pendingMode = 0;
                    player.nextState = (byte) (player.prevState != 4 && player.prevState != 5 ? 1 : 4);
                }
                break;
            }
            case 5:
                // The 262176 key confirms the results. Progress is saved and normal play resumes.
                if (GameCanvas.isPressed(262176)) {
                    saveToStorage();
                    pendingMode = 0;
                    GameCanvas.sceneReady = false;
                }
                break;
            case 6: {
                Sprite cursor = scene.groups[4][0];
                // Below, score is overwritten with the stored best of the highlighted stage for
                // display, and rank is -1 when that stage is not cleared.
                cursor.finished();
                // 已通关的关卡显示最高分和评级
                rank = (byte) (GameConfig.hasFlag(GameCanvas.getByte(2), 1 << cursor.state) ?
                        rateScore(cursor.state, score =
                                GameCanvas.getShort(cursor.state)) : -1);

                // 49232 is 16400 | 32832, so this branch takes either direction mask.
                if (GameCanvas.isPressed(49232)) {
                    if (GameCanvas.isPressed(16400)) {
                        cursor.state--;

                        if (cursor.state < 0) {
                            // Wraps at both ends: below 0 goes to the last marker in group 5, and
                            // past it goes back to 0.
                            cursor.state = (byte) (scene.groups[5].length - 1);
                        }

                        cursor.setPos(scene.groups[5][cursor.state].anchorX, scene.groups[5][cursor.state].anchorY);
                    } else if (GameCanvas.isPressed(32832)) {
                        cursor.state++;

                        if (cursor.state >= scene.groups[5].length) {
                            cursor.state = 0;
                        }

                        cursor.setPos(scene.groups[5][cursor.state].anchorX, scene.groups[5][cursor.state].anchorY);
                    }

                    cursor.setAnim(0, 0);
                } else if (GameCanvas.isPressed(131072)) {
                    // The 131072 key backs out: slot (0, 11) is set to 1 for the scene.
                    scene.setSlot(0, 11, 1);
                    GameCanvas.sceneReady = false;
                    pendingMode = 0;
                } else if (GameCanvas.isPressed(262176)) {
                    // The chosen stage is saved to byte 0, and slot (0, 10) receives stage + 2.
                    GameCanvas.setByte(0, cursor.state);
                    GameCanvas.saveData();
                    scene.setSlot(0, 10, cursor.state + 2);
                    pendingMode = 0;
                    sceneState = 0;
                    GameCanvas.sceneReady = false;
                }
                break;
            }
            case 7: {
                Sprite cursor = scene.groups[4][0];
                cursor.finished();

                if (GameCanvas.isPressed(49232)) {
                    if (GameCanvas.isPressed(16400)) {
                        // In the shop, the left input raises the index because items run right to
                        // left: x = 114 - state * 12, so state 0 sits at 114 and state 8 at 18.
                        cursor.state++;

                        if (cursor.state >= 9) {
                            cursor.state = 0;
                        }
                    } else if (GameCanvas.isPressed(32832)) {
                        cursor.state--;

                        if (cursor.state < 0) {
                            cursor.state = 8;
                        }
                    }

                    cursor.setAnim(0, 0);
                    dialog.setText(scene.getText(2, cursor.state));
                } else if (GameCanvas.isPressed(262176)) {
                    // A purchase spends the stored coin total in short 8, not this run's stats[5].
                    short coins = GameCanvas.getShort(8);

                    // A purchase needs the item not yet unlocked and a price no higher than the
                    // coin total. Coins are deducted and unlocks saved in the same step.
                    if (!GameConfig.hasFlag(unlockMask, 1 << skillTable[cursor.state][0])
                            && skillTable[cursor.state][1] <= coins) {
                        GameCanvas.setShort(8, coins - skillTable[cursor.state][1]);
                        unlockMask = unlockMask | 1 << skillTable[cursor.state][0];
                        GameCanvas.setInt(40, unlockMask);
                        GameCanvas.saveData();
                    }
                } else if (GameCanvas.isPressed(131072)) {
                    pendingMode = 0;
                    GameCanvas.sceneReady = false;
                }

                // The cursor is placed every frame from its state. State 3 sits at x 114 - 36 =
                // 78, 48 pixels down.
                cursor.setPos(114 - cursor.state * 12 << 8, 48 << 8);
                dialog.updateScroll();
                break;
            }
            default:
                break;
        }

        // During a skill, sprites, alert and HUD are not updated; only the script moves the
        // actors.
        if (currentMode != 1) {
            updateSprites();
            updateAlert();
            updateHud();
        }

        // The panel slides even during a skill, so its bars can come in while the script runs.
        updatePanel();
        tick++;

        if (player != null) {
            int focusX;
            int focusY;

            // Camera focus: 38 pixels above the player during a skill, on the cursor in mode 4,
            // halfway to the first group-3 sprite in state 28, and otherwise 38 pixels ahead in
            // the facing direction.
            if (currentMode == 1) {
                focusX = player.x;
                focusY = player.y - 38;
            } else {
                if (player.state == 8) {
                    focusX = player.x;
                    focusY = player.y - 12;
                } else {
                    if (player.state == 28) {
                        if (scene.groups[3].length > 0) {
                            // Shifting the sum gives the midpoint: a player at x 100 and the
                            // sprite at 140 give 120.
                            focusX = player.x + scene.groups[3][0].x >> 1;
                        } else {
                            focusX = player.x;
                        }

                        focusY = player.y - 12;
                    } else {
                        // In mode 4 the camera follows the cursor's anchor, converted back from
                        // fixed point.
                        if (currentMode == 4) {
                            focusX = MathUtil.fromFixed(Scene.sprites[31].anchorX);
                            focusY = MathUtil.fromFixed(Scene.sprites[31].anchorY);
                        } else {
                            focusX = player.x + (player.facing > 0 ? 38 : -38);
                            focusY = player.y - 12;
                        }
                    }
                }
            }

            scene.viewports[0].focus(focusX, focusY);
        }

    }

    // 对外呈现游戏画面
    public final void paint(Graphics graphics) {
        // 绘制背景色
        GameCanvas.fillBackground(graphics, -16777216);
        // trailGroup is built fresh every frame, so group 6 never holds a ghost that is no longer
        // in trail.
        Sprite[] trailGroup;

        if (trail[2] != null && trail[0] != null) {
            trailGroup = new Sprite[]{trail[0], trail[2]};
        } else if (trail[0] != null) {
            trailGroup = new Sprite[]{trail[0]};
        } else {
            trailGroup = new Sprite[0];
        }

        // Group 6 is rebuilt every frame from trail[0] and trail[2] only, so every other ghost is
        // shown.
        scene.groups[6] = trailGroup;
        switch (currentMode) {
            case 1: {
                Viewport viewport = scene.viewports[0];

                if (effectType == 0) {
                    // Effect 0 draws the whole scene as it is.
                    scene.paint(graphics);
                } else {
                    // The live groups are swapped for a stripped set during the draw. Groups 2 and
                    // 7 are copied rather than shared, so the scene never paints from arrays that
                    // are being replaced.
                    Sprite[][] savedGroups = scene.groups;

                    scene.groups = new Sprite[8][0];
                    scene.groups[1] = new Sprite[]{targetSprite};
                    scene.groups[2] = new Sprite[savedGroups[2].length];
                    scene.groups[7] = new Sprite[savedGroups[7].length];
                    System.arraycopy(savedGroups[2], 0, scene.groups[2], 0, savedGroups[2].length);
                    System.arraycopy(savedGroups[7], 0, scene.groups[7], 0, savedGroups[7].length);
                    // The fill is white (-1) for type 2, for type 3 while the timer is 2, and for
                    // type 4 on even timers. Otherwise it is black (-16777216, 0xFF000000). Only
                    // the target, group 2 and the effects are drawn. The viewport is hidden so the
                    // map is skipped, and the groups are restored afterwards.
                    GameConfig.fillRect(graphics, viewport.viewX, viewport.viewY, viewport.viewW, viewport.viewH,
                            effectType != 2 && (effectType != 3 || effectTimer != 2) && (effectType != 4 || effectTimer % 2 != 0) ?
                                    -16777216 : -1);

                    scene.viewports[0].visible = false;
                    scene.paint(graphics);
                    scene.viewports[0].visible = true;
                    scene.groups = savedGroups;
                }
                break;
            }
            case 3:
                // Mode 3 draws only the text over the black background, without the scene.
                dialog.drawText(graphics, viewX + 10, viewY + 5);
                break;
            case 6:
                scene.paint(graphics);
                if (rank >= 0) {
                    // offset is viewY - camY + camOff, the same shift that this viewport applies
                    // to map positions, so the labels follow the camera.
                    int offset = scene.viewports[0].viewY - scene.viewports[0].camY + scene.viewports[0].camOff;
                    GameConfig.drawLabel(graphics, Scene.sprites[38].art, '-', 0, String.valueOf(score), viewX, viewY + 82 + offset, 12, 0, 3);
                    GameConfig.drawLabel(graphics, Scene.sprites[38].art, '#', 0, String.valueOf(rank), viewX + 6, viewY + 112 + offset, 0, 0, 3);
                }
                break;
            case 7: {
                scene.paint(graphics);
                int offset = -scene.viewports[0].camY + scene.viewports[0].camOff + scene.viewports[0].viewY;
                // Prices show only for items not yet bought. A view taller than 128 puts labels at
                // y 105 and the text at the top; otherwise labels sit at 80 and a bordered text
                // box sits below the centre.
                if (viewSize > 128) {
                    for (int i = 0; i < 9; i++) {
                        if (!GameConfig.hasFlag(unlockMask, 1 << skillTable[i][0])) {
                            GameConfig.drawLabel(graphics, Scene.sprites[38].art, '-', 0, String.valueOf(skillTable[i][1]),
                                    viewX + 108 - i * 12, 105 + offset, 12, 0, 3);
                        }
                    }
                    GameConfig.drawLabel(graphics, Scene.sprites[38].art, '-', 0, String.valueOf(GameCanvas.getShort(8)), viewX, 105 + offset, 12, 0, 3);

                    dialog.drawText(graphics, viewX + 1, viewY + (26 - dialog.height >> 1));
                } else {
                    for (int i = 0; i < 9; i++) {
                        if (!GameConfig.hasFlag(unlockMask, 1 << skillTable[i][0])) {
                            GameConfig.drawLabel(graphics, Scene.sprites[38].art, '-', 0, String.valueOf(skillTable[i][1]),
                                    viewX + 108 - i * 12, 80 + offset, 12, 0, 3);
                        }
                    }
                    GameConfig.drawLabel(graphics, Scene.sprites[38].art, '-', 0, String.valueOf(GameCanvas.getShort(8)), viewX, 80 + offset, 12, 0, 3);

                    dialog.drawText(graphics, viewX + 1, viewY + (viewSize - dialog.height >> 1) + 30);
                    GameConfig.drawBorder(graphics, viewX, viewY + (viewSize - dialog.height >> 1) + 29, 128, dialog.height + 2, 1, -13824256);
                }
                break;
            }
            default:
                scene.paint(graphics);
                break;
        }

        if (Scene.sprites != null && Scene.sprites[22] != null && Scene.sprites[22].visible) {
            graphics.setColor(-7510272);
            // The rope runs from 2 pixels above the top of the player's part 0 to the hook sprite.
            graphics.drawLine(scene.screenX(player, 0), scene.screenY(player, 0) + player.hitShape.offsetY(0) - 2, scene.screenX(Scene.sprites[22], 0), scene.screenY(Scene.sprites[22], 0));
        }

        // Panel bars are panelSlide pixels thick: top and bottom when panelSide is 0, left and
        // right otherwise.
        if (panelSide == 0) {
            GameConfig.fillRect(graphics, viewX, viewY, 128, panelSlide, -16777216);
            GameConfig.fillRect(graphics, viewX, (viewY + viewSize) - panelSlide, 128, panelSlide, -16777216);
        } else {
            GameConfig.fillRect(graphics, viewX, viewY, panelSlide, viewSize, -16777216);
            GameConfig.fillRect(graphics, (viewX + 128) - panelSlide, viewY, panelSlide, viewSize, -16777216);
        }

        if (currentMode == 2 && panelState == 1) {
            // The dialog panel art is centred at the bottom edge of the view.
            Scene.sprites[41].draw(graphics, viewX + 64, viewY + viewSize);
            // The top is bottom - (27 + h) / 2, which centres a text of height h in the 27-pixel
            // bar. h 26 gives bottom - 26.
            dialog.drawText(graphics, viewX + 10, viewY + viewSize - (27 + dialog.height >> 1));

            if (speaker >= 0) {
                // Speaker 0 is drawn at the left edge of the view and the others at the right
                // edge.
                portraits[speaker].draw(graphics, speaker == 0 ? viewX : viewX + 128, viewY + viewSize - 27);
            }
        }

        if (hud != null) {
            // hud holds an absolute position, so it is drawn with no offset. Its copies are drawn
            // relative to it.
            hud.draw(graphics, 0, 0);

            if (health > 0) {
                hudHealth.draw(graphics, hud.x, hud.y);
            }

            hudItems.draw(graphics, hud.x, hud.y);

            // Counts are drawn only above 1, since the icon alone stands for a single item.
            if (stats[7] > 1) {
                // With base '0' and n 1, digits map to frames 1 to 10. Anchor 40 is BOTTOM |
                // RIGHT, so the count ends at the box's bottom-right corner.
                GameConfig.drawLabel(graphics, Scene.sprites[39].art, '0', 1, String.valueOf(stats[7]), hud.x + 75, hud.y - 12, 9, 8, 40);
            }

            if (stats[6] > 1) {
                GameConfig.drawLabel(graphics, Scene.sprites[39].art, '0', 1, String.valueOf(stats[6]), hud.x + 75 + 22, hud.y - 12, 9, 8, 40);
            }

            hudAlert.draw(graphics, hud.x + 163, hud.y);

            if (flashTimer >= 0) {
                // The flash rectangle grows by 1 pixel on each side per frame around slot
                // flashIndex. Slots sit 11 pixels apart from hud.x + 75, so index 0 is the
                // health-pack count and index 2 lands on the item count at +22.
                GameConfig.drawBorder(graphics, hud.x + 75 + flashIndex * 11 - flashTimer, hud.y - 12 - flashTimer, 9 + (flashTimer << 1), 8 + (flashTimer << 1), 1, -256);
            }
        }

        if (currentMode == 5) {
            // Results footer: frame 0 of sprite 42's art across the bottom 16 pixels.
            Scene.sprites[42].art.draw(graphics, 0, viewX, (viewY + viewSize) - 16, 128, 16, 0, 3);
        }

        // The pause overlay returns before any sceneState overlay is drawn.
        if (GameConfig.paused) {
            // Anchor 36 is BOTTOM | LEFT, so the pause art sits at the bottom-left of the box.
            Scene.sprites[42].art.draw(graphics, 3, viewX + 1, viewY, 126, viewSize - 1, 0, 36);
            return;
        }

        if (sceneState > 0) {
            switch (sceneState) {
                case 1:
                    subScreen.paintMenu(graphics);
                    return;
                case 2:
                    if (panelState == 1) {
                        // The failure overlay stacks frame 7 at the bottom-right and frame 5 at
                        // the bottom-left, and shows only once the panel is fully in.
                        Scene.sprites[42].art.draw(graphics, 7, viewX + 1, viewY, 126, viewSize - 1, 0, 40);
                        Scene.sprites[42].art.draw(graphics, 5, viewX + 1, viewY, 126, viewSize - 1, 0, 36);
                        return;
                    }
                    return;
                case 3:
                    Scene.sprites[42].art.draw(graphics, 4, viewX + 1, viewY, 126, viewSize - 1, 0, 40);
                    Scene.sprites[42].art.draw(graphics, 5, viewX + 1, viewY, 126, viewSize - 1, 0, 36);
                    Scene.sprites[42].art.draw(graphics, 1, viewX, (viewY + viewSize) - 16, 128, 16, 0, 3);
                    return;
                case 4:
                    Scene.sprites[42].art.draw(graphics, 6, viewX + 1, viewY, 126, viewSize - 1, 0, 40);
                    Scene.sprites[42].art.draw(graphics, 5, viewX + 1, viewY, 126, viewSize - 1, 0, 36);
                    Scene.sprites[42].art.draw(graphics, 2, viewX, (viewY + viewSize) - 16, 128, 16, 0, 3);
                    return;
                default:
                    return;
            }
        }

    }

    // 更新玩家角色状态和逻辑
    private final void updatePlayer() {
        // Entry actions run once, on the frame that nextState is set: the state changes, the timer
        // resets, and the animation, speed and flags are set. The per-frame switch below then runs
        // in the same frame.
        if (player.nextState != -1) {
            player.state = player.nextState;
            player.nextState = -1;
            player.timer = 0;
            switch (player.state) {
                case 0:
                    player.vx = 0;
                    // Spawn: a slide with vy of 100 pixels snaps the player down to the floor
                    // below, and falling state 27 follows.
                    player.vy = 100 << 8;
                    scene.slide(player, -1, true);
                    player.nextState = 27;
                    break;
                case 1:
                    // Entering state 1 drops the momentum lock.
                    player.data[0] = (byte) (player.data[0] & 0xFE);
                    player.vx = 0;
                    player.setAnim(0);
                    // flagMask starts with bits 2, 3, 7 and 15 clear. Here 85207 & flagMask keeps
                    // dash bit 16 but drops bit 7, so a double tap leads to state 21 rather than
                    // 12 until a power-up sets bit 7. In the same way the hook (bit 2) waits for
                    // its power-up.
                    setSpriteFlags(player, 85207);
                    break;
                case 2:
                    player.setAnim(2);
                    // -2529 is about 9.9 pixels per frame upward. Gravity of 384 per frame brings
                    // it to 0 or above after 7 frames.
                    player.vy = -2529;
                    setSpriteFlags(player, 33477);
                    break;
                case 3:
                    player.setAnim(1);
                    setSpriteFlags(player, 83159);
                    break;
                case 4:
                    player.setAnim(4);
                    player.vx = 0;
                    setSpriteFlags(player, 16464);
                    break;
                case 5:
                    player.setAnim(6, 0);
                    player.vx = 0;
                    setSpriteFlags(player, 65);
                    break;
                case 6:
                    setSpriteFlags(player, 81);
                    player.setAnim(6, 0);
                    break;
                case 7:
                    player.setAnim(7);
                    setSpriteFlags(player, 81);
                    break;
                case 8:
                    setSpriteFlags(player, 72);
                    player.setAnim(11);
                    break;
                case 9:
                    player.setAnim(8);
                    setSpriteFlags(player, 33280);
                    break;
                case 10:
                    player.setAnim(9);
                    // 19.5 pixels per frame against the facing and 7.5 up.
                    player.vx = mirrorForFacing(-4992);
                    player.vy = -1920;
                    setSpriteFlags(player, 37);
                    break;
                case 11:
                    player.setAnim(10, 0);
                    player.vy = 0;
                    setSpriteFlags(player, 544);
                    break;
                case 12:
                    player.pose = 4;
                    player.setAnim(23);
                    setSpriteFlags(player, 256);
                    player.data[0] = (byte) (player.data[0] & 0xFE);
                    player.vx = mirrorForFacing(3072);
                    player.vy = 0;
                    break;
                case 13:
                    setSpriteFlags(player, 16465);
                    player.setAnim(5);
                    break;
                case 14:
                    player.setAnim(20);
                    setSpriteFlags(player, 0);
                    break;
                case 15:
                    setSpriteFlags(player, 17);
                    player.vx = mirrorForFacing(-3072);
                    break;
                case 16:
                    setSpriteFlags(player, 0);
                    player.vx = 0;
                    player.setAnim(12);
                    break;
                case 17:
                    setSpriteFlags(player, 135169);
                    player.setAnim(15);
                    // A random knock-back of up to 4 pixels per frame against the facing and up to
                    // 8 upward.
                    player.vx = mirrorForFacing(-MathUtil.random(4));
                    player.vy = -MathUtil.random(8);
                    pendingPanelState = 3;
                    break;
                case 18:
                    setSpriteFlags(player, 0);
                    player.vx = 0;
                    player.setAnim(13);
                    break;
                case 19:
                    setSpriteFlags(player, 0);
                    player.vx = 0;
                    player.setAnim(14);
                    break;
                case 20:
                    setSpriteFlags(player, 4097);
                    player.pose = 4;
                    player.setAnim(15);

                    if (scene.touchesTiles(player, 0, 1, true)) {
                        player.setAnim(4);
                        spawnEffect(11, player.anchorX, player.y + 3 << 8, Sprite.flipped(player.flip, 2));
                    } else {
                        spawnEffect(11, player.anchorX, player.y - 3 << 8, player.flip);
                    }

                    // Health reaching 0 is set to -1 and switches to state 17. The return skips
                    // the rest of the frame, including timer++.
                    health--;

                    if (health <= 0) {
                        health = -1;
                        player.nextState = 17;
                        return;
                    }
                    hudHealth.setAnim(1, health - 1);
                    break;
                case 21:
                    player.pose = 4;
                    player.setAnim(21);
                    setSpriteFlags(player, 17623);
                    break;
                case 22:
                    player.setAnim(22);
                    setSpriteFlags(player, 0);
                    break;
                case 23:
                    setSpriteFlags(player, 4113);
                    player.vx = mirrorForFacing(-3072);
                    player.setAnim(24);
                    spawnEffect(15, player.anchorX + mirrorForFacing(1280), player.y - 10 << 8, player.flip);
                    break;
                case 24:
                    setSpriteFlags(player, 73792);
                    player.setAnim(30);
                    player.vx = 0;
                    break;
                case 25:
                    setSpriteFlags(player, 1);

                    // 114 is 64 | 32 | 16 | 2, so any of those contact bits stops the player
                    // before state 25's animation.
                    if (GameConfig.hasFlag(contacts, 114)) {
                        player.vx = 0;
                        player.setAnim(31);
                    } else {
                        player.setAnim(11);
                    }
                    break;
                case 26:
                    setSpriteFlags(player, 0);
                    pendingMode = 4;
                    player.vx = 0;
                    break;
                case 27:
                    player.setAnim(3);
                    setSpriteFlags(player, 33509);
                    break;
                case 28:
                    setSpriteFlags(player, 0);
                    player.vx = 0;
                    player.vy = 0;
                    break;
                default:
                    break;
            }
        }
        switch (player.state) {
            case 1:
                player.advance();
                // Holding either direction (49232 covers both) starts state 3. The 8448 key goes
                // to state 4.
                if (GameCanvas.isHeld(49232)) {
                    player.nextState = 3;
                } else if (GameCanvas.isPressed(8448)) {
                    player.nextState = 4;
                }
                movePlayerInput(0);
                break;
            case 2:
                // Ends once the animation is done and the player has begun to fall (vy >= 0).
                if (player.finished() && player.vy >= 0) {
                    player.nextState = 27;
                    addSpriteFlags(player, 8);
                }
                if (GameCanvas.isPressed(4110) && GameConfig.hasFlag(player.flags[0], 32768) && scene.touchesTiles(player, 3, 1, false)) {
                    player.nextState = 11;
                    clearSpriteFlags(player, 1);
                    clearSpriteFlags(player, 8);
                } else {
                    movePlayerInput(768);
                }
                // With the momentum lock set, the player keeps going forward at 3 pixels per
                // frame.
                if (GameConfig.hasFlag(player.data[0], 1)) {
                    if (player.vy >= -1536) {
                        player.setAnim(32);
                    }
                    player.vx = mirrorForFacing(768);
                }
                break;
            case 3:
                // The walking animation steps on every other frame.
                if (player.timer > 0 && player.timer % 2 == 0) {
                    player.advance();
                }
                movePlayerInput(384);
                if (!GameCanvas.isHeld(49232)) {
                    player.nextState = 1;
                } else if (player.timer > 10) {
                    player.nextState = 21;
                }
                break;
            case 4:
                if (GameCanvas.isHeld(49232)) {
                    player.nextState = 13;
                } else if (GameCanvas.isPressed(4100)) {
                    // The tile test runs with animation 0 set, and animation 4 is set again
                    // afterwards. Without room the player stays in state 4.
                    player.setAnim(0);

                    if (!scene.touchesTiles(player, 0, 3, true)) {
                        player.nextState = 1;
                    }
                    player.setAnim(4);
                } else if (GameCanvas.isPressed(8448)) {
                    // Probes one pixel lower. If part 1 still touches something the move is
                    // undone; otherwise anchorY takes the same 1-pixel step and the player falls
                    // through.
                    player.y++;
                    if (scene.touchesTiles(player, 1, 1, false)) {
                        player.y--;
                    } else {
                        player.anchorY += 256;
                        player.nextState = 27;
                    }
                }

                movePlayerInput(0);
                break;
            case 5:
                if (GameCanvas.isHeld(49232)) {
                    player.nextState = 6;
                }
                if (GameCanvas.isPressed(8448)) {
                    player.nudge(0, 256);
                    player.nextState = 27;
                } else if (GameCanvas.isPressed(4110)) {
                    player.nextState = 22;
                    movePlayerInput(0);
                }
                break;
            case 6:
                // A 12-frame cycle. The player moves on frames 0, 6 and 9 (at 3 pixels per frame
                // on 6 and 9), the animation also steps on frame 3, and the player stops on every
                // other frame.
                if (player.timer % 12 == 0) {
                    movePlayerInput(0);
                    player.advance();
                } else if (player.timer % 12 == 3) {
                    player.advance();
                } else if (player.timer % 12 == 6) {
                    movePlayerInput(768);
                    player.advance();
                } else if (player.timer % 12 == 9) {
                    movePlayerInput(768);
                    player.advance();
                } else {
                    player.vx = 0;
                }

                if (!GameCanvas.isHeld(49232)) {
                    player.nextState = 5;
                }
                break;
            case 7:
                // 0x2100 is 8448, and 16402 is the mask that gives a negative vx in
                // movePlayerInput. So when facing right the player lets go on 8448 or on pressing
                // away from its facing, and 32840 plays that part when facing left.
                if (GameCanvas.isPressed(0x2100 | (player.facing > 0 ? 16402 : 32840))) {
                    player.nudge(0, 256);
                    player.nextState = 27;
                } else if (GameCanvas.isPressed(4110)) {
                    // The player is moved forward by its width and up by its height to test for
                    // room, then moved back by exactly the same amounts.
                    player.nudge(mirrorForFacing(player.hitShape.width(0) << 8), -player.hitShape.height(0) << 8);

                    if (!scene.touchesTiles(player, 0, 1, true) && !scene.touchesSprites(player, 0, scene.groups[0], 0, true)) {
                        player.nextState = 14;
                    }
                    player.nudge(-mirrorForFacing(player.hitShape.width(0) << 8), player.hitShape.height(0) << 8);
                }
                movePlayerInput(0);
                break;
            case 9:
                player.advance();
                // A fixed rise of 4.5 pixels per frame. Going past frame 10, or losing the part-3
                // tile contact, ends it.
                player.vy = -1152;

                if (GameCanvas.isPressed(4100) && GameConfig.hasFlag(player.flags[0], 32768)) {
                    player.nextState = 11;
                }
                if (GameCanvas.isPressed(8448)) {
                    player.nextState = 27;
                    return;
                }
                if (player.timer > 10) {
                    player.nextState = 10;
                } else if (!scene.touchesTiles(player, 3, 1, false)) {
                    player.nextState = 27;
                }
                break;
            case 10:
                if (player.timer == 1) {
                    player.vx = mirrorForFacing(-1152);
                }
                if (player.timer > 0 && player.finished()) {
                    player.nextState = 27;
                }
                break;
            case 11:
                // At timer 2 the player pushes off against its facing at 26.25 pixels per frame
                // and 9 up, then turns round. At timer 3 the speed drops to 4.5 forward.
                if (player.timer == 2) {
                    player.vx = mirrorForFacing(-6720);
                    player.vy = -2304;
                    addSpriteFlags(player, 9);
                    player.turn(2);
                    player.finished();
                } else if (player.timer == 3) {
                    player.vx = mirrorForFacing(1152);
                    addSpriteFlags(player, 4);
                }
                if (player.timer > 2) {
                    if (player.vy > 0) {
                        player.nextState = 27;
                    } else if (scene.touchesTiles(player, 3, 1, false)) {
                        clearSpriteFlags(player, 1);
                        player.vy = 0;

                        if (player.finished()) {
                            if (GameConfig.hasFlag(player.flags[0], 8)) {
                                player.nextState = 9;
                            } else if (GameCanvas.isTriggered(4100)) {
                                player.nextState = 11;
                            } else {
                                player.nextState = 27;
                            }
                        }
                    }
                }
                break;
            case 12:
                if (player.timer >= 3) {
                    player.nextState = 27;
                }
                break;
            case 13:
                if (player.timer > 0) {
                    player.advance();
                }

                if (player.timer % 12 == 0) {
                    movePlayerInput(768);
                } else if (player.timer % 12 == 6) {
                    movePlayerInput(768);
                } else if (player.timer % 12 == 9) {
                    movePlayerInput(1024);
                } else {
                    player.vx = 0;
                }

                if (!GameCanvas.isHeld(49232)) {
                    player.nextState = 4;
                }
                break;
            case 14:
                if (player.finished()) {
                    player.setAnim(3);
                    player.nextState = 27;
                }
                if (player.timer == 2) {
                    player.nudge(mirrorForFacing(player.hitShape.width(0) << 8), -player.hitShape.height(0) << 8);
                }
                break;
            case 15:
                // Halves vx each frame while it is above 3 pixels per frame, then stops and goes
                // back to state 1.
                if (Math.abs(player.vx) > 768) {
                    player.vx = player.vx >> 1;
                } else {
                    player.vx = 0;
                    player.nextState = 1;
                }
                break;
            case 16:
                if (player.timer > 0 && player.finished()) {
                    player.nextState = 1;
                } else if (player.timer > 4 && GameCanvas.isPressed(262176)) {
                    player.nextState = 18;
                }
                if (player.timer == 4) {
                    spawnEffect(1, player.anchorX, player.anchorY, player.flip);
                }
                break;
            case 17:
                // After the hit, the player falls with animation (15, 2). Once a contact from 0x42
                // (64 | 2) is made, the player stops, and after frame 12 with the animation done
                // the failure overlay opens.
                if (player.timer > 0) {
                    if (player.timer == 3) {
                        player.finished();
                    } else if (player.timer > 1) {
                        if (player.vy > 0) {
                            player.setAnim(15, 2);
                        } else if ((contacts & 0x42) != 0) {
                            player.vx = 0;

                            if (player.finished() && player.timer >= 12) {
                                sceneState = 2;
                                player.state = -1;
                            }
                        }
                    }
                }
                break;
            case 18:
                if (player.timer > 0 && player.finished()) {
                    player.nextState = 1;
                } else if (player.timer > 4 && GameCanvas.isPressed(262176)) {
                    player.nextState = 16;
                }

                if (player.timer == 4) {
                    spawnEffect(2, player.anchorX, player.anchorY, player.flip);
                }
                break;
            case 19:
                if (GameCanvas.isTriggered(16400)) {
                    // The camera can be nudged 4 pixels per trigger in each direction until the
                    // 1024 key returns to state 1.
                    scene.viewports[0].nudge(-4, 0);
                }
                if (GameCanvas.isTriggered(32832)) {
                    scene.viewports[0].nudge(4, 0);
                }
                if (GameCanvas.isTriggered(4100)) {
                    scene.viewports[0].nudge(0, -4);
                }
                if (GameCanvas.isTriggered(8448)) {
                    scene.viewports[0].nudge(0, 4);
                }
                if (GameCanvas.isPressed(1024)) {
                    player.nextState = 1;
                }
                break;
            case 20:
                if (player.timer > 4) {
                    if (player.prevState == 4) {
                        player.nextState = 4;
                    } else {
                        player.nextState = 27;
                    }
                }
                break;
            case 21:
                player.advance();

                // Returns to state 1 once movePlayerInput leaves vx at 0.
                if (movePlayerInput(768) == 0) {
                    player.nextState = 1;
                }
                break;
            case 22:
                if (player.finished()) {
                    player.nudge(0, -player.hitShape.height(0) << 8);
                    player.setAnim(3);
                    player.nextState = 27;
                }
                break;
            case 23:
                if (Math.abs(player.vx) > 768) {
                    player.vx = player.vx >> 1;
                } else {
                    player.vx = 0;
                }

                if (player.timer > 3) {
                    player.nextState = 1;
                }
                break;
            case 24:
                if (player.timer == 1) {
                    // Pose 0 from the second frame. The 8448 key sets pose 4 again and leaves.
                    player.pose = 0;
                }
                if (GameCanvas.isPressed(8448)) {
                    player.pose = 4;
                    player.nextState = 1;
                }
                movePlayerInput(0);
                break;
            case 27:
                if (player.timer > 0) {
                    player.finished();
                }

                if (GameCanvas.isPressed(4110) && GameConfig.hasFlag(player.flags[0], 32768) && scene.touchesTiles(player, 3, 1, false)) {
                    player.nextState = 11;
                    clearSpriteFlags(player, 1);
                } else {
                    movePlayerInput(768);
                }
                break;
            default:
                break;
        }

        // 双击方向键冲刺
        if (GameConfig.hasFlag(player.flags[0], 65664)) {
            // dashTap 0 waits for a first tap; its sign records the direction.
            if (dashTap == 0) {
                if (GameCanvas.isPressed(16400)) {
                    dashTap = -1;
                } else if (GameCanvas.isPressed(32832)) {
                    dashTap = 1;
                }
            } else {
                // After the first tap, dashTap doubles every frame. At ±2, 4, 8 and 16 a
                // second tap dashes; at ±32 the window closes, so the second tap must land within
                // four frames. -16401 and -32833 are ~16400 and ~32832, so any other key pressed
                // in between also cancels.
                dashTap += dashTap;

                if (Math.abs(dashTap) > 16
                        || GameCanvas.isPressed(dashTap < 0 ? -16401 : -32833)) {
                    dashTap = 0;
                } else if (GameCanvas.isPressed(dashTap < 0 ? 16400 : 32832)) {
                    // Dashes into state 12 when flag 128 is set, otherwise state 21.
                    player.nextState = GameConfig.hasFlag(player.flags[0], 128) ?
                            (byte) 12 : (byte) 21;
                    dashTap = 0;
                }
            }
        } else {
            dashTap = 0;
        }

        // 4110 is 4100 | 10, so the jump takes either mask, as long as flag bit 1 is set.
        if (GameConfig.hasFlag(player.flags[0], 1 << 1)
                && GameCanvas.isPressed(4110)) {
            // Holding a direction or the 10-mask keys at takeoff sets the momentum lock, so the
            // jump keeps its horizontal speed until reversed.
            if (GameCanvas.isPressed(10) || GameCanvas.isHeld(49232)) {
                player.data[0] = (byte) (player.data[0] | 1);
            }

            // Passing the current speed keeps the take-off speed: a player walking at 384 jumps at
            // 384 when a direction is held.
            movePlayerInput(Math.abs(player.vx));
            player.nextState = 2;
        }

        if (GameConfig.hasFlag(player.flags[0], 1024)
                && GameCanvas.isPressed(262176)) {
            // A coin flip between states 16 and 18. Each of them goes on to the other on a 262176
            // press after frame 4.
            player.nextState = (GameConfig.randomInt(0, 1) == 0) ? (byte) 16 : (byte) 18;
        }

        // Flag bit 14 with the 1024 key enters state 26, which queues mode 4 for the aim cursor.
        // It is not allowed at alert level 2.
        if (GameConfig.hasFlag(player.flags[0], 0x4000)
                && GameCanvas.isPressed(1024) && alertLevel != 2) {
            player.nextState = 26;
        }

        // Uses one health pack for full health, only while in state 1 and below 5. It then flashes
        // the pack slot.
        if (player.state == 1
                && health < 5 && stats[7] > 0
                && GameCanvas.isPressed(1 << 11)) {
            stats[7]--;
            health = 5;
            hudHealth.setAnim(1, 4);
            startFlash(0);
        }

        // Flag bit 3 with 4110 held, next to a part-3 tile, enters state 9. Gravity is switched
        // off and vy is zeroed.
        if (GameConfig.hasFlag(player.flags[0], 1 << 3)
                && GameCanvas.isHeld(4110)
                && scene.touchesTiles(player, 3, 1, false)) {
            player.nextState = 9;
            clearSpriteFlags(player, 1);
            player.vy = 0;
        }

        if (GameConfig.hasFlag(player.flags[0], 1 << 0)) {
            // Gravity adds 384 per frame (1.5 pixels per frame) and is capped at 12288, or 48
            // pixels per frame.
            player.vy += 384;

            if (player.vy > 12288) {
                player.vy = 12288;
            }
        }

        showTrail = GameConfig.hasFlag(player.flags[0], 1 << 8);
        // Moves the player through terrain. The returned contact bits drive the landing, wall and
        // edge checks below, and updateHook reads them too.
        contacts = scene.slide(player, -1, false);

        // Unless bit 12 is set, touching part-8 terrain knocks the player back and deals damage
        // through state 20. The return skips clamping and the later checks for this frame.
        if (!GameConfig.hasFlag(player.flags[0], 1 << 12)
                && scene.touchesTiles(player, 0, 8, true)) {
            player.vx = mirrorForFacing(-768);
            player.vy = -2529;
            player.nextState = 20;
            player.data[0] = (byte) (player.data[0] | 1);
            return;
        }

        // Keeps x within 0 to mapW - 1. Only the x coordinate is changed, and anchorY is kept.
        if (player.x < 0) {
            player.setPos(0, player.anchorY);
        } else if (player.x >= scene.mapW) {
            player.setPos(scene.mapW - 1 << 8, player.anchorY);
        }

        // Falling 100 pixels below the map opens the failure overlay and parks the player there.
        if (player.y > scene.mapH + 100) {
            sceneState = 2;
            player.vx = 0;
            player.vy = 0;
            clearSpriteFlags(player, 1);
            player.state = -1;
            player.setPos(player.anchorX, scene.mapH + 100 << 8);
            hudHealth.visible = false;
            pendingPanelState = 3;
        }

        if (GameConfig.hasFlag(player.flags[0], 1 << 4)
                && player.vy > 0 && !GameConfig.hasFlag(contacts, 114)) {
            // Looks 13 pixels below the player, then restores y.
            player.y += 13;

            // With no part-7 tile within 13 pixels below, the player switches to falling.
            if (!scene.touchesTiles(player, 0, 7, false)) {
                player.nextState = 27;
            }

            player.y -= 13;
        }

        // Flag bit 5 with a contact from 66 (64 | 2) lands the player. The momentum lock is
        // dropped, and a held direction goes straight into state 21.
        if (GameConfig.hasFlag(player.flags[0], 1 << 5)
                && GameConfig.hasFlag(contacts, 66)) {
            player.data[0] = (byte) (player.data[0] & ~1);
            if (GameCanvas.isHeld(49232)) {
                player.nextState = 21;
                player.setAnim(21);
            } else {
                player.nextState = 1;
                player.setAnim(0);
            }
        }

        // Flag bit 9 turns contact 16 into state 7 and contact 32 into state 5, and each drops the
        // momentum lock.
        if (GameConfig.hasFlag(player.flags[0], 1 << 9)) {
            if (GameConfig.hasFlag(contacts, 16)) {
                player.nextState = 7;
                player.data[0] = (byte) (player.data[0] & ~1);
            } else if (GameConfig.hasFlag(contacts, 32)) {
                player.nextState = 5;
                player.data[0] = (byte) (player.data[0] & ~1);
            }
        }

        player.timer++;
    }

    // 更新敌人角色状态和逻辑
    private final void updateEnemy(Sprite sprite) {
        // Enemies use the same pattern as the player: the entry actions run once on a queued
        // state, then the per-frame switch runs.
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;

            switch (sprite.state) {
                case 0: {
                    // Keeps only the six id bits that saveState packs.
                    sprite.id &= 0x3f;
                    // patrolX[0] is the patrol origin used by the cell offset below.
                    sprite.patrolX[0] = sprite.x;
                    sprite.vy = 100 << 8;
                    scene.slide(sprite, -1, true);

                    int next;
                    // id bit 5 leads to state 12, bit 2 to state 1, and otherwise state 11.
                    if (GameConfig.hasFlag(sprite.id, 1 << 5)) {
                        next = 12;
                    } else if (GameConfig.hasFlag(sprite.id, 1 << 2)) {
                        next = 1;
                    } else {
                        next = 11;
                    }

                    sprite.nextState = (byte) next;
                    return;
                }
                case 1:
                    setSpriteFlags(sprite, 88);
                    // 0.75 pixels per frame in the facing direction.
                    sprite.vx = (sprite.facing > 0) ? 192 : -192;
                    sprite.setAnim(0, 0);
                    break;
                case 2:
                    setSpriteFlags(sprite, 100);
                    sprite.setAnim(0);
                    break;
                case 3:
                    sprite.data[1] = 0;

                    // The enemy turns to face the player before the range and sight test.
                    if (sprite.facing > 0 ? (sprite.x > player.x) : (sprite.x < player.x)) {
                        sprite.turn(2);
                    }

                    // The attack is not started if the player is more than 30 pixels away or out
                    // of sight; the enemy chases instead.
                    if (Math.abs(sprite.x - player.x) > 30 || !canSeePlayer(sprite, false)) {
                        sprite.nextState = 2;
                        return;
                    }

                    setSpriteFlags(sprite, 228);
                    sprite.setAnim(1, 0);
                    sprite.vx = 0;
                    break;
                case 4:
                    setSpriteFlags(sprite, 164);
                    sprite.setAnim(1, 0);
                    // A recoil of 12 pixels per frame against the facing, with effects placed
                    // halfway between the enemy and the player.
                    sprite.vx = (sprite.facing > 0) ? -3072 : 3072;
                    spawnEffect(15, sprite.anchorX + player.anchorX >> 1,
                            sprite.y - 5 << 8, 0);
                    spawnEffect(15, sprite.anchorX + player.anchorX >> 1,
                            sprite.y - 5 << 8, 2);
                    break;
                case 5:
                    clearSpriteFlags(sprite, -513);
                    addSpriteFlags(sprite, 256);
                    sprite.setAnim(3);
                    break;
                case 6:
                    setSpriteFlags(sprite, 96);
                    sprite.setAnim(1, 0);
                    sprite.vx = 0;
                    raiseAlert(1);
                    spawnEffect(16, sprite.anchorX, sprite.anchorY, 0);
                    break;
                case 7:
                    // data[1] counts stuns since the last attack began; the sixth stun starts
                    // skill 17 on this enemy. data[0] drops by one per stun, and below -9 the
                    // enemy dies.
                    if (++sprite.data[1] > 5) {
                        targetSprite = sprite;
                        hitKind = 17;
                        pendingMode = 1;
                        pendingPanelState = 3;
                        return;
                    }

                    if (sprite.facing == player.facing) {
                        sprite.turn(2);
                    }

                    spawnEffect(11, sprite.anchorX, sprite.y - 4 << 8,
                            sprite.flip, 3);

                    if (--sprite.data[0] < -9) {
                        sprite.nextState = 5;
                        return;
                    }

                    // Pushed back 2 pixels per frame.
                    sprite.vx = (sprite.facing > 0) ? -512 : 512;
                    setSpriteFlags(sprite, 160);
                    sprite.setAnim(2);
                    break;
                case 8:
                    sprite.vx = (sprite.facing > 0) ? -3072 : 3072;
                    setSpriteFlags(sprite, 160);
                    sprite.setAnim(4);
                    spawnEffect(15, sprite.anchorX, sprite.y - 5 << 8,
                            sprite.flip);
                    break;
                case 11:
                    setSpriteFlags(sprite, 64 | 16);
                    sprite.vx = 0;

                    // Queuing state 11 again resets the timer every frame, so an enemy without id
                    // bit 2 never reaches the 20-frame turn-around.
                    if (!GameConfig.hasFlag(sprite.id, 1 << 2)) {
                        sprite.nextState = 11;
                    }

                    sprite.setAnim(0, 1);
                    break;
                case 12:
                    sprite.setAnim(0, 1);
                    break;
                case 13:
                    setSpriteFlags(sprite, 64 | 16);
                    sprite.vx = 0;
                    break;
                default:
                    break;
            }
        }

        // States 3, 4, 7 and 8 set flags that include bit 7 (228, 164 and 160), so an enemy that
        // is attacking or being hit holds the alert at 2.
        if (GameConfig.hasFlag(sprite.flags[0], 1 << 7)) {
            raiseAlert(2);
        }

        switch (sprite.state) {
            case 1:
                if (!scene.touchesTiles(sprite, 3, 7, true)) {
                    sprite.vx = 0;
                    sprite.nextState = 11;
                } else {
                    // 相对巡逻起点的格子偏移
                    int i = (sprite.x - sprite.patrolX[0] + 72) / 24 - 3;

                    // i is the 24-pixel cell relative to the patrol origin. An offset of 0 gives
                    // 72 / 24 - 3 = 0; +30 gives 4 - 3 = 1; -30 gives 1 - 3 = -2. Adding 72 keeps
                    // the dividend positive down to -72, so truncating division does not bend the
                    // cells around zero.
                    if (sprite.facing > 0 ? (i >= -4 && !GameConfig.hasFlag(sprite.id, 63 >> 6 - (2 - i))) :
                            (i <= 2 && !GameConfig.hasFlag(sprite.id, 63 << 2 - i))) {
                        // Reached when none of the tested id bits are set. Facing right the mask
                        // is 63 >> (4 + i), which is 0 at i 2, so the enemy always stops there.
                        // Facing left it is 63 << (2 - i), which at i -4 lies above the six id
                        // bits, so it stops there too.
                        sprite.nextState = 11;
                        sprite.vx = 0;
                        sprite.data[2] = (byte) (sprite.facing > 0 ? (i - 1) : (i + 1));
                    } else if (i != sprite.data[2] && (sprite.facing > 0 ? (i >= -1 &&
                            GameConfig.hasFlag(sprite.id, 1 << 2 - i)) : (i <= 0 &&
                            GameConfig.hasFlag(sprite.id, 1 << 2 - i - 1)))
                            && (sprite.facing > 0 ? (i != 0) : (i != -1))) {
                        sprite.nextState = 13;
                        sprite.data[2] = (byte) i;
                    }

                    // The animation steps every third frame, and only while the enemy is on
                    // screen.
                    if (sprite.inView && sprite.timer % 3 == 0) {
                        sprite.advance();
                    }
                }
                break;
            case 2:
                if (canSeePlayer(sprite, false)) {
                    raiseAlert(2);

                    // Within 22 pixels in x, a seen player is attacked (state 3).
                    if (Math.abs(player.x - sprite.x) <= 22) {
                        sprite.nextState = 3;
                    }
                }

                if (alertLevel == 1) {
                    sprite.nextState = 1;
                }

                if (sprite.facing > 0 ? (sprite.x > player.x) : (sprite.x < player.x)) {
                    sprite.turn(2);
                }

                // The chaser stops within 1 pixel of the player, or when no ground lies ahead and
                // the player is not below.
                if (Math.abs(sprite.x - player.x) <= 1 || (player.y <= sprite.y &&
                        !scene.touchesTiles(sprite, 3, 7, true))) {
                    sprite.vx = 0;
                } else {
                    sprite.vx = (sprite.facing > 0) ? 384 : -384;

                    if (sprite.inView && sprite.timer % 2 == 0) {
                        sprite.advance();
                    }
                }
                break;
            case 3:
                // Clearing flag 64 at frame 10 ends the counter window that updateEnemy's contact
                // check tests.
                if (sprite.timer == 10) {
                    clearSpriteFlags(sprite, 64);
                } else if (sprite.timer >= 14) {
                    // Only on frame 14 does the enemy's part 4 meeting the player's part 4 cause a
                    // clash. Otherwise a hit on the body lands unless bit 12 is set, and it is
                    // blocked only when the player faces the enemy with bit 11 set.
                    if (sprite.timer == 14 && Scene.overlaps(sprite, 4, player, 4, true)) {
                        sprite.nextState = 4;
                        player.turnAndHalt();
                        player.nextState = 15;
                        return;
                    }

                    if (!GameConfig.hasFlag(player.flags[0], 1 << 12) &&
                            Scene.overlaps(sprite, 4, player, 0, true)) {
                        if (player.facing == sprite.facing || !GameConfig.hasFlag(player.flags[0], 1 << 11)) {
                            player.vx = 0;
                            player.nextState = 20;
                        } else {
                            player.nextState = 23;
                            player.setAnim(24);
                        }
                    }
                }

                // finished() is polled on frames 10 and 13. From frame 16 the attack starts over
                // through state 3.
                if (sprite.timer == 10 || sprite.timer == 13) {
                    sprite.finished();
                } else if (sprite.timer >= 16) {
                    sprite.nextState = 3;
                }
                break;
            case 4:
                // Halves the recoil each frame above 3 pixels per frame, and after 3 frames goes
                // back to attacking.
                if (Math.abs(sprite.vx) > 768) {
                    sprite.vx = sprite.vx >> 1;
                } else {
                    sprite.vx = 0;
                }

                if (sprite.timer > 3) {
                    sprite.nextState = 3;
                }
                break;
            case 5:
                if (sprite.timer > 0 && sprite.finished()) {
                    sprite.nextState = 10;

                    // Flag 512 marks a kill made by a skill. It is added when a skill is chosen,
                    // survives the flag clear on entering mode 1, and is added again at tick 8 of
                    // mode 4.
                    if (GameConfig.hasFlag(sprite.flags[0], 1 << 9)) {
                        stats[0]++;
                        // The per-skill counters follow skillTable row order. hitKind 16, 17, 19,
                        // 28, 18, 25, 26, 27 and 29 go to stats[8] through stats[16], the same
                        // order as the unlock bits in column 0. This keeps the results screen's
                        // stats[8 + s] * skillTable[s][2] aligned. hitKind 127 from a cursor hit
                        // has no counter.
                        switch (hitKind) {
                            case 16:
                                stats[8]++;
                                break;
                            case 17:
                                stats[9]++;
                                break;
                            case 18:
                                stats[12]++;
                                break;
                            case 19:
                                stats[10]++;
                                break;
                            case 25:
                                stats[13]++;
                                break;
                            case 26:
                                stats[14]++;
                                break;
                            case 27:
                                stats[15]++;
                                break;
                            case 28:
                                stats[11]++;
                                break;
                            case 29:
                                stats[16]++;
                                break;
                            default:
                                break;
                        }

                        // Coin drops are tracked by each enemy's index in group 1. Bit i of
                        // pickupMasks[slot] is set when that coin is picked up, so an enemy gives
                        // its coin only once per slot. The slot comes from bits 8-11 of slot (0,
                        // 1) and must stay below 5.
                        int slot = scene.getSlot(0, 1) >> 8 & 0xF;

                        for (int i = scene.groups[1].length - 1; i >= 0; i--) {
                            if (scene.groups[1][i] == sprite &&
                                    !GameConfig.hasFlag(pickupMasks[slot], 1 << i)) {
                                spawnDrop(0, i, sprite.anchorX, sprite.y - 10 << 8);
                            }
                        }
                    } else {
                        stats[1]++;
                    }

                    // randomInt(0, 100) has 101 values. So < 2 gives an item drop (frame 1,
                    // stats[6]) 2 times in 101, and < 5 gives a pack (frame 2, stats[7]) 5 times
                    // in 101.
                    if (GameConfig.randomInt(0, 100) < 2) {
                        spawnDrop(1, 0, sprite.anchorX, sprite.y - 10 << 8);
                    }

                    if (GameConfig.randomInt(0, 100) < 5) {
                        spawnDrop(2, 0, sprite.anchorX, sprite.y - 10 << 8);
                    }
                }

                // The effect at frame 8 is placed on the bottom edge of the enemy's part 0.
                if (sprite.timer == 8) {
                    spawnEffect(14, sprite.anchorX, sprite.y + sprite.hitShape.offsetY(0) + sprite.hitShape.height(0) - 1 << 8, 0);
                }

                // A dying enemy returns here and skips sight, contact and physics. State 10
                // returns at once.
                sprite.timer++;
                return;
            case 6:
                if (alertLevel == 0) {
                    sprite.nextState = 1;
                } else if (alertLevel == 2) {
                    sprite.nextState = 2;
                } else {
                    // Because timer++ runs at the end, seeing the player nets +1 per frame and not
                    // seeing it nets -1. Above 6 the enemy starts chasing.
                    if (canSeePlayer(sprite, true)) {
                        raiseAlert(1);
                    } else if (sprite.timer > 0) {
                        // The later timer++ makes this a net -1.
                        sprite.timer -= 2;
                    }

                    if (sprite.timer > 6) {
                        sprite.nextState = 2;
                        spawnEffect(17, sprite.anchorX, sprite.anchorY, 0);
                    }
                }
                break;
            case 7:
                if (sprite.timer == 1) {
                    sprite.vx = 0;
                }

                // A stun lasts until frame 7, and then the enemy attacks.
                if (sprite.timer > 6) {
                    sprite.nextState = 3;
                }
                break;
            case 8:
                if (Math.abs(sprite.vx) > 768) {
                    sprite.vx = sprite.vx >> 1;
                } else {
                    sprite.vx = 0;
                }

                if (sprite.timer > 3) {
                    sprite.nextState = 3;
                }
                break;
            case 10:
                return;
            case 11:
                if (!GameConfig.hasFlag(sprite.flags[0], 1 << 5) &&
                        sprite.timer >= 20) {
                    sprite.turn(2);
                    sprite.nextState = 1;
                }
                break;
            case 12:
                // Every 15 frames an effect is spawned, 18 or 19 depending on flip.
                if (sprite.timer % 15 == 0) {
                    spawnEffect((sprite.flip == 0) ? 18 : 19, sprite.anchorX, sprite.anchorY, 0);
                }
                break;
            case 13:
                // State 13 turns at frame 5 and back at frame 30, then goes back to state 1.
                if (sprite.timer == 5) {
                    sprite.turn(2);
                } else if (sprite.timer == 30) {
                    sprite.turn(2);
                    sprite.nextState = 1;
                }
                break;
            default:
                break;
        }

        if (sprite.inView) {
            // Touching the player's part 4 makes the enemy counter (state 8) when it has flag 64,
            // faces the player and rolls at or below counterChance. Otherwise it is stunned (state
            // 7).
            if (Scene.overlaps(sprite, 0, player, 4, true)) {
                if (GameConfig.hasFlag(sprite.flags[0], 1 << 6) &&
                        sprite.facing != player.facing &&
                        GameConfig.randomInt(0, 100) <= counterChance) {
                    sprite.nextState = 8;
                    sprite.setAnim(4);
                } else {
                    sprite.nextState = 7;
                }
            }

            if (GameConfig.hasFlag(sprite.flags[0], 1 << 4) &&
                    canSeePlayer(sprite, true)) {
                sprite.nextState = (byte) ((alertLevel == 2) ? 2 : 6);
            }
        }

        // Flag bit 2 applies gravity at the same 384 per frame as the player.
        if (GameConfig.hasFlag(sprite.flags[0], 1 << 2)) {
            sprite.vy += 384;
        }

        int hit = scene.slide(sprite, -1, false);

        // When vy lies between 1 and 384, patrolX[0] is rebased. Right of the origin, id bit 4
        // moves it 64 pixels ahead and bit 3 moves it 32 ahead. Otherwise id bit 0 moves it 64
        // behind and bit 1 moves it 32 behind.
        if (sprite.vy > 0 && sprite.vy <= 384) {
            if (sprite.x > sprite.patrolX[0]) {
                if (GameConfig.hasFlag(sprite.id, 1 << 4)) {
                    sprite.patrolX[0] = (short) (sprite.x + 64);
                } else if (GameConfig.hasFlag(sprite.id, 1 << 3)) {
                    sprite.patrolX[0] = (short) (sprite.x + 32);
                } else {
                    sprite.patrolX[0] = sprite.x;
                }
            } else if (GameConfig.hasFlag(sprite.id, 1 << 0)) {
                sprite.patrolX[0] = (short) (sprite.x - 64);
            } else if (GameConfig.hasFlag(sprite.id, 1 << 1)) {
                sprite.patrolX[0] = (short) (sprite.x - 32);
            } else {
                sprite.patrolX[0] = sprite.x;
            }
        }

        // Flag bit 3 with a slide contact from 4 | 8 sends the enemy to state 11.
        if (GameConfig.hasFlag(sprite.flags[0], 1 << 3) &&
                GameConfig.hasFlag(hit, 4 | 8)) {
            sprite.nextState = 11;
        }

        // An enemy whose bottom passes the map height is marked with 256 and put in state 10.
        if (sprite.y + sprite.height > scene.mapH) {
            setSpriteFlags(sprite, 256);
            sprite.nextState = 10;
        }

        sprite.timer++;
    }

    // 判断精灵是否能看到玩家
    private final boolean canSeePlayer(Sprite sprite, boolean checkStealth) {
        // Bit 17 hides the player from every check. Bit 13 hides the player only when checkStealth
        // is set.
        if ((checkStealth && GameConfig.hasFlag(player.flags[0], 1 << 13))
                || GameConfig.hasFlag(player.flags[0], 1 << 17)) {
            return false;
        }

        // Only a player level with or in front of the enemy is considered.
        if (sprite.facing > 0 ? (sprite.x <= player.x) : (sprite.x >= player.x)) {
            // Example: a player 30 pixels to the right at eye level gives atan2 0, so the angle is
            // 360, which lies inside 330 to 390 for an enemy facing right.
            int dx = player.x - sprite.x;
            int dy = player.y + player.hitShape.offsetY(0) + (player.hitShape.height(0) >> 1) - (sprite.y - 26);

            // 5625 is 75 squared, so the sight range is 75 pixels from an eye point 26 pixels
            // above sprite.y to the player's mid-height.
            if (dx * dx + dy * dy <= 5625) {
                // After >> 8 the angle is in degrees; MathUtil angles here are degrees times 256.
                // Adding 360 keeps it positive. Facing right accepts 330 to 390 (0° ± 30°); facing
                // left accepts 510 to 570 (180° ± 30°). dy is negated because screen y grows
                // downward.
                int angle = (dx == 0 && dy == 0) ? 0 : (MathUtil.atan2(-dy << 8, dx << 8) >> 8) + 360;

                // Overlapping the sprite's part 2 counts at any angle. Either way, the line to the
                // player must be clear of terrain.
                if (Scene.overlaps(sprite, 2, player, 0, false)
                        || (sprite.facing > 0 ? (angle >= 330 && angle <= 390)
                        : (angle >= 510 && angle <= 570))) {
                    return !collidesWithTerrain(sprite.x, sprite.y - 26, player.x, player.y + player.hitShape.offsetY(0)
                            + (player.hitShape.height(0) >> 1));
                }
            }
        }
        return false;
    }

    // 设置alertLevel
    private final void raiseAlert(int level) {
        // The alert level only rises. Requesting the current level again restarts its timer and
        // cancels a pending decay. Flag bit 17 blocks every change.
        if (!GameConfig.hasFlag(player.flags[0], 1 << 17) && level >= alertLevel) {
            // A detection is counted once per entry into alert 2, and each one costs 10 points on
            // the results screen.
            if (level == 2 && alertLevel != 2) {
                stats[2]++;
                alertEnemies();
            }

            alertLevel = (byte) level;
            alertTimer = 0;
            pendingAlertLevel = -1;
        }
    }

    // 更新警戒等级
    private final void updateAlert() {
        if (pendingAlertLevel != -1) {
            alertLevel = pendingAlertLevel;
            pendingAlertLevel = -1;
            alertTimer = 0;
        }

        // Example: after a rise to 2, the 51st increment makes the check true on the next call,
        // and the drop to 1 takes effect on the call after that.
        switch (alertLevel) {
            case 1:
                // After more than 50 frames the level steps down, 2 to 1 to 0. The pending value
                // is applied on the next call.
                if (alertTimer > 50) {
                    pendingAlertLevel = 0;
                }
                break;
            case 2:
                if (alertTimer > 50) {
                    pendingAlertLevel = 1;
                }
                break;
            default:
                break;
        }

        alertTimer++;
    }

    // 更新HUD显示
    private final void updateHud() {
        if (hud != null) {
            // The hud frame follows the alert level, 0 to 2.
            hud.setAnim(0, alertLevel);
            hudAlert.visible = false;

            // icons is a bitmask and the frame is icons - 1. Packs plus items give 4 | 1 = 5,
            // frame 4. Zero hides the sprite.
            int icons = stats[7] > 0 ? (1 << 2) : 0;
            if (stats[6] > 0) {
                icons = icons | 1 << 0;
            }
            // flagMask bit 2, the bit that updateHook needs before the hook can be fired, adds
            // icon bit 1.
            if (GameConfig.hasFlag(flagMask, 1 << 2)) {
                icons = icons | 1 << 1;
            }

            if (icons == 0) {
                hudItems.visible = false;
                return;
            }
            hudItems.visible = true;
            hudItems.setAnim(2, icons - 1);
        }
    }

    // 处理角色玩家水平移动输入
    private final int movePlayerInput(int speed) {
        // Bit 0 of data[0] locks horizontal momentum. While it is set, keys do not set vx; holding
        // against the motion reverses vx and drops the lock.
        if (GameConfig.hasFlag(player.data[0], 1)) {
            if (player.vx != 0 && GameCanvas.isHeld(player.vx > 0 ? 16402 : 32840)) {
                player.data[0] = (byte) (player.data[0] & 0xFFFFFFFE);
                player.vx = -player.vx;
            }
        } else {
            // 16402 gives -speed and 32840 gives +speed. If both are held, 16402 wins.
            player.vx = GameCanvas.isHeld(16402) ? -speed : (GameCanvas.isHeld(32840) ? speed : 0);
        }

        // A trigger on 16402 turns a player with flip 0, and a trigger on 32840 turns one with
        // flip 2, so the player ends up facing the way it moves.
        if (GameCanvas.isTriggered(16402) ? (player.flip == 0)
                : (GameCanvas.isTriggered(32840) && player.flip == 2)) {
            player.turn(2);
        }

        // Returns the resulting vx, which state 21 uses to notice that no direction is held.
        return player.vx;
    }

    // 更新特效计时
    private final void updateEffectTimer() {
        // A timer of N keeps the effect for N + 1 frames before the type returns to 0.
        // setEffect(3, 2) inside a script frame is painted with timer 2, then 1, then 0.
        if (effectTimer > 0) {
            effectTimer--;
        } else {
            effectType = 0;
        }
    }

    // 设置特效类型和时长
    private final void setEffect(int type, int timer) {
        effectType = (byte) type;
        effectTimer = (byte) timer;
    }

    // 寻找技能目标
    private final byte findTarget() {
        // The scan runs in array order, and the first enemy that qualifies wins.
        Sprite[] enemies = scene.allSprites(0);

        for (int i = 0; i < enemies.length; i++) {
            // Kinds 1 and 2 are the ones updateSprites sends to updateEnemy. Flag 256 leaves out
            // those that state 5 or a restore has marked.
            if ((enemies[i].kind == 1 || enemies[i].kind == 2) && !GameConfig.hasFlag(enemies[i].flags[0], 1 << 8)) {
                int dx = Math.abs(enemies[i].x - player.x);
                int dy = enemies[i].y - player.y;

                // Same facing, same y, and the enemy at most 14 pixels ahead: a strike from
                // behind. Skill 25 needs dx below 8, skill 28 dx below 11, otherwise skill 16.
                if (enemies[i].facing == player.facing && player.y == enemies[i].y && dx < 15
                        && (player.facing > 0 ? (player.x <= enemies[i].x) : (player.x >= enemies[i].x))) {
                    targetSprite = enemies[i];

                    if (dx < 8 && GameConfig.hasFlag(unlockMask, 1 << 25)) {
                        return 25;
                    }

                    if (dx < 11 && GameConfig.hasFlag(unlockMask, 1 << 28)) {
                        return 28;
                    }

                    return 16;
                }

                // Opposite facing means a frontal strike. Skill 26 also needs dx below 8 and the
                // clearance probes; otherwise skill 17.
                if (enemies[i].facing != player.facing && player.y == enemies[i].y && dx < 15
                        && (player.facing > 0 ? (player.x <= enemies[i].x) : (player.x >= enemies[i].x))) {
                    targetSprite = enemies[i];

                    // Skill 26 needs three probes: a 45-wide box at body height must be clear of
                    // terrain, and single pixels 22 to each side just below the feet must both hit
                    // terrain.
                    if (dx < 8 && GameConfig.hasFlag(unlockMask, 1 << 26) &&
                            !hitsTerrain(player, -22, player.hitShape.offsetY(0), 45, player.hitShape.height(0)) &&
                            hitsTerrain(player, -22, player.hitShape.offsetY(0) + player.hitShape.height(0), 1, 1) &&
                            hitsTerrain(player, 22, player.hitShape.offsetY(0) + player.hitShape.height(0), 1, 1)) {
                        return 26;
                    }

                    return 17;
                }

                // The enemy lies 20 to 49 pixels below the player and within 10 pixels
                // horizontally.
                if (dx < 11 && dy >= 20 && dy < 50) {
                    targetSprite = enemies[i];

                    // 134479872 is (1 << 27) | (1 << 18), the two skills tried below. If neither
                    // of them returns, the scan moves on to the next enemy.
                    if (dx >= 4 || !GameConfig.hasFlag(unlockMask, 134479872)) {
                        return 19;
                    }

                    if (dy < 35 && GameConfig.hasFlag(unlockMask, 1 << 27) &&
                            !hitsTerrain(targetSprite, player.facing > 0 ? -46 : 0, targetSprite.hitShape.offsetY(0), 47, targetSprite.hitShape.height(0)) &&
                            hitsTerrain(targetSprite, player.facing > 0 ? -46 : 46, targetSprite.hitShape.offsetY(0) + targetSprite.hitShape.height(0), 1, 1) &&
                            hitsTerrain(targetSprite, player.facing > 0 ? 11 : -11, targetSprite.hitShape.offsetY(0) + targetSprite.hitShape.height(0), 1, 1)) {
                        return 27;
                    }

                    if (GameConfig.hasFlag(unlockMask, 1 << 18)) {
                        return 18;
                    }
                } else if (GameConfig.hasFlag(unlockMask, 1 << 29) && player.state == 2 &&
                        enemies[i].facing == player.facing && (player.facing > 0 ? (player.x <= enemies[i].x) : (player.x >= enemies[i].x)) &&
                        dx > -13 && dx < 17 && dy > 0) {
                    // A jump (state 2) facing the same way as the enemy, with the enemy ahead
                    // within 16 pixels in x and below, gives skill 29.
                    targetSprite = enemies[i];
                    return 29;
                }
            }
        }

        targetSprite = null;
        return -1;
    }

    // 判断精灵相对区域是否与地形碰撞
    private final boolean hitsTerrain(Sprite sprite, int x, int y, int w, int h) {
        // The probe's part 0 becomes a rectangle relative to the sprite's anchor. The values are
        // stored as bytes, so offsets and sizes must stay within -128 to 127.
        probe.hitShape.kinds[0] = 3;
        probe.hitShape.points[0][0] = (byte) x;
        probe.hitShape.points[0][1] = (byte) y;
        probe.hitShape.points[0][2] = (byte) w;
        probe.hitShape.points[0][3] = (byte) h;
        probe.setPos(sprite.anchorX, sprite.anchorY);
        return scene.touchesTiles(probe, 0, 3, true);
    }

    // 判断两点连线是否与地形发生碰撞
    private final boolean collidesWithTerrain(int x1, int y1, int x2, int y2) {
        // Group 0 sprites are the blocks, and their parts are tested in map pixels.
        for (int n = scene.groups[0].length - 1; n >= 0; n--) {
            Sprite block = scene.groups[0][n];

            if (HitShape.intersects(
                    block.hitShape.offsetX(0) + block.x, block.hitShape.offsetY(0) + block.y,
                    block.hitShape.width(0), block.hitShape.height(0), x1, y1, x2, y2)) {
                return true;
            }

            // A block's part 0 and tiles with kind bit 0 always block the line. Part 1 and
            // kind-bit-1 tiles block only when y1 < y2, that is, when the line runs downward.
            if (block.hitShape.count > 1 && HitShape.intersects(
                    block.hitShape.offsetX(1) + block.x, block.hitShape.offsetY(1) + block.y,
                    block.hitShape.width(1), block.hitShape.height(1), x1, y1, x2, y2) && y1 < y2) {
                return true;
            }
        }

        int startCol;
        int endCol;
        int startRow;
        int endRow;

        // Only tiles inside the segment's bounding box are tested, clamped to the map.
        if (x1 < x2) {
            startCol = x1 / scene.tileW;
            endCol = x2 / scene.tileW;
        } else {
            startCol = x2 / scene.tileW;
            endCol = x1 / scene.tileW;
        }

        if (y1 < y2) {
            startRow = y1 / scene.tileH;
            endRow = y2 / scene.tileH;
        } else {
            startRow = y2 / scene.tileH;
            endRow = y1 / scene.tileH;
        }

        if (startCol < 0) {
            startCol = 0;
        }

        if (endCol >= scene.cols) {
            endCol = scene.cols - 1;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (endRow >= scene.rows) {
            endRow = scene.rows - 1;
        }

        // left and top are the pixel corner of the first tile. px and top move on by one tile size
        // as col and row do.
        int left = startCol * scene.tileW;
        int top = startRow * scene.tileH;

        for (int row = startRow; row <= endRow; row++) {
            int px = left;

            for (int col = startCol; col <= endCol; col++) {
                int tile = scene.tileAt(col, row);

                // Tile table 0 holds the kind bits for every tile. The rectangle comes from the
                // table of the tile's layer.
                if ((Scene.tiles[0].kinds[tile] & 3) != 0) {
                    int layer;

                    if ((layer = scene.layerAt(col, row)) == 0 && !scene.isFree(col, row)) {
                        layer = scene.fallbackLayer(col, row);
                    }

                    if (HitShape.intersects(
                            Scene.tiles[layer].offsetX(tile) + px, Scene.tiles[layer].offsetY(tile) + top,
                            Scene.tiles[layer].width(tile), Scene.tiles[layer].height(tile), x1, y1, x2, y2)
                            && ((Scene.tiles[0].kinds[tile] & 1) != 0 || (Scene.tiles[0].kinds[tile] & 2) != 0 && y1 < y2)) {
                        return true;
                    }
                }

                px += scene.tileW;
            }

            top += scene.tileH;
        }

        return false;
    }

    // 设置状态机标志位
    private final void setSpriteFlags(Sprite sprite, int value) {
        // For the player, every requested flag is ANDed with flagMask, so a state can only switch
        // on abilities whose bit is set there. updatePowerUp widens flagMask. Other sprites take
        // the value unchanged.
        sprite.flags[0] = (sprite == player) ? (value & flagMask) : value;
    }

    // 添加状态机标志位
    private final void addSpriteFlags(Sprite sprite, int value) {
        // Uses the same masking as setSpriteFlags. clearSpriteFlags is never masked, so clearing
        // always works.
        if (sprite == player) {
            value &= flagMask;
        }
        sprite.flags[0] |= value;
    }

    // 清除状态机标志位
    private static void clearSpriteFlags(Sprite sprite, int value) {
        sprite.flags[0] &= ~value;
    }

    // 隐藏时调用
    public final void hideNotify() {
    }

    // 显示时调用
    public final void showNotify() {
    }

    // 点数评级
    private final int rateScore(int index, int value) {
        // 0 is the best rank and 4 the worst; zero or negative scores get 5. Each bound is
        // computed as threshold * pct / 100 before comparing. With a threshold of 100: above 90
        // gives 0, 71-90 gives 1, 51-70 gives 2, 31-50 gives 3 and 1-30 gives 4.
        if (value <= 0) {
            return 5;
        }

        // Stage 0's threshold 0x84 is 132, which gives bounds of 118, 92, 66 and 39. So a score of
        // 100 is rank 1 and a score of 119 is rank 0.
        if (value > rankThresholds[index] * 90 / 100) {
            return 0;
        }

        if (value > rankThresholds[index] * 70 / 100) {
            return 1;
        }

        if (value > rankThresholds[index] * 50 / 100) {
            return 2;
        }

        if (value > rankThresholds[index] * 30 / 100) {
            return 3;
        }

        return 4;
    }

    private final int mirrorForFacing(int value) {
        // Positive values point the way the player faces, so mirrorForFacing(-2048) steps 8 pixels
        // back.
        return player.facing > 0 ? value : -value;
    }

    private final void spawnEffect(int anim, int x, int y, int turn, int pose) {
        // Copies template sprite 5 into group 7, where updateEffectSprite removes it when its
        // animation ends. pose is changed only when it is positive.
        Sprite sprite = Scene.sprites[5].copy();
        sprite.setAnim(anim);
        sprite.setPos(x, y);
        sprite.turn(turn);
        if (pose > 0) {
            sprite.pose = (byte) pose;
        }

        scene.add(7, sprite);
    }

    private final void spawnEffect(int anim, int x, int y, int turn) {
        spawnEffect(anim, x, y, turn, -1);
    }

    private final void spawnDrop(int anim, int id, int x, int y) {
        // Copies template 39 into group 5. anim is the frame that updatePickup reads (0 coin, 1
        // item, 2 pack), and id is the enemy index of a coin. Stage-select markers use the same
        // path.
        Sprite sprite = Scene.sprites[39].copy();
        sprite.setAnim(0, anim);
        sprite.id = (byte) id;

        if (player != null) {
            // Random offsets within ±12 pixels are tried until the drop neither overlaps the
            // player nor touches terrain. Without a player, as on stage select, the drop is placed
            // exactly.
            do {
                // Only x is randomised, and y is kept.
                sprite.setPos(x + (GameConfig.randomInt(-12, 12) << 8), y);
            } while (Scene.overlaps(player, 0, sprite, 0, false) || scene.touchesTiles(sprite, 0, 1, false));
        } else {
            sprite.setPos(x, y);
        }

        scene.add(5, sprite);
    }

    private final void startFlash(int index) {
        // The index selects the HUD slot: 0 for the pack count and 2 for the item count.
        flashIndex = (byte) index;
        flashTimer = 0;
    }

    private void alertEnemies() {
        hudAlert.visible = true;
        Sprite[] enemies = scene.allSprites(0);

        for (int i = enemies.length - 1; i >= 0; i--) {
            if ((enemies[i].kind == 1 ||
                    enemies[i].kind == 2) &&
                    !GameConfig.hasFlag(enemies[i].flags[0], 1 << 8)) {
                // Sleeping enemies (state 12) become suspicious (state 6). Patrolling and idle
                // enemies turn to face the player first. raiseAlert(1) has no effect
                // while the alert is already 2.
                if (enemies[i].state == 12) {
                    enemies[i].nextState = 6;
                } else if (enemies[i].state == 1 ||
                        enemies[i].state == 11 ||
                        enemies[i].state == 13) {
                    if (enemies[i].facing > 0 ? enemies[i].x > player.x :
                            enemies[i].x < player.x) {
                        enemies[i].turn(2);
                    }
                    enemies[i].nextState = 6;
                    raiseAlert(1);
                }
            }
        }
    }

    // 更新提示面板滑入滑出
    private final void updatePanel() {
        if (pendingPanelState != -1) {
            panelState = pendingPanelState;
            panelFrames = 0;
            pendingPanelState = -1;
        }

        switch (panelState) {
            case 2:
                // Moves out 3 pixels per frame. From 27 it reaches 0 in 9 frames, and the HUD goes
                // back up the same 36 pixels.
                if (panelSlide > 0) {
                    panelSlide -= 3;
                    if (hud != null) {
                        hud.nudge(0, -1024);
                    }
                }
                if (panelSlide <= 0) {
                    // Goes back to idle and resets the bars to top and bottom.
                    pendingPanelState = 0;
                    panelSide = 0;
                }
                break;
            case 3:
                // The panel slides 3 pixels per frame, so reaching 27 takes 9 frames. hud moves 4
                // pixels per step, 36 pixels in total.
                if (panelSlide < 27) {
                    panelSlide += 3;
                    if (hud != null) {
                        hud.nudge(0, 1024);
                    }
                }
                if (panelSlide >= 27) {
                    pendingPanelState = 1;
                }
                break;
            default:
                break;
        }

        panelFrames++;
    }

    // 按类型更新所有精灵
    private final void updateSprites() {
        // Layers run from 7 down to 0, and each layer from its last sprite to its first.
        for (int layer = 7; layer >= 0; layer--) {
            Sprite[] sprites = scene.groups[layer];
            for (int i = sprites.length - 1; i >= 0; i--) {
                Sprite sprite = sprites[i];
                // Ghosts (kind -1) are skipped. Kinds handled under default update only while
                // inView is set.
                switch (sprite.kind) {
                    case -1:
                        break;
                    case 0:
                        updatePlayer();
                        break;
                    case 1:
                    case 2:
                        updateEnemy(sprite);
                        break;
                    case 5:
                        updateEffectSprite(sprite);
                        break;
                    case 10:
                        updateAnchor(sprite);
                        break;
                    case 21:
                        updateFalling(sprite);
                        break;
                    case 22:
                        updateHook(sprite);
                        break;
                    case 31:
                        updateCursor(sprite);
                        break;
                    case 43:
                        updateGem(sprite);
                        break;
                    case 44:
                        updateGoal(sprite);
                        break;
                    case 45:
                        updatePowerUp(sprite);
                        break;
                    case 46:
                        updateEmitter(sprite);
                        break;
                    case 47:
                        updateOrbs(sprite);
                        break;
                    default:
                        if (sprite.inView) {
                            switch (sprite.kind) {
                                case 12:
                                case 27:
                                case 32:
                                    updateLadder(sprite);
                                    break;
                                case 17:
                                    updateSpring(sprite);
                                    break;
                                case 23:
                                    updateTurret(sprite);
                                    break;
                                case 24:
                                    updateProjectile(sprite);
                                    break;
                                case 39:
                                    updatePickup(sprite);
                                    break;
                                case 40:
                                    break;
                                default:
                                    sprite.advance();
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    // 环绕收集物
    private final void updateOrbs(Sprite sprite) {
        switch (sprite.state) {
            case 0:
                // The orb set is removed at once when the current stage is already cleared.
                if (GameConfig.hasFlag(GameCanvas.getByte(2), 1 << GameCanvas.getByte(0))) {
                    scene.remove(5, sprite);
                    return;
                }
                // State 1 makes the set orbit from the next frame.
                sprite.state = 1;
                // Four copies with frames 1 to 4 join the original, making five orbs.
                for (int i = 1; i < 5; i++) {
                    Sprite orb = sprite.copy();
                    orb.setAnim(0, i);
                    orb.state = 1;
                    scene.add(5, orb);
                }
                return;
            case 1:
                // Orbit radius is 12 pixels. The angle is 72° times the frame index plus 8° per
                // game frame, so one full turn takes 45 frames.
                sprite.x = (short) (sprite.anchorX + 12 * MathUtil.cos((360 * sprite.frame / 5 << 8) + (GameCanvas.getFrameCounter() << 8 << 3)) >> 8);
                // The sum is shifted after adding, so at angle 0, with cos 256, the orb sits 12
                // pixels right of the anchor's pixel. sin does the same for y.
                sprite.y = (short) (sprite.anchorY + 12 * MathUtil.sin((360 * sprite.frame / 5 << 8) + (GameCanvas.getFrameCounter() << 8 << 3)) >> 8);
                if (sprite.inView && Scene.overlaps(sprite, 0, player, 0, false)) {
                    scene.remove(5, sprite);
                    for (int i = scene.groups[5].length - 1; i >= 0; i--) {
                        if (scene.groups[5][i].kind == 47) {
                            scene.groups[5][i].state = 2;
                            // The anchor is moved to the current orbit point in 1/256 pixels, so
                            // the homing in state 2 starts from where the orb is.
                            scene.groups[5][i].setPos(scene.groups[5][i].x << 8, scene.groups[5][i].y << 8);
                        }
                    }
                    return;
                }
                break;
            case 2:
                // Each frame the orb moves 1/8 of the remaining gap to the player's mid-height.
                sprite.nudge(player.anchorX - sprite.anchorX >> 3, player.y - (player.hitShape.height(0) >> 1) - sprite.y << 8 >> 3);
                if (sprite.inView && Scene.overlaps(sprite, 0, player, 0, false)) {
                    scene.remove(5, sprite);
                    int remaining = 0;
                    for (int i = scene.groups[5].length - 1; i >= 0; i--) {
                        if (scene.groups[5][i].kind == 47) {
                            remaining++;
                        }
                    }
                    if (remaining == 0) {
                        // Collecting the last orb sets bit 0 of slot (2, 0).
                        scene.setSlot(2, 0, scene.getSlot(2, 0) | 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    // 关卡出口
    private final void updateGoal(Sprite sprite) {
        // The goal uses nextState as its own state field.
        switch (sprite.nextState) {
            case 0:
                if (GameConfig.hasFlag(gemMask, 128)) {
                    // With bit 7 already set, the goal starts 36 pixels higher and parks in state
                    // 2, which has no case and does nothing.
                    sprite.y -= 36;
                    sprite.nextState = 2;
                    return;
                }
                sprite.nextState = 1;
                return;
            case 1:
                if (Scene.overlaps(player, 0, sprite, 1, false)) {
                    // (gemMask & 0x7f) equals 63 when gem bits 0-5 are set and bit 6 is clear. That
                    // sets slot bit 0x10 and gemMask bit 7, and bit 7 raises the goal 36 pixels on
                    // later loads. Otherwise slot bit 8 is set, the gem count goes to slot (2, 1)
                    // and autoSave is turned off.
                    if ((gemMask & 0x7f) != 63) {
                        scene.setSlot(2, 0, scene.getSlot(2, 0) | 8);
                        int count = 0;
                        for (int i = 0; i < 6; i++) {
                            if (GameConfig.hasFlag(gemMask, 1 << i)) {
                                count++;
                            }
                        }
                        scene.setSlot(2, 1, count);
                        autoSave = false;
                    } else {
                        scene.setSlot(2, 0, scene.getSlot(2, 0) | 0x10);
                        scene.setSlot(2, 1, 0);
                        gemMask |= 0x80;
                    }
                    // State 3 waits for the player to step off before the goal can trigger again.
                    sprite.nextState = 3;
                }
                return;
            case 3:
                if (!Scene.overlaps(player, 0, sprite, 1, false)) {
                    sprite.nextState = 1;
                }
                return;
            case 4:
                // Rises 3 pixels per frame until (y + 36) << 8 no longer exceeds anchorY, then
                // parks in state 2.
                if (sprite.y + 36 << 8 > sprite.anchorY) {
                    sprite.y -= 3;
                    return;
                }
                sprite.nextState = 2;
                return;
            default:
                return;
        }
    }

    // 定时喷射特效的机关
    private final void updateEmitter(Sprite sprite) {
        switch (sprite.nextState) {
            case 0:
                // The emitter is removed unless bit 1 of slot (2, 0) is set.
                if (!GameConfig.hasFlag(scene.getSlot(2, 0), 2)) {
                    scene.remove(3, sprite);
                } else {
                    // Dropped onto the floor below it, then set to the animation given by its id.
                    sprite.vy = 100 << 8;
                    scene.slide(sprite, -1, true);
                    sprite.setAnim(sprite.id);
                }
                sprite.nextState = -1;
                return;
            case 1:
                if (sprite.timer % 15 == 0) {
                    spawnEffect(sprite.flip == 0 ? 18 : 19, sprite.x + (sprite.flip == 0 ? 15 : -15) << 8, sprite.y + 23 << 8, 0);
                }
                sprite.timer++;
                break;
            default:
                break;
        }
    }

    // 能力道具：拾取后开启对应标志位
    private final void updatePowerUp(Sprite sprite) {
        // Bobs ±2 pixels. The angle is (frameCount + 8 * frame) * 16°, a cycle of 22.5 frames,
        // with neighbouring frames 128° out of phase.
        sprite.y = (short) (sprite.anchorY + 2 * MathUtil.sin(GameCanvas.getFrameCounter() + (sprite.frame << 3) << 8 << 4) >> 8);
        // A negative id disables pickup.
        if (sprite.id >= 0) {
            if (Scene.overlaps(player, 0, sprite, 1, false)) {
                // The id is the flagMask bit that this power-up grants. Taking it also sets
                // stage-flag bit 0.
                flagMask |= 1 << sprite.id;
                scene.remove(5, sprite);
                scene.setSlot(2, 0, scene.getSlot(2, 0) | 1);
                return;
            }
            // Once the bit is owned the power-up is removed without being touched.
            if (GameConfig.hasFlag(flagMask, 1 << sprite.id)) {
                scene.remove(5, sprite);
            }
        }
    }

    // 宝石：拾取后记录到 gemMask 位掩码
    private final void updateGem(Sprite sprite) {
        sprite.y = (short) (sprite.anchorY + 2 * MathUtil.sin(GameCanvas.getFrameCounter() + (sprite.frame << 3) << 8 << 4) >> 8);
        // A gem whose bit is already set in gemMask is removed immediately.
        if (Scene.overlaps(player, 0, sprite, 1, false) || GameConfig.hasFlag(gemMask, 1 << sprite.id)) {
            gemMask |= 1 << sprite.id;
            scene.remove(5, sprite);
        }
    }

    // 掉落物：金币、道具、血包
    private final void updatePickup(Sprite sprite) {
        sprite.y = (short) (sprite.anchorY + 2 * MathUtil.sin(GameCanvas.getFrameCounter() + (sprite.frame << 3) << 8 << 4) >> 8);
        if (player != null && Scene.overlaps(player, 0, sprite, 0, false)) {
            switch (sprite.frame) {
                case 0:
                    stats[5]++;
                    // The coin's id is the enemy index from the drop, which marks that enemy's
                    // coin as taken for this slot.
                    pickupMasks[scene.getSlot(0, 1) >> 8 & 0xf] |= 1 << sprite.id;
                    break;
                case 1:
                    // Counts cap at 9 to fit a single HUD digit. The pickup is removed even at the
                    // cap.
                    if (stats[6] < 9) {
                        stats[6]++;
                    }
                    break;
                case 2:
                    if (stats[7] < 9) {
                        stats[7]++;
                    }
                    break;
                default:
                    break;
            }
            scene.remove(5, sprite);
        }
    }

    private static void updateAnchor(Sprite sprite) {
        // On its first update it shows frame id and parks in state -1.
        if (sprite.state == 0) {
            sprite.setAnim(0, sprite.id);
            sprite.state = -1;
        }
    }

    // 道具瞄准光标
    private final void updateCursor(Sprite sprite) {
        short lastX = sprite.x;
        short lastY = sprite.y;
        // The anchor holds the aimed position; x and y are a jittered display copy of it.
        sprite.setPos(sprite.anchorX, sprite.anchorY);
        // 61780 is 16400 | 32832 | 4100 | 8448, the four direction masks tested below.
        if (GameCanvas.isTriggered(61780)) {
            sprite.state = 0;
            sprite.timer++;
            // The cursor moves 1 pixel per frame for the first five frames, then 4.
            int speed = sprite.timer > 5 ? 1024 : 256;
            if (GameCanvas.isTriggered(16400)) {
                sprite.nudge(-speed, 0);
            }
            if (GameCanvas.isTriggered(32832)) {
                sprite.nudge(speed, 0);
            }
            if (GameCanvas.isTriggered(4100)) {
                sprite.nudge(0, -speed);
            }
            if (GameCanvas.isTriggered(8448)) {
                sprite.nudge(0, speed);
            }
            // The player turns to face the cursor.
            if (player.facing > 0 ? sprite.x < player.x : sprite.x > player.x) {
                player.turn(2);
            }
        } else {
            sprite.timer = 0;
            sprite.state = -1;
        }
        // Squared distance minus 22500 (150 squared). Aiming is valid from 150 pixels up to the
        // square root of 145000, about 380.8 pixels. The jitter bound distance >> 14 is 0 at 150
        // pixels and 7 pixels near the limit.
        int distance = (sprite.x - player.x) * (sprite.x - player.x)
                + (sprite.y - (player.y + player.hitShape.offsetY(0))) * (sprite.y - (player.y + player.hitShape.offsetY(0)));
        distance -= 22500;
        if (stats[6] > 0 && distance >= 0 && distance < 122500
                && !collidesWithTerrain(player.x, player.y + player.hitShape.offsetY(0), sprite.x, sprite.y)) {
            sprite.setAnim(0, 0);
            if (sprite.state == -1) {
                // 静止时随距离抖动
                sprite.x = (short) (lastX + GameConfig.randomInt(-2, 2));
                if (sprite.x < MathUtil.fromFixed(sprite.anchorX) - (distance >> 14)) {
                    sprite.x = (short) (MathUtil.fromFixed(sprite.anchorX) - (distance >> 14));
                } else if (sprite.x > MathUtil.fromFixed(sprite.anchorX) + (distance >> 14)) {
                    sprite.x = (short) (MathUtil.fromFixed(sprite.anchorX) + (distance >> 14));
                }
                sprite.y = (short) (lastY + GameConfig.randomInt(-2, 2));
                if (sprite.y < MathUtil.fromFixed(sprite.anchorY) - (distance >> 14)) {
                    sprite.y = (short) (MathUtil.fromFixed(sprite.anchorY) - (distance >> 14));
                } else if (sprite.y > MathUtil.fromFixed(sprite.anchorY) + (distance >> 14)) {
                    sprite.y = (short) (MathUtil.fromFixed(sprite.anchorY) + (distance >> 14));
                }
            }
            if (GameCanvas.isPressed(262176)) {
                startFlash(2);
                stats[6]--;
                stats[4]++;
                Sprite[] enemies = scene.allSprites(0);
                int i = enemies.length - 1;
                while (i >= 0) {
                    if (enemies[i].kind != 1 && enemies[i].kind != 2 || GameConfig.hasFlag(enemies[i].flags[0], 256)
                            || !Scene.overlaps(sprite, 0, enemies[i], 0, false)) {
                        i--;
                        continue;
                    }
                    targetSprite = enemies[i];
                    // 127 marks a precise hit: the cursor within 6 pixels below the top of the
                    // target's part 0 and within 3 pixels horizontally.
                    hitKind = (byte) (sprite.y >= targetSprite.y + targetSprite.hitShape.offsetY(0)
                            && sprite.y <= targetSprite.y + targetSprite.hitShape.offsetY(0) + 6
                            && Math.abs(sprite.x - targetSprite.x) <= 3 ? 127 : -1);
                    // tick -1 makes the end-of-frame increment start the mode-4 sequence at tick
                    // 0.
                    tick = -1;
                    scene.remove(4, sprite);
                    break;
                }
            }
        } else {
            sprite.setAnim(0, 1);
        }
        // Cancelled by the 1024 key, by alert 2, or by confirming with no enemy under the cursor.
        // Input is cleared so the same press does nothing more.
        if (GameCanvas.isPressed(1024) || alertLevel == 2 || GameCanvas.isPressed(262176) && targetSprite == null) {
            scene.remove(4, sprite);
            pendingMode = 0;
            player.nextState = (byte) (player.prevState != 4 && player.prevState != 5 ? 1 : 4);
            GameCanvas.clearInput();
        }
    }

    private final void updateProjectile(Sprite sprite) {
        // On frame 1 it only polls finished(). From frame 2 it flies.
        if (sprite.timer >= 1) {
            if (sprite.timer == 1) {
                sprite.finished();
            } else {
                if (!scene.touchesTiles(sprite, 1, 3, true) || Scene.overlaps(sprite, 0, player, 0, false) && sprite.flip != player.flip) {
                    sprite.turn(2);
                }
                // Moves 10 pixels per frame. It turns around when it meets a wall or a player
                // facing against it.
                sprite.nudge(sprite.facing > 0 ? 2560 : -2560, 0);
            }
        }
        sprite.timer++;
    }

    private final void updateTurret(Sprite sprite) {
        // A 5% roll starts a cycle: flicker on frames 1-9, fire on frame 10, idle until frame 30.
        if (sprite.timer == 0) {
            if (GameConfig.randomInt(0, 100) < 5) {
                sprite.timer++;
            }
        } else {
            sprite.timer++;
            if (sprite.timer < 10) {
                sprite.setAnim(0, GameConfig.randomInt(0, 1));
            } else if (sprite.timer == 10) {
                sprite.setAnim(0, 0);
                Sprite shot = Scene.sprites[24].copy();
                shot.turn(sprite.flip);
                shot.setPos(sprite.anchorX, sprite.anchorY);
                scene.add(5, shot);
            } else if (sprite.timer > 30) {
                sprite.timer = 0;
            }
        }
        // Any kind-24 shot flying the other way that touches the turret is removed.
        Sprite[] sprites = scene.allSprites(0);
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].kind == 24 && sprites[i].flip != sprite.flip && Scene.overlaps(sprites[i], 0, sprite, 0, false)) {
                scene.remove(5, sprites[i]);
            }
        }
    }

    // 钩索：flags[0] 绳长, flags[1] 角度, flags[2] 角速度
    private final void updateHook(Sprite sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                // State 1 fires the hook from 2 pixels above the top of the player's part 0.
                case 1: {
                    sprite.visible = true;
                    sprite.setPos(player.anchorX, player.y + player.hitShape.offsetY(0) - 2 << 8);
                    hookTarget = null;
                    // 3600 is 60 squared. The hook looks for anchors of kind 10 in group 4, at
                    // most 60 pixels away horizontally, in front of the player, no more than 16
                    // pixels below and 60 above; the nearest one wins.
                    int best = 3600;
                    for (int i = scene.groups[4].length - 1; i >= 0; i--) {
                        Sprite anchor;
                        int distance;
                        if ((anchor = scene.groups[4][i]).kind == 10 && Math.abs(sprite.x - anchor.x) <= 60
                                && (player.facing > 0 ? sprite.x <= anchor.x : sprite.x >= anchor.x) && sprite.y + 16 > anchor.y
                                && sprite.y - anchor.y <= 60
                                && (distance = (sprite.x - anchor.x) * (sprite.x - anchor.x) + (sprite.y - anchor.y) * (sprite.y - anchor.y)) < best) {
                            hookTarget = anchor;
                            best = distance;
                        }
                    }
                    if (hookTarget != null) {
                        // The hook covers half of the remaining gap each frame.
                        sprite.vx = hookTarget.anchorX - sprite.anchorX >> 1;
                        sprite.vy = hookTarget.anchorY - sprite.anchorY + 512 >> 1;
                        break;
                    }
                    sprite.vx = 0;
                    // With no anchor in range, the hook flies straight up at 30 pixels per frame.
                    sprite.vy = -7680;
                    break;
                }
                case 2:
                    // At attach time the rope length and the angle from vertical are measured. The
                    // angle is negated when the player is left of the hook.
                    sprite.flags[0] = MathUtil.sqrt(MathUtil.mul(player.anchorX - sprite.anchorX, player.anchorX - sprite.anchorX)
                            + MathUtil.mul(player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8), player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8)));
                    // atan2(|dx|, dy) measures from the downward vertical, so a player straight
                    // below gives 0.
                    sprite.flags[1] = MathUtil.atan2(Math.abs(sprite.anchorX - player.anchorX), player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8));
                    if (player.anchorX < sprite.anchorX) {
                        sprite.flags[1] = -sprite.flags[1];
                    }
                    sprite.flags[2] = 0;
                    break;
                case 3:
                    sprite.setPos(sprite.anchorX + player.anchorX >> 1, sprite.y + player.y + player.hitShape.offsetY(0) - 2 << 8 >> 1);
                    break;
                case 4:
                    if (player.facing > 0 ? player.x > sprite.x : player.x < sprite.x) {
                        player.turn(2);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (sprite.state) {
            case 0:
                // The 1 key with flag bit 2 fires the hook and puts the player in state 25.
                if (GameCanvas.isPressed(1) && GameConfig.hasFlag(player.flags[0], 4)) {
                    sprite.nextState = 1;
                    player.nextState = 25;
                }
                break;
            case 1:
                // Anything hit during the flight ends it (state 3).
                if (scene.slide(sprite, -1, true) != 0) {
                    sprite.nextState = 3;
                    break;
                }
                if (sprite.timer == 1) {
                    // 921600 is 3600 << 8, the 60-pixel radius squared in the 8.8 scale that
                    // MathUtil.mul yields here.
                    if (hookTarget != null && MathUtil.mul(player.anchorX - sprite.anchorX, player.anchorX - sprite.anchorX)
                            + MathUtil.mul(player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8), player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8)) <= 921600) {
                        sprite.nextState = 2;
                        player.nextState = 8;
                        break;
                    }
                    hookTarget = null;
                    sprite.nextState = 3;
                }
                break;
            case 2: {
                if (GameCanvas.isPressed(262176)) {
                    sprite.nextState = 4;
                    break;
                }
                if (player.state != 8) {
                    sprite.nextState = 3;
                    break;
                }
                // Pendulum: angular speed gains -24576 * sin(angle) each frame, and left or right
                // adds ∓4096. Up shortens the rope 2 pixels per frame, down to 1. Down lengthens
                // it up to 60 pixels (15360).
                sprite.flags[2] += -MathUtil.mul(24576, MathUtil.sin(sprite.flags[1]));
                // Example: at 30 degrees sin is 128, so the speed drops by mul(24576, 128) = 12288
                // in that frame.
                if (GameCanvas.isHeld(16400)) {
                    if (player.facing > 0) {
                        player.turn(2);
                    }
                    sprite.flags[2] -= 4096;
                } else if (GameCanvas.isHeld(32832)) {
                    if (player.facing < 0) {
                        player.turn(2);
                    }
                    sprite.flags[2] += 4096;
                } else if (GameCanvas.isHeld(4100)) {
                    if (sprite.flags[0] > 512) {
                        sprite.flags[0] -= 512;
                    } else {
                        sprite.flags[0] = 1;
                    }
                } else if (GameCanvas.isHeld(8448) && sprite.flags[0] < 15360) {
                    sprite.flags[0] += 512;
                }
                // Angular speed decays by 1024 toward zero each frame. The swing snaps to rest
                // when it is that slow and within 2° (512) of vertical.
                if (sprite.flags[2] > 0) {
                    sprite.flags[2] -= 1024;
                } else if (sprite.flags[2] < 0) {
                    sprite.flags[2] += 1024;
                }
                // Example: a speed of 4096 on a 30-pixel rope (7680) moves the angle div(4096,
                // 7680) = 136, about half a degree.
                if (Math.abs(sprite.flags[2]) <= 1024 && Math.abs(sprite.flags[1]) < 512) {
                    sprite.flags[1] = 0;
                } else {
                    // Angle advances by speed divided by length, so a longer rope swings more
                    // slowly.
                    sprite.flags[1] = sprite.flags[1] + MathUtil.div(sprite.flags[2], sprite.flags[0]);
                }
                // A collision code of 2 re-measures the rope length. Any other collision detaches
                // the hook.
                if (contacts != 0) {
                    if (contacts == 2) {
                        sprite.flags[0] = MathUtil.sqrt(MathUtil.mul(player.anchorX - sprite.anchorX, player.anchorX - sprite.anchorX)
                                + MathUtil.mul(player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8), player.anchorY - sprite.anchorY + (player.hitShape.offsetY(0) - 2 << 8)));
                    } else {
                        sprite.nextState = 3;
                    }
                }
                // The angle is clamped to ±90°, and the swing stops there.
                if (sprite.flags[1] < -MathUtil.QUARTER) {
                    sprite.flags[1] = -MathUtil.QUARTER;
                    sprite.flags[2] = 0;
                } else if (sprite.flags[1] > MathUtil.QUARTER) {
                    sprite.flags[1] = MathUtil.QUARTER;
                    sprite.flags[2] = 0;
                }
                // Player velocity is set to reach the point on the circle this frame; the player's
                // slide does the actual move.
                player.vx = sprite.anchorX + MathUtil.mul(sprite.flags[0], MathUtil.sin(sprite.flags[1])) - player.anchorX;
                // sin of the angle scales the rope to an x offset and cos to a y offset below the
                // hook. At angle 0, cos is 256, so the target point is straight below at rope
                // length.
                player.vy = sprite.anchorY + MathUtil.mul(sprite.flags[0], MathUtil.cos(sprite.flags[1])) - (player.anchorY + (player.hitShape.offsetY(0) - 2 << 8));
                if (GameCanvas.isPressed(1)) {
                    sprite.nextState = 3;
                    // Releasing while moving at least 1 pixel per frame sets the momentum lock, so
                    // the swing speed carries on.
                    if (Math.abs(player.vx) >= 256) {
                        player.data[0] |= 1;
                    }
                }
                break;
            }
            case 3:
                // Detaches on the frame after release and picks the player's next state from how
                // the hook ended.
                if (sprite.timer == 1) {
                    sprite.nextState = 0;
                    sprite.visible = false;
                    if (player.state != 20 && player.state != -1) {
                        player.setAnim(3);
                        if (hookTarget == null) {
                            player.nextState = 27;
                        } else if (GameConfig.hasFlag(player.flags[0], 8) && scene.touchesTiles(player, 3, 1, false)) {
                            player.nextState = 9;
                        } else if (!GameConfig.hasFlag(player.flags[0], 131072)) {
                            player.nextState = 2;
                        }
                    }
                    hookTarget = null;
                }
                break;
            case 4:
                // Reels in 30 pixels per frame. At the end the player is placed just below the
                // hook and pushed up at 8 pixels per frame.
                if (sprite.flags[0] >= 7680) {
                    // Shortens the rope by 30 pixels per frame. A contact while reeling ends it
                    // early with the same upward push.
                    sprite.flags[0] -= 7680;
                    if (contacts != 0) {
                        sprite.nextState = 3;
                        sprite.visible = false;
                        if (Math.abs(player.vx) > 768) {
                            player.vx = mirrorForFacing(768);
                        }
                        player.vy = -2048;
                        break;
                    }
                    player.vx = sprite.anchorX + MathUtil.mul(sprite.flags[0], MathUtil.sin(sprite.flags[1])) - player.anchorX;
                    player.vy = sprite.anchorY + MathUtil.mul(sprite.flags[0], MathUtil.cos(sprite.flags[1])) - (player.anchorY + (player.hitShape.offsetY(0) - 2 << 8));
                    break;
                }
                sprite.flags[0] = 0;
                sprite.nextState = 3;
                sprite.visible = false;
                // The player is placed with its top 2 pixels below the hook's y.
                player.setPos(sprite.anchorX, sprite.y + player.hitShape.height(0) + 2 << 8);
                if (Math.abs(player.vx) > 768) {
                    player.vx = mirrorForFacing(768);
                }
                player.vy = -2048;
                break;
            default:
                break;
        }
        sprite.timer++;
    }

    private final void updateFalling(Sprite sprite) {
        if (sprite.timer > 0) {
            // Removed once its horizontal speed is zero after the first frame.
            if (sprite.vx == 0) {
                scene.remove(4, sprite);
            }
            scene.slide(sprite, 1, true);
        }
        sprite.timer++;
    }

    private final void updateLadder(Sprite sprite) {
        // Clearing flag bit 1 means the jump check in updatePlayer cannot fire on the same press.
        if (GameCanvas.isTriggered(4100) && GameConfig.hasFlag(player.flags[0], 2) && Scene.overlaps(player, 0, sprite, 1, false)) {
            clearSpriteFlags(player, 2);
            player.nextState = 24;
        }
    }

    private final void updateSpring(Sprite sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    // Entering state 0 puts y back at the anchor's pixel.
                    sprite.y = (short) MathUtil.fromFixed(sprite.anchorY);
                    break;
                default:
                    break;
            }
        }
        switch (sprite.state) {
            case 0:
                // The player's part 1 on the spring's part 2 starts the bounce.
                if (Scene.overlaps(player, 1, sprite, 2, false)) {
                    sprite.state = 1;
                    sprite.timer = 0;
                    break;
                }
                sprite.timer++;
                return;
            case 1:
                break;
            default:
                sprite.timer++;
                return;
        }
        if (!Scene.overlaps(player, 1, sprite, 2, false)) {
            sprite.nextState = 0;
        } else if (sprite.timer <= 32) {
            // Amplitude (2 - timer >> 4) is 2 for frames 0-15 and 1 for frames 16-31. The cosine
            // advances 32° per frame. The player is pinned 1 pixel above the spring's top.
            sprite.y = (short) MathUtil.fromFixed(512 - (2 - (sprite.timer >> 4)) * MathUtil.cos(sprite.timer << 8 << 5) + sprite.anchorY);
            // At frame 0 cos is 256, so y is the anchor + 512 - 512, which is the anchor. The
            // player is moved along with the spring.
            player.setPos(player.anchorX, sprite.y - 1 << 8);
        }
        sprite.timer++;
    }

    private final void updateEffectSprite(Sprite effect) {
        if (effect.finished()) {
            scene.remove(7, effect);
        }
    }

    // 技能演出脚本，按 tick 逐帧推进
    private final void runScript() {
        // In every case, break leaves this switch and reaches the hit spark after it, while return
        // skips the spark. For skill 16 that gives sparks on ticks 15, 18 through 36.
        switch (hitKind) {
            // Skill 16 steps 8 pixels back and slides at tick 0. It spawns paired effects at tick
            // 1 and swaps the target's animation there as well.
            case 16:
                switch (tick) {
                    case 0:
                        player.vx = mirrorForFacing(-2048);
                        scene.slide(player, -1, false);
                        break;
                    case 1:
                        // Each delay set by the script keeps mode 1 open, because gameLoop ends
                        // the skill only once delay has run out and the animation is done.
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        targetSprite.setAnim(5, 0);
                        break;
                    case 5:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 14:
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnEffect(9, player.anchorX + mirrorForFacing(1280), player.y - 8 << 8, player.flip);
                        break;
                    case 26:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 34:
                        player.delay = 4;
                        break;
                    case 38:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                // break leads to the shared spark after the switch, and return skips it.
                if (tick >= 14 && tick < 38 && tick % 3 == 0) {
                    break;
                }
                return;
            case 17:
                switch (tick) {
                    case 1:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 5:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 13:
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnEffect(7, player.anchorX, player.anchorY, 0);
                        targetSprite.setAnim(5, 0);
                        break;
                    case 25:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 33:
                        player.delay = 4;
                        break;
                    case 37:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                // Both branches return, so skill 17 never reaches the shared spark. It spawns its
                // own here with pose 3.
                if (tick >= 13 && tick < 37 && tick % 3 == 0) {
                    spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, player.flip, 3);
                    return;
                }
                return;
            case 18:
                switch (tick) {
                    case 0:
                        // Rises 19 pixels at tick 0. Ticks 29-32 fall under gravity, and tick 33
                        // drops 4 more.
                        player.nudge(0, -4864);
                        break;
                    case 3:
                        player.delay = 4;
                        break;
                    case 7:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 11:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 19:
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnEffect(7, player.anchorX, player.anchorY + 3072, player.flip);
                        break;
                    case 29:
                        player.delay = 4;
                        break;
                    case 33:
                        player.nudge(0, 1024);
                        break;
                    case 36:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 44:
                        player.delay = 4;
                        break;
                    case 48:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (tick >= 29 && tick < 33) {
                    player.vy += 384;
                    player.move();
                }
                if (tick >= 19 && tick < 48 && tick % 3 == 0) {
                    spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, 0, 3);
                    spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, 2, 3);
                    return;
                }
                return;
            // Skill 19 rises 21 pixels at tick 0 and drops 5 at tick 4, then falls under gravity
            // on ticks 27-30 and drops 1 at tick 31.
            case 19:
                switch (tick) {
                    case 0:
                        player.delay = 4;
                        player.nudge(0, -5376);
                        targetSprite.setAnim(0);
                        break;
                    case 4:
                        player.nudge(0, 1280);
                        break;
                    case 5:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 9:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 17:
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnEffect(9, player.anchorX, player.y + 11 << 8, player.flip);
                        break;
                    case 27:
                        player.delay = 4;
                        break;
                    case 31:
                        player.nudge(0, 256);
                        break;
                    case 34:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 42:
                        player.delay = 4;
                        break;
                    case 46:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (tick >= 27 && tick < 31) {
                    player.vy += 384;
                    player.move();
                }
                if (tick >= 17 && tick < 46 && tick % 3 == 0) {
                    spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, player.flip, 3);
                    return;
                }
                return;
            // The first switch moves the target: it is thrown up at 6 pixels per frame at tick 17,
            // moves with gravity on ticks 17-20 through the fall-through, and goes down at 6 per
            // frame on ticks 35-36.
            case 25:
                switch (tick) {
                    case 13:
                        targetSprite.setAnim(5);
                        break;
                    case 17:
                        targetSprite.vx = 0;
                        targetSprite.vy = -1536;
                        targetSprite.finished();
                        // fall through
                    case 18:
                    case 19:
                    case 20:
                        targetSprite.move();
                        targetSprite.vy += 384;
                        break;
                    case 35:
                        targetSprite.vy = 1536;
                        // fall through
                    case 36:
                        targetSprite.move();
                        break;
                    case 44:
                        targetSprite.release();
                        break;
                    case 48:
                        player.delay = 10;
                        targetSprite.nudge(0, 768);
                        break;
                    default:
                        break;
                }
                // A second switch on the same tick drives the player. The 10-pixel rises at ticks
                // 18 and 19 are undone by the drops at 35 and 36.
                switch (tick) {
                    case 0:
                        player.vx = mirrorForFacing(-1792);
                        scene.slide(player, -1, false);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 5:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 13:
                    case 44:
                        player.delay = 4;
                        spawnEffect(1, player.anchorX, player.anchorY, player.flip);
                        spawnEffect(9, targetSprite.anchorX, targetSprite.anchorY, targetSprite.flip);
                        break;
                    case 18:
                        player.delay = 2;
                        player.nudge(0, -2560);
                        break;
                    case 19:
                        player.nudge(0, -2560);
                        break;
                    case 24:
                    case 37:
                        player.delay = 7;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 31:
                        player.delay = 4;
                        spawnEffect(9, targetSprite.anchorX, targetSprite.anchorY, targetSprite.flip);
                        spawnEffect(11, targetSprite.anchorX, targetSprite.anchorY, 0, 3);
                        break;
                    case 35:
                    case 36:
                        player.nudge(0, 2560);
                        break;
                    case 60:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 68:
                        player.delay = 4;
                        break;
                    case 72:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                // Each of these ticks flashes one white frame and then two black ones.
                if (tick == 13 || tick == 31 || tick == 44) {
                    setEffect(3, 2);
                }
                if (tick >= 44 && tick < 72 && tick % 3 == 0) {
                    break;
                }
                return;
            case 26:
                switch (tick) {
                    case 0:
                        // Steps 11 pixels back, and then pushes 11 pixels forward on each of ticks
                        // 13-43.
                        player.nudge(mirrorForFacing(-2816), 0);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 5:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 13:
                        showTrail = true;
                        player.delay = 31;
                        targetSprite.setAnim(5, 0);
                        break;
                    case 44:
                        showTrail = false;
                        player.delay = 7;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 51:
                        setEffect(1, 3);
                        player.delay = 13;
                        // fall through
                    case 52:
                        player.nudge(mirrorForFacing(2304), 0);
                        break;
                    case 53:
                        spawnEffect(7, targetSprite.anchorX, targetSprite.anchorY, 0);
                        // fall through
                    case 54:
                        setEffect(2, 1);
                        player.nudge(mirrorForFacing(512), 0);
                        break;
                    case 55:
                        setEffect(1, 11);
                        player.vx = mirrorForFacing(512);
                        break;
                    case 66:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 74:
                        player.delay = 4;
                        break;
                    case 78:
                        player.delay = 12;
                        break;
                    case 88:
                        spawnEffect(11, targetSprite.anchorX, targetSprite.anchorY, targetSprite.flip, 3);
                        break;
                    default:
                        break;
                }
                // From tick 13 to 43 the player pushes forward 11 pixels per frame. The target
                // turns every 4 ticks, and phase 1 adds sparks and a white flash.
                if (tick >= 13 && tick < 44) {
                    player.nudge(mirrorForFacing(2816), 0);
                    int phase;
                    // (tick - 12) % 4: tick 13 gives 1 (sparks and flash), tick 15 gives 3 (the
                    // player turns) and tick 16 gives 0 (the target turns).
                    if ((phase = (tick - 13 + 1) % 4) == 0) {
                        targetSprite.turn(2);
                    } else if (phase == 1) {
                        spawnEffect(GameConfig.randomInt(0, 2) == 0 ? 7 : 9, targetSprite.anchorX, targetSprite.anchorY, GameConfig.randomInt(0, 1) << 1);
                        spawnEffect(13, targetSprite.x + GameConfig.randomInt(-5, 5) << 8, targetSprite.y + GameConfig.randomInt(-10, 10) << 8, 0, 3);
                        setEffect(3, 2);
                    } else if (phase == 3) {
                        player.turn(2);
                    }
                }
                // The small forward speed set at tick 55 is applied through slide for five frames.
                if (tick >= 55 && tick <= 59) {
                    scene.slide(player, -1, false);
                }
                if (tick >= 78 && tick < 82) {
                    spawnEffect(12, targetSprite.x + GameConfig.randomInt(-5, 5) << 8, targetSprite.y + GameConfig.randomInt(-10, 10) << 8, 0, 3);
                    return;
                }
                return;
            case 27:
                switch (tick) {
                    case 0:
                        player.delay = 2;
                        // Rises 21 pixels at tick 0. Ticks 7-12 then carry the player back and
                        // down in fixed steps.
                        player.nudge(0, -5376);
                        targetSprite.setAnim(5, 7);
                        break;
                    case 2:
                        player.delay = 4;
                        player.nudge(0, 960);
                        break;
                    case 6:
                        player.nudge(0, -960);
                        break;
                    case 7:
                        player.nudge(mirrorForFacing(-1344), -2496);
                        break;
                    case 8:
                        player.nudge(mirrorForFacing(-1920), 768);
                        targetSprite.vy = -1728;
                        targetSprite.release();
                        break;
                    case 9:
                        player.nudge(mirrorForFacing(-3648), 1344);
                        break;
                    case 10:
                        player.nudge(mirrorForFacing(-576), 2688);
                        break;
                    case 11:
                        player.nudge(mirrorForFacing(-768), 1152);
                        break;
                    case 12:
                        player.nudge(mirrorForFacing(-576), 1920);
                        break;
                    case 13:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 17:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 25:
                        setEffect(1, 3);
                        player.delay = 13;
                        // fall through
                    case 26:
                        player.nudge(mirrorForFacing(3840), 0);
                        spawnEffect(4, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 27:
                        spawnEffect(7, targetSprite.anchorX, targetSprite.anchorY, 0);
                        // fall through
                    case 28:
                        setEffect(2, 1);
                        player.nudge(mirrorForFacing(576), 0);
                        spawnEffect(4, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 29:
                        setEffect(1, 11);
                        player.vx = mirrorForFacing(576);
                        break;
                    case 40:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 48:
                        player.delay = 4;
                        break;
                    case 52:
                        player.delay = 12;
                        break;
                    case 62:
                        spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, targetSprite.flip, 3);
                        break;
                    default:
                        break;
                }
                if (tick >= 52 && tick < 56) {
                    spawnEffect(12, targetSprite.x + GameConfig.randomInt(-5, 5) << 8, targetSprite.y + GameConfig.randomInt(-10, 10) << 8, 0, 3);
                }
                if (tick >= 29 && tick <= 33) {
                    scene.slide(player, -1, false);
                }
                // The target moves with gravity and animates on ticks 8-13 and 23-26.
                if (tick >= 8 && tick <= 13 || tick >= 23 && tick <= 26) {
                    targetSprite.move();
                    targetSprite.advance();
                    targetSprite.vy += 384;
                    return;
                }
                return;
            case 28: {
                // prop is fetched again from Scene.sprites[13] on every call, so setting it to
                // null at tick 56 only skips advance on that tick.
                Sprite prop = Scene.sprites[13];
                // Steps 6 pixels back at tick 0. The prop appears at tick 23, 10.5 pixels behind
                // and 15 above the player, rises 4.5 pixels per frame, and is removed at tick 56.
                switch (tick) {
                    case 0:
                        player.vx = mirrorForFacing(-1536);
                        scene.slide(player, -1, false);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 5:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 13:
                        setEffect(3, 2);
                        spawnEffect(1, player.anchorX, player.anchorY, player.flip);
                        targetSprite.setAnim(5, 0);
                        targetSprite.nudge(0, -2304);
                        spawnEffect(9, targetSprite.anchorX, targetSprite.anchorY, targetSprite.flip);
                        break;
                    case 14:
                        player.delay = 8;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 23:
                        player.delay = 39;
                        targetSprite.vy = -1920;
                        prop.setPos(player.anchorX + mirrorForFacing(-2688), player.y - 15 << 8);
                        scene.add(2, prop);
                        break;
                    case 24:
                        prop.nudge(0, -1152);
                        break;
                    case 25:
                        prop.nudge(mirrorForFacing(192), -1152);
                        break;
                    case 26:
                        prop.nudge(mirrorForFacing(320), -1152);
                        break;
                    case 27:
                        // Effect 4 with timer 24 paints white on even timer values, so it
                        // alternates for 25 frames.
                        setEffect(4, 24);
                        prop.nudge(mirrorForFacing(2880), -1152);
                        break;
                    case 51:
                        targetSprite.setPos(targetSprite.anchorX, targetSprite.anchorY);
                        prop.nudge(mirrorForFacing(576), 960);
                        break;
                    case 52:
                        prop.nudge(mirrorForFacing(192), 960);
                        break;
                    case 53:
                        prop.nudge(0, 1536);
                        break;
                    case 54:
                        prop.nudge(mirrorForFacing(-576), 960);
                        break;
                    case 55:
                        prop.nudge(mirrorForFacing(-1152), 960);
                        break;
                    case 56:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        scene.remove(2, prop);
                        prop = null;
                        break;
                    case 64:
                        player.delay = 4;
                        break;
                    case 68:
                        player.delay = 14;
                        break;
                    default:
                        break;
                }
                if (prop != null) {
                    prop.advance();
                }
                if (tick >= 23 && tick <= 27 || tick >= 51 && tick <= 57) {
                    targetSprite.move();
                    targetSprite.advance();
                    targetSprite.advance();
                    targetSprite.vy += 384;
                }
                // The target shakes ±2 pixels around its anchor from tick 27 to 50.
                if (tick >= 27 && tick < 51) {
                    targetSprite.x = (short) (MathUtil.fromFixed(targetSprite.anchorX) + GameConfig.randomInt(-2, 2));
                    targetSprite.y = (short) (MathUtil.fromFixed(targetSprite.anchorY) + GameConfig.randomInt(-2, 2));
                    if (tick % 2 == 0) {
                        spawnEffect(11, targetSprite.anchorX, targetSprite.anchorY, GameConfig.randomInt(0, 1) << 1);
                    } else {
                        spawnEffect(13, targetSprite.x + GameConfig.randomInt(-10, 10) << 8, targetSprite.y + GameConfig.randomInt(-10, 10) << 8, 0, 3);
                    }
                }
                // The shared spark fires on ticks 69, 72 and 75.
                if (tick > 68 && tick < 78 && tick % 3 == 0) {
                    break;
                }
                return;
            }
            case 29:
                switch (tick) {
                    case 0:
                        player.delay = 13;
                        player.nudge(mirrorForFacing(-3840), -4800);
                        targetSprite.setAnim(6);
                        break;
                    case 1:
                        // arc(0, 250) is 256, so vx is 192 forward, and arc(0, 500) * 75 / 100
                        // gives vy -384. move() applies them on ticks 1-28.
                        player.vx = mirrorForFacing(MathUtil.arc(0, 250) * 75 / 100);
                        player.vy = -MathUtil.arc(0, 500) * 75 / 100;
                        break;
                    case 13:
                        // Effect 1 paints black on every frame, so from tick 13 only the target,
                        // group 2 and the effects are drawn for 49 frames.
                        player.nudge(0, 4608);
                        player.vx = 0;
                        player.vy = -MathUtil.arc(1, 500) * 75 / 100;
                        setEffect(1, 48);
                        zoom = 768;
                        player.pose = 1;
                        player.delay = 18;
                        targetSprite.setPos(player.anchorX, targetSprite.anchorY);
                        targetSprite.setAnim(6, 3);
                        break;
                    case 53:
                        player.delay = 8;
                        break;
                    case 61:
                        zoom = 256;
                        player.delay = 5;
                        player.pose = 4;
                        player.vx = mirrorForFacing(576);
                        player.vy = -768;
                        targetSprite.setAnim(6, 0);
                        targetSprite.setPos(player.anchorX + mirrorForFacing(3264), targetSprite.anchorY);
                        break;
                    case 66:
                        player.delay = 2;
                        player.nudge(mirrorForFacing(384), 1536);
                        break;
                    case 68:
                        player.delay = 12;
                        spawnEffect(5, player.anchorX, player.anchorY, 0);
                        spawnEffect(5, player.anchorX, player.anchorY, 2);
                        break;
                    case 72:
                        spawnEffect(6, player.anchorX, player.anchorY, 0);
                        break;
                    case 80:
                        setEffect(3, 2);
                        player.delay = 6;
                        spawnEffect(9, player.anchorX, player.y + 8 << 8, player.flip);
                        break;
                    case 86:
                        player.nudge(0, -960);
                        break;
                    case 87:
                        player.nudge(mirrorForFacing(-1344), -2496);
                        break;
                    case 88:
                        player.nudge(mirrorForFacing(-1920), 768);
                        targetSprite.vy = -1728;
                        targetSprite.release();
                        break;
                    case 89:
                        player.nudge(mirrorForFacing(-1728), 1344);
                        break;
                    case 90:
                        player.nudge(mirrorForFacing(0), 2688);
                        break;
                    case 91:
                        player.nudge(mirrorForFacing(0), 1152);
                        break;
                    case 92:
                        player.nudge(mirrorForFacing(0), 1920);
                        break;
                    case 95:
                        player.delay = 6;
                        spawnEffect(10, player.anchorX, player.anchorY, player.flip);
                        break;
                    case 103:
                        player.delay = 4;
                        break;
                    case 107:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (tick >= 1 && tick < 29) {
                    player.move();
                }
                // Skill 29 sets zoom to 768 at tick 13, subtracts 24 on ticks 14-29 (16 × 24 =
                // 384, leaving 384), and resets it to 256 at tick 61.
                if (tick > 13 && tick <= 29) {
                    zoom -= 24;
                }
                if (tick >= 29 && tick <= 53) {
                    int step = tick - 29;
                    // Pose 4 for steps 6-18 of the swing and 1 otherwise. The delay is set to 3 on
                    // every third step.
                    player.pose = (byte) (step >= 6 && step <= 18 ? 4 : 1);
                    if (step % 3 == 2) {
                        player.delay = 3;
                    }
                    if (step % 6 == 3) {
                        targetSprite.advance();
                    }
                    // The target swings ±13 pixels around the player with one full cycle every 24
                    // frames.
                    targetSprite.setPos(player.anchorX + player.facing * 13 * MathUtil.sin((tick - 29) * MathUtil.TURN / 24), targetSprite.anchorY);
                }
                if (tick >= 61 && tick < 66) {
                    player.move();
                    player.vy += 384;
                }
                if (tick >= 80 && tick < 107 && tick % 3 == 0) {
                    break;
                }
                return;
            default:
                return;
        }
        // The shared spark. It is reached only by skills 16, 25, 28 and 29 on their break ticks.
        spawnEffect(11, targetSprite.anchorX, targetSprite.y - 4 << 8, targetSprite.flip, 3);
    }
}
