package com.galvedex.print.common;

/**
 * A symbol's modules as a caller hands them in: true for a dark module, rows top to bottom.
 */
public final class BinaryBitmap {
    public final boolean[][] modules;

    public BinaryBitmap(boolean[][] modules) {
        this.modules = modules;
    }

    public int getWidth() {
        // The width is the first row's length. An empty array gives 0, so MatrixReader rejects it.
        return modules.length == 0 ? 0 : modules[0].length;
    }

    public int getHeight() {
        return modules.length;
    }

    public boolean get(int x, int y) {
        // The array is indexed by row first: y picks the row and x the column.
        return modules[y][x];
    }
}
