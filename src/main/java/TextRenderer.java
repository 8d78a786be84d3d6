/*
 * Draws strings in one font, plainSmallFont from Fonts, which init stores; call init before any
 * drawText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer implements Fonts {
	private Font font;

	public final void init() {
		font = plainSmallFont;
	}

	public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.drawString(text, x, y, anchor);
	}
}
