import java.io.DataInputStream;

/**
 * One segment of a level file: its type byte, and the stream its payload is read from.
 */
public final class SegmentHeader {

	/**
	 * Segment type, 0..17 (see LevelData.readSegment).
	 */
	public int type;

	/**
	 * Big-endian stream positioned on the segment payload; the SegmentLoader readers consume it.
	 */
	public DataInputStream in;
}
