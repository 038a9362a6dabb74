// Stand-in for Minecraft's Screenshot: takes a blank image of the render target's size (nothing is drawn here).
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String screenshotName, RenderTarget buffer,
            Consumer<Component> messageConsumer) {
        // A null screenshotName is not replaced by a generated timestamped name here, unlike
        // Minecraft.
        File target = new File(new File(gameDirectory, "screenshots"), screenshotName);
        try (NativeImage image = takeScreenshot(buffer)) {
            target.getParentFile().mkdirs();
            image.writeToFile(target);
            messageConsumer.accept(Component.translatable("screenshot.success", target.getName()));
        } catch (Exception e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }

    public static NativeImage takeScreenshot(RenderTarget framebuffer) {
        return new NativeImage(Math.max(1, framebuffer.width), Math.max(1, framebuffer.height), false);
    }
}
