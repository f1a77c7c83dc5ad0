/*
 * Draws bitmap text and sprites from one image sheet, and loads numbered text sections from a
 * resource file. initGlyphs has to run before text is drawn or measured: it fills the static
 * advance widths, which run parallel to the alphabet, and sets DanceCanvas.lineHeight, and
 * drawText draws nothing while those widths are unset. drawText and wrapText use the same
 * per-character width (advance + 1). drawText turns each character into a frame index through
 * glyphIndex and draws it with drawClipped, which limits all output to clipArea. loadTable decodes
 * a two-byte-per-char resource into a static table of sections keyed by their bracketed numbers,
 * and getString and getChars read from that table.
 */
package dance;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

	/**
	 * Image loaded by loadImage, drawn by drawFrame.
	 */
	Image sheet;
	/**
	 * Supplies the line height, the baseline and the advance for any character outside the
	 * alphabet.
	 */
	static char fallbackChar = '0';
	public static DanceCanvas resources = null;	//bitmap storage
	public SpriteFrame clipArea = new SpriteFrame();
	/**
	 * advances[i] is the glyph width for alphabet.charAt(i).
	 */
	private static int[] advances;
	private static String alphabet;

	final public void initGlyphs(String alphabet, SpriteFrame[] glyphs) {
		// The line height is the fallback glyph's height plus one, for example 9 gives 10.
		DanceCanvas.lineHeight = (glyphs[glyphIndex(fallbackChar, true)].height + 1);
		TextRenderer.alphabet = alphabet;
		advances = new int[alphabet.length()];
		for (int i = 0; i<alphabet.length(); i++) {
			char ch = alphabet.charAt(i);
			// Characters with no glyph take the fallback glyph's width, so every alphabet position
			// gets a value.
			if (glyphIndex(ch, true) < 0) ch=fallbackChar;
			advances[i] = glyphs[glyphIndex(ch,true)].width;
		}
	}

	final void load() {

		loadImage();
	}

	public final void loadImage() {
		sheet = resources.loadImage("/ingame.png");
	}

	/**
	 * The max bound is applied first and the min bound wins last, so clamp(5, 10, 3) gives 3, then
	 * 10.
	 */
	public final int clamp(int x, int min, int max) {
		int result = x;
		if (x > max) result = max;
		if (result < min) result = min;
		return result;
	}

	final void drawFrame(Graphics g, int frame, int x, int y) {
		// The frame supplies the source rectangle inside the sheet.
		SpriteFrame fr = DanceCanvas.sprites[frame];
		drawClipped(g, sheet, x, y, fr.x, fr.y, fr.width, fr.height);
	}

	final void drawClipped(Graphics g, Image img, int x, int y, int ofsx, int ofsy, int w, int h) {
		// the clip is narrowed to the clip area, the image itself stays at the requested position
		int originX = x;
		int originY = y;
		// A sprite lying wholly left of the clip area is skipped. Otherwise the clip's left edge
		// moves in and its width shrinks: x=-4, w=10, clipArea.x=0 gives right=6, x=0, w=6.
		if (x < clipArea.x) {
			int right = x + w;
			if (right <= clipArea.x) return;
			else {
				x = clipArea.x;
				w = right - x;
			}
		}
		if (y < clipArea.y) {
			int bottom = y + h;
			if (bottom <= clipArea.y) return;
			else {
				y = clipArea.y;
				h = bottom - y;
			}
		}
		// The bottom and right edges are trimmed to the far sides of the clip area.
		if (y + h >= clipArea.y + clipArea.height) h = clipArea.y + clipArea.height - y;
		if (x + w >= clipArea.x + clipArea.width) w = clipArea.x + clipArea.width - x;
		// After trimming, a start at or past the far edge means nothing is visible.
		if (x >= clipArea.x + clipArea.width) return;
		if (y >= clipArea.y + clipArea.height) return;
		g.setClip(x, y, w, h);
		// The whole sheet is offset so that sheet point (ofsx, ofsy) lands at the original x, y,
		// and the clip exposes only the frame. A frame at sheet (20,0) drawn at (5,5) puts the
		// image at (-15,5).
		g.drawImage(img, originX - ofsx, originY - ofsy, Graphics.TOP | Graphics.LEFT);
	}

	public final SpriteFrame[] framesFor(String path) {
		// The array length is the largest Integer key plus one, and missing keys stay null: keys
		// {0,2} give length 3 with [1] null.
		Hashtable ht = (Hashtable) DanceCanvas.frameTables.get(path);
		int max = 0;
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			int i = ((Integer) e.nextElement()).intValue();
			if (i > max) max = i;
		}
		SpriteFrame[] frames = new SpriteFrame[max + 1];
		for (Enumeration e = ht.keys(); e.hasMoreElements();) {
			Integer ii = (Integer) e.nextElement();
			frames[ii.intValue()] = (SpriteFrame) ht.get(ii);
		}
		return frames;
	}

	public final int readSwappedInt(DataInputStream dis) throws IOException {
		int n = dis.readInt();
		// Reverses the bytes of the big-endian readInt, so the value is read as little-endian:
		// bytes 05 00 00 00 give 5.
		return (n&0xff) << 24 | (n>>8&0xff) << 16 | (n>>16&0xff) << 8 | (n>>24&0xff);
	}

	public final String readString(DataInputStream dis) throws IOException {
		// The byte count is a little-endian int, and the bytes are decoded with the platform's
		// default charset.
		int numBytes = readSwappedInt(dis);
		byte[] ba = new byte[numBytes];
		for (int i = 0; i!=numBytes; i++) ba[i] = dis.readByte();
		return new String(ba);
	}

	final void drawText(Graphics g, int x, int y, SpriteFrame[] sprites, String str, boolean glwarning) {
		if (null == advances) return;
		if (str.length()>0) {
			// Shorter glyphs are moved down so that their bottoms align with the fallback glyph's
			// height: baseline 9 and a glyph of height 6 give dy=3.
			int baseline = sprites[glyphIndex(fallbackChar,true)].height;
			int startX = x;
			y -= 1;
			for (int i = 0; i!=str.length(); i++) {
				int dy = 0;
				char ch = str.charAt(i);
				if ('\n' == ch) {
					x = startX;
					// lineHeight already includes one pixel of gap, and one more is added here.
					y += DanceCanvas.lineHeight + 1;
					continue;
				}
				int currFrame;
				if ((currFrame = glyphIndex(ch, glwarning)) != -1) {
					SpriteFrame frame;
					if ((frame = sprites[currFrame]) != null) {
						dy = baseline - frame.height;
						if (ch == 231 || ch == 199 || ch == 223) dy += 1; //ç, Ç, ß
						drawFrame(g, currFrame, x, y+dy);
					}
				}
				// Each character advances its width plus one pixel. Characters not in the alphabet
				// advance by the fallback width even when glyphIndex finds a frame for them.
				if (alphabet.indexOf(ch) != -1) x += advanceOf(alphabet.indexOf(ch)) + 1;
				else x += advanceOf(alphabet.indexOf(fallbackChar)) + 1; //so that when we have no glyph, replacement advance performs correctly
			}
		}
	}

	/**
	 * Splits text into lines no wider than the given width, breaking at spaces, tabs and newlines
	 *
	 * @param str text
	 * @param w maximal allowed width for text
	 * @return the lines for rendering
	 */

	final String[] wrapText(String str, int w) {

		int length = str.length();
		// Empty input gives an empty array, not one empty line.
		if (0 == length) return new String[0];

		Vector lines = new Vector();
		StringBuffer currLine = new StringBuffer();
		StringBuffer currWord = new StringBuffer();

		int startIndex = 0;
		// Each pass of this loop builds one line starting at startIndex.
		for (int i = 0; i != length; i = startIndex) {

			int lineIsConcluded = 0;
			int lineWidth = 0;
			// Index just past the last token placed on the line, so that a token that overflows
			// can restart the next line.
			int lineEnd = i; /* trail after a word */

			currLine.delete(0, currLine.toString().length());

			while (lineIsConcluded == 0 && i != length) {

				int wordWidth = 0;
				currWord.delete(0, currWord.toString().length());

				// A token is either a run of characters that are not blank and not newline, or a
				// run of spaces and tabs, which become spaces. A '\n' at i gives an empty token of
				// width 0.
				if ((str.charAt(i) != ' ') && (str.charAt(i) != '\t')) {
					while ((i != length) && (str.charAt(i) != ' ') && (str.charAt(i) != '\n') && (str.charAt(i) != '\t')) {
						currWord.append(str.charAt(i));
						wordWidth += advanceOf(alphabet.indexOf(str.charAt(i))) + 1;
						i++;
					}
				} else {
					while ((i != length) && ((str.charAt(i) == ' ') || (str.charAt(i) == '\t'))) {
						currWord.append(' ');
						wordWidth += advanceOf(alphabet.indexOf(str.charAt(i))) + 1;
						i++;
					}
				}

				if (lineWidth + wordWidth <= w) {
					// A blank run at the start of a line is dropped, and lineEnd moves only when a
					// token is appended.
					if (currLine.length() != 0 || (currWord.length() > 0 && (currWord.charAt(0) != ' ') && (currWord.charAt(0) != '\t'))) { //Not a space at line begin
						currLine.append(currWord);
						lineWidth += wordWidth;
						lineEnd = i;
					}

					// A newline ends the line and is consumed.
					if ((i != length) && (str.charAt(i) == '\n')) {
						i++;
						lineIsConcluded = 1;
					}
				} else { //we can't put any longer words in line

					// A word wider than w on an empty line is placed alone, so the loop still
					// advances; with w=20, a word of width 30 takes a line by itself.
					if (currLine.toString().length() == 0 && wordWidth > w) { //word is wider than the whole line
						currLine.append(currWord.toString());
						lineIsConcluded = 1;
					} else {
						lineIsConcluded = 1;
						// Example with each character 5 wide and w=20: in "ab cd", "ab" (10) and "
						// " (15) fit, "cd" would reach 25, so i goes back to lineEnd=3 and "cd"
						// starts the next line.
						i = lineEnd;
					}
				}
			}

			// Trailing blanks are trimmed, and consecutive newlines produce empty lines.
			lines.addElement(currLine.toString().trim());
			startIndex = i;
		}

		String result[] = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) result[i] = (String) lines.elementAt(i);
		return result;
	}

	final int measureText(String str) {
		int result = 0;
		int length = str.length();
		for (int i = 0; i < length; i++) {
			// Uses the same width as drawText, but newlines are counted like any other character
			// rather than starting a new line.
			result += advanceOf(alphabet.indexOf(str.charAt(i))) + 1;
		}
		return result;
	}

	private final int advanceOf(int index) {
		// Out-of-range indexes, such as the -1 from indexOf for an unknown character, get the
		// fallback character's advance.
		if (index < advances.length && index >= 0) return advances[index];
		else return advances[alphabet.indexOf(fallbackChar)];
	}

	public final int glyphIndex(char ch, boolean glwarning) {
        // Fixed map of Cyrillic letters, digits and punctuation to sprite frame indexes. Ё and ё
        // share the frames of Е and е, '\'' and '/' both give 140, and any other character gives
        // -1.
        if(ch=='А')return 53;
        if(ch=='Б')return 54;
        if(ch=='В')return 55;
        if(ch=='Г')return 56;
        if(ch=='Д')return 57;
        if(ch=='Е')return 58;
        if(ch=='Ё')return 58;
        if(ch=='Ж')return 59;
        if(ch=='З')return 60;
        if(ch=='И')return 61;
        if(ch=='Й')return 62;
        if(ch=='К')return 63;
        if(ch=='Л')return 64;
        if(ch=='М')return 65;
        if(ch=='Н')return 66;
        if(ch=='О')return 67;
        if(ch=='П')return 68;
        if(ch=='Р')return 69;
        if(ch=='С')return 70;
        if(ch=='Т')return 71;
        if(ch=='У')return 72;
        if(ch=='Ф')return 73;
        if(ch=='Х')return 74;
        if(ch=='Ц')return 75;
        if(ch=='Ч')return 76;
        if(ch=='Ш')return 77;
        if(ch=='Щ')return 78;
        if(ch=='Ы')return 79;
        if(ch=='Ъ')return 80;
        if(ch=='Ь')return 81;
        if(ch=='Э')return 82;
        if(ch=='Ю')return 83;
        if(ch=='Я')return 84;
        if(ch=='$')return 128;
        if(ch=='\'')return 140;
        if(ch=='`')return 129;
        if(ch=='=')return 131;
        if(ch=='№')return 132;
        if(ch=='а')return 85;
        if(ch=='б')return 86;
        if(ch=='в')return 87;
        if(ch=='г')return 88;
        if(ch=='д')return 89;
        if(ch=='е')return 90;
        if(ch=='ё')return 90;
        if(ch=='ж')return 91;
        if(ch=='з')return 92;
        if(ch=='и')return 93;
        if(ch=='й')return 94;
        if(ch=='к')return 95;
        if(ch=='л')return 96;
        if(ch=='м')return 97;
        if(ch=='н')return 98;
        if(ch=='о')return 99;
        if(ch=='п')return 100;
        if(ch=='р')return 101;
        if(ch=='с')return 102;
        if(ch=='т')return 103;
        if(ch=='у')return 104;
        if(ch=='ф')return 105;
        if(ch=='х')return 106;
        if(ch=='ц')return 107;
        if(ch=='ч')return 108;
        if(ch=='ш')return 109;
        if(ch=='щ')return 110;
        if(ch=='ы')return 111;
        if(ch=='ъ')return 112;
        if(ch=='ь')return 113;
        if(ch=='э')return 114;
        if(ch=='ю')return 115;
        if(ch=='я')return 116;
        if(ch=='.')return 117;
        if(ch==';')return 118;
        if(ch==',')return 119;
        if(ch=='!')return 120;
        if(ch=='?')return 121;
        if(ch=='"')return 122;
        if(ch=='-')return 123;
        if(ch=='#')return 124;
        if(ch=='*')return 125;
        if(ch==':')return 126;
        if(ch=='+')return 127;
        if(ch=='1')return 143;
        if(ch=='2')return 144;
        if(ch=='3')return 145;
        if(ch=='4')return 146;
        if(ch=='5')return 147;
        if(ch=='6')return 148;
        if(ch=='7')return 149;
        if(ch=='8')return 150;
        if(ch=='9')return 151;
        if(ch=='0')return 152;
        if(ch=='[')return 138;
        if(ch==']')return 139;
        if(ch=='/')return 140;
        if(ch=='(')return 141;
        if(ch==')')return 142;
		return -1;
}

	static final int loadTable(String filename) {
		// Previous sections are dropped before loading. The result is the number of sections
		// parsed, and it stays 0 if opening or reading fails first.
		clearCache();
		sections = new Hashtable();
		InputStream is = null;
		int tableSize = 0;
		try {
			is = Class.forName("java.lang.Object").getResourceAsStream(filename);
			tableSize = parseSections(readChars(is));
			is.close();
		} catch (Exception ex) {
		}
		return tableSize;
	}

	private static final char[] readChars(InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		// The first two bytes are skipped, then each pair of bytes becomes one char with the low
		// byte first.
		is.read();
		is.read();
		int ch = 0;
		while ((ch = is.read()) != -1) sb.append((char) (ch | (is.read() << 8)));
		return sb.toString().toCharArray();
	}

	private static final int parseSections(char[] file) {
		int tableSize = 0;
		Integer section = null;
		StringBuffer sb = new StringBuffer();
		try {
			for (int i = 0; i < file.length; i++) {
				// A '[' not followed by another '[' opens a header: the text up to ']' is parsed
				// as the Integer key, and the section's text runs to the next header.
				if (file[i] == '[' && file[i + 1] != '[') {
					if (section != null) {
						// Exactly one trailing newline is removed from each stored section.
						if (sb.charAt(sb.length() - 1) == '\n') //strip trail
							sb.deleteCharAt(sb.length() - 1);
						sections.put(section, sb.toString().toCharArray());
						section = null;
						sb = new StringBuffer();
						tableSize++;
					}
					for (int j = i + 1; j < file.length; j++) {
						if (file[j] == ']') {
							section = new Integer(new String(file, i + 1, j - i - 1));
							i = j + 1;
							break;
						}
					}
				} else if (file[i] == '[' && file[i + 1] == '[') i++; //escaped '[', skip

				// Carriage returns are dropped from all section text.
				if (file[i] != '\r') sb.append(file[i]);
			}
			// The last section is stored after the loop. A bad header, such as non-numeric text,
			// stops parsing and returns the count reached so far.
			sections.put(section, sb.toString().toCharArray());
			tableSize++;
		} catch (Exception ex) {
		}
		return tableSize;
	}

	/**
	 * Section id mapped to its char[] text, and null after clearCache.
	 */
	private static Hashtable sections;

	static final void clearCache() {
		sections = null;
	}

	static final String getString(int id, boolean remove) {
		char[] str = getChars(id, remove);
		// Returns null for an absent id, and remove=true makes later lookups of that id return
		// null.
		if (str == null) return null;
		return new String(str);
	}

	static final char[] getChars(int id, boolean remove) {
		Integer n = new Integer(id);
		char[] result = (char[]) sections.get(n);
		if (remove) sections.remove(n);
		return result;
	}
}
