/*
 * Runs a menu scene in one of two modes. Full mode loads every image, pre-renders a tiled scene
 * into offscreen images and plays a scrolling rainy intro before it shows the title and menu; lite
 * mode loads only the menu art and starts straight in group 1. The constructor fills the static
 * images cache, builds sprites and text from it, drops the cache, then builds menuGraph and calls
 * initialize. state picks the page: 0 is the menu with its intro, and 1 and 2 are scrolling help
 * pages. gameLoop advances the intro and rain and hands off to handleInput, which walks menuGraph
 * through menuKeys and calls applyAction; paint draws the intro and delegates to paintMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主菜单界面 — 两种模式:
//   完整模式: 雨天开场动画 + 标题 + 选项菜单
//   精简模式: 只加载并显示菜单
public final class MenuScreen implements GameScene {

    // ---- 场景状态 ----
    public byte state;
    /**
     * Decides which images are loaded, whether the intro objects exist, and where centerY sits.
     */
    public boolean fullAssets;

    // ---- 页面图片 ----
    // 图片缓存，构造结束后释放
    public static Image[] images;
    private Image sceneImage;            // 主场景前景
    private Image groundStrip;           // 地面条带
    private Image titleImage;            // 标题图片

    // ---- 按钮和背景 ----
    private Animation highlightBox;
    private Sprite cloudSprite;
    private Sprite mountainSprite;
    private Sprite treeSprite;
    private Sprite fenceSprite;
    private Sprite timerSprite;
    private Image[] pageImages;

    // ---- 粒子 ----
    private int[] rainX = new int[0];
    private int[] rainY = new int[0];
    private int[] splashX = new int[0];
    private int[] splashY = new int[0];

    // ---- 说明页文字 ----
    private ScrollingText helpText = new ScrollingText(0, 116, GameConfig.viewSize - 18 - 48, -16777216, -16777216, 0, 0);

    // ---- 布局（两种模式不同）----
    private int centerX = GameConfig.viewX + 64;                          // 菜单中心 X
    private int centerY = GameConfig.viewY + GameConfig.viewSize - 30;      // 菜单中心 Y

    // ---- 菜单图组（标签合集）----
    // menuKeys[k] 为进入第 k 组菜单的选项值
    private byte[] menuKeys;
    private byte[][] menuGraph;
    private Animation optionList;

    // ---- 帮助文字 ----
    private String[] helpTexts;

    // ---- 滚动箭头 ----
    private Animation scrollArrow;

    // ---- 当前选中项 ----
    public byte groupIndex;
    public byte itemIndex;

    // 是否已修改数据需要保存
    private boolean needsSave = false;

    // ===== 菜单初始化 =====
    private void buildMenuGraph() {
        if (fullAssets) {
            // 第 0 组: 只有一个项 (0)，按任意键进入第 1 组
            menuGraph[0] = new byte[1];
            if (GameCanvas.getByte(2) != 0) {
                // 标志 2 非零时额外加入选项 2
                menuGraph[1] = new byte[]{2, 1, 3, 4, 13};
            } else {
                menuGraph[1] = new byte[]{1, 3, 4, 13};
            }
        } else {
            menuGraph[1] = new byte[]{14, 16, 17, 15, 3, 4, 13};
        }
    }

    // ===== 按键回调 =====
    private int applyAction(int action) {
        switch (action) {
            case 1: // 清空存档并进入场景 6
                // Starting over zeroes every int slot and the listed bytes (byte 3 is set to 1)
                // and saves them before the scene change, so the stored data is reset even if
                // scene 6 is never reached.
                for (int i = 0; i < GameCanvas.INT_COUNT; i++) GameCanvas.setInt(i, 0);
                GameCanvas.setShort(8, 0);
                GameCanvas.setByte(0, 0);
                GameCanvas.setByte(1, 0);
                GameCanvas.setByte(2, 0);
                GameCanvas.setByte(3, 1);
                GameCanvas.setByte(5, 0);
                GameCanvas.saveData();
                GameCanvas.setScene(6);
                break;
            case 2: // 直接进入场景 6
                GameCanvas.setScene(6);
                break;
            case 3: // 说明页 1
                GameCanvas.switchScene(1);
                break;
            case 4: // 说明页 2
                GameCanvas.switchScene(2);
                break;
            case 6: // 设置项 4 = 1
                GameCanvas.setByte(4, 1);
                needsSave = true;
                buildMenuGraph();
                break;
            case 7: // 设置项 4 = 2
                GameCanvas.setByte(4, 2);
                needsSave = true;
                buildMenuGraph();
                break;
            case 8: // 设置项 4 = 3
                GameCanvas.setByte(4, 3);
                needsSave = true;
                buildMenuGraph();
                break;
            case 9: // 设置项 4 = 0
                GameCanvas.setByte(4, 0);
                needsSave = true;
                buildMenuGraph();
                break;
            case 10: // 设置项 6 = 1
            case 11: // 设置项 6 = 0
                // One line covers both cases: action 10 stores 1 and action 11 stores 0.
                GameCanvas.setByte(6, 11 - action);
                needsSave = true;
                buildMenuGraph();
                break;
            case 13: // 返回场景 0
                GameCanvas.setScene(0);
                break;
        }
        return action;
    }

    // ===== 资源加载 =====
    // 按索引缓存加载图片
    private static Image getCachedImage(int id) {
        // A slot that is already filled is reused, so full mode's bulk load is not repeated for
        // the same ids later on.
        if (images[id] == null) {
            images[id] = GameConfig.loadImage(id);
        }
        return images[id];
    }

    /**
     * The pack must be loaded before any loadImage or loadBytes call, and images must exist before
     * getCachedImage is used. releaseImages and the nulling of images come last, after every Image
     * has been copied into a field.
     */
    public MenuScreen(boolean fullAssets) {
        menuKeys = new byte[] {-1, 0, 5};
        groupIndex = 0;
        itemIndex = 0;
        needsSave = false;
        this.fullAssets = fullAssets;
        GameConfig.loadPack("/menu.pak");

        // 图片缓存 0~70
        images = new Image[71];

        // 完整模式加载 0~68，加载时显示渐进进度条
        if (fullAssets) {
            // The progress target rises linearly: i = 0 gives 10, and i = 68 gives 10 + 5440/69 =
            // 88.
            for (int i = 0; i < 69; i++) {
                images[i] = GameConfig.loadImage(i);
                // 渐进进度条: 从 10 递增到接近 90
                GameConfig.loadTarget = 10 + (i * 80 / 69);
                Thread.yield();
            }
            // Mutable offscreen targets for steps 4 and 6: 17 tile columns of 12 px make 204, 9
            // rows make 108, and the ground strip is one 12 px row.
            images[69] = Image.createImage(204, 108);
            images[70] = Image.createImage(204, 12);
        }

        // 完整模式下构建开场场景
        if (fullAssets) {
            sceneImage = getCachedImage(69);
            groundStrip = getCachedImage(70);

            // 1. 场景图块
            byte[] tileData = GameConfig.loadBytes(77);
            Animation tileMapAnim = new Animation();
            // Layout: byte 0 is the total frame count, and from byte 2 on come 3-byte groups in
            // which pos-1 holds the first image id and pos holds how many follow. Example: bytes 2
            // and 3 being 10 and 4 add images 10 to 13 as frames 0 to 3. The loop runs until that
            // many frames have been added.
            int allFrames = tileData[0] & 0xFF;
            int pos = 3;
            int i = 0;
            while (i < allFrames) {
                int base = tileData[pos - 1] & 0xFF;
                for (int j = 0; j < (tileData[pos] & 0xFF); j++) {
                    tileMapAnim.addFrame(getCachedImage(base + j));
                    i++;
                }
                pos += 3;
            }

            // 2. 地图数据
            byte[] mapData = GameConfig.loadBytes(76);
            // Reads a 10x17 grid starting at byte 20. The low 7 bits are the tile index, and bit
            // 128 of the byte becomes 256 in the short so that the special marker below can use
            // 128 without a clash.
            short[][] mapTiles = new short[10][17];
            int mapPos = 20;
            for (i = 0; i < 10; i++) {
                for (int j = 0; j < 17; j++) {
                    mapTiles[i][j] = (short) (mapData[mapPos] & 0x7F);
                    if (GameConfig.hasFlag(mapData[mapPos], 128))
                        mapTiles[i][j] |= 256;
                    mapPos++;
                }
            }

            // 3. 附加图块标记
            int specials = GameConfig.readShort(mapData, pos = GameConfig.readShort(mapData, 0));
            pos += 2;
            for (i = 0; i < specials; i++) {
                mapTiles[mapData[pos + 1] & 255][mapData[pos] & 255] |= 128;
                pos += 2;
            }

            // 4. 绘制场景前景
            Graphics sceneGfx = sceneImage.getGraphics();
            // Only rows 0 to 8 go into the scene image; row 9 becomes the ground strip. The value
            // (t >> 7) & 3 packs both markers into 0 to 3. Example: byte 0x85 gives 5|256 = 261,
            // and 261 >> 7 & 3 = 2.
            for (i = 0; i < 9; i++)
                for (int j = 0; j < 17; j++)
                    tileMapAnim.drawTile(sceneGfx, mapTiles[i][j] & 0x7F, j * 12, i * 12, mapTiles[i][j] >> 7 & 3);

            // 5. 绘制场景物件
            Sprite objectSprite = Sprite.fromData(GameConfig.loadBytes(69), images, 0);
            // Fixed positions for the 11 objects, drawn once into the scene image.
            int[][] spriteData = {
                {14, 61}, {87, 42}, {206, 45}, {0, 45}, {65, 38},
                {166, 76}, {177, 58}, {123, 65}, {205, 32},
                {71, 72}, {233, 84}
            };
            for (i = 0; i < 11; i++) {
                // Objects 3 to 10 are drawn after setAnim(0, 1); objects 0 to 2 use the sprite's
                // initial setting.
                if (i == 3) objectSprite.setAnim(0, 1);
                objectSprite.draw(sceneGfx, spriteData[i][0], spriteData[i][1]);
            }

            // 6. 地面条带
            Graphics stripGfx = groundStrip.getGraphics();
            for (i = 0; i < 17; i++)
                tileMapAnim.drawTile(stripGfx, mapTiles[9][i] & 0x7F, i * 12, 0, mapTiles[9][i] >> 7 & 3);

            // 7. 初始化背景动画精灵
            mountainSprite = Sprite.fromData(GameConfig.loadBytes(73), images, 0);
            // The x values are written as whole pixels shifted left by 8, and the y constants are
            // likewise multiples of 256.
            mountainSprite.setPos(45 << 8, 28416);
            cloudSprite = Sprite.fromData(GameConfig.loadBytes(74), images, 0);
            cloudSprite.setPos(0, 27648);
            fenceSprite = Sprite.fromData(GameConfig.loadBytes(72), images, 0);
            fenceSprite.setPos(0, 30720);
            treeSprite = Sprite.fromData(GameConfig.loadBytes(75), images, 0);
            treeSprite.setPos(0, 27648);

            // 8. 计时器精灵（帧号兼作开场计时）
            timerSprite = Sprite.fromData(GameConfig.loadBytes(70), images, 0);
            timerSprite.setPos(64 << 8, GameConfig.viewSize >> 1 << 8);
            // Starting at -1 means the first gameLoop raises it to 0, the start of the intro
            // timeline.
            timerSprite.frame = -1;

            // 9. 标题图片
            titleImage = getCachedImage(64);
        }

        // 10. 帮助文字
        helpTexts = new String[] {
            GameConfig.readString(GameConfig.loadBytes(79)),
            GameConfig.readString(GameConfig.loadBytes(78))
        };

        // 11. 滚动箭头
        scrollArrow = new Animation();
        scrollArrow.addFrame(getCachedImage(68));

        // 12. 精简模式预加载菜单文字图 (30~47)
        if (!fullAssets)
            for (int i = 30; i < 48; i++)
                images[i] = getCachedImage(i);

        // 13. 菜单文字
        optionList = Sprite.fromData(GameConfig.loadBytes(71), images, 0).art;

        // 14. 高亮框
        highlightBox = new Animation();
        highlightBox.addFrame(getCachedImage(57));
        highlightBox.addFrame(getCachedImage(58));

        // 15. 说明页装饰图
        pageImages = new Image[5];
        pageImages[0] = getCachedImage(54);
        pageImages[1] = getCachedImage(55);
        pageImages[2] = getCachedImage(56);
        pageImages[3] = getCachedImage(59);
        pageImages[4] = getCachedImage(60);

        GameConfig.releaseImages();
        images = null;

        // The row count matches menuKeys so that group index k pairs with menuKeys[k].
        menuGraph = new byte[menuKeys.length][];
        if (!fullAssets) {
            groupIndex = 1;
            centerY = GameConfig.viewY + (GameConfig.viewSize >> 1);
        }
        buildMenuGraph();
        // With state still 0 this only clears the help text; the text is loaded only for states 1
        // and 2.
        initialize();
    }

    public MenuScreen() {
        this(true);
    }

    /**
     * Only stores the state; initialize is what loads the help text for the new state.
     */
    public final void onEvent(int i) {
        state = (byte) i;
    }

    // ---- 更新内容标签 ----
    public final void initialize() {
        // State 1 shows the text from bytes 79 in mode 0 with font 6, and state 2 shows bytes 78
        // in mode 2 with font 3. Any other state leaves the text empty.
        helpText.clearLines();
        switch (state) {
            case 1:
                helpText.mode = 0;
                helpText.setText(helpTexts[0]);
                helpText.fontId = 6;
                return;
            case 2:
                helpText.mode = 2;
                helpText.setText(helpTexts[1]);
                helpText.fontId = 3;
                return;
        }
    }

    // ---- 更新 ----
    public final void gameLoop() {
        switch (state) {
            case 0:
                // Intro timeline in ticks: before 16, and at 24, 32 and 40, timerSprite is reset;
                // above 50 the rain runs; above 60 input is accepted. Between those points nothing
                // moves. Without fullAssets timerSprite is null, so this branch relies on state 0
                // having the intro objects.
                timerSprite.frame++;

                if (timerSprite.frame < 16 || timerSprite.frame == 24 || timerSprite.frame == 32 || timerSprite.frame == 40) {
                    timerSprite.reset();
                } else if (timerSprite.frame > 50) {
                    // 开场动画阶段：推进背景精灵
                    mountainSprite.reset();
                    treeSprite.reset();
                    int length;
                    // 更新落地水花：正值翻为负值，负值移除
                    for (length = splashX.length - 1; length >= 0; --length) {
                        if (splashX[length] > 0)
                            splashX[length] = -splashX[length];
                        else {
                            splashX = GameConfig.resizeInts(splashX, length, -1);
                            splashY = GameConfig.resizeInts(splashY, length, -1);
                        }
                    }
                    // 更新雨滴，落地的雨滴变为水花
                    for (length = rainX.length - 1; length >= 0; --length) {
                        // Each tick a drop moves 30 left and 40 down, and paint draws it as a line
                        // back to its previous position. A drop spawned at y 10 lands on its third
                        // tick (50, 90, 130).
                        rainX[length] -= 30;
                        rainY[length] += 40;
                        if (rainY[length] >= 112) {
                            // A splash's sign tells its stage, so a drop landing at x 0 or left of it
                            // makes none.
                            if (rainX[length] > 0) {
                                int len = splashX.length;
                                splashX = GameConfig.resizeInts(splashX, len, 1);
                                splashY = GameConfig.resizeInts(splashY, len, 1);
                                splashX[len] = rainX[length];
                                // The splash sits between 110 and 116 in y, near the ground strip
                                // that starts at 108.
                                splashY[len] = 108 + GameConfig.randomInt(2, 8);
                            }
                            rainX = GameConfig.resizeInts(rainX, length, -1);
                            rainY = GameConfig.resizeInts(rainY, length, -1);
                        }
                    }
                    // 补充雨滴
                    length = rainX.length;
                    // Four new drops are appended every tick, at random x across the 236-wide
                    // spawn range.
                    rainX = GameConfig.resizeInts(rainX, length, 4);
                    rainY = GameConfig.resizeInts(rainY, length, 4);
                    for (int i = 0; i < 4; ++i) {
                        rainX[length + i] = GameConfig.randomInt(0, 236);
                        rainY[length + i] = GameConfig.randomInt(0, 20);
                    }
                    if (timerSprite.frame > 60) {
                        handleInput();
                        return;
                    }
                }
                break;
            default:
                handleInput();
                break;
        }
    }

    // ---- 处理输入 ----
    public final int handleInput() {
        int result = -1;
        switch (state) {
            case 0:
                // 返回上级菜单
                if (groupIndex != 0 && GameCanvas.isPressed(65536) || menuGraph[groupIndex][itemIndex] == 12 && GameCanvas.isPressed(393248)) {
                    if (needsSave) {
                        needsSave = false;
                        GameCanvas.saveData();
                    }
                    // 定位到进入当前组的那个选项
                    for (byte k = 0; k < menuGraph.length; ++k) {
                        if (menuGraph[k] != null)
                            for (byte j = 0; j < menuGraph[k].length; ++j)
                                if (menuGraph[k][j] == menuKeys[groupIndex]) {
                                    groupIndex = k;
                                    itemIndex = j;
                                    return result;
                                }
                    }
                    return result;
                }
                // 确认当前选项（第 0 组按任意键即可）
                if (GameCanvas.isPressed(393248) || groupIndex == 0 && GameCanvas.isPressed(-1)) {
                    result = applyAction(menuGraph[groupIndex][itemIndex]);
                    for (byte i = 0; i < menuKeys.length; ++i)
                        if (menuGraph[groupIndex][itemIndex] == menuKeys[i] && menuGraph[i] != null) {
                            groupIndex = i;
                            itemIndex = 0;
                            return result;
                        }
                    return result;
                }
                // The cursor wraps around: up from item 0 in a four-item row goes to 3, and down
                // from 3 goes back to 0.
                if (GameCanvas.isPressed(16400)) {
                    --itemIndex;
                    if (itemIndex < 0)
                        itemIndex = (byte) (menuGraph[groupIndex].length - 1);
                } else if (GameCanvas.isPressed(32832)) {
                    ++itemIndex;
                    if (itemIndex >= menuGraph[groupIndex].length)
                        itemIndex = 0;
                }
                break;
            case 1:
            case 2:
                // Help pages only scroll the text; key 65536 returns to scene 0.
                helpText.updateScroll();
                if (GameCanvas.isPressed(65536)) {
                    GameCanvas.switchScene(0);
                }
                break;
        }
        return result;
    }

    // ---- 绘制 ----
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                GameCanvas.fillBackground(g, -16777216);
                // Up to tick 50 only timerSprite is drawn over the background; the scene itself
                // appears from 51 on.
                if (timerSprite.frame > 50) {
                    // 场景图片：偶尔闪白，否则循环滚动
                    if (GameConfig.randomInt(0, 100) < 5) {
                        GameConfig.fillRect(g, GameConfig.viewX, GameConfig.viewY, 204, 108, -1);
                    } else {
                        // The scene scrolls 2 px per frame and wraps at 204, so two region draws
                        // join the seam. Example: offset 50 draws columns 50 to 203 at x 0 and
                        // columns 0 to 49 at x 154.
                        int offset = (GameCanvas.getFrameCounter() << 1) % 204;
                        GameConfig.drawRegion(g, sceneImage, offset, 0, 204 - offset, 108, GameConfig.viewX, GameConfig.viewY);
                        GameConfig.drawRegion(g, sceneImage, 0, 0, offset, 108, GameConfig.viewX + 204 - offset, GameConfig.viewY);
                    }
                    // 云朵（平铺滚动）
                    int cloudOffset = (GameCanvas.getFrameCounter() << 3) % cloudSprite.getWidth();
                    for (int i = 0; i < 3; i++)
                        cloudSprite.draw(g, GameConfig.viewX - cloudOffset + i * cloudSprite.getWidth(), GameConfig.viewY);

                    // 树（平铺滚动）
                    int treeOffset = (GameCanvas.getFrameCounter() << 3) % 96;
                    for (int i = 0; i < 3; i++)
                        treeSprite.draw(g, GameConfig.viewX - treeOffset + i * 96, GameConfig.viewY);

                    // 地面条带（平铺滚动）
                    int groundOffset = (GameCanvas.getFrameCounter() << 3) % 204;
                    GameConfig.drawRegion(g, groundStrip, groundOffset, 0, 204 - groundOffset, 12, GameConfig.viewX, GameConfig.viewY + 108);
                    GameConfig.drawRegion(g, groundStrip, 0, 0, groundOffset, 12, GameConfig.viewX + 204 - groundOffset, GameConfig.viewY + 108);

                    // 山（固定位置）
                    mountainSprite.draw(g, GameConfig.viewX, GameConfig.viewY);

                    // 雨滴
                    g.setColor(-8355712);
                    for (int id = rainX.length - 1; id >= 0; id--)
                        g.drawLine(GameConfig.viewX + rainX[id], GameConfig.viewY + rainY[id], GameConfig.viewX + rainX[id] + 30, GameConfig.viewY + rainY[id] - 40);

                    // 水花：正值为小圈，负值为大圈
                    for (int id = splashX.length - 1; id >= 0; id--) {
                        int splashPos;
                        int shift;
                        if (splashX[id] > 0) {
                            splashPos = splashX[id];
                            shift = 1;
                        } else {
                            splashPos = -splashX[id];
                            shift = 2;
                        }
                        // Both arcs are centred on the splash x: the new stage is 3 wide starting
                        // 1 left of it, the older stage 5 wide starting 2 left, and both are 2
                        // tall.
                        g.drawArc(GameConfig.viewX + (splashPos - shift), GameConfig.viewY + splashY[id], splashX[id] > 0 ? 3 : 5, 2, 0, 360);
                    }
                    // 前段树
                    int frontTreeOffset = (GameCanvas.getFrameCounter() << 3) % 96;
                    // Moves 16 px per frame. frontTreeOffset 0 puts it at x 128 and frontTreeOffset 95
                    // at x -62.
                    treeSprite.draw(g, GameConfig.viewX + ((96 - frontTreeOffset) * 2 - 64), GameConfig.viewY + 12);

                    // 前景栅栏
                    int fenceOffset = (GameCanvas.getFrameCounter() << 4) % 108;
                    for (int i = 0; i < 3; i++)
                        fenceSprite.draw(g, GameConfig.viewX - fenceOffset + i * 108, GameConfig.viewY);

                    // 开场遮幅过渡
                    if (timerSprite.frame <= 60) {
                        // The letterbox bars shrink 6 px per tick, from 60 at tick 51 (together
                        // covering the whole 120 px of scene and strip) to 6 at tick 60. The timer
                        // sprite is moved on each painted frame during this window.
                        int barHeight = 60 - (timerSprite.frame - 51) * 6;
                        GameConfig.fillRect(g, GameConfig.viewX, GameConfig.viewY, 204, barHeight, -16777216);
                        GameConfig.fillRect(g, GameConfig.viewX, GameConfig.viewY + 108 + 12 - barHeight, 204, barHeight, -16777216);
                        timerSprite.nudge(-256, -(GameConfig.viewSize - 80) / 20 << 8);
                    } else {
                        // 动画结束 — 绘制标题
                        GameConfig.drawImage(g, titleImage, GameConfig.viewX + (128 - titleImage.getWidth() >> 1), GameConfig.viewY + GameConfig.viewSize - 20, 0);
                        paintMenu(g);
                    }
                }
                // Drawn on every state-0 frame, on top of the scene, and also during the first 50
                // ticks when nothing else shows.
                timerSprite.draw(g, GameConfig.viewX, GameConfig.viewY);
                break;
            default:
                paintMenu(g);
                break;
        }
    }

    // ---- 绘制菜单 ----
    public final void paintMenu(Graphics g) {
        switch (state) {
            case 0:
                // 第 0 组的选项闪烁显示
                if (groupIndex != 0 || GameCanvas.getFrameCounter() % 6 < 4) {
                    if (groupIndex != 0) {
                        highlightBox.draw(g, 0, centerX, centerY, 0, 0, 0, 3);
                        // Frame 1 is drawn at both edges of frame 0, half its width either side of
                        // centerX, with different anchors so each faces outward.
                        highlightBox.draw(g, 1, centerX - (highlightBox.frameWidth(0) >> 1), centerY, 0, 0, 0, 6 + 4);
                        highlightBox.draw(g, 1, centerX + (highlightBox.frameWidth(0) >> 1), centerY, 0, 0, 0, 6);
                    }
                    // The option value itself is the frame index in optionList, so option numbers
                    // double as art frame numbers.
                    optionList.draw(g, menuGraph[groupIndex][itemIndex], centerX, centerY, 0, 0, 0, 3);
                }
                // Arrows only appear when the row has more than one item to step through.
                if (menuGraph[groupIndex].length <= 1)
                    break;
                // Both arrows sway with MathUtil.sin of the frame counter scaled by 3 and shifted
                // down 8, so they move a few pixels back and forth.
                scrollArrow.draw(g, 0, centerX - 60 + 3 + (MathUtil.sin(GameCanvas.getFrameCounter() * 30 << 8) * 3 >> 8), centerY + 2, 121, 0, 0, 6);
                scrollArrow.draw(g, 0, centerX - 60, centerY + 2, 118 - (MathUtil.sin(GameCanvas.getFrameCounter() * 30 << 8) * 3 >> 8), 0, 2, 10);
                break;
            case 1:
            case 2:
                // The help page draws border strips at top and bottom from pageImages[0], corner
                // pieces from [1] and [2], and a header that is [3] for state 1 and [4] for state
                // 2. The scrolling text starts 48 px below the top.
                GameCanvas.fillBackground(g, -2567231);
                GameConfig.drawImagePart(g, pageImages[0], GameConfig.viewX, GameConfig.viewY, 128, pageImages[0].getHeight(), 0);
                GameConfig.drawImagePart(g, pageImages[0], GameConfig.viewX, GameConfig.viewY + GameConfig.viewSize - pageImages[0].getHeight(), 128, pageImages[0].getHeight(), 0);
                GameConfig.drawAnimFrame(g, pageImages[2], GameConfig.viewX, GameConfig.viewY + GameConfig.viewSize - pageImages[0].getHeight(), 0, 0, 0, 4 | 32);
                GameConfig.drawAnimFrame(g, pageImages[1], GameConfig.viewX, GameConfig.viewY, 0, 0, 0, 4 | 16);
                GameConfig.drawAnimFrame(g, pageImages[1], GameConfig.viewX, GameConfig.viewY, 128, 0, 2, 8 | 16);
                GameConfig.drawAnimFrame(g, pageImages[state == 1 ? 3 : 4], GameConfig.viewX + 64, GameConfig.viewY + 34, 0, 0, 0, 3);
                helpText.drawText(g, GameConfig.viewX + 6, GameConfig.viewY + 48);
                scrollArrow.draw(g, 0, GameConfig.viewX + 5, GameConfig.viewY, 118, GameConfig.viewSize - 2 + (2 * MathUtil.sin(GameCanvas.getFrameCounter() << 8 << 4) >> 8), 6, 36);
                break;
        }
    }

    // ---- 生命周期 ----
    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
