import java.io.IOException;

/**
 * Reads level data into a LevelData. Payloads are big-endian:
 * grid := u16 rows, u16 cols, rows*cols x s16 (row-major); row := u16 n, n x s16; value := s16.
 */
public abstract class SegmentLoader {

	public LevelData levelData;

	public abstract void load(byte[] data) throws Exception;

	public static short[][] readShortGrid(final SegmentHeader segment) throws IOException {
		final int rows = segment.in.readUnsignedShort();
		final int cols = segment.in.readUnsignedShort();
		final short[][] grid = new short[rows][cols];
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				grid[r][c] = segment.in.readShort();
			}
		}
		return grid;
	}

	public static short[] readShortRow(final SegmentHeader segment) throws IOException {
		final short[] row = new short[segment.in.readUnsignedShort()];
		for (int i = 0; i < row.length; ++i) {
			row[i] = segment.in.readShort();
		}
		return row;
	}

	public static short readValue(final SegmentHeader segment) throws IOException {
		return segment.in.readShort();
	}
}
