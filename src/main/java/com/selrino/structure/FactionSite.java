/*
 * Fixed table of the three faction camps. Each constant ties a site id and a faction id to a
 * Faction value, a loot-table path and a filler block. Template and loot-table locations are
 * derived from those strings on demand. FactionSiteStructure looks a site up with byId and reads
 * these accessors to place the camp.
 */
package com.selrino.structure;

import com.selrino.SelriNo;
import com.selrino.mob.tactical.Faction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The three faction camps, each with a faction, a template
 * (<faction>/<site>), a loot table and a filler block.
 */
public enum FactionSite {

    /**
     * The site id is the template's file name and the key byId matches on; the faction id is the
     * template's folder.
     */
    IRON_COMPANY_OUTPOST("iron_company_outpost", "iron_company", Faction.IRON_COMPANY,
            "chests/iron_company_cache", Blocks.DIRT),
    BANDIT_CAMP("bandit_camp", "bandits", Faction.BANDITS,
            "chests/bandit_stash", Blocks.DIRT),
    LEGION_OUTPOST("legion_outpost", "nether_legion", Faction.NETHER_LEGION,
            "chests/legion_armory", Blocks.NETHERRACK);

    private final String siteId;
    private final String factionId;
    private final Faction faction;
    private final String lootTableId;
    private final Block filler;

    FactionSite(String siteId, String factionId, Faction faction, String lootTableId, Block filler) {
        this.siteId = siteId;
        this.factionId = factionId;
        this.faction = faction;
        this.lootTableId = lootTableId;
        this.filler = filler;
    }

    public String siteId() { return siteId; }
    public String factionId() { return factionId; }
    public Faction faction() { return faction; }

    /**
     * Builds factionId/siteId: for IRON_COMPANY_OUTPOST this is iron_company/iron_company_outpost,
     * and SelriNo.id adds the namespace.
     */
    public ResourceLocation templateId() {
        return SelriNo.id(factionId + "/" + siteId);
    }

    /**
     * The stored id has no namespace; SelriNo.id supplies it on each call.
     */
    public ResourceLocation lootTableId() { return SelriNo.id(lootTableId); }

    /**
     * Wraps the namespaced loot id as a key into the loot-table registry; the table itself is
     * looked up only where the key is used.
     */
    public ResourceKey<LootTable> lootTable() {
        return ResourceKey.create(Registries.LOOT_TABLE, lootTableId());
    }

    public Block filler() { return filler; }

    /** Searched for in a nether column instead of on the surface. */
    public boolean nether() { return this == LEGION_OUTPOST; }

    /**
     * Linear scan over values(); an unknown id gives null, so callers must check, as
     * findGenerationPoint does.
     */
    public static FactionSite byId(String id) {
        for (FactionSite site : values()) {
            if (site.siteId.equals(id)) {
                return site;
            }
        }
        return null;
    }
}
