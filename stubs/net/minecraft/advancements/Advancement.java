// Stand-in for Minecraft's Advancement: here its parent and the criteria it needs (display, rewards and triggers are left out).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;

public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {
    /**
     * Criterion bodies are read as nothing here, so triggers and conditions are ignored; unlike
     * Minecraft, requirements naming unknown or missing criteria are not rejected.
     */
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            Codec.unboundedMap(Codec.STRING, Codec.unit(Unit.INSTANCE)).fieldOf("criteria")
                    .forGetter(advancement -> advancement.requirements.names().stream()
                            .collect(Collectors.toMap(Function.identity(), name -> Unit.INSTANCE))),
            Codec.STRING.listOf().listOf().optionalFieldOf("requirements")
                    .forGetter(advancement -> Optional.of(advancement.requirements.requirements()))
    ).apply(instance, Advancement::create));

    private static Advancement create(Optional<ResourceLocation> parent, Map<String, Unit> criteria,
                                      Optional<List<List<String>>> requirements) {
        return new Advancement(parent, requirements.map(AdvancementRequirements::new)
                .orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())));
    }
}
