// Stand-in for Minecraft's Particle: position, velocity, age and lifetime; ticking moves it (no collisions here) and ages it out.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        // The speeds are stored as given; the game's constructor adds random jitter to them and
        // lifts yd by 0.1.
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
        } else {
            yd -= 0.04 * gravity;
            move(xd, yd, zd);
            xd *= friction;
            yd *= friction;
            zd *= friction;
            if (onGround) {
                xd *= 0.7F;
                zd *= 0.7F;
            }
        }
    }

    public abstract void render(VertexConsumer buffer, Camera renderInfo, float partialTicks);

    public abstract ParticleRenderType getRenderType();

    public void remove() {
        removed = true;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void move(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public boolean isAlive() {
        return !removed;
    }
}
