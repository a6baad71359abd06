/*
 * Keeps one int per cell of a countX by countY grid, stored as [x][y], for block placement checks.
 * Callers fill it from occupation flags, from another grid or by setting rectangles, then query
 * rectangles with equals, getValueBits or getSpanFrom. findNearestBlock runs equals at every
 * origin where the block fits and keeps the match closest to a target cell. Rectangles that do not
 * fit the grid are ignored by set and give false or zero from the queries, while get does no
 * bounds check.
 */
package com.motorola.blur.home;

/**
 * An 2D array of cell values used in grid placement and calculations. 
 */
public class CellGrid {
	private int mCountX;
	private int mCountY;
	
	private int mGrid[][];
	
	public CellGrid(int countX, int countY) 
	{
		mCountX = countX;
		mCountY = countY;
		// Java int arrays start zeroed, so a new grid holds 0 in every cell.
		mGrid = new int [countX][countY];
	}
	public CellGrid(int countX, int countY, boolean[][] occupation) 
	{
		mCountX = countX;
		mCountY = countY;
		mGrid = new int[countX][countY];
	
		int[][] grid = mGrid;
		int cellStatus; 
		for (int x = 0; x < countX; x++) {
			for (int y = 0; y < countY; y++) {
				// Occupied cells become 1 and free cells 0; occupation must be at least countX by
				// countY or this throws.
				cellStatus = occupation[x][y] ? 1 : 0;
				grid[x][y] = cellStatus; 
			}
		}
	}
	public CellGrid(CellGrid from) 
	{
		this(from.mCountX, from.mCountY);
		// copy walks this grid's own dimensions, which the constructor call above has just made
		// equal to the source's.
		this.copy(from);
	}
	public int getCountX() 
	{
		return mCountX;
	}
	public int getCountY() 
	{
		return mCountY;
	}
	
	public void copy(CellGrid from) 
	{
		int countX = mCountX;
		int countY = mCountY;
		int[][] grid = mGrid;
		int[][] fromGrid = from.mGrid;
		
		for (int x = 0; x < countX; x++) {
			for (int y = 0; y < countY; y++) {
				grid[x][y] = fromGrid[x][y];
			}
		}
	}
	
	public void clear(int value) 
	{
		set(0, 0, mCountX, mCountY, value);
	}
	
	public void set(int cellX, int cellY, int spanX, int spanY, int value) 
	{
		// The whole rectangle must fit inside the grid with positive spans, or nothing at all is
		// written.
		if (cellX >= 0 && cellX + spanX <= mCountX && spanX > 0 && 
				cellY >= 0 && cellY + spanY <= mCountY && spanY > 0) {
			int[][] grid = mGrid;
			for (int x = cellX; x < cellX + spanX; x++) {
				for (int y = cellY; y < cellY + spanY; y++) {
					grid[x][y] = value;
				}
			}
		}
	}

	public void set(int cellX, int cellY, int value) 
	{
		// An out-of-range cell is silently ignored here, whereas get would throw.
		if (cellX < 0 || cellX >= mCountX || cellY < 0 || cellY >= mCountY) {
			return;
		}
		int[][] grid = mGrid;
		grid[cellX][cellY] = value;
	}

	public int get(int cellX, int cellY) 
	{
		return mGrid[cellX][cellY];
	}
	
