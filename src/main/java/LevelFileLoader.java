import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Level file: level := u16 segmentCount, segment*; segment := u8 type, payload.
 * Segments carry no length, so LevelData.readSegment reads each payload by its type.
 */
public final class LevelFileLoader extends SegmentLoader {

	public final void load(final byte[] data) throws Exception {
		if (data == null) {
			throw new Exception("No level data");
		}
		final SegmentHeader segment = new SegmentHeader();
		segment.in = new DataInputStream(new ByteArrayInputStream(data));
		final int count = segment.in.readUnsignedShort();
		for (int i = 0; i < count; ++i) {
			segment.type = segment.in.readUnsignedByte();
			this.levelData.readSegment(segment);
		}
		// Bytes left over mean the file and the segment format disagree.
		if (segment.in.available() != 0) {
			throw new Exception("Level data has trailing bytes");
		}
		segment.in.close();
	}
}
