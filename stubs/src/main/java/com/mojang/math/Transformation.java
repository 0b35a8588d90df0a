// Stand-in for the host's Transformation: translation, left rotation, scale and right rotation, with its codec.
package com.mojang.math;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private static final Codec<Vector3f> VECTOR3F = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Vector3f(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Expected 3 floats, got " + list.size()),
            v -> List.of(v.x(), v.y(), v.z()));
    /**
     * Reads only a list of four floats, unlike the real codec, which also accepts an axis and
     * angle form.
     */
    private static final Codec<Quaternionf> QUATERNIONF = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)).normalize())
                    : DataResult.error(() -> "Expected 4 floats, got " + list.size()),
            q -> List.of(q.x(), q.y(), q.z(), q.w()));
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            VECTOR3F.fieldOf("translation").forGetter(t -> t.translation),
            QUATERNIONF.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR3F.fieldOf("scale").forGetter(t -> t.scale),
            QUATERNIONF.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(instance, Transformation::new));

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1.0F, 1.0F, 1.0F);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }

    public static Transformation identity() {
        return new Transformation(null, null, null, null);
    }

    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
                && t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
    }

    @Override
    public int hashCode() {
        return getMatrix().hashCode();
    }
}
