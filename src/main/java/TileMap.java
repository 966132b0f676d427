/*
 * Draws a grid of cells from one tile sheet into a fixed clip area. Each cell byte holds a tile
 * number plus one in its low five bits, where 0 means empty. draw turns the scroll offset into a
 * first visible column and row. drawCells then clips to each visible tile in turn and can limit
 * drawing to a vertical band.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int offsetX;
	public int offsetY;

	public int tileWidth;
	public int tileHeight;
	public int doubleTileHeight;
	public int tripleTileHeight;

	public int pixelHeight;
	public int pixelWidth;

	public int clipHeight;
	public int clipWidth;

	boolean enabled = true;

	public Image tileImage = null;

	public int columns;
	public int rows;

	protected byte[] cells;

	protected int[] tileSourceX;
	protected int[] tileSourceY;

	public TileMap(int width, int height, Image source, int tw, int th, int cw, int ch, byte[] cellData) {
		tileWidth = tw;
		tileHeight = th;
		doubleTileHeight = 2 * th;
		tripleTileHeight = 3 * th;
		clipHeight = ch;
		clipWidth = cw;

		tileImage = source;

		// Tile n sits at row n / tilesPerRow of the sheet. Example: a 64-wide sheet of 16-pixel
		// tiles has 4 per row, so tile 6 is at (32, 16).
		int count = tileImage.getWidth() / tw * (tileImage.getHeight() / th);
		tileSourceX = new int[count];
		tileSourceY = new int[count];

		int tilesPerRow = tileImage.getWidth() / tw;

		for (int i = 0; i < count; i++) {
			int rowIndex = i / tilesPerRow;
			tileSourceX[i] = (i - rowIndex * tilesPerRow) * tw;
			tileSourceY[i] = rowIndex * th;
		}

		columns = width;
		rows = height;

		// A null cellData gives a map of empty cells.
		if (cellData == null) {
			cellData = new byte[rows * columns];
		}

		cells = cellData;

		pixelHeight = th * height;
		pixelWidth = tw * width;
	}

	public void drawCells(Graphics g, int startX, int startY, int col, int row, int colCount, int rowCount, int bandTop,
			int bandBottom, int layer) {
		int drawY;
		int index = row * columns + col;

		// A band with bottom above top draws nothing. Both set to -1 passes, and then every tile
		// is drawn.
		if (bandBottom < bandTop) {
			return;
		}

		for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
			int posX = startX;
			int posY = startY;

			int y = posY;
			if (y < 0) {
				y = 0;
			} else if (y > clipHeight) {
				y = clipHeight;
			}

			int y2 = posY + tileHeight;
			if (y2 < 0) {
				y2 = 0;
			} else if (y2 > clipHeight) {
				y2 = clipHeight;
			}

			int visibleHeight = y2 - y;

			for (int colIdx = 0; colIdx < colCount; colIdx++) {
				int tileIndex = (cells[index] & 31) - 1;

				if (tileIndex != -1) {
					int x = posX;
					if (x < 0) {
						x = 0;
					} else if (x > clipWidth) {
						x = clipWidth;
					}

					int x2 = posX + tileWidth;
					if (x2 < 0) {
						x2 = 0;
					} else if (x2 > clipWidth) {
						x2 = clipWidth;
					}

					// The clip is the tile's rectangle clamped to the view, so tiles at the edges
					// draw only their visible part.
					g.setClip(x, y, x2 - x, visibleHeight);

					// The band accepts tiles whose top lies between bandTop and bandBottom, each
					// less one tile height. Tiles from the sheet's first row are moved up by one
					// more tile height. Example: a band from 100 to 140 with 16-pixel tiles
					// accepts tops from 84 to 124.
					drawY = bandTop - tileHeight;
					int finalDrawY = bandBottom - tileHeight;

					if (tileSourceY[tileIndex] == 0) {
						finalDrawY = finalDrawY - tileHeight;
						drawY = drawY - tileHeight;
					}

					if ((bandTop != -1 || bandBottom != -1) &&
							(posY < drawY || posY > finalDrawY)) {
					} else {
						// The whole sheet is drawn offset so that the clip leaves only the chosen tile.
						g.drawImage(tileImage, posX - tileSourceX[tileIndex], posY - tileSourceY[tileIndex],
								Graphics.TOP | Graphics.LEFT);
					}
				}

				posX += tileWidth;
				index++;
			}
			// Skips the cells outside the drawn columns so index starts the next row at the same
			// column.
			index += columns - colCount;
			startY += tileHeight;
		}
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setCell(int x, int y, int tileId) {
		cells[y * columns + x] = (byte) tileId;
	}

	public int getCell(int column, int row) {
		return cells[row * columns + column] & 31;
	}

	public byte getRawCell(int column, int row) {
		return cells[row * columns + column];
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void draw(Graphics g, int viewportX, int viewportY, int bandTop, int bandBottom, int layer) {
		int posX = viewportX + offsetX;
		int posY = viewportY + offsetY;

		int firstCol = 0;
		int firstRow = 0;

		// Skips columns scrolled fully off the left. Example: posX -40 with 16-pixel tiles skips 2
		// columns and starts drawing at -8.
		int offsetCols = -posX / tileWidth;
		if (offsetCols > 0) {
			posX += offsetCols * tileWidth;
			firstCol += offsetCols;
		}

		int offsetRows = -posY / tileHeight;
		if (offsetRows > 0) {
			posY += offsetRows * tileHeight;
			firstRow += offsetRows;
		}

		// Draws as many columns and rows as fit in the clip, plus one for a partly shown tile, but
		// never past the map's edge.
		drawCells(g, posX, posY, firstCol, firstRow,
				Math.min(columns - firstCol, (clipWidth - posX) / tileWidth + 1),
				Math.min(rows - firstRow, (clipHeight - posY) / tileHeight + 1), bandTop, bandBottom, layer);

		// Resets the clip to the whole view, since drawCells leaves it on the last tile.
		g.setClip(0, 0, clipWidth, clipHeight);
	}
}
