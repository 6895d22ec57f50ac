package app.math;

/**
 * A 3D vector. Every operation except cross changes this vector in place.
 */
public class Vector3 {
    private float x, y, z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    /**
     * Call after setting the components one by one: brings the vector back to unit length, as a
     * direction such as the camera's front is kept (GameRenderer's screen rays and VR eye offsets
     * assume a unit front).
     */
    public void update() {
        normalize();
    }

    /**
     * Answers a new vector this × other, for example (0,0,1) × (0,1,0) = (-1,0,0).
     */
    public Vector3 cross(Vector3 other) {
        return new Vector3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    /**
     * A zero-length vector gives NaN components.
     */
    public void normalize() {
        multiply(1f / length());
    }

    public void multiply(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public void scale(float factor) {
        multiply(factor);
    }

    public void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    public void subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
