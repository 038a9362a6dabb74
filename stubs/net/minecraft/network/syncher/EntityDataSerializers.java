// Stand-in for Minecraft's EntityDataSerializers: the serializers the mod's synched data uses.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public class EntityDataSerializers {
    /**
     * These are empty markers, while the game's serializers carry a stream codec and copy values.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {
    }
}
