// Stand-in: the translation, rotations and scale of a display entity.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, AxisAngle4f getLeftRotation, Vector3f getScale,
                             AxisAngle4f getRightRotation) {
}
