/*
 * Font constants looked up once for drawing text; any class implementing this interface, such as
 * Wall, can use them without qualification.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {
	// Predefined fonts
	Font proportionalSmallFont = Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN,
		Font.SIZE_SMALL);

	Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM,
		Font.STYLE_BOLD,
		Font.SIZE_SMALL);

	Font plainMediumFont = Font.getFont(Font.FACE_SYSTEM,
		Font.STYLE_PLAIN,
		Font.SIZE_MEDIUM);

	Font gameOverFont = Font.getFont(Font.FACE_SYSTEM,
		Font.STYLE_BOLD,
		Font.SIZE_LARGE);

	/**
	 * Set by a helper rather than a direct lookup, but the value is the same system, plain, small
	 * font.
	 */
	Font plainSmallFont = createPlainSmallFont();

	static Font createPlainSmallFont() {
		// Only the result of the last lookup is used
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
