// Stand-in for TACZ's GunDisplayInstance: a gun's client display (model, animation name, shell ejection); none are loaded here.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import javax.annotation.Nullable;

public class GunDisplayInstance {
    private BedrockGunModel gunModel;
    private String thirdPersonAnimation = "default";
    @Nullable
    private ShellEjection shellEjection;

    public BedrockGunModel getGunModel() {
        return gunModel;
    }

    public String getThirdPersonAnimation() {
        return thirdPersonAnimation;
    }

    @Nullable
    public ShellEjection getShellEjection() {
        return shellEjection;
    }
}
