import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Loader;

/**
 * Resource loader for the 3D scenes (type -1): the bytes of a JSR-184 file become the
 * Object3D[] roots that the race, the cars and the garage look their nodes up in. Other types are
 * left to the loaders after it.
 */
public final class SceneLoader extends ResourceLoader {

    public Object readObject(DataInputStream stream, int length, int type, int index) throws IOException {
        if (type != -1) {
            return null;
        }
        return Loader.load(readBytes(stream, length), 0);
    }
}
