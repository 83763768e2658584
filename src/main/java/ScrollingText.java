/*
 * Wraps a string into lines that fit a width and draws a window of them, with an optional 5-pixel
 * scrollbar, moving the window each frame from GameCanvas key snapshots. setText must run before
 * drawText, because it builds the lines and derives width, height, visibleHeight and totalHeight
 * from the flags. Mode 0 scrolls by line or page under key control, mode 1 pages forward, and mode
 * 2 runs the text upward by itself; updateScroll reports when the end is reached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
	/**
	 * Each mask ORs bits from GameCanvas.keyToFlag, for example 4100 is 4096 | 4. In mode 0,
	 * updateScroll uses them as back one line, forward one line, back one page and forward one
	 * page.
	 */
	public int[] keyMasks = { 4100, 8448, 16400, 295008 };
	
	/**
	 * 滚动模式
	 */
	public int mode;
	
	/**
	 * 是否可滚动
	 */
	private boolean scrollable;
	
	/**
	 * 画布宽度
	 */
	public int width;
	
	/**
	 * 画布高度
	 */
	public int height;
	
	/**
	 * 文本区域最大宽度
	 */
	private int maxWidth;
	
	/**
	 * 文本区域最大高度
	 */
	private int maxHeight;
	
	/**
	 * 分行的文本
	 */
	private String[] lines;
	
	/**
	 * 实际可视区域高度
	 */
	private int visibleHeight;
	
	/**
	 * 行高
	 */
	private int lineHeight;
	
	/**
	 * 内容行总高度
	 */
	private int totalHeight;
	
	/**
	 * 文本区域实际宽度
	 */
	public int contentWidth;
	
	/**
	 * 画布背景颜色
	 */
	public int backColor;
	
	/**
	 * 文本颜色
	 */
	public int textColor;
	
	/**
	 * 文本的锚点
	 */
	public int anchor;
	
	/**
	 * 滚动条轨道及按钮颜色
	 */
	public int trackColor = 0xff666666;
	
	/**
	 * 滑块及箭头颜色
	 */
	public int thumbColor = 0xffaaaaaa;
	
	/**
	 * 文本属性
	 */
	public int flags;
	
	/**
	 * 行间距
	 */
	public int lineSpacing = 0;
	
	/**
	 * 字体ID
	 */
	public int fontId = 6;
	
	/**
	 * 滚动速度
	 */
	public int scrollSpeed = 1;

	/**
	 * 键位按下帧数
	 */
	private int holdFrames = 0;

	/**
	 * 滚动偏移量：当前可视区域起始位置相对文本顶部的像素偏移，
	 * 负值表示在顶部之上。
	 */
	private int scrollOffset;
	
	/**
	 * 字体大小ID
	 */
	public int fontSize = 8;

	/**
	 * 构造函数。
	 * 
	 * @param mode
	 *            渲染模式（0, 1, 2）
	 * 
	 * @param maxWidth
	 *            文本区域最大宽度。
	 * 
	 * @param maxHeight
	 *            文本区域最大高度。
	 * 
	 * @param textColor
	 *            文本颜色。
	 * 
	 * @param anchor
	 *            锚点方向。
	 * 
	 * @param backColor
	 *            画布背景色。
	 * 
	 * @param flags
	 *            文本属性（1：宽度适应内容，2：高度适应内容，4：高度展开为全部内容）。
	 */
	public ScrollingText(int mode, int maxWidth, int maxHeight,
			int textColor, int anchor, int backColor, int flags) {
		// Only stores settings; lines stay null until setText, so setText has to be called before
		// drawText.
		this.mode = mode;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.textColor = textColor;
		this.anchor = anchor;
		this.backColor = backColor;
		this.flags = flags;
	}
	/**
	 * 设置文本并自动换行。
	 * 
	 * @param text
	 *            要显示的文本字符串。
	 */
	public final void setText(String text) {
		// The shared GameConfig font is switched to fontSize for measuring and restored at the
		// end, so callers keep their own font.
		int prevFontSize = GameConfig.font.getSize();
		GameConfig.setFont(fontSize);
		// 前置清空字符串（如果有）。
		clearLines();
		// 获取行高。
		lineHeight = GameConfig.fontHeight + 2;
		// 内容宽度初始为最大宽度。
		contentWidth = maxWidth;
		// 创建行临时容器。
		Vector lineVector = new Vector();
		scrollable = false;
		int lastBreak = 0;
		int textLength = text.length();
		// A newline closes the line before it. A character that would push the line past
		// contentWidth also closes the line, and the i-- below makes the loop revisit it as the
		// start of the next line.
		for (int i = 0; i < textLength; i++) {
			boolean breaks = true;
			if (text.charAt(i) == '\n') {
				lineVector.addElement(text.substring(lastBreak, i));
			} else if (GameConfig.measureText(
					text.substring(lastBreak, i + 1)) > contentWidth) {
				lineVector.addElement(text.substring(lastBreak, i));
				// 回退一位，此字符归入下一行。
				i--;
			} else {
				// 未换行。
				breaks = false;
			}
			// lastBreak moves past the newline, or onto the overflowing character after the step
			// back above.
			if (breaks) lastBreak = i + 1;
			// 剩余所有字符作为最后一行字符串。
			if (i == textLength - 1)
				lineVector.addElement(text.substring(lastBreak, textLength));
			// Only mode 0 without flag 4 gets a scrollbar. The first time the lines overflow,
			// wrapping restarts from i = -1 at a width 5 pixels narrower. Example: lineHeight 14
			// and maxHeight 40 fit 3 lines (40 pixels), so a third line with text still left
			// triggers the restart.
			if (mode == 0 && !scrollable && (flags & 4) == 0) {
				// 计算总行高度。
				int totalHeight = lineVector.size() * lineHeight - 2;
				// 内容超出区域高度时，预留滚动条宽度并重新换行。
				if (totalHeight > maxHeight || (totalHeight == maxHeight && i < text.length() - 1)) {
					scrollable = true;
					i = -1;
					lastBreak = 0;
					contentWidth = maxWidth - 5;
					lineVector.removeAllElements();
				}
			}
		}
		// 转为行字符串数组。
		lines = new String[lineVector.size()];
		lineVector.copyInto(lines);
		// 计算总行高度。
		totalHeight = lines.length * lineHeight - 2;
		if ((flags & 1) != 0) {
			// 宽度适应内容：取所有行中的最大宽度。
			contentWidth = 0;
			for (int i = 0; i < lines.length; i++) {
				int extent = GameConfig.measureText(lines[i]);
				if (extent > contentWidth) {
					contentWidth = extent;
				}
			}
			width = contentWidth;
			if (scrollable) width += 5; // 预留滚动条宽度。
		} else {
			// 否则宽度为最大宽度。
			width = maxWidth;
		}
		if ((flags & 4) != 0) {
			// 高度展开为全部内容。
			height = totalHeight;
			visibleHeight = totalHeight;
		} else {
			// 可视高度为最大高度内能容纳的整行高度。
			visibleHeight = ((maxHeight + 2) / lineHeight) * lineHeight;
			// visibleHeight rounds maxHeight to whole lines after adding back the missing gap:
			// maxHeight 40 and lineHeight 14 give 42. With flag 2, text that does not fit uses 2
			// pixels less than that, 40.
			if ((flags & 2) != 0) {
				// 高度适应内容，但不能大于最大高度。
				height = (totalHeight <= maxHeight) ? totalHeight : visibleHeight - 2;
			} else {
				// 否则按最大高度。
				height = maxHeight;
			}
		}
		// Mode 2 starts one height below the top, so the text enters from the bottom edge.
		scrollOffset = (mode == 2) ? -height : 0;
		// 设回调用前的字体。
		GameConfig.setFont(prevFontSize);
	}
	
	public final void clearLines() {
		if (lines == null) return;
		lines = null;
	}

	/**
	 * 绘制文本（包括滚动条）。
	 * @param g
	 * 			 Canvas引用。
	 * @param x
	 *			画布左上角横坐标。	
	 * @param y
	 *            画布左上角纵坐标。
	 */
	public final void drawText(Graphics g, int x, int y) {
		// Fills the whole box, including the scrollbar column, before the text is clipped to
		// contentWidth.
		GameConfig.fillRect(g, x, y, width, height, backColor);
		// 1. 保存当前裁剪区，防止影响外部绘制
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		// 2. 设置文本专用裁剪区域（不包括滚动条区域）
		g.clipRect(x, y, contentWidth, height);
		// 3. 按偏移绘制每一行文本
		int startY = y;
		int currentLine = 0;
		int pixelOffset = 0;
		if (mode == 2 && scrollOffset < 0) {
			pixelOffset = -scrollOffset;
		} else {
			currentLine = scrollOffset / lineHeight;
			pixelOffset = -scrollOffset % lineHeight;
		}
		// Mode 1 stops at visibleHeight, so it draws no line starting past the last whole line;
		// other modes stop at the box height.
		int limit = mode == 1 ? visibleHeight : height;
		int prevFontSize = GameConfig.font.getSize();
		GameConfig.setFont(fontSize);
		while (currentLine < lines.length && pixelOffset < limit) {
			GameConfig.drawString(g, lines[currentLine], textColor, anchor, x, startY + pixelOffset, contentWidth, GameConfig.fontHeight, lineSpacing, fontId);
			// 下移
			pixelOffset += lineHeight;
			currentLine++;
		}
		// 回设外部字体。
		GameConfig.setFont(prevFontSize);
		// 4. 恢复原始裁剪区
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		if (scrollable) {
			// 滚动条位于画布右侧5像素宽的区域。
			int trackX = (x + width) - 5;
			int trackY = y + 5 - 1;
			// The track spans between the two 5-pixel buttons, overlapping each by one pixel.
			// Example: height 40 and totalHeight 82 give trackHeight 32 and a thumb of 30 * 40 /
			// 82 = 14 pixels. At the largest scrollOffset, 42, the thumb offset is 16 * 42 / 42 +
			// 1 = 17.
			int trackHeight = height - 8;
			// 绘制上方箭头按钮。
			GameConfig.drawBorder(g, trackX, y,
					5, 5, 1, trackColor);
			// 绘制下方箭头按钮。
			GameConfig.drawBorder(g, trackX, (y + height) - 5,
					5, 5, 1, trackColor);
			// 绘制滚动条。
			GameConfig.drawBorder(g, trackX, trackY,
					5, trackHeight, 1, trackColor);
			// 窗口与总高度比例计算滚动条高度。
			int thumbHeight = ((trackHeight - 2) * height) / totalHeight;
			// 最小长度。
			if (thumbHeight < 1) thumbHeight = 1;
			// 滚动条在轨道中的位置（Y 偏移）：
			// 滚动偏移相对于最大可滚动距离的比例。
			int thumbOffset = ((trackHeight - 2 - thumbHeight) * scrollOffset)
							/ (totalHeight - height) + 1;
			// 上箭头。
			GameConfig.fillRect(g, trackX + 2, y + 1, 1, 1,
					thumbColor);
			GameConfig.fillRect(g, trackX + 1, y + 2, 1, 1,
					thumbColor);
			GameConfig.fillRect(g, trackX + 3, y + 2, 1, 1,
					thumbColor);
			// 下箭头。
			GameConfig.fillRect(g, trackX + 2, y + height - 1 - 1, 1, 1,
					thumbColor);
			GameConfig.fillRect(g, trackX + 1, y + height - 1 - 2, 1, 1,
					thumbColor);
			GameConfig.fillRect(g, trackX + 3, y + height - 1 - 2, 1, 1,
					thumbColor);
			// 滚动条滑块。
			GameConfig.fillRect(g, trackX + 1, trackY + thumbOffset, 3,
					thumbHeight, thumbColor);
		}
	}

	/**
	 * 每帧处理按键滚动。
	 * 
	 * @return true表示文本为空或已滚动到末尾。
	 */
	public final boolean updateScroll() {
		// Empty or unset text counts as finished in every mode.
		if (lines == null || lines.length == 0) return true;
		switch (mode) {
			case 2:
				// Holding mask 0 pauses the run, and mask 1 quadruples the speed. Once the offset
				// reaches totalHeight the text has left the top, so it restarts from below and
				// reports the end.
				if (!GameCanvas.isHeld(keyMasks[0])) {
					// 无按住上，按住下快速滚动。
					scrollOffset += GameCanvas.isHeld(keyMasks[1]) ? (scrollSpeed << 2) : scrollSpeed;
				}
				if (scrollOffset >= totalHeight) {
					// 滚动结束，回到起始位置。
					scrollOffset = -height;
					return true;
				}
				break;
			case 1:
				// 分页模式。
				if (GameCanvas.isPressed(keyMasks[3])) {
					// 翻到下一页。
					scrollOffset += visibleHeight;
					// Stepping back keeps the last page shown while reporting the end, so each
					// further press reports the end again.
					if (scrollOffset >= totalHeight) {
						// 已是最后一页。
						scrollOffset -= visibleHeight;
						return true;
					}
				}
				break;
			// Only one action runs per frame, checked in the order up, down, page back, page
			// forward. Once any direction key has been held for more than 5 frames, the held
			// action repeats every frame.
			case 0:

				// 1. 按住超过5帧后自动重复。
				if (holdFrames > 5 && GameCanvas.isHeld(keyMasks[0])
						|| GameCanvas.isPressed(keyMasks[0])) {
					// 按上键：向上滚动一行
					scrollOffset -= lineHeight;
				} else if (holdFrames > 5 && GameCanvas.isHeld(keyMasks[1])
						|| GameCanvas.isPressed(keyMasks[1])) {
					// 按下键：向下滚动一行
					scrollOffset += lineHeight;
				} else if (holdFrames > 5 && GameCanvas.isHeld(keyMasks[2])
						|| GameCanvas.isPressed(keyMasks[2])) {
					// 按左键：向上翻页（滚动一页）
					scrollOffset -= visibleHeight;
				} else if (holdFrames > 5 && GameCanvas.isHeld(keyMasks[3])
						|| GameCanvas.isPressed(keyMasks[3])) {
					// 按右键：向下翻页，已在底部时结束
					if (scrollOffset >= totalHeight - height) return true;
					scrollOffset += visibleHeight;
				}

				// 2. 按住任一方向键时累计帧数
				if (GameCanvas.isHeld(keyMasks[0] | keyMasks[1]
						| keyMasks[2] | keyMasks[3])) {
					++holdFrames;
				} else {
					// 释放时重置计数
					holdFrames = 0;
				}

				// 3. 每一帧都要检查边界，防止任何可能导致越界的操作
				if (scrollOffset + height > totalHeight) {
					// Clamping the bottom before the top means text shorter than the box always
					// ends at offset 0.
					scrollOffset = totalHeight - height;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;
		}
		// 未结束。
		return false;
	}

}
