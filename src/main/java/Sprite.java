/*
 * Holds one animated sprite and draws its current frame in one of two ways. It either clips out
 * one cell of a sheet image, or hands raw palette-indexed pixel data to the canvas's tile
 * routines, with optional fixed-point scaling. load reads a resource stream into frame data and
 * animation sequences, then decodes any sheet images once the stream is closed. advance walks the
 * selected sequence by elapsed time and copies the current step's image, frame, anchor and flips
 * into the fields that paint reads. paint, advance and setSequence are synchronized on the sprite,
 * so a step is never applied halfway through a draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	int imageIndex;
	int currentFrame;

	int translateX;
	int translateY;

	int[] frameWidths;
	int[] frameHeights;

	int[] frameColumns;

	int anchorX;
	int anchorY;

	/**
	 * Set only by setFlip: 0 means no flip, and any other value is passed as the transform to
	 * DirectGraphics.drawImage.
	 */
	int transformFlags = 0;

	boolean visible = true;

	Image[] frameImages;

	Graphics cachedGraphics;
	DirectGraphics directGraphics;

	int frameWidth;
	int frameHeight;

	/**
	 * When true, setImageIndex leaves frameWidth and frameHeight unchanged.
	 */
	boolean sizeLocked;

	/**
	 * Used when singlePalette is set; readPalettes fills it, and defaultPalette starts as the same
	 * array.
	 */
	public short[] palette;
	public short[] defaultPalette;

	public short[][] palettes;
	public byte[][] pixelData;

	/**
	 * Fixed-point size with 8 fractional bits: 256 draws at natural size and 384 at one and a half
	 * times.
	 */
	int scale = 256;

	boolean flipX;
	boolean flipY;

	boolean scaled;
	public boolean singlePalette;

	/**
	 * Has one entry when singlePalette is set, otherwise one per frame; an entry is true when that
	 * palette has at most 16 colors.
	 */
	public boolean[] fourBitPalette;

	boolean[] loopable = new boolean[0];

	/**
	 * Per-sequence, per-step tables filled by load and applied by advance; the first index picks
	 * the sequence, the second the step.
	 */
	boolean[][] flipXs;
	boolean[][] flipYs;
	byte[][] imageIndices;
	short[][] durations;
	short[][] anchorXs;
	short[][] anchorYs;
	short[][] frameSequence;

	int sequenceIndex;
	int sequenceStep;
	int elapsedTime;

	public void init() {
	}

	public void setSingleImage(Image img, int width, int height) {
		frameImages = new Image[] { img };
		frameWidth = width;
		frameHeight = height;
		frameWidths = new int[] { width };
		frameHeights = new int[] { height };
		// Frames per sheet row; paint uses it to turn a frame number into a column and row.
		frameColumns = new int[] { img.getWidth() / width };
	}

	protected void allocateFrames(int size) {
		frameImages = new Image[size];
		frameWidths = new int[size];
		frameHeights = new int[size];
		frameColumns = new int[size];
	}

	protected void setFrame(int index, Image img, int width, int columns, int height) {
		frameImages[index] = img;
		frameWidths[index] = width;
		frameHeights[index] = height;

		frameWidth = width;
		frameHeight = height;

		frameColumns[index] = columns;
	}

	public void setFrameIndex(int index) {
		currentFrame = index;
	}

	public void setTranslation(int x, int y) {
		translateX = x;
		translateY = y;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getFrameWidth() {
		return frameWidths[imageIndex];
	}

	public int getFrameHeight() {
		return frameHeights[imageIndex];
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public synchronized void paint(GameCanvas canvas, Graphics g, int posX, int posY) {
		if (!isVisible()) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// The anchor of the current animation step shifts the sprite from the given position.
		posX += getTranslateX() + anchorX;
		posY += getTranslateY() + anchorY;

		if (scaled) {
			int tileWidth = frameWidths[currentFrame];
			int tileHeight = frameHeights[currentFrame];

			// Example: a 16-pixel tile at scale 384 gives 16*384>>8 = 24 pixels.
			int scaledWidth = tileWidth * scale >> 8;
			int scaledHeight = tileHeight * scale >> 8;

			int left = posX;
			int top = posY;
			int right = posX + scaledWidth;
			int bottom = posY + scaledHeight;

			int clipRight = clipX + clipWidth;
			int clipBottom = clipY + clipHeight;

			// Intersects the drawn rectangle with the clip; if nothing is left, nothing is drawn.
			// The unclipped position still goes to the canvas along with the clipped bounds.
			if (left < clipX)
				left = clipX;
			if (top < clipY)
				top = clipY;
			if (right > clipRight)
				right = clipRight;
			if (bottom > clipBottom)
				bottom = clipBottom;

			if (left >= right || top >= bottom) {
				return;
			}

			if (scale == 256) {
				canvas.drawTile(
						g,
						pixelData[currentFrame],
						fourBitPalette[singlePalette ? 0 : currentFrame],
						tileWidth,
						tileHeight,
						singlePalette ? palette : palettes[currentFrame],
						posX,
						posY,
						flipX,
						flipY,
						left,
						top,
						right,
						bottom);
			} else {
				canvas.drawScaledTile(
						g,
						pixelData[currentFrame],
						fourBitPalette[singlePalette ? 0 : currentFrame],
						tileWidth,
						tileHeight,
						singlePalette ? palette : palettes[currentFrame],
						posX,
						posY,
						scaledWidth,
						scaledHeight,
						flipX,
						flipY,
						left,
						top,
						right,
						bottom);
			}
		} else {
			Image sourceImage = frameImages[imageIndex];
			int frameWidth = frameWidths[imageIndex];
			int frameHeight = frameHeights[imageIndex];

			// Frames are laid out row by row in the sheet. Example: frame 5 with 4 columns of
			// 16x16 gives a source offset of (16, 16).
			int sourceOffsetX = (currentFrame % frameColumns[imageIndex]) * frameWidth;
			int sourceOffsetY = (currentFrame / frameColumns[imageIndex]) * frameHeight;

			// The clip limits drawing to one frame, so the whole sheet can be drawn shifted by the
			// source offset.
			g.clipRect(posX, posY, frameWidth, frameHeight);

			if (transformFlags == 0) {
				g.drawImage(sourceImage, posX - sourceOffsetX, posY - sourceOffsetY, Graphics.TOP | Graphics.LEFT);
			} else {
				// The DirectGraphics wrapper is rebuilt only when a different Graphics arrives.
				if (g != cachedGraphics) {
					directGraphics = DirectUtils.getDirectGraphics(g);
					cachedGraphics = g;
				}

				// A flipped sheet is mirrored as a whole, so the source offset is mirrored too.
				// Example: image width 64, frame 16, offset 16 gives 64-16-16 = 32.
				if (transformFlags == 8192) {
					sourceOffsetX = sourceImage.getWidth() - frameWidth - sourceOffsetX;
				} else if (transformFlags == 16384) {
					sourceOffsetY = sourceImage.getHeight() - frameHeight - sourceOffsetY;
				} else if (transformFlags == 180) {
					sourceOffsetX = sourceImage.getWidth() - frameWidth - sourceOffsetX;
					sourceOffsetY = sourceImage.getHeight() - frameHeight - sourceOffsetY;
				}

				directGraphics.drawImage(sourceImage, posX - sourceOffsetX, posY - sourceOffsetY,
						Graphics.TOP | Graphics.LEFT, transformFlags);
			}

			// Restores the caller's clip, which clipRect narrowed.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	void setScaled(boolean scaled) throws IOException {
		this.scaled = scaled;
	}

	void setSinglePalette(boolean singlePalette) {
		this.singlePalette = singlePalette;
	}

	/**
	 * Reads the scaled format: an optional shared palette, then for each frame its width, height,
	 * its own palette when palettes are not shared, and its pixel bytes. Counts read as a single
	 * byte treat 0 as 256.
	 */
	void readPalettes(DataInputStream stream) throws IOException {
		int defaultColorCount = 0;

		if (singlePalette) {
			defaultColorCount = stream.readByte() & 255;
			if (defaultColorCount == 0) {
				defaultColorCount = 256;
			}

			fourBitPalette = new boolean[] { defaultColorCount <= 16 };

			if (fourBitPalette[0]) {
				// With 16 colors or fewer, the array has (count<<4)+1 slots, e.g. 257 for 16. Each
				// color is also stored at its index times 16, so color 3 also sits at 48.
				palette = new short[(defaultColorCount << 4) + 1];
			} else {
				palette = new short[defaultColorCount];
			}

			for (int colorIndex = 0; colorIndex < defaultColorCount; colorIndex++) {
				palette[colorIndex] = stream.readShort();

				if (fourBitPalette[0]) {
					palette[colorIndex << 4] = palette[colorIndex];
				}
			}

			defaultPalette = palette;
		}

		// Read in every case, so frameWidths and frameHeights are replaced here.
		int frameCount = stream.readShort();

		pixelData = new byte[frameCount][];

		if (!singlePalette) {
			fourBitPalette = new boolean[frameCount];
			palettes = new short[frameCount][];
		}

		frameWidths = new int[frameCount];
		frameHeights = new int[frameCount];

		for (int i = 0; i < frameCount; i++) {
			frameWidths[i] = stream.readByte() & 255;
			frameHeights[i] = stream.readByte() & 255;

			int colCount;

			if (!singlePalette) {
				colCount = stream.readByte() & 255;
				if (colCount == 0) {
					colCount = 256;
				}

				fourBitPalette[i] = colCount <= 16;

				if (fourBitPalette[i]) {
					palettes[i] = new short[(colCount << 4) + 1];
				} else {
					palettes[i] = new short[colCount];
				}

				for (int colorIndex = 0; colorIndex < colCount; colorIndex++) {
					palettes[i][colorIndex] = stream.readShort();

					if (fourBitPalette[i]) {
						palettes[i][colorIndex << 4] = palettes[i][colorIndex];
					}
				}
			} else {
				colCount = defaultColorCount;
			}

			if (colCount <= 16) {
				// With 16 colors or fewer, each pixel takes half a byte and each row rounds up.
				// Example: a 5x4 frame needs (5+1)/2*4 = 12 bytes, against 20 otherwise.
				pixelData[i] = new byte[(frameWidths[i] + 1) / 2 * frameHeights[i]];
			} else {
				pixelData[i] = new byte[frameWidths[i] * frameHeights[i]];
			}

			stream.readFully(pixelData[i]);
		}
	}

	void setImageIndex(int index) {
		imageIndex = index;

		if (!sizeLocked) {
			frameWidth = frameWidths[index];
			frameHeight = frameHeights[index];
		}
	}

	void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	void setFlip(boolean x, boolean y) {
		flipX = x;
		flipY = y;

		if (x && y) {
			transformFlags = 180;
		} else if (x) {
			transformFlags = 8192;
		} else if (y) {
			transformFlags = 16384;
		} else {
			transformFlags = 0;
		}
	}

	Sprite() {
		init();
	}

	public Sprite(Image img, int width, int height) {
		setSingleImage(img, width, height);
	}

	/**
	 * Finds the resource first through ScoreMidlet.openEntry, then as a class resource named from
	 * the index in upper-case hex. Any format other than 4096 returns an empty sprite with no
	 * frames or sequences.
	 */
	public static Sprite load(GameCanvas canvas, int index) throws IOException {
		InputStream stream = null;

		stream = ScoreMidlet.openEntry(index);

		if (stream == null) {
			stream = ScoreMidlet.class.getResourceAsStream("/_" + Integer.toHexString(index).toUpperCase() + ".sex");
		}

		if (stream == null) {
			throw new IOException("SpriteObject 0x" + Integer.toHexString(index) + " not found!");
		}

		DataInputStream dataStream = new DataInputStream(stream);

		// The stream must start with this exact int, or it is closed and rejected.
		if (dataStream.readInt() != 559038736) {
			dataStream.close();
			throw new IOException("Old SOB format is not supported!");
		}

		Sprite sprite = new Sprite();

		int logicalFrameCount = 0;
		int[] atlasDescriptors = null;

		int format = dataStream.readShort();
		if (format == 4096) {
			boolean scaled = dataStream.readBoolean();

			sprite.setScaled(scaled);
			sprite.setSinglePalette(dataStream.readBoolean());

			if (!scaled) {
				int frameCount = dataStream.readByte() & 255;

				logicalFrameCount = frameCount;

				// Three bytes per frame: image id, tile width and tile height. The images
				// themselves load only after the stream is closed.
				atlasDescriptors = new int[frameCount * 3];
				sprite.allocateFrames(frameCount);

				for (int i = 0; i < frameCount; i++) {
					atlasDescriptors[i * 3 + 0] = dataStream.readByte() & 255;
					atlasDescriptors[i * 3 + 1] = dataStream.readByte() & 255;
					atlasDescriptors[i * 3 + 2] = dataStream.readByte() & 255;
				}
			} else {
				sprite.readPalettes(dataStream);
			}

			int seqCount = dataStream.readByte() & 255;

			sprite.allocateSequences(seqCount);

			for (int s = 0; s < seqCount; s++) {
				sprite.loopable[s] = dataStream.readBoolean();
				int frameCount = dataStream.readByte() & 255;
				sprite.allocateFrameData(s, frameCount);

				for (int fi = 0; fi < frameCount; fi++) {
					// The value is read signed and masked to 0..255 where it is used.
					sprite.imageIndices[s][fi] = dataStream.readByte();
					sprite.frameSequence[s][fi] = (short) (dataStream.readByte() & 255);
					sprite.anchorXs[s][fi] = dataStream.readShort();
					sprite.anchorYs[s][fi] = dataStream.readShort();
					sprite.durations[s][fi] = dataStream.readShort();
					sprite.flipXs[s][fi] = dataStream.readBoolean();
					sprite.flipYs[s][fi] = dataStream.readBoolean();
				}
			}

			// The stream is closed, its references dropped and GC requested before decoding
			// images, to free memory first.
			dataStream.close();
			dataStream = null;
			stream = null;
			System.gc();

			if (!scaled) {
				for (int idx = 0; idx < logicalFrameCount; idx++) {
					Image img = canvas.loadImage(atlasDescriptors[idx * 3 + 0]);
					int tileWidth = atlasDescriptors[idx * 3 + 1];

					sprite.setFrame(idx, img, tileWidth, img.getWidth() / tileWidth, atlasDescriptors[idx * 3 + 2]);
				}
			}

			if (seqCount > 0) {
				// Applies step 0 of sequence 0, so a loaded sprite has its image, frame, anchor
				// and flips set before its first paint.
				sprite.advance(0L);
			}
		}

		return sprite;
	}

	void allocateSequences(int size) {
		loopable = new boolean[size];
		imageIndices = new byte[size][];
		frameSequence = new short[size][];
		anchorXs = new short[size][];
		anchorYs = new short[size][];
		durations = new short[size][];
		flipXs = new boolean[size][];
		flipYs = new boolean[size][];
	}

	void allocateFrameData(int seqIndex, int frameCount) {
		imageIndices[seqIndex] = new byte[frameCount];
		frameSequence[seqIndex] = new short[frameCount];
		anchorXs[seqIndex] = new short[frameCount];
		anchorYs[seqIndex] = new short[frameCount];
		durations[seqIndex] = new short[frameCount];
		flipXs[seqIndex] = new boolean[frameCount];
		flipYs[seqIndex] = new boolean[frameCount];
	}

	/**
	 * Adds the time to the carried remainder and moves forward one step per full duration used up.
	 * Any leftover time stays in elapsedTime for the next call.
	 */
	public synchronized void advance(long deltaTime) {
		if (imageIndices == null) {
			return;
		}

		elapsedTime = (int) (elapsedTime + deltaTime);

		int wrapTime = -1;
		// Example: durations 100, 100 with elapsedTime 250 moves two steps and leaves 50. If the
		// sequence loops, it wraps from the end back to step 0.
		while (elapsedTime >= durations[sequenceIndex][sequenceStep]) {
			elapsedTime = elapsedTime - durations[sequenceIndex][sequenceStep];

			if (++sequenceStep == frameSequence[sequenceIndex].length) {
				if (loopable[sequenceIndex]) {
					sequenceStep %= frameSequence[sequenceIndex].length;
					// A whole loop that used no time stops on its first step.
					if (elapsedTime == wrapTime) {
						break;
					}
					wrapTime = elapsedTime;
				} else {
					// A sequence that does not loop stays on its last step, whatever time is left.
					sequenceStep--;
					break;
				}
			}
		}

		// The byte is read as signed, so it is masked back into the range 0 to 255.
		setImageIndex(imageIndices[sequenceIndex][sequenceStep] & 255);

		setFrameIndex(frameSequence[sequenceIndex][sequenceStep]);

		setAnchor(anchorXs[sequenceIndex][sequenceStep], anchorYs[sequenceIndex][sequenceStep]);

		setFlip(flipXs[sequenceIndex][sequenceStep], flipYs[sequenceIndex][sequenceStep]);
	}

	public void draw(Graphics g) {
		paint(null, g, 0, 0);
	}

	public void drawWith(GameCanvas canvas, Graphics g) {
		paint(canvas, g, 0, 0);
	}

	/**
	 * Restarts the chosen sequence at step 0 with no carried time and applies that step at once.
	 */
	public synchronized void setSequence(int seqIndex) {
		sequenceIndex = seqIndex;

		elapsedTime = 0;
		sequenceStep = 0;

		advance(0L);
	}

	public int getSequenceStep() {
		return sequenceStep;
	}

	/**
	 * Jumps to a step, drops carried time and applies it. The step is not checked against the
	 * sequence length.
	 */
	public void setSequenceStep(int step) {
		sequenceStep = step;

		elapsedTime = 0;

		advance(0L);
	}

	public int getFrameCount() {
		return frameSequence[sequenceIndex].length;
	}
}
