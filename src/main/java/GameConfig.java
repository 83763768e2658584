/*
 * Collects the static state and helpers that every scene shares. GameCanvas writes the view
 * geometry and the scenes read it to place what they draw. The resource pack is read once by
 * loadPack, served by index through loadImage, loadBytes and readString, and then dropped by
 * releaseImages. The box-aligned draws (drawString, drawLabel, drawAnimFrame) all pass through
 * align, which turns an anchor into a top-left corner. fillRect handles ARGB alpha itself and
 * drawBorder is built on it. The save lives in record 1 of a single record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The static platform layer: view geometry, text, ARGB drawing, the resource pack, the save
 * record and random numbers. Drawing takes absolute canvas coordinates and leaves the clip as
 * it found it.
 */
public final class GameConfig {
	/**
	 * Every draw in this class passes this anchor, because align has already worked out the
	 * top-left corner.
	 */
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/**
	 * Canvas size (largest seen) and the 128-wide view centred in it, written by
	 * GameCanvas.sizeChanged.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static int viewX;

	public static int viewY;

	public static int viewSize;

	/**
	 * Size of PlayScreen's full-view buffer.
	 */
	public static final int imageWidth = 128;

	public static final int imageHeight = 128;

	/**
	 * Despite the name, the max height of the story dialog box, which sits in the 27-pixel bottom
	 * panel: two lines of the small font.
	 */
	public static final int dialogHeight = 26;

	public static MIDlet midlet;

	/**
	 * Set by one thread and read by the frame loop.
	 */
	public static volatile boolean exit, paused;

	public static int frameDelay = 66;

	/**
	 * The loading bar's target percentage, read by GameCanvas's loading thread.
	 */
	public static volatile int loadTarget;

	/**
	 * Read before any setFont, so it is set here; fontHeight always follows it.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight = font.getHeight();

	private static final Random random = new Random();

	private static final String RECORD_STORE = "save";

	/**
	 * Entries of the loaded pack back to back; entry i spans packOffsets[i] to packOffsets[i + 1].
	 */
	private static byte[] pack;

	/**
	 * Has count + 1 entries and packOffsets[0] is 0, so an entry's length is the difference of two
	 * neighbours. Both arrays are null before loadPack and after releaseImages, so loadImage and
	 * loadBytes must only be called between those two.
	 */
	private static int[] packOffsets;

	/**
	 * size is a Font.SIZE_* constant, as returned by font.getSize().
	 */
	public static void setFont(int size) {
		// Keeps the current face and style and changes only the size. fontHeight is refreshed on
		// the next line, so drawString and its callers keep measuring with the same font.
		font = Font.getFont(font.getFace(), font.getStyle(), size);
		fontHeight = font.getHeight();
	}

