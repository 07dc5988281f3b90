/*
 * Stand-in for the JSR 184 (Mobile 3D Graphics API) class of the same name,
 * written for this game: the stand-in keeps the scene graph but draws nothing
 * but the background. Only the members the game uses are here.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float qx, qy, qz, qw = 1;
    float sx = 1, sy = 1, sz = 1;
    /** The general matrix component, or null for identity. */
    Transform matrix;

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] q = Transform.quat(angle, ax, ay, az);
        qx = q[0];
        qy = q[1];
        qz = q[2];
        qw = q[3];
    }

    /** Orientation = orientation * rotation(angle, axis). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = Transform.quat(angle, ax, ay, az);
        float x = qw * r[0] + qx * r[3] + qy * r[2] - qz * r[1];
        float y = qw * r[1] - qx * r[2] + qy * r[3] + qz * r[0];
        float z = qw * r[2] + qx * r[1] - qy * r[0] + qz * r[3];
        float w = qw * r[3] - qx * r[0] - qy * r[1] - qz * r[2];
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        qx = x / len;
        qy = y / len;
        qz = z / len;
        qw = w / len;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    /** T * R * S * M */
    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(tx, ty, tz);
        t.postRotateQuat(qx, qy, qz, qw);
        t.postScale(sx, sy, sz);
        if (matrix != null) {
            t.postMultiply(matrix);
        }
    }

    void duplicated() {
        if (matrix != null) {
            matrix = new Transform(matrix);
        }
    }
}