	public boolean equals(int cellX, int cellY, int spanX, int spanY, int value) 
	{
		// A rectangle that does not fit counts as not matching, so it can never be reported as a
		// block.
		if (cellX >= 0 && cellX + spanX <= mCountX && spanX > 0 && 
				cellY >= 0 && cellY + spanY <= mCountY && spanY > 0) {
			int[][] grid = mGrid;
			for (int x = cellX; x < cellX + spanX; x++) {
				for (int y = cellY; y < cellY + spanY; y++) {
					if (grid[x][y] != value) return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Replace value with a newValue
	 */
	public int replace(int value, int newValue) 
	{
		int count = 0;
		int countX = mCountX;
		int countY = mCountY;
		int[][] grid = mGrid;
		int gridValue;
		
		for (int x = 0; x < countX; x++) {
			for (int y = 0; y < countY; y++) {
				gridValue = grid[x][y];
				if (gridValue == value) {
					// The return value counts the cells rewritten, so 0 means value was absent.
					grid[x][y] = newValue;
					count += 1;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns a bit mask of the values (0 to 63) found in the given block.
	 */
	public long getValueBits(int cellX, int cellY, int spanX, int spanY) 
	{
		long result = 0;

		if (cellX >= 0 && cellX + spanX <= mCountX && spanX > 0 && cellY >= 0
				&& cellY + spanY <= mCountY && spanY > 0) {

			int[][] grid = mGrid;
			int v;
			for (int x = cellX; x < cellX + spanX; x++) {
				for (int y = cellY; y < cellY + spanY; y++) {
					v = grid[x][y];
					// Only values 0 to 63 fit in a long mask; for example cells holding 0, 3 and 3
					// give bits 1001, which is 9.
					if (v >= 0 && v < 64) result |= (1L << v);
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns the number of consecutive cells, starting at the given cell and
	 * stepping in the given direction, that hold the same value.
	 *  
	 * @param cellX
	 * @param cellY
	 * @param directionX
	 * @param directionY
	 */
	public int getSpanFrom(int cellX, int cellY, int directionX, int directionY)
	{
		int result = 0;
		if (0 <= cellX && cellX < mCountX && 0 <= cellY && cellY < mCountY) {
			int[][] grid = mGrid;
			int countX = mCountX;
			int countY = mCountY;
			int value = grid[cellX][cellY];
			int nextCellX = cellX + directionX;
			int nextCellY = cellY + directionY;
			// The start cell counts itself, so an in-range start gives at least 1 and an
			// out-of-range start gives 0.
			result = 1;
	
			while (0 <= nextCellX && nextCellX < countX && 0 <= nextCellY && nextCellY < countY
					&& value == grid[nextCellX][nextCellY]) {
				result += 1;
				nextCellX += directionX;
				nextCellY += directionY;
			}
		}
		return result;
	}

	/**
	 * Finds the nearest block of span x span y cells that all hold value by
	 * examining the entire grid (no bounding box).
	 * 
	 * @param atCellX
	 * @param atCellY
	 * @param spanX
	 * @param spanY
	 * @param value
	 * @param result
	 */
	public boolean findNearestBlock(int atCellX, int atCellY, int spanX, int spanY, int value, int[] result) {
		int bestXY[] = {0, 0};
		int bestDistance = Integer.MAX_VALUE;
		int xDiff, yDiff, distance;
	
		// This is one past the last origin where the block still fits; countX 4 and spanX 2 try x
		// 0 to 2, and a span wider than the grid tries none.
		int stopX = mCountX - spanX + 1;
		int stopY = mCountY - spanY + 1;
	
		for (int y = 0; y < stopY; y++) {
			for (int x = 0; x < stopX; x++) {
				if (equals(x, y, spanX, spanY, value)) {
					xDiff = x - atCellX;
					yDiff = y - atCellY;
					// Squared distance ranks blocks the same as true distance without a square
					// root.
					distance = xDiff * xDiff + yDiff * yDiff;
					// The strict comparison keeps the first of equally distant blocks, which with
					// rows scanned outer is the lowest y, then the lowest x.
					if (distance < bestDistance) {
						bestDistance = distance;
						bestXY[0] = x;
						bestXY[1] = y;
					}
				}
			}
		}
		// bestDistance stays at MAX_VALUE only when no block matched; result must hold two entries
		// and is left untouched on false.
		if (bestDistance < Integer.MAX_VALUE) {
			result[0] = bestXY[0];
			result[1] = bestXY[1];
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public String toString() 
	{
		StringBuffer buffer = new StringBuffer();
		int countX = mCountX;
		int countY = mCountY;
		int[][] grid = mGrid;

		// Rows are printed by y, so each text line shows one grid row even though storage is
		// indexed x first.
		for (int y = 0; y < countY; y++) {
			for (int x = 0; x < countX; x++) {
				buffer.append(grid[x][y]).append(' ');
			}
			buffer.append('\n');
		}
		return buffer.toString();
	}
	
}
