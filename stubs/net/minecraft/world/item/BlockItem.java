// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        // NeoForge fills BY_BLOCK when the item is registered; the stand-in does it here.
        registerBlocks(Item.BY_BLOCK, this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Unlike the game, a failed placement never falls back to eating an edible block item.
        return place(new BlockPlaceContext(context));
    }

    /** Places the block as the game does: state for placement, set, block entity components, setPlacedBy, one item used. */
    public InteractionResult place(BlockPlaceContext context) {
        // The game first fails when the block's feature flags are not enabled in the level; this
        // stub skips that check.
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext placeContext = updatePlacementContext(context);
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(placeContext);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        if (!placeBlock(placeContext, state)) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = placeContext.getClickedPos();
        Level level = placeContext.getLevel();
        Player player = placeContext.getPlayer();
        ItemStack stack = placeContext.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.applyComponentsFromItemStack(stack);
                blockEntity.setChanged();
            }
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        // Unlike the game, no block-state properties are read from the stack, no placement sound
        // or block-place game event occurs, and no placed-block advancement trigger fires.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = getBlock().getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        // The game also requires the spot to be unobstructed by entities; this stub checks only
        // canSurvive.
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    @Override
    public String getDescriptionId() {
        return getBlock().getDescriptionId();
    }

    public Block getBlock() {
        return block;
    }

    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        blockToItemMap.put(getBlock(), item);
    }
}
