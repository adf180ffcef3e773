// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();
    private final int[] viewport = new int[4];

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    // Lenient: binding again replaces the target instead of throwing IllegalStateException.
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    // Lenient: any size is stored, none throws.
    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    // Draws nothing.
    public void render(World world) {
    }

    // Draws nothing.
    public void render(Node node, Transform transform) {
    }
}
