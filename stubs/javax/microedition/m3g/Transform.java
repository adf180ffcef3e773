// Stand-in for the JSR-184 M3G renderer: the scene graph and the maths are real, drawing does nothing.
package javax.microedition.m3g;

/**
 * Only part of M3G's Transform is imitated: transpose, postRotateQuat and transform(VertexArray,
 * float[], boolean) are absent from this stub.
 */
public class Transform {
    // 4x4 matrix, row-major: m[row * 4 + col]; vectors are columns (v' = M * v).
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
        // Gauss-Jordan elimination with partial pivoting on [M | I].
        float[] a = new float[16];
        float[] inv = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++) {
            inv[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            float p = a[pivot * 4 + col];
            if (p == 0.0f) {
                throw new ArithmeticException("singular transform");
            }
            if (pivot != col) {
                swapRows(a, pivot, col);
                swapRows(inv, pivot, col);
            }
            for (int c = 0; c < 4; c++) {
                a[col * 4 + c] /= p;
                inv[col * 4 + c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    float f = a[r * 4 + col];
                    if (f != 0.0f) {
                        for (int c = 0; c < 4; c++) {
                            a[r * 4 + c] -= f * a[col * 4 + c];
                            inv[r * 4 + c] -= f * inv[col * 4 + c];
                        }
                    }
                }
            }
        }
        System.arraycopy(inv, 0, m, 0, 16);
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int c = 0; c < 4; c++) {
            float t = a[r1 * 4 + c];
            a[r1 * 4 + c] = a[r2 * 4 + c];
            a[r2 * 4 + c] = t;
        }
    }

    public void postMultiply(Transform transform) {
        mul(m, transform.m);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
        }
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[16];
        rotation(r, angle, ax, ay, az);
        mul(m, r);
    }

    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    // a := a * b (both row-major 4x4).
    static void mul(float[] a, float[] b) {
        float[] row = new float[4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                row[c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
            System.arraycopy(row, 0, a, r * 4, 4);
        }
    }

    // Writes the rotation of angle degrees, counter-clockwise about the axis, into out (row-major).
    static void rotation(float[] out, float angle, float ax, float ay, float az) {
        for (int i = 0; i < 16; i++) {
            out[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        out[0] = t * x * x + c;
        out[1] = t * x * y - s * z;
        out[2] = t * x * z + s * y;
        out[4] = t * x * y + s * z;
        out[5] = t * y * y + c;
        out[6] = t * y * z - s * x;
        out[8] = t * x * z - s * y;
        out[9] = t * y * z + s * x;
        out[10] = t * z * z + c;
    }
}
