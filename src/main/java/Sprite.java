/*
 * Wraps an image as a drawable sprite, or as a rectangular tile cut from a larger sheet. split
 * walks the sheet row by row and builds one tile per whole cell. Most tiles share the sheet image
 * and keep a pixel offset, while tiles of the three world background images get a copied image of
 * their own. draw clips to the tile's size so that only its cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private Image image;
	public short width;
	public short height;
	private int offsetX;
	private int offsetY;
	private boolean isWorldBackground;

	public Sprite(String path) {
		this.isWorldBackground = path.equals("world1.png")
				|| path.equals("world3.png")
				|| path.equals("world5.png");
		try {
			byte[] file = ChaosEngineCanvas.readResource(path);
			this.image = Image.createImage(file, 0, file.length);
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		} catch (Exception ex) {

		}
	}

	public Sprite(Image source) {
		try {
			this.image = source;
			this.width = (short) this.image.getWidth();
			this.height = (short) this.image.getHeight();
		} catch (Exception ex) {

		}
	}

	/**
	 * col and row count cells, not pixels: with 16x16 cells, col 2 row 1 starts at pixel (32, 16).
	 */
	public Sprite(Sprite source, int col, int row, int width, int height) {
		if (source.isWorldBackground) {
			// World backgrounds get their own copied tile image
			this.width = (short) width;
			this.height = (short) height;
			this.image = Image.createImage(width, height);
			Graphics g = this.image.getGraphics();
			// The negative offset places the wanted tile at the new image's origin.
			g.drawImage(source.image, -(col * width), -(row * height), Graphics.TOP | Graphics.LEFT);
			this.offsetX = 0;
			this.offsetY = 0;
		} else {
			this.width = (short) width;
			this.height = (short) height;
			this.image = source.image;
			this.offsetX = col * width;
			this.offsetY = row * height;
		}
	}

	/**
	 * Partial cells at the right and bottom edges are dropped: a 70x32 sheet split into 16x16
	 * cells gives 4 columns, 2 rows and 8 tiles in row-major order.
	 */
	public final Sprite[] split(int rect_w, int rect_h) {
		int cols = this.width / rect_w;
		int rows = this.height / rect_h;
		Sprite[] rects = new Sprite[cols * rows];
		int k = 0;
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < cols; i++) {
				rects[k++] = new Sprite(this, i, j, rect_w, rect_h);
			}
		}
		return rects;
	}

	public final void draw(Graphics g, int x, int y) {
		g.setClip(x, y, this.width, this.height);
		// Shifting the draw by the offset puts the tile's cell exactly inside the clip.
		g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
		// The clip is reset to a fixed 240x320 area, not to the clip that was in force before the
		// call.
		g.setClip(0, 0, 240, 320);
	}
}
