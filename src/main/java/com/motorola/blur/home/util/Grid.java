/*
 * Stores a fixed countX by countY grid in a flat row-major list and checks every coordinate before
 * access. Cells start as null. Reads of a null cell return emptyValue, so a subclass can supply a
 * default, while writes store exactly what they are given. clear writes null back into every cell.
 */
package com.motorola.blur.home.util;

import java.util.ArrayList;

public class Grid<T> {

    protected int mCountX = 0;
    protected int mCountY = 0;
    protected ArrayList<T> mData = null;

    public Grid(int countX, int countY) {
        if (countX <= 0 || countY <= 0) {
            throw new IllegalArgumentException("Grid countX and countY must be > " + "0!");
        }
        mCountX = countX;
        mCountY = countY;

        // Filling the list with nulls makes its size equal the cell count, so set can replace
        // cells by index.
        mData = new ArrayList<T>(countX * countY);

        for (int i = 0; i < (countX * countY); i++) {
            mData.add(null);
        }
    }

    public Grid(Grid<T> rhs) {
        this(rhs.mCountX, rhs.mCountY);
        // The list is cleared first because the delegated constructor already filled it with
        // nulls. The copy shares rhs's element objects rather than duplicating them.
        mData.clear();
        mData.addAll(rhs.mData);
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    public T get(int x, int y) {
        T val = mData.get(toArrayIndex(x, y));
        if (val == null) {
            return emptyValue();
        }
        return val;
    }

    /**
     * The caller supplies an array indexed [x][y] that is at least countX by countY. Empty cells
     * are written as emptyValue.
     */
    public T[][] getData(T[][] data) {
        for (int i = 0; i < mCountX; i++) {
            for (int j = 0; j < mCountY; j++) {
                data[i][j] = get(i, j);
            }
        }
        return data;
    }

    public void set(int i, int j, T value) {
        mData.set(toArrayIndex(i, j), value);
    }

    public void set(T[][] data) {
        final int countX = mCountX;
        final int countY = mCountY;

        for (int x = 0; x < countX; x++) {
            for (int y = 0; y < countY; y++) {
                set(x, y, data[x][y]);
            }
        }
    }

    /**
     * Fills the rectangle whose corner is cellX, cellY and whose size is spanX by spanY. If a span
     * runs past the edge, toArrayIndex throws, but the in-range cells written before that stay
     * set.
     */
    public void set(int cellX, int cellY, int spanX, int spanY, T value) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                set(x, y, value);
            }
        }
    }

    public void setAll(T value) {
        set(0, 0, mCountX, mCountY, value);
    }

    public void clear() {
        set(0, 0, mCountX, mCountY, null);
    }

    protected T emptyValue() {
        return null;
    }

    private int toArrayIndex(int i, int j) {
        if (i < 0 || i >= mCountX) {
            throw new IndexOutOfBoundsException("i=" + i + " is out of bounds");
        }

        if (j < 0 || j >= mCountY) {
            throw new IndexOutOfBoundsException("j=" + j + " is out of bounds");
        }

        // Row-major order: in a 4-wide grid, cell (1, 2) maps to 2*4+1 = 9.
        return j * mCountX + i;
    }
}
