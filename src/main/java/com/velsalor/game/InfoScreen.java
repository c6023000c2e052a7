/*
 * Renders four full-screen pages: about, help, and the two yes/no prompts. The constructor
 * measures how many rows the about and help text wrap into and stores each page's largest scroll
 * offset. A caller sets scrollPos, which both scrollable pages share, and then calls a draw
 * method. Each scrollable page draws a title band, a clipped text area shifted up by scrollPos
 * rows, a scrollbar sized from the matching max value, and a back label. drawWrappedText and
 * computeMaxScroll split lines into rows by the same character count, so the scroll limits match
 * what is drawn.
 */
package com.velsalor.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InfoScreen {
	// Draws the about, help and confirmation screens; about and help can be scrolled.
	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width is measured on a full-width character and treated as fixed for every character, so row
	 * length comes from one division.
	 */
	private static int charWidth = font.charWidth('好');

	private static int lineHeight = font.getHeight();

	/**
	 * Counts rows, not pixels; the draw methods shift text up by scrollPos * lineHeight and expect
	 * 0..aboutMaxScroll or 0..helpMaxScroll.
	 */
	public int scrollPos;

	public int helpMaxScroll;

	public int aboutMaxScroll;

	private int width;

	private int height;

	private int charsPerRow;
	
	private final String aboutLines[] = { "【游戏名称】", "街霸麻将", "【版本号】", "1.0", "【制作商名称】",
			"样例工作室",
			"范例出版社为《街霸麻将》游戏的软件著作权人范例出版社授权样例工作室在中国大陆从事本游戏的商业运营。",
			"样例工作室同时负责处理本游戏运营的相关客户服务及技术支持。 ", "【客服电话】", "000-00000000",
			"【客服邮箱】", "support@studio.example" };

	private final String helpLines[] = { "【游戏规则】",
			"对局的流动：",
			"只有东南风，且轮流做为庄家，不可以中途放弃。",
			"流局：",
			"各家都没自摸或胡牌的一局称为流局。没有听牌的一方要给对方1500分。",
			"胡：",
			"有自摸、平胡的情况，只能加一台，不会加两台。",
			"满贯为4台40符，连风牌对子4符，打到平胡算20符，只有一台20符会算30符。",
			"里牌、杠宝牌：",
			"意即除宝牌外若有一方杠牌，会再出现的一张牌。",
			"听牌：",
			"喊听牌后拿到的牌若不能胡牌，系统会直接打出在不影响牌面的情况，可以杠牌。",
			"记录：",
			"在淘汰赛模式时，在局与局间，可选择继续进行游戏或选择保存离开",
			"淘汰赛中若选择继续之前的记录，但中途或结束选不储存，则先前记录也无法使用",
			"【操作说明】",
			"导航键上、下、左、右：移动",
			"数字键2、8、4、6：移动",
			"确认键、数字键5：确定" };

	public InfoScreen(int width, int height) {
		this.width = width;
		this.height = height;
		// One character is kept free as a margin; for example, width 176 and charWidth 12 give 176
		// / 12 - 1 = 13 characters per row.
		this.charsPerRow = this.width / charWidth - 1;
		// A pixel height: the screen minus the title and footer bands (two line heights) and 4
		// more pixels, which computeMaxScroll divides by lineHeight.
		int rows = this.height - (lineHeight << 1) - 4;
		aboutMaxScroll = computeMaxScroll(this.aboutLines, this.charsPerRow,
				rows);
		helpMaxScroll = computeMaxScroll(this.helpLines, this.charsPerRow,
				rows);
	}

	public final void drawAbout(Graphics g) {
		int yOff = lineHeight + 2;
		// The text area lies between the two rules, each yOff from its edge.
		int textH = this.height - (yOff << 1);
		g.setFont(font);
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("关于", this.width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(65280);

		int lineH = this.height - yOff;
		g.drawLine(0, lineH, this.width, lineH);
		g.drawLine(0, yOff, this.width, yOff);
		// Clipping to the text area keeps scrolled rows from painting over the title or footer.
		g.setClip(0, yOff, this.width, textH);
		drawWrappedText(g, this.aboutLines, 1, yOff - scrollPos * lineHeight,
				this.charsPerRow, -1);

		int scrollH;
		// The scrollbar track is 100 px on screens up to 250 px high and 200 px on taller ones.
		if (this.height <= 250) {
			scrollH = 100;
		} else {
			scrollH = 200;
		}
		g.setColor(13421772);
		int lH = scrollH + 3;
		// Centres the track vertically, starting one pixel above the thumb area.
		int yPos = (this.height - scrollH >> 1) - 1;
		g.fillRect(this.width - 6, yPos, 4, lH);
		g.setColor(39168);
		if (aboutMaxScroll > 0) {
			// The thumb is half the track and slides over the other half; with scrollH 100,
			// scrollPos 3 and max 6 it sits 50 * 3 / 6 = 25 px down.
			g.fillRect(this.width - 5, (this.height - scrollH >> 1)
					+ (scrollH >> 1) * scrollPos / aboutMaxScroll + 1, 2,
					scrollH >> 1);
		} else {
			// With nothing to scroll, the thumb fills the whole track, and no division by a zero
			// max takes place.
			g.fillRect(this.width - 5, (this.height - scrollH >> 1) + 1, 2,
					scrollH);
		}
		// The full clip is restored so the footer label outside the text area can be drawn.
		g.setClip(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("返回", this.width - 5, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Same layout and scrollbar maths as drawAbout, driven by helpLines and helpMaxScroll.
	 */
	public final void drawHelp(Graphics g) {
		int yOff = lineHeight + 2;
		int textH = this.height - (yOff << 1);
		g.setFont(font);
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("帮助", this.width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(65280);

		int lineH = this.height - yOff;
		g.drawLine(0, lineH, this.width, lineH);
		g.drawLine(0, yOff, this.width, yOff);
		g.setClip(0, yOff, this.width, textH);
		drawWrappedText(g, this.helpLines, 1, yOff - scrollPos * lineHeight,
				this.charsPerRow, -1);

		int scrollH;
		if (this.height <= 250) {
			scrollH = 100;
		} else {
			scrollH = 200;
		}
		g.setColor(13421772);
		int lH = scrollH + 3;
		int yPos = (this.height - scrollH >> 1) - 1;
		g.fillRect(this.width - 6, yPos, 4, lH);
		g.setColor(39168);
		if (helpMaxScroll > 0) {
			g.fillRect(this.width - 5, (this.height - scrollH >> 1)
					+ (scrollH >> 1) * scrollPos / helpMaxScroll + 1, 2,
					scrollH >> 1);
		} else {
			g.fillRect(this.width - 5, (this.height - scrollH >> 1) + 1, 2,
					scrollH);
		}
		g.setClip(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("返回", this.width - 5, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void drawExitConfirm(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("是否退出游戏", this.width >> 1, this.height >> 1, Graphics.TOP | Graphics.HCENTER);
		// The soft-key sides differ between the two prompts: here "no" is on the left, while
		// drawMenuConfirm puts "yes" on the left.
		g.drawString("否", 5, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("是", this.width - 5, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void drawMenuConfirm(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(-1);
		g.drawString("返回主菜单", this.width >> 1, this.height >> 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString("是", 5, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", this.width - 5, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Lays out each string as rows of rowLen characters below y, counting the rows used in y2. A
	 * row is skipped when its top is at or above 0 or at or below the screen height. color applies
	 * only to strings that wrap; short strings use the colour set at the start.
	 */
	private void drawWrappedText(Graphics g, String arr[], int x, int y,
			int rowLen, int color) {
		int arrLen = arr.length;
		int y2 = 0;
		g.setColor(-1);
		g.setFont(font);
		for (int i = 0; i < arrLen; i++) {
			int textLen = arr[i].length();
			// A leading space sends the string to the single-row branch whatever its length.
			if (arr[i].charAt(0) == ' ')
				textLen = 0;
			if (textLen < rowLen) {
				if (!(y + y2 * lineHeight <= 0 || (y + y2 * lineHeight >= this.height)))
					g.drawString(arr[i], x, y + y2 * lineHeight, 0);
				y2++;
			} else {
				String text = arr[i];
				int y3 = y + y2 * lineHeight;
				int len;
				if ((len = text.length()) != 0) {
					// Rounds up to whole rows: len 30 and rowLen 13 give 2, plus 1 for the
					// remainder, so 3 rows, the last holding 30 - 26 = 4 characters.
					int lineLen = len / rowLen;
					if (len % rowLen != 0)
						lineLen++;
					g.setColor(color);
					if (len < rowLen) {
						g.drawSubstring(text, 0, len, x, y3, 0);
					} else if (len % rowLen == 0) {
						for (int j = 0; j < lineLen; j++)
							if (!(y3 + j * lineHeight <= 0 || (y3 + j * lineHeight >= this.height)))
								g.drawSubstring(text, j * rowLen, rowLen, x,
										y3 + j * lineHeight, 0);
					} else {
						int j;
						for (j = 0; j < lineLen - 1; j++)
							if (!(y3 + j * lineHeight <= 0 || (y3 + j * lineHeight >= this.height)))
								g.drawSubstring(text, j * rowLen, rowLen, x,
										y3 + j * lineHeight, 0);
						// last, shorter line
						if (!(y3 + j * lineHeight <= 0 || (y3 + j * lineHeight >= this.height)))
							g.drawSubstring(text, (lineLen - 1) * rowLen, len
									- (lineLen - 1) * rowLen, x, y3 + j
									* lineHeight, 0);
					}
				}
				// Advances by the rows counted from the original length, for example 30 / 13 + 1 =
				// 3.
				y2 += textLen / rowLen + 1;
			}
		}
	}

	/**
	 * Counts rows with the same rule drawWrappedText uses to advance, then subtracts the rows that
	 * fit in the given pixel height, with a floor of 0. Example: 40 rows, height 200 and
	 * lineHeight 16 give 40 - 12 = 28.
	 */
	private static int computeMaxScroll(String arr[], int rowLen, int height) {
		int len = arr.length;
		int i = 0;
		for (int j = 0; j < len; j++) {
			if (arr[j].length() < rowLen)
				i++;
			else
				i += arr[j].length() / rowLen + 1;
		}

		rowLen = i - height / lineHeight;
		if (rowLen < 0)
			rowLen = 0;
		return rowLen;
	}

}
