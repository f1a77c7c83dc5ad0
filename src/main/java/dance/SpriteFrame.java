/*
 * Holds one frame rectangle as four public ints; the four-argument constructor sets all of them
 * together through setBounds.
 */
package dance;

public final class SpriteFrame {

	// rectangle on the sprite sheet
	public int x;
	public int y;
	public int width;
	public int height;

	public SpriteFrame() {
	}

	public SpriteFrame(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
