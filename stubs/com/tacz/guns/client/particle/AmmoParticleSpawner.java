// Stand-in for TACZ's AmmoParticleSpawner: a flying bullet's trail particles (none here).
package com.tacz.guns.client.particle;

import com.tacz.guns.entity.EntityKineticBullet;

public class AmmoParticleSpawner {
    public static void addParticle(EntityKineticBullet bullet) {
    }
}
