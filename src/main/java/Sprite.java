import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut as rectangles from one image per palette and drawn with MIDP Graphics. The original
 * art is missing, so every sprite is a blank placeholder: frames of one flat colour and one size,
 * one palette, one frame per animation, and no parts unless setParts gives every frame the same
 * ones. A frame is drawn with its bottom centre at (x, y); flags bit 0 mirrors it left to right and
 * bit 1 flips it upside down.
 */
final class Sprite {
	/** MIDP transforms for flags 0 to 3: none, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180. */
	private static final int[] transforms = { 0, 2, 1, 3 };

	int frameCount;
	int paletteCount;
	/** The ARGB pixels of each palette image, built when first needed; null rebuilds them. */
	Object cache;
	private Image[] palettes;
	private int palette;
	/** Per frame: x, y, width and height of its rectangle in the image. */
	private int[][] rects;
	private int[][] anims;
	private int[][] layers;
	private int[][] partIds, partX, partY;
	/** Colour of each part id, -1 for its own, and the parts marked or kept. */
	private int[] partColor = new int[32];
	private boolean[] marked = new boolean[32], kept = new boolean[32];
	private boolean persistent;

	/**
	 * A blank placeholder: frameCount frames of width x height in colour rgb, one palette, one
	 * frame per animation (animation i is frame i), one layer per frame and no parts.
	 */
	Sprite(int frameCount, int width, int height, int rgb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		palettes = new Image[] { image };
		paletteCount = 1;
		this.frameCount = frameCount;
		rects = new int[frameCount][];
		anims = new int[frameCount][];
		layers = new int[frameCount][1];
		// The three share one array of empty rows. setParts replaces all three arrays and never
		// writes into these rows.
		partIds = partX = partY = new int[frameCount][0];
		for (int i = 0; i < frameCount; i++) {
			rects[i] = new int[] { 0, 0, width, height };
			anims[i] = new int[] { i };
		}
		// Without this, partColor would hold 0 rather than -1, so every part would get colour 0
		// instead of its own.
		reset();
	}

	/** Gives every frame the parts ids[i], each at (xs[i], ys[i]) from the point it is drawn at. */
	void setParts(int[] ids, int[] xs, int[] ys) {
		partIds = new int[frameCount][];
		partX = new int[frameCount][];
		partY = new int[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			partIds[i] = ids;
			partX[i] = xs;
			partY[i] = ys;
		}
	}

	/** Draws a frame at its own size, moved by dx and dy. */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		int[] r = rects[frame];
		// Bottom centre anchoring: a 16 x 24 frame at (100, 50) has its top left at (92, 26). Odd
		// widths lean one pixel right.
		g.drawRegion(palettes[palette], r[0], r[1], r[2], r[3], transforms[flags & 3],
				x + dx - (r[2] >> 1), y + dy - r[3], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a frame scaled to percent of its size, cut to the screen (drawRGB is not clipped). */
	void drawFrameScaled(Graphics g, int frame, int x, int y, int flags, int percent) {
		// Sizes truncate, so 16 * 150 / 100 = 24, and a small percent can give 0. Then the test
		// below draws nothing.
		int w = rects[frame][2] * percent / 100, h = rects[frame][3] * percent / 100;
		int left = x - (w >> 1), top = y - h;
		int x0 = Math.max(0, left), y0 = Math.max(0, top);
		int x1 = Math.min(Game.gameWidth, left + w), y1 = Math.min(Game.gameHeight, top + h);
		if (x1 > x0 && y1 > y0) {
			// The offset skips the rows and columns cut off above and left. The scan length stays
			// w because region returns a packed w x h block.
			g.drawRGB(region(frame, flags, w, h), (y0 - top) * w + x0 - left, w, x0, y0, x1 - x0, y1 - y0, true);
		}
	}

	void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
		drawFrame(g, animFrame(anim, frame), x, y, flags, dx, dy);
	}

	void drawAnimFrameScaled(Graphics g, int anim, int frame, int x, int y, int flags, int percent) {
		drawFrameScaled(g, animFrame(anim, frame), x, y, flags, percent);
	}

	/**
	 * Writes a frame into an ARGB buffer Game.gameWidth wide, clipped to the buffer. Unless
	 * opaque, fully transparent pixels leave the buffer as it is.
	 */
	void draw(int[] pixels, int frame, int x, int y, int flags, boolean opaque) {
		int w = rects[frame][2], h = rects[frame][3], width = Game.gameWidth;
		int[] argb = region(frame, flags, w, h);
		x -= w >> 1;
		y -= h;
		// pixels.length / width is the buffer height. Rows above the top and columns left of the
		// edge are skipped by starting at -y and -x.
		for (int j = Math.max(0, -y); j < h && y + j < pixels.length / width; j++) {
			for (int i = Math.max(0, -x); i < w && x + i < width; i++) {
				int c = argb[j * w + i];
				// The unsigned shift takes alpha as 0 to 255, so a pixel counts as transparent
				// only at alpha 0.
				if (opaque || c >>> 24 != 0) {
					pixels[(y + j) * width + x + i] = c;
				}
			}
		}
	}

