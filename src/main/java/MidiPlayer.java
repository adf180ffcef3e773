/*
 * Keeps a registry of MIDI byte arrays keyed by integer id and plays at most one at a time through
 * a single shared Player. register appends the data, loading it from a classpath resource when
 * none is passed, and retires any earlier entry with the same id. play looks the id up, stops the
 * current player and, only if sound is enabled, starts a new one at the stored volume. Turning
 * sound off stops playback first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

	private static boolean soundEnabled = true;
	
	private static Player player = null;
	
	private static int volume = 100;
	
	private static byte[][] midiData = new byte[0][];
	
	private static int[] midiIds = new int[0];
	
	/**
	 * Entries are retired by setting their id to -1 rather than removed, so the arrays grow by one
	 * on every call. A read failure leaves data null and still registers it.
	 */
	public static void register(byte[] data, final int id, final String resourceName) {
		if(data == null) {
			final InputStream is = ((Object) GameMidlet.midlet).getClass().getResourceAsStream(resourceName);
			try {
				data = ResourceLoader.readBytes(is, -1);
			}
			catch(Exception ex) {}
		}
		for(int i = 0; i < midiIds.length; i++) {
			if(midiIds[i] == id) {
				midiData[i] = null;
				midiIds[i] = -1;
			}
		}
		byte[][] newData = new byte[midiData.length + 1][];
		System.arraycopy(midiData, 0, newData, 0, midiData.length);
		midiData = newData;
		midiData[midiData.length - 1] = data;
		int[] newIds = new int[midiIds.length + 1];
		System.arraycopy(midiIds, 0, newIds, 0, midiIds.length);
		midiIds = newIds;
		midiIds[midiIds.length - 1] = id;
	}
	
	/**
	 * Only the first match is retired; register keeps at most one live entry per id.
	 */
	public static void unregister(final int resourceId) {
		for(int i = 0; i < midiIds.length; i++) {
			if(midiIds[i] == resourceId) {
				midiData[i] = null;
				midiIds[i] = -1;
				return;
			}
		}
	}
	
	/**
	 * 播放
	 * @param resourceId 资源ID
	 * @param count 循环次数
	 */
	public static void play(final int resourceId, final int count) {
		int index = -1;
		for(int i = 0; i < midiIds.length; i++) {
			if(midiIds[i] == resourceId) {
				index = i;
				break;
			}
		}
		if(index == -1) {
			return;
		}
		stopPlayer();
		if(soundEnabled) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
				player.prefetch();
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if(vc != null) {
					vc.setLevel(volume);
				}
				// Per MMAPI, -1 loops forever and 1 plays once.
				player.setLoopCount(count);
				player.start();
			}
			catch(Exception ex) {}
		}
	}
	
	public static void stopAll() {
		stopPlayer();
	}
	
	/**
	 * Does nothing while sound is disabled, so setSoundEnabled calls it before clearing the flag
	 * to make sure a playing track is still closed.
	 */
	public static void stopPlayer() {
		if(soundEnabled && player != null) {
			try {
				player.stop();
			}
			catch(Exception ex) {}
			player.close();
			player = null;
		}
	}
	
	public static void setSoundEnabled(final boolean enabled) {
		if(!enabled) {
			stopPlayer();
		}
		soundEnabled = enabled;
	}
	
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}
	
}
