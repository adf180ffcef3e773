/*
 * Breaks a string into lines that fit a pixel width, optionally leaving room for a sprite beside
 * the first lines, and draws them with an optional shadow or outline. The constructor reads the
 * alignment bits, works out the image size and the first-line offset, then calls splitLines, which
 * also counts the narrowed lines and the widest line. After that it places the text and the image
 * horizontally, and paintRange only reuses those precomputed offsets. The lines are fixed at
 * construction, although alignment and font are public fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
	private static final char[] separators;
	public static final Font smallFont;
	public static final Font largeFont;
	public final String[] lines;
	public final int drawWidth;
	public final int totalHeight;
	/**
	 * -1 when there is no image.
	 */
	public final int imageId;
	public int alignment;
	public Font font;
    private int imageOffsetY;
    private int imageOffsetX;
    private int textX;
	private final int imageAreaHeight;
	/**
	 * Vertical start of the text: 0 when text flows beside the image, otherwise the image height
	 * so that text begins below it.
	 */
	private int firstLineOffset = 0;
	/**
	 * Counted by splitLines: lines narrowed to sit beside the image, used when centring text and
	 * image together.
	 */
	private int indentedLineCount = 0;
	public int maxLineWidth = 0;
	
	public WrappedText(final String text, final int width) {
		this(text, width, 0, -1);
	}
	
	public WrappedText(final String text, final int width, final int alignment) {
		this(text, width, alignment, -1);
	}
	
	/**
	 * Alignment bits: 0x3 text (0 left, 1 right, 2 centre), 0xC image (0 left, 8 centred, other
	 * nonzero right), 0x20 text beside image, 0x40 large font, 0x80 shadow, 0x100 outline, 0x200
	 * width shrunk to widest line.
	 */
	public WrappedText(final String text, final int width, final int alignment, final int imageId) {
		final Vector lines = new Vector(2);
		if(imageId >= 0) {
			this.imageId = imageId;
		}
		else {
			this.imageId = -1;
		}
		this.alignment = alignment;
		if((this.alignment & 0x40) == 0) {
			this.font = WrappedText.smallFont;
		}
		else {
			this.font = WrappedText.largeFont;
		}
		int imgWidth = 0;
		if(this.imageId >= 0) {
			this.imageAreaHeight = ResourceLoader.getSpriteProperty(this.imageId, 1);
			imgWidth = ResourceLoader.getSpriteProperty(this.imageId, 0);
		}
		else {
			this.imageAreaHeight = 0;
		}
		// Text runs beside the image only when the width exceeds the image width, bit 0x20 is set
		// and the image is not centred.
		if(width > imgWidth && (this.alignment & 0x20) != 0 && (this.alignment & 0xC) != 0x8) {
			this.firstLineOffset = 0;
		}
		else {
			this.firstLineOffset = this.imageAreaHeight;
		}
		if(text != null && text.length() != 0) {
			this.splitLines(text, width, lines, imgWidth);
			this.lines = new String[lines.size()];
			for(int i = 0; i < this.lines.length; ++i) {
				this.lines[i] = lines.elementAt(i).toString();
			}
		}
		else {
			this.lines = new String[0];
		}
		this.textX = 0;
		this.imageOffsetX = 0;
		if(this.imageId >= 0) {
			if((this.alignment & 0xC) != 0) {
				if((this.alignment & 0xC) == 0x8) {
					// With width 100 and image width 20, centring gives 40 and right placement
					// gives 80.
					this.imageOffsetX = width - imgWidth >> 1;
				}
				else {
					this.imageOffsetX = width - imgWidth;
				}
			}
			switch(this.alignment & 0x3) {
				case 0: {
					if((this.alignment & 0x20) == 0x20 && (this.alignment & 0xC) == 0x0) {
						this.textX = imgWidth + 5;
						break;
					}
					break;
				}
				case 1: {
					this.textX = width;
					if((this.alignment & 0x20) == 0x20 && (this.alignment & 0xC) == 0x4) {
						this.textX = this.imageOffsetX - 5;
						break;
					}
					break;
				}
				case 2: {
					if((this.alignment & 0x20) == 0x20) {
						int maxW = 0;
						for(int j = 0; j < this.indentedLineCount; ++j) {
							int lineW;
							if((lineW = this.font.stringWidth(this.lines[j])) > maxW) {
								maxW = lineW;
							}
						}
						if((this.alignment & 0xC) == 0x0) {
							this.imageOffsetX = width - (imgWidth + 5 + maxW) >> 1;
							this.textX = this.imageOffsetX + imgWidth + 5;
						}
						if((this.alignment & 0xC) == 0x4) {
							// Mirror of the case above for a right image: 100-20-12 = 68, and the
							// text is anchored right at 63.
							this.imageOffsetX = width - imgWidth - (width - (imgWidth + 5 + maxW) >> 1);
							this.textX = this.imageOffsetX - 5;
						}
					}
					break;
				}
			}
			this.imageOffsetX += ResourceLoader.getSpriteProperty(this.imageId, 2);
			this.imageOffsetY = ResourceLoader.getSpriteProperty(this.imageId, 3);
		}
		if((this.alignment & 0x200) == 0x200) {
			this.drawWidth = this.maxLineWidth;
		}
		else {
			this.drawWidth = width;
		}
		// Never shorter than the image, even with few or no lines.
		this.totalHeight = Math.max(this.lines.length * this.font.getHeight() + this.firstLineOffset, this.imageAreaHeight);
	}
	
	/**
	 * Greedy fill: each pass extends the line word by word while its width stays below effW. A
	 * newline ends the line early, and a first word that is too wide is cut by characters. The
	 * constructor passes only non-empty text.
	 */
	private final void splitLines(final String text, final int maxWidth, final Vector target, final int imageW) {
		final char[] chunk = text.toCharArray();
		int lineEnd = 0;
		int cutEnd = 0;
		int lineIdx = 0;
		int lineW = 0;
		boolean hit = false;
		int scanPos = 0;
		while(scanPos < chunk.length) {
			int effW = maxWidth;
			// lines beside the image get narrower
			if((this.alignment & 0xC) != 0x8 && (this.alignment & 0x20) == 0x20 && this.firstLineOffset + lineIdx * this.font.getHeight() < this.imageAreaHeight) {
				effW = maxWidth - imageW - 5;
				++this.indentedLineCount;
			}
			final int startBasis = scanPos;
			int nextStart = scanPos;
			int wordCount = 0;
			int accWidth = 0;
			while(accWidth < effW && scanPos < chunk.length) {
				int fin = scanPos;
				while(fin < chunk.length) {
					for(int sepIdx = 0; sepIdx < WrappedText.separators.length; ++sepIdx) {
						if(chunk[fin] == WrappedText.separators[sepIdx]) {
							nextStart = fin;
							// a hyphen stays on the current line
							lineEnd = fin + ((sepIdx == 2) ? 1 : 0);
							hit = true;
							break;
						}
					}
					++fin;
					if(!hit && chunk.length == fin) {
						nextStart = fin;
						lineEnd = fin;
						hit = true;
					}
					if(hit) {
						hit = false;
						break;
					}
				}
				// Width from the line start through the candidate word end.
				final int width = this.font.charsWidth(chunk, startBasis, lineEnd - startBasis);
				if(width < effW) {
					scanPos = nextStart;
					cutEnd = lineEnd;
					accWidth = width;
					lineW = width;
					++wordCount;
					// Steps past the separator itself; at the end of the text this moves scanPos
					// beyond the length and ends the outer loop.
					++scanPos;
					// A newline fills the line so that no further word is added.
					if(lineEnd < chunk.length && chunk[lineEnd] == '\n') {
						accWidth = effW;
					}
					continue;
				}
				if(wordCount == 0) {
					// a single word wider than the line is cut character-wise
					int cut;
					// Advances until the prefix reaches effW, then steps back one: with 7-pixel
					// characters and effW 30 it stops at 5 (35) and keeps 4 (28).
					for(cut = startBasis; this.font.charsWidth(chunk, startBasis, cut - startBasis) < effW; ++cut) {}
					--cut;
					scanPos = cut;
					cutEnd = cut;
					lineW = this.font.charsWidth(chunk, startBasis, cut - startBasis);
				}
				break;
			}
			if(this.maxLineWidth < lineW) {
				this.maxLineWidth = lineW;
			}
			target.addElement(String.valueOf(chunk, startBasis, cutEnd - startBasis));
			++lineIdx;
			try {
				Thread.sleep(1L);
			}
			catch(InterruptedException ex) {}
		}
		// A trailing newline yields one extra empty line.
		if(chunk[chunk.length - 1] == '\n') {
			target.addElement("");
		}
	}
	
	/**
	 * Draws lines fromLine up to, but not including, toLine at their own vertical positions, and
	 * returns without drawing if the range lies outside the lines.
	 */
	public final void paintRange(final Graphics g, final int x, final int y, final int textColor, final int shadowColor, final int fromLine, final int toLine, final boolean drawImageAlso) {
		g.setFont(this.font);
		int base = 0;
		if(this.lines == null || fromLine < 0 || toLine > this.lines.length) {
			return;
		}
		base = this.firstLineOffset + this.font.getHeight() * fromLine;
		for(int line = fromLine; line < toLine; ++line) {
			int horizontalAnchor = 0;
			int anchorX = x;
			// 1 while this line's top is still inside the image area, meaning it sits beside the
			// image.
			int i = (base < this.imageAreaHeight) ? 1 : 0;
			// Centred lines below the image centre across drawWidth; lines beside it use the
			// precomputed textX.
			if((this.alignment & 0x3) == 0x2 && i == 0) {
				anchorX += this.drawWidth >> 1;
				horizontalAnchor = Graphics.HCENTER;
			}
			else {
				switch(this.alignment & 0x3) {
					case 0: {
						anchorX += ((i != 0) ? this.textX : 0);
						horizontalAnchor = Graphics.LEFT;
						break;
					}
					case 1: {
						anchorX += ((i != 0) ? this.textX : this.drawWidth);
						horizontalAnchor = Graphics.RIGHT;
						break;
					}
					case 2: {
						anchorX += this.textX;
						if((this.alignment & 0xC) == 0x0) {
							horizontalAnchor = Graphics.LEFT;
							break;
						}
						horizontalAnchor = Graphics.RIGHT;
						break;
					}
					default: {
						continue;
					}
				}
			}
			g.setColor(shadowColor);
			switch(this.alignment & 0x180) {
				case 128: {
					// Shadow offset one pixel right and one pixel down.
					g.drawString(this.lines[line], anchorX + 1, y + base + 1, horizontalAnchor | Graphics.TOP);
					break;
				}
				case 256: {
					// outline: offsets (0,-1), (-1,0), (0,1), (1,0)
					int d = 0;
					while(d < 4) {
						final int outlineX = anchorX + (d & 0x1) * (d - 2);
						++d;
						g.drawString(this.lines[line], outlineX, y + base + (d & 0x1) * (d - 2), horizontalAnchor | Graphics.TOP);
					}
					break;
				}
			}
			g.setColor(textColor);
			g.drawString(this.lines[line], anchorX, y + base, horizontalAnchor | Graphics.TOP);
			base += this.font.getHeight();
		}
		// The image is drawn after the text, so it paints over any overlap.
		if(drawImageAlso && this.imageId >= 0) {
			ResourceLoader.drawSprite(x + this.imageOffsetX, y + this.imageOffsetY, this.imageId, g);
		}
	}
	
	public final void paint(final Graphics g, final int x, final int y, final int textColor, final int shadowColor) {
		if(this.lines != null) {
			this.paintRange(g, x, y, textColor, shadowColor, 0, this.lines.length, true);
		}
	}
	
	static {
		separators = new char[] { '\n', ' ', '-' };
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
}
