/**
 * A grid of cells, each set or clear, stored row by row: a coarse mask of an image.
 */
public class CellGrid {

    private final int rows, columns;
    private final boolean[] cells;

    public CellGrid(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        this.cells = new boolean[rows * columns];
    }

    public int getRows() {
        return rows;
    }

    /** The length of a row. */
    public int getColumns() {
        return columns;
    }

    /** Rows times columns. */
    public int getCellCount() {
        return cells.length;
    }

    /** Whether the cell at this row-major index is set. */
    public boolean isSet(int index) {
        return cells[index];
    }

    public void set(int index, boolean set) {
        cells[index] = set;
    }
}