	/** The frame that an animation shows at step frame; an animation loops. */
	private int animFrame(int anim, int frame) {
		// A negative step gives a negative index here, so frame must be 0 or more.
		return anims[anim][frame % anims[anim].length];
	}

	/** A frame in the current palette scaled to w x h, mirrored and flipped by flags. */
	private int[] region(int frame, int flags, int w, int h) {
		int[] r = rects[frame], src = pixels(), out = new int[w * h];
		int scan = palettes[palette].getWidth();
		for (int j = 0; j < h; j++) {
			// Nearest neighbour: with r[3] = 24 and h = 12, source rows 0, 2, 4 and so on are
			// used.
			int sy = j * r[3] / h;
			if ((flags & 2) != 0) {
				// The flip is applied to the scaled index, so it mirrors within the frame's own
				// rectangle, not the whole image.
				sy = r[3] - 1 - sy;
			}
			for (int i = 0; i < w; i++) {
				int sx = i * r[2] / w;
				if ((flags & 1) != 0) {
					sx = r[2] - 1 - sx;
				}
				out[j * w + i] = src[(r[1] + sy) * scan + r[0] + sx];
			}
		}
		return out;
	}

	/** The ARGB pixels of the current palette's image, kept in cache. */
	private int[] pixels() {
		if (cache == null) {
			// One slot per palette, each filled only when that palette is first drawn.
			cache = new int[paletteCount][];
		}
		int[][] all = (int[][]) cache;
		if (all[palette] == null) {
			Image image = palettes[palette];
			all[palette] = new int[image.getWidth() * image.getHeight()];
			image.getRGB(all[palette], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		}
		return all[palette];
	}

	/** Number of frames in an animation. */
	int frameCount(int anim) {
		return anims[anim].length;
	}

	int partCount(int frame) {
		return partIds[frame].length;
	}

	int partAt(int frame, int i) {
		return partIds[frame][i];
	}

	int pointX(int frame, int i) {
		return partX[frame][i];
	}

	int pointY(int frame, int i) {
		return partY[frame][i];
	}

	/** Height of a frame: how far its top lies above the point it is drawn at. */
	int frameHeight(int frame) {
		return rects[frame][3];
	}

	int layerCount(int frame) {
		return layers[frame].length;
	}

	int layerFlags(int frame, int layer) {
		return layers[frame][layer];
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	/** Picks the palette for a colour variant; variants wrap round the palettes. */
	void pickPalette(int variant) {
		// variant must be 0 or more, since a negative remainder would be a negative palette.
		palette = variant % paletteCount;
	}

	/** Picks a palette and the colour of the marked parts (-1 for their own). */
	void pickPalette(int palette, int color) {
		this.palette = palette;
		// setColor reaches only marked parts, so markParts must come before this.
		setColor(color);
	}

	void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/** Marks parts from to to (inclusive): setColor colours them. */
	void markParts(int from, int to) {
		// Part ids index 32-entry arrays, so from and to must lie in 0 to 31.
		for (int i = from; i <= to; i++) {
			marked[i] = true;
		}
	}

	/** Keeps parts from to to (inclusive) in their own colour when applyColor colours the rest. */
	void keepParts(int from, int to) {
		for (int i = from; i <= to; i++) {
			kept[i] = true;
		}
	}

	void recolorParts(int color, int from, int to) {
		for (int i = from; i <= to; i++) {
			partColor[i] = color;
		}
	}

	/** Gives the colour to the marked parts. */
	void setColor(int color) {
		for (int i = 0; i < partColor.length; i++) {
			if (marked[i]) {
				partColor[i] = color;
			}
		}
	}

	/** Gives the colour to every part that is not kept. */
	void applyColor(int color) {
		for (int i = 0; i < partColor.length; i++) {
			if (!kept[i]) {
				partColor[i] = color;
			}
		}
	}

	/** Clears the part colours, marks and kept parts. */
	void reset() {
		for (int i = 0; i < partColor.length; i++) {
			partColor[i] = -1;
			marked[i] = kept[i] = false;
		}
	}

	/** Frees the cached pixels unless the sprite is persistent; force frees them anyway. */
	void release(boolean force) {
		if (force || !persistent) {
			// This drops every palette's pixels, and the next draw reads the image again through
			// getRGB.
			cache = null;
		}
	}
}