	public static int measureText(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Left (or top) edge of an item of the given size placed in the box [pos, pos + len) by the
	 * anchor: mid or end bits pick the centre or far side, anything else the near side.
	 */
	private static int align(int pos, int len, int size, int anchor, int mid, int end) {
		if ((anchor & mid) != 0) {
			// Centre: pos 10, len 20 and size 6 give 10 + 10 - 3 = 17, so the item spans 17 to 22.
			return pos + (len >> 1) - (size >> 1);
		}
		if ((anchor & end) != 0) {
			// Far side: pos 10, len 20 and size 6 give 24, so the item ends flush at 30.
			return pos + len - size;
		}
		return pos;
	}

	/**
	 * Draws s in font, aligned in the box (x, y, w, h) by anchor. shadow is drawn 1 pixel down
	 * and right first, unless its alpha is 0. spacing is 0 at every call and is ignored.
	 */
	public static void drawString(Graphics g, String s, int color, int shadow, int x, int y,
			int w, int h, int spacing, int anchor) {
		// Graphics rejects VCENTER for text, so the corner is worked out here.
		int left = align(x, w, font.stringWidth(s), anchor, Graphics.HCENTER, Graphics.RIGHT);
		// Vertical alignment uses fontHeight rather than the extent of the glyphs, so every string
		// in a font sits at the same height.
		int top = align(y, h, fontHeight, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		g.setFont(font);
		// The alpha is read from the top byte. setColor ignores that byte, so a shadow that is
		// drawn at all is drawn opaque.
		if ((shadow >>> 24) != 0) {
			g.setColor(shadow);
			g.drawString(s, left + 1, top + 1, TOP_LEFT);
		}
		g.setColor(color);
		g.drawString(s, left, top, TOP_LEFT);
	}

	/**
	 * Bitmap text: char c is frame c - first + n of art, laid out left to right, and the whole
	 * string is aligned in the box (x, y, w, h) by anchor.
	 */
	public static void drawLabel(Graphics g, Animation art, char first, int n, String s, int x,
			int y, int w, int h, int anchor) {
		// First pass measures the string. width is the sum of the frame widths and height is the
		// tallest frame, so glyphs of different heights share one top edge when they are drawn.
		int width = 0;
		int height = 0;
		for (int i = 0; i < s.length(); i++) {
			// Example: with first '0' and n 1, '0' maps to frame 1 and '7' to frame 8. A char
			// below first gives a negative frame, which measures 0 and is skipped when drawn.
			int frame = s.charAt(i) - first + n;
			width += art.frameWidth(frame);
			height = Math.max(height, art.frameHeight(frame));
		}
		int left = align(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
		int top = align(y, h, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		for (int i = 0; i < s.length(); i++) {
			int frame = s.charAt(i) - first + n;
			Image img = art.frame(frame);
			if (img != null) {
				g.drawImage(img, left, top, TOP_LEFT);
			}
			left += art.frameWidth(frame);
		}
	}

	/**
	 * Draws img with a Sprite transform, aligned in the box (x, y, w, h) by anchor.
	 */
	public static void drawAnimFrame(Graphics g, Image img, int x, int y, int w, int h,
			int transform, int anchor) {
		if (img == null) {
			return;
		}
		int iw = img.getWidth();
		int ih = img.getHeight();
		// Transforms 4 to 7 turn the image by a quarter, which swaps its width and height.
		boolean turned = (transform & 4) != 0;
		// Example: a 10x20 image with transform 5 covers 20x10 on screen, so the box alignment
		// uses 20 for the width and 10 for the height.
		g.drawRegion(img, 0, 0, iw, ih, transform,
				align(x, w, turned ? ih : iw, anchor, Graphics.HCENTER, Graphics.RIGHT),
				align(y, h, turned ? iw : ih, anchor, Graphics.VCENTER, Graphics.BOTTOM), TOP_LEFT);
	}

	/**
	 * Fills the box with img tiled from its top-left corner. The last argument is 0 at every
	 * call and is ignored.
	 */
	public static void drawImagePart(Graphics g, Image img, int x, int y, int w, int h, int t) {
		// The clip is saved so the tiling can be cut to the box and then put back. clipRect
		// intersects with the clip already set, so tiles cannot spill past an outer clip either.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Tiles start at the box's corner, and the last row and column are cut by the clip. img
		// must have a non-zero width and height for the loops to advance.
		for (int ty = y; ty < y + h; ty += img.getHeight()) {
			for (int tx = x; tx < x + w; tx += img.getWidth()) {
				g.drawImage(img, tx, ty, TOP_LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Copies (sx, sy, w, h) of img to (dx, dy). The wrapping scroll passes a width of 0.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx,
			int dy) {
		// Returns before drawRegion for a zero or negative size, which the wrapping scroll
		// produces.
		if (w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, 0 /* TRANS_NONE */, dx, dy, TOP_LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		// Graphics treats an anchor of 0 as TOP|LEFT.
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * Fills with an ARGB colour: alpha 0 draws nothing (text boxes with no background), 0xFF is
	 * opaque, anything between is blended.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		// Transitions pass negative sizes early on.
		if (alpha == 0 || w <= 0 || h <= 0) {
			return;
		}
		if (alpha == 0xFF) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// MicroEmulator's drawRGB stores the pixels without blending or clipping, so a
		// translucent one-row image is drawn down the box instead.
		int[] row = new int[w];
		// Example: alpha 0x80 over a 5x3 box builds one 5-pixel row of that colour and draws it 3
		// times, once per row.
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		// processAlpha true keeps each pixel's alpha, so each drawImage blends with what is
		// already on screen.
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int i = 0; i < h; i++) {
			g.drawImage(line, x, y + i, TOP_LEFT);
		}
	}

	/**
	 * Outlines the box with a ring border pixels thick, leaving the inside as drawn.
	 */
	public static void drawBorder(Graphics g, int x, int y, int w, int h, int border, int argb) {
		// The top and bottom strips span the full width. The side strips start below the top strip
		// and are h - 2 * border high, so no corner is filled twice, which would darken a
		// translucent colour. Example: a 10x8 box with border 1 fills 10x1 twice and 1x6 twice.
		fillRect(g, x, y, w, border, argb);
		fillRect(g, x, y + h - border, w, border, argb);
		fillRect(g, x, y + border, border, h - 2 * border, argb);
		fillRect(g, x + w - border, y + border, border, h - 2 * border, argb);
	}

	/**
	 * Reads the whole pack: u16 entry count N, N u32 lengths, then the entries back to back.
	 */
	public static void loadPack(String path) {
		try {
			DataInputStream in = new DataInputStream(GameConfig.class.getResourceAsStream(path));
			int count = in.readUnsignedShort();
			packOffsets = new int[count + 1];
			for (int i = 0; i < count; i++) {
				// The offsets accumulate. Lengths 10, 4 and 7 give offsets 0, 10, 14 and 21, and
				// the pack buffer is 21 bytes.
				packOffsets[i + 1] = packOffsets[i] + in.readInt();
			}
			pack = new byte[packOffsets[count]];
			// readFully either fills the whole buffer or throws EOFException. The catch below
			// turns that into a RuntimeException.
			in.readFully(pack);
			in.close();
		} catch (IOException e) {
			// The pack ships in the JAR, so a failure here is a broken build.
			throw new RuntimeException(e.toString());
		}
	}

	public static Image loadImage(int i) {
		return Image.createImage(pack, packOffsets[i], packOffsets[i + 1] - packOffsets[i]);
	}

	public static byte[] loadBytes(int i) {
		// Returns a separate array, so the caller may keep or change it after releaseImages.
		byte[] b = new byte[packOffsets[i + 1] - packOffsets[i]];
		System.arraycopy(pack, packOffsets[i], b, 0, b.length);
		return b;
	}

	/**
	 * Text entries are plain UTF-8.
	 */
	public static String readString(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Drops the pack buffer. Images made from it stay valid.
	 */
	public static void releaseImages() {
		pack = null;
		packOffsets = null;
	}

	/**
	 * The save record, or null when there is none or it cannot be read.
	 */
	public static byte[] loadRecord() {
		try {
			// createIfNecessary false makes a missing store throw RecordStoreNotFoundException,
			// which is a RecordStoreException, so the caller gets null.
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
			try {
				// The save is always record 1, the first id that a new store hands out. A store
				// without that record throws InvalidRecordIDException, which also ends in null.
				return store.getRecord(1);
			} finally {
				// finally closes the store even when getRecord throws, so every open is paired
				// with a close.
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/**
	 * Creates or overwrites record 1. GameCanvas.saveData catches only IOException.
	 */
	public static void saveRecord(byte[] data) throws IOException {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			try {
				// A new store is empty, so addRecord creates record 1. Later saves replace that
				// record in place.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Uniform in [a, b], both ends included.
	 */
	public static int randomInt(int a, int b) {
		// b - a + 1 is the number of values, so randomInt(-12, 12) draws from 25 of them. b must
		// be at least a, because Random.nextInt throws for a bound that is not positive.
		return a + random.nextInt(b - a + 1);
	}

	/**
	 * A new array delta longer: delta > 0 inserts zero slots at index, delta < 0 removes -delta
	 * elements from index.
	 */
	public static int[] resizeInts(int[] arr, int index, int delta) {
		// Example: {1, 2, 3} with index 1 and delta 2 gives {1, 0, 0, 2, 3}. With delta -1 it
		// gives {1, 3}.
		int[] result = new int[arr.length + delta];
		System.arraycopy(arr, 0, result, 0, index);
		if (delta > 0) {
			System.arraycopy(arr, index, result, index + delta, arr.length - index);
		} else {
			System.arraycopy(arr, index - delta, result, index, arr.length - index + delta);
		}
		return result;
	}

	/**
	 * True when any bit of mask is set in v.
	 */
	public static boolean hasFlag(int v, int mask) {
		return (v & mask) != 0;
	}

	/**
	 * Big-endian unsigned 16 bits.
	 */
	public static int readShort(byte[] b, int off) {
		// Masking with 0xFF stops sign extension. Bytes 0x01 0x2C give 300, and 0xFF 0xFF give
		// 65535 rather than -1.
		return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
	}
}
