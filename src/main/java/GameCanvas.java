/*
 * Drives the game as one full-screen canvas: gameLoop runs frames on the calling thread, taking a
 * key snapshot, updating the current scene, and painting it under a 16-frame cover or reveal
 * transition. setScene and switchScene only store sceneId and pendingState, and gameLoop applies
 * them at the start of the next frame. Static int, short and byte arrays hold the save data that
 * loadData and saveData move to and from one record. A second thread started by startLoading
 * animates a loading bar, and paint shows only that bar while loading is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameScene,
		Runnable {
	/**
	 * Together with SHORT_COUNT and BYTE_COUNT this fixes the save layout: 42 ints, 9 shorts and 7
	 * bytes, written big-endian by DataOutputStream, 193 bytes in all. Changing a count makes
	 * older records fail to load or load shifted.
	 */
	static final int INT_COUNT = 42;

	private static final int SHORT_COUNT = 9;

	private static final int BYTE_COUNT = 7;

	/**
	 * Static, so the load-or-reset in initialize runs once per process even if the method is
	 * called again.
	 */
	private static boolean needsInit = true;

	/**
	 * 存档的int数据。
	 */
	private static int[] ints = new int[INT_COUNT];

	/**
	 * 存档的short数据。
	 */
	private static short[] shorts = new short[SHORT_COUNT];

	/**
	 * 存档的byte数据。
	 */
	private static byte[] bytes = new byte[BYTE_COUNT];

	/**
	 * keysHeld tracks keys currently down, and keysPressed collects every press seen since the
	 * last snapshot; keyPressed and keyReleased update both between frames.
	 */
	private static int keysHeld = 0;

	private static int keysPressed = 0;

	private static int keysReleased = 0;

	/**
	 * Per-frame copies read by isPressed, isHeld and isTriggered, so a scene sees one stable input
	 * state during its update.
	 */
	private static int heldSnapshot = 0;

	private static int pressedSnapshot = 0;

	public static GameCanvas instance;

	private static GameScene scene = null;

	/**
	 * Counts frames of the current transition. It is reset to 0 on every state change and by the
	 * loading thread, and a transition ends once it reaches 16.
	 */
	private static int frameCounter = 0;

	public static boolean sceneReady = false;

	public static boolean updateEnabled = true;

	/**
	 * 目标场景标识符，由setScene或switchScene设置后由gameLoop读取。
	 */
	private static int sceneId;

	/**
	 * When true, each setScene or switchScene picks a new random transitionType; setTransitionType
	 * turns it off for any type but -2.
	 */
	private static boolean randomTransition = true;

	private static boolean transitioning = false;

	private static int transitionType;

	private static int frameStep = 1;

	private static int transitionColor = 0xFF000000;

	/**
	 * Transition phase. 1 covers the screen before a new scene is built, 2 covers it before the
	 * same scene is handed sceneId, and 0 reveals and then runs the scene. Starting at 1 makes the
	 * constructor's first request build a scene.
	 */
	private static byte currentState = 1;

	/**
	 * -1 means nothing is pending; any other value is copied into currentState at the start of the
	 * next frame.
	 */
	private static byte pendingState;

	/**
	 * True from startLoading until the loading thread reaches 100. While it is set, paint draws
	 * only the loading bar and scene updates stay off.
	 */
	private static boolean loading = false;

	private static int loadProgress = 0;

	/**
	 * Loads the save once and falls back to defaults when there is no record or it is too short.
	 * It then writes the data back, so a record exists afterwards. A short record can leave the
	 * arrays partly overwritten before resetData clears them. A load target of 10 lets the loading
	 * bar advance a little while this runs.
	 */
	public final void initialize() {
		if (needsInit) {
			updateEnabled = false;
			if (!loadData()) {
				resetData();
			}
			setLoadTarget(10);
			saveData();
			needsInit = false;
		}
	}

	public GameCanvas() {
		// 记录单例引用，供startLoading启动加载线程使用。
		instance = this;
		// With no scene yet, this sets pendingState to 0, so the first frame of gameLoop creates
		// scene 1 directly.
		setScene(1);
	}

	/**
	 * 清零全部数据，并设置byte下标4和6的默认值。
	 */
	private static void resetData() {
		int i = 0;
		while (i < INT_COUNT) {
			ints[i++] = 0;
		}

		i = 0;
		while (i < SHORT_COUNT) {
			shorts[i++] = 0;
		}

		i = 0;
		while (i < BYTE_COUNT) {
			bytes[i++] = 0;
		}

		setByte(4, 2);
		setByte(6, 1);
	}

	/**
	 * 从存档读取全部数据，按int→short→byte的顺序依次读取。
	 * 
	 * @return true表示读取成功，false表示无存档或解析失败。
	 */
	static boolean loadData() {
		byte[] rms;
		// Any IOException, including EOF from a record shorter than the layout, reports failure.
		// Bytes beyond the layout are ignored.
		if ((rms = GameConfig.loadRecord()) == null) {
			return false;
		}
		try {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(rms));
			int i = 0;
			while (i < INT_COUNT) {
				ints[i++] = stream.readInt();
			}
			i = 0;
			while (i < SHORT_COUNT) {
				shorts[i++] = stream.readShort();
			}
			i = 0;
			while (i < BYTE_COUNT) {
				bytes[i++] = stream.readByte();
			}
			stream.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 将全部数据写入存档。
	 */
	public static void saveData() {
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(arrayStream);
		try {
			int i = 0;
			while (i < INT_COUNT) {
				stream.writeInt(ints[i++]);
			}
			i = 0;
			while (i < SHORT_COUNT) {
				stream.writeShort(shorts[i++]);
			}
			i = 0;
			while (i < BYTE_COUNT) {
				stream.writeByte(bytes[i++]);
			}
			stream.close();
			byte[] data = arrayStream.toByteArray();
			arrayStream.close();
			// The whole record is built in memory before GameConfig.saveRecord is called once.
			GameConfig.saveRecord(data);
		} catch (IOException e) {
			/**
			 * 写入失败时不做处理，静默忽略。
			 */
		}
	}

	/**
	 * 读取int数组指定下标的值。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @return 对应数值。
	 */
	public static int getInt(int index) {
		return ints[index];
	}

	/**
	 * 写入int数组指定下标的值。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @param value
	 *            待写入的数值。
	 */
	public static void setInt(int index, int value) {
		ints[index] = value;
	}

	/**
	 * 读取short数组指定下标的值。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @return 对应数值。
	 */
	public static short getShort(int index) {
		return shorts[index];
	}

	/**
	 * 写入short数组指定下标的值。注意：值会被截断为16位。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @param value
	 *            待写入的数值。
	 */
	public static void setShort(int index, int value) {
		shorts[index] = (short) value;
	}

	/**
	 * 读取byte数组指定下标的值。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @return 对应数值。
	 */
	public static byte getByte(int index) {
		return bytes[index];
	}

	/**
	 * 写入byte数组指定下标的值。注意：值会被截断为8位。
	 * 
	 * @param index
	 *            数组下标。
	 * 
	 * @param value
	 *            待写入的数值。
	 */
	public static void setByte(int index, int value) {
		bytes[index] = (byte) value;
	}

	/**
	 * Maps a key code to one bit so several keys combine in one int mask. Each non-digit pair maps
	 * a negative code and its positive counterpart to the same bit. Unknown codes give 0, which no
	 * mask test matches.
	 */
	private static final int keyToFlag(int keyCode) {
		switch (keyCode) {
		case -1:
		case 1:
			return 4096;
		case -2:
		case 2:
			return 16384;
		case -5:
		case 5:
			return 32768;
		case -6:
		case 6:
			return 8192;
		case -21:
		case 21:
			return 65536;
		case -22:
		case 22:
			return 131072;
		case -20:
		case 20:
			return 262144;
		case -10:
		case 10:
			return 524288;
		case 48:
			return 1; // 0
		case 49:
			return 2; // 1
		case 50:
			return 4; // 2
		case 51:
			return 8; // 3
		case 52:
			return 16; // 4
		case 53:
			return 32; // 5
		case 54:
			return 64; // 6
		case 55:
			return 128; // 7
		case 56:
			return 256; // 8
		case 57:
			return 512; // 9
		case 35:
			return 1024; // #
		case 42:
			return 2048; // *
		default:
			return 0;
		}
	}

	public final void keyPressed(int keyCode) {
		int code = keyToFlag(keyCode);
		// Setting both flags means a key pressed and released before the next snapshot still
		// reports isPressed for that frame, though not isHeld.
		keysPressed |= code;
		keysHeld |= code;
	}

	public final void keyReleased(int keyCode) {
		int code = keyToFlag(keyCode);
		keysReleased |= code;
		keysHeld &= ~code;
	}

	public final void pointerPressed(int pointerX, int pointerY) {
	}

	public final void pointerReleased(int pointerX, int pointerY) {
	}

	public final void pointerDragged(int pointerX, int pointerY) {
	}

	/**
	 * Called once per frame. Clearing keysPressed here makes isPressed true for exactly one frame
	 * per press, while keysHeld carries over until keyReleased.
	 */
	private static final void snapshotInput() {
		pressedSnapshot = keysPressed;
		heldSnapshot = keysHeld;
		keysPressed = 0;
		keysReleased = 0;
	}

	public static final void clearInput() {
		keysPressed = 0;
		keysHeld = 0;
		keysReleased = 0;
		pressedSnapshot = 0;
		heldSnapshot = 0;
	}

	public static final boolean isPressed(int key) {
		return (pressedSnapshot & key) != 0;
	}

	public static final boolean isHeld(int key) {
		return (heldSnapshot & key) != 0;
	}

	/**
	 * True if the key was pressed since the last snapshot or is still down, which also catches a
	 * tap shorter than one frame.
	 */
	public static final boolean isTriggered(int key) {
		return ((pressedSnapshot | heldSnapshot) & key) != 0;
	}

	/**
	 * Covers only the 128-pixel-wide viewport, the same rectangle setClipArea clips to.
	 */
	public static final void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(GameConfig.viewX, GameConfig.viewY,
				128, GameConfig.viewSize);
	}

	/**
	 * 由paint入口统一设置，各场景仅绘制，无需自行设置裁剪区。
	 * 
	 * @param graphics
	 *            系统画布。
	 */
	private static void setClipArea(Graphics graphics) {
		graphics.setClip(GameConfig.viewX, GameConfig.viewY,
				128, GameConfig.viewSize);
	}

	public static final int getFrameCounter() {
		return frameCounter;
	}

	/**
	 * 窗口尺寸变化时重新计算视口，屏幕宽高只取历史最大值。
	 */
	public final synchronized void sizeChanged(int width, int height) {
		// Keeping the maximum means a later, smaller size never shrinks or moves the viewport.
		GameConfig.screenWidth = Math.max(GameConfig.screenWidth, width);
		GameConfig.screenHeight = Math.max(GameConfig.screenHeight, height);
		// Example: a 240x320 screen gives viewSize 128, viewX 56 and viewY 96; a 176x100 screen
		// gives viewSize 100, viewX 24 and viewY 0.
		GameConfig.viewSize = GameConfig.screenHeight < 128 ? GameConfig.screenHeight
				: 128;
		GameConfig.viewX = (GameConfig.screenWidth - 128) >> 1;
		GameConfig.viewY = (GameConfig.screenHeight - GameConfig.viewSize) >> 1;
	}

	public final void onEvent(int evt) {

	}

	/**
	 * Runs until GameConfig.exit is set or an exception escapes, and the outer catch then ends the
	 * loop quietly. Each frame applies a pending state change, takes the input snapshot, updates
	 * the scene, and requests state 0 once a covering transition has run 16 frames. It then paints
	 * synchronously and sleeps out the rest of GameConfig.frameDelay.
	 */
	public final void gameLoop() {
		Display.getDisplay(GameConfig.midlet).setCurrent(this);
		setFullScreenMode(true);
		/**
		 * 强制初始化一次窗口尺寸，以获取屏幕尺寸来计算视口坐标。
		 */
		sizeChanged(getWidth(), getHeight());
		try {
			for (; !GameConfig.exit;) {
				// 记录每帧开始时刻，用于计算休眠时长以维持目标帧率。
				long frameStart = System.currentTimeMillis();

				/**
				 * pendingState不为-1表示有待处理的状态切换。
				 */
				if (pendingState != -1) {
					/**
					 * pendingState为0时转入新场景。
					 */
					if (pendingState == 0) {
						// 66 ms per frame gives roughly 15 frames per second; the sleep below
						// subtracts the frame's own work time.
						GameConfig.frameDelay = 66;

						if (currentState == 1) {
							/**
							 * 由setScene发起的切换：新建场景。
							 */
							scene = null;
							// Unknown ids save and stop the game. The return skips the state
							// update, so no further frame runs.
							switch (sceneId) {
							case 1:
								scene = new MenuScene();
								break;
							case 2:
								// The loading thread starts before initialize and the scene
								// constructor so the bar animates while they run. Raising the
								// target to 100 afterwards lets the thread finish.
								startLoading();
								initialize();
								scene = new MenuScreen();
								setLoadTarget(100);
								break;
							case 6:
								scene = new PlayScreen();
								break;
							default:
								saveData();
								GameConfig.exit = true;
								return;
							}
						} else {
							/**
							 * 否则将标识符交给当前场景并重新初始化。
							 */
							scene.onEvent(sceneId);
							scene.initialize();
						}
					}
					/**
					 * 切换currentState并清除待处理状态。
					 */
					currentState = pendingState;
					pendingState = -1;
					/**
					 * 重置帧计数器，使转场动画从头播放。
					 */
					frameCounter = 0;
					transitioning = true;
					// The scene is painted and updated only in state 0, never while it is being
					// covered. Behind the loading screen, the loading thread turns updates on as it
					// ends.
					sceneReady = currentState == 0;
					updateEnabled = currentState == 0 && !loading;
				}

				/**
				 * 输入快照：paint和逻辑更新前捕获当前帧的按键位掩码。
				 */
				if (transitioning) {
					/**
					 * 转场期间清空输入，防止误触。
					 */
					clearInput();
				} else {
					snapshotInput();
				}

				/**
				 * 模型更新：updateEnabled=true时执行场景gameLoop。
				 * 加载时禁用。
				 */
				if (updateEnabled) {
					scene.gameLoop();
				}

				/**
				 * 非0状态下转场满16帧后转入状态0。
				 */
				if (currentState != 0 && frameCounter >= 16) {
					// Example: after setScene with a scene present, state 1 covers for 16 frames
					// and this schedules state 0. The next frame builds the new scene, and the
					// reveal plays from frame 0.
					pendingState = 0;
				}

				repaint();
				// serviceRepaints blocks until paint has run, so each frame's drawing finishes
				// before the sleep.
				serviceRepaints();
				frameCounter++;

				// Example: with a 66 ms delay and 50 ms of work it sleeps 16 ms; work taking 65 ms
				// or more still sleeps 1 ms.
				Thread.sleep(Math.max(
						GameConfig.frameDelay
								- (System.currentTimeMillis() - frameStart), 1));
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * 设定转场动画类型。传-2启用随机。
	 */
	public static final void setTransitionType(int type) {
		transitionType = type;
		randomTransition = transitionType == -2;
	}

	/**
	 * 有转场切换到下一场景。设置pending状态和目标场景id。
	 * 
	 * @param id
	 *            目标场景标识符。
	 */
	public static final void setScene(int id) {
		sceneId = id;
		/**
		 * 有场景存在时pendingState=1（先播放退场），否则=0（直接进入）。
		 */
		pendingState = (scene == null) ? (byte) 0 : (byte) 1;
		pickTransition();
	}

	/**
	 * 保留当前场景，转场结束后将标识符交给当前场景处理。
	 * 
	 * @param id
	 *            目标场景标识符。
	 */
	public static final void switchScene(int id) {
		pendingState = 2;
		sceneId = id;
		pickTransition();
	}

	/**
	 * Draws again while the result is 3, so a random choice never uses the alpha fade of case 3.
	 * It only acts while random mode is on.
	 */
	private static final void pickTransition() {
		if (randomTransition) {
			do {
				transitionType = GameConfig.randomInt(0, 6);
			} while (transitionType == 3);
		}
	}

	/**
	 * 启动异步加载线程。线程以恒定帧率驱动加载动画，每帧通过loadTarget
	 * 逐步逼近目标进度，实现平滑过渡。
	 */
	public static void startLoading() {
		// Target and progress are reset before the thread starts, so run begins from an empty bar.
		// The immediate repaint shows the bar before the caller's slow work.
		GameConfig.loadTarget = 0;
		loadProgress = 0;
		loading = true;
		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void setLoadTarget(int target) {
		GameConfig.loadTarget = target;
	}

	/**
	 * Draws a gray frame 124 by 7 centred in the viewport and fills its inside in dark gray to a
	 * width of 122 * loadProgress / 100, for example 61 pixels at 50 percent.
	 */
	private static void drawLoading(Graphics graphics) {
		fillBackground(graphics, 0xFF000000);
		GameConfig.drawString(graphics, "加载中...", 0xFF808080, 0, GameConfig.viewX,
				GameConfig.viewY + (GameConfig.viewSize >> 1) - 16,
				128, 0, 0, 3);
		GameConfig.fillRect(graphics, GameConfig.viewX + 2,
				GameConfig.viewY + (GameConfig.viewSize >> 1) - 3,
				124, 7, 0xFF808080);
		GameConfig.fillRect(graphics, GameConfig.viewX + 3,
				GameConfig.viewY + (GameConfig.viewSize >> 1) - 2,
				122 * loadProgress / 100, 5,
				0xFF202020);
	}

	/**
	 * Exits only when loadProgress reaches 100, which needs GameConfig.loadTarget to reach 100. At
	 * a lower target, progress stops at the target and the loop keeps repainting.
	 */
	public final void run() {
		while (loadProgress < 100) {
			// Resetting frameCounter on every pass holds the pending reveal transition near its
			// first frame until loading ends.
			frameCounter = 0;
			/**
			 * 加载线程：以恒定帧率循环推进加载进度。
			 * 当前进度与目标进度差距/4作步进，实现缓动效果。
			 */
			updateEnabled = false;
			long frameStart = System.currentTimeMillis();

			// Eases toward the target by a quarter of the gap, at least 1: from 20 toward 100 the
			// steps are 20, 15, 11 and so on. The clamp below undoes the minimum step once
			// progress equals the target.
			int step = Math.max(1, (GameConfig.loadTarget - loadProgress) >> 2);
			loadProgress += step;
			if (loadProgress > GameConfig.loadTarget) {
				loadProgress = GameConfig.loadTarget;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(1, GameConfig.frameDelay
						- (System.currentTimeMillis() - frameStart)));
			} catch (InterruptedException ex) {
			}
		}
		loading = false;
		updateEnabled = true;
	}

	/**
	 * Clips to the viewport, then draws either the loading bar or the scene followed by the
	 * transition overlay. Each overlay uses a progress of 16 - frameCounter in state 0 and
	 * frameCounter otherwise. It therefore grows to full cover while covering and shrinks back
	 * while revealing.
	 */
	public final void paint(Graphics graphics) {
		setClipArea(graphics);
		if (loading) {
			/**
			 * 加载期间仅绘制加载动画，不调用场景paint。
			 */
			drawLoading(graphics);
			return;
		}
		if (sceneReady) {
			scene.paint(graphics);
		}

		if (transitioning) {
			switch (transitionType) {
			case 0: {
				// A grid of squares centred every 16 pixels, each side twice the progress; at
				// progress 16 the 32-pixel squares overlap their neighbours and cover everything.
				int size = ((currentState == 0 ? 16
						- frameCounter : frameCounter)) << 1;
				for (int y = GameConfig.screenHeight; y > -16; y -= 16) {
					for (int x = GameConfig.screenWidth; x > -16; x -= 16) {
						GameConfig.fillRect(graphics, x - (size >> 1), y
								- (size >> 1), size, size, transitionColor);
					}
				}
				break;
			}
			case 1: {
				// Top and bottom bands each reach half the screen at progress 16, for example 64
				// pixels of a 128-pixel height.
				int band = GameConfig.screenHeight
						* (currentState == 0 ? 16
								- frameCounter : frameCounter)
						/ 32;
				GameConfig.fillRect(graphics, 0, 0, GameConfig.screenWidth,
						band, transitionColor);
				GameConfig.fillRect(graphics, 0,
						GameConfig.screenHeight - band,
						GameConfig.screenWidth, band, transitionColor);
				break;
			}
			case 2: {
				int band = GameConfig.screenWidth
						* (currentState == 0 ? 16
								- frameCounter : frameCounter)
						/ 32;
				GameConfig.fillRect(graphics, 0, 0, band,
						GameConfig.screenHeight, transitionColor);
				GameConfig.fillRect(graphics, GameConfig.screenWidth - band, 0,
						band, GameConfig.screenHeight, transitionColor);
				break;
			}
			case 3: {
				// Alpha rises from 0 to 255 over 16 steps in the top byte, keeping
				// transitionColor's RGB.
				int alpha = 0xFF
						* (currentState == 0 ? 16
								- frameCounter : frameCounter)
						/ 16;
				GameConfig.fillRect(graphics, 0, 0, GameConfig.screenWidth,
						GameConfig.screenHeight, (alpha << 24)
								| (transitionColor & 0x00FFFFFF));
				break;
			}
			case 4: {
				// The ellipse grows to 1.5 times the screen size at progress 16, so its curved
				// edge clears the corners.
				int width = GameConfig.screenWidth
						* 3
						* (currentState == 0 ? 16
								- frameCounter : frameCounter)
						/ 32;
				int height = GameConfig.screenHeight
						* 3
						* (currentState == 0 ? 16
								- frameCounter : frameCounter)
						/ 32;
				graphics.setColor(transitionColor);
				graphics.fillArc(
						(GameConfig.screenWidth - width) >> 1,
						(GameConfig.screenHeight - height) >> 1,
						width, height, 0, 360);
				break;
			}
			case 5: {
				// Stripes are band = height / 10 pixels, with an 11th stripe when the division
				// leaves a remainder. Stripe t starts growing at frame t and fills over 16 - total
				// frames. Example: height 128 gives band 12, total 11 and a divisor of 5.
				int total = 10;
				int band;
				if ((band = GameConfig.screenHeight / total) * total < GameConfig.screenHeight) {
					total += 1;
				}
				int t = 0;
				while (t <= total) {
					int offset = band * (frameCounter - t)
							/ (16 - total);
					if (currentState == 0) {
						GameConfig.fillRect(graphics, 0, t * band + offset,
								GameConfig.screenWidth, band - offset,
								transitionColor);
					} else {
						GameConfig.fillRect(graphics, 0, t * band,
								GameConfig.screenWidth, offset, transitionColor);
					}
					t++;
				}
				break;
			}
			case 6: {
				// Same stripe scheme as case 5, laid across the width instead of the height.
				int total = 10;
				int band;
				if ((band = GameConfig.screenWidth / total) * total < GameConfig.screenWidth) {
					total += 1;
				}
				int t = 0;
				while (t <= total) {
					int offset = band * (frameCounter - t)
							/ (16 - total);
					if (currentState == 0) {
						GameConfig.fillRect(graphics, t * band + offset, 0,
								band - offset, GameConfig.screenHeight,
								transitionColor);
					} else {
						GameConfig.fillRect(graphics, t * band, 0, offset,
								GameConfig.screenHeight, transitionColor);
					}
					t++;
				}
				break;
			}
			default:
				// Unknown types end the transition at once.
				frameCounter = 16;
				break;
			}
			if (frameCounter >= 16) {
				transitioning = false;
			} else {
				// With frameStep 1 the added amount is 0, so only gameLoop advances the counter.
				frameCounter += frameStep - 1;
			}
		}
	}

	/**
	 * Sets the global pause flag, then passes the notice on to the scene, which is null before the
	 * first frame.
	 */
	public final void hideNotify() {
		GameConfig.paused = true;
		if (scene != null) {
			scene.hideNotify();
		}
	}

	public final void showNotify() {
		// Drops any key state left from before the canvas was hidden, so no key stays held.
		clearInput();
		if (scene != null) {
			scene.showNotify();
		}
	}
}
