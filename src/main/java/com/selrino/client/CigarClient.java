package com.selrino.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.item.IGun;
import com.selrino.boss.CigarSmoking;
import com.selrino.boss.CigarTip;
import com.selrino.boss.CommandoCigarItem;
import com.selrino.boss.CommandoSteve;
import com.selrino.registry.CommandoBoss;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-side cigar smoke: wisps off the tip of a held cigar, periodic exhales for Commando
  * Steve and cigar-holding players ({@link Smoke}), the exhale hook
  * ({@link CommandoCigarItem#ownExhale}) and the first-person drag pose ({@link #DRAG}). */
public final class CigarClient {
	private CigarClient() {}

	// particle cadence (ticks): the tip wisp, the slower wisp in one's own first-person view,
	// and Steve's exhale interval
	static final int WISP_EVERY = 3, OWN_WISP_EVERY = 8, EXHALE_EVERY = 110;
	static final double RANGE = 48;

	// --------------------------------------------------------------------------------------
	// Ambient smoke for Steve and nearby cigar-holding players
	// --------------------------------------------------------------------------------------

	@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
	public static final class Smoke {
		private Smoke() {}

		@SubscribeEvent
		public static void onClientTick(ClientTickEvent.Post event) {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null || mc.player == null || mc.isPaused()) {
				return;
			}
			for (Entity e : mc.level.entitiesForRendering()) {
				// Distance is compared squared, against 48 squared, which is 2304.
				if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()
						|| e.distanceToSqr(mc.player) > RANGE * RANGE) {
					continue;
				}
				if (living instanceof CommandoSteve steve) {
					steve(mc, steve);
				} else if (living instanceof Player p && CigarSmoking.holds(p)) {
					player(mc, p);
				}
			}
		}
	}

	static void steve(Minecraft mc, CommandoSteve steve) {
		int action = steve.action();
		// Rolls and action 8 give off no smoke at all, not even the tip wisp.
		if (CommandoSteve.isRoll(action) || action == 8) {
			return;
		}
		int phase = steve.tickCount + steve.getId() * 7; // de-synced from his neighbours' exhales
		float scale = steve.spec().scale();
		// action 3 lowers the cigar anchor
		double drop = action == 3 ? 0.26 : 0;
		if (phase % WISP_EVERY == 0) {
			Vec3 tip = CigarTip.at(steve, scale, 1, CigarTip.TIP, drop);
			mc.level.addParticle(ParticleTypes.SMOKE, tip.x, tip.y, tip.z, 0, 0.012, 0);
		}
		if (phase % EXHALE_EVERY == 0 && action != 12) {
			exhale(mc, CigarTip.at(steve, scale, 1, CigarTip.MOUTH, drop), steve.getLookAngle(), 4);
		}
	}

	static void player(Minecraft mc, Player p) {
		// No wisps while the player is drawing on the cigar.
		boolean drag = p.isUsingItem() && p.getUseItem().is(CommandoBoss.COMMANDO_CIGAR.get());
		if (drag) {
			return;
		}
		// The same id offset as Steve staggers cigar holders so their puffs don't fire on the same
		// tick.
		int phase = p.tickCount + p.getId() * 7;
		boolean self = ownView(mc, p);
		// the player's own first-person view gets a slower trickle
		if (phase % (self ? OWN_WISP_EVERY : WISP_EVERY) == 0) {
			Vec3 tip = handTip(mc, p);
			mc.level.addParticle(ParticleTypes.SMOKE, tip.x, tip.y, tip.z, 0, 0.012, 0);
		}
		// Players exhale every 140 ticks, with 2 puffs in one's own view and 3 as seen by others.
		if (phase % 140 == 0) {
			Vec3 look = p.getLookAngle();
			exhale(mc, mouth(mc, p), look, self ? 2 : 3);
		}
	}

	/** The local player is being observed from the first-person camera. */
	static boolean ownView(Minecraft mc, Player p) {
		return p == mc.player && mc.options.getCameraType().isFirstPerson();
	}

	/** Where exhaled smoke starts: ahead of and below the camera in first person, just in front of
	  * the face otherwise. */
	static Vec3 mouth(Minecraft mc, Player p) {
		Vec3 look = p.getLookAngle();
		// In first person the origin is pushed 1.1 ahead and 0.4 down, so the smoke starts in
		// front of the view, not at the eye.
		return ownView(mc, p)
				? p.getEyePosition().add(look.scale(1.1)).add(0, -0.4, 0)
				: p.getEyePosition().add(look.scale(0.3)).add(0, -0.12, 0);
	}

	/** Roughly where the cigar tip sits: in the hand actually holding it, on whichever side that
	  * hand sits. */
	static Vec3 handTip(Minecraft mc, Player p) {
		boolean main = p.getMainHandItem().is(CommandoBoss.COMMANDO_CIGAR.get());
		// The cigar is in the main hand if it is there, and otherwise is taken to be in the
		// offhand on the opposite arm.
		HumanoidArm arm = main ? p.getMainArm() : p.getMainArm().getOpposite();
		double left = arm == HumanoidArm.LEFT ? 1 : -1;
		if (ownView(mc, p)) {
			// first person: anchor relative to the camera
			Vec3 eye = p.getEyePosition();
			return CigarTip.world(eye.subtract(0, 1.501, 0), p.getViewYRot(1), p.getViewXRot(1), 1,
					new Vec3(0.55 * left, -0.5, 1.3));
		}
		double yaw = Math.toRadians(p.yBodyRot);
		// Yaw 0 gives forward (0, 0, 1) and side (1, 0, 0). side is perpendicular to fwd.
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		ItemStack other = main ? p.getOffhandItem() : p.getMainHandItem();
		// a gun in the other hand raises the arms
		if (other.getItem() instanceof IGun) {
			// With a gun in the other hand the tip sits higher (1.15 against 0.85) and closer to
			// the body's centre line (0.18 against 0.36).
			return p.position().add(0, p.isCrouching() ? 0.9 : 1.15, 0).add(fwd.scale(0.45)).add(side.scale(0.18 * left));
		}
		return p.position().add(0, p.isCrouching() ? 0.65 : 0.85, 0).add(fwd.scale(0.5)).add(side.scale(0.36 * left));
	}

	static void exhale(Minecraft mc, Vec3 mouth, Vec3 look, int puffs) {
		for (int i = 0; i < puffs; i++) {
			// Each puff is a little faster: with 4 puffs the look scales are 0.015, 0.021, 0.027
			// and 0.033, so the puffs spread out along the look line.
			double s = 0.015 + i * 0.006;
			mc.level.addParticle(ParticleTypes.WHITE_SMOKE, mouth.x, mouth.y, mouth.z,
					look.x * s, 0.01 + look.y * s, look.z * s);
		}
	}

	// --------------------------------------------------------------------------------------
	// The client item extension + the exhale hook
	// --------------------------------------------------------------------------------------

	@EventBusSubscriber(modid = "selrino", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Setup {
		private Setup() {}

		@SubscribeEvent
		public static void registerExtensions(RegisterClientExtensionsEvent event) {
			event.registerItem(DRAG, CommandoBoss.COMMANDO_CIGAR.get());
			// The hook is set when client extensions are registered. A strength of 0.5 gives 5
			// puffs in one's own view and 8 otherwise.
			CommandoCigarItem.ownExhale = (entity, strength) -> {
				Minecraft mc = Minecraft.getInstance();
				if (mc.level == null || !(entity instanceof Player p)) {
					return;
				}
				exhale(mc, mouth(mc, p), p.getLookAngle(),
						ownView(mc, p) ? 3 + Math.round(3 * strength) : 4 + Math.round(8.0F * strength));
			};
		}
	}

	/** First-person pose while drawing on the cigar: the hand eases from its rest position toward
	  * the mouth over the first ticks of use, turning inward as it rises. */
	static final IClientItemExtensions DRAG =
			new IClientItemExtensions() {
				@Override
				public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
						HumanoidArm arm, ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
					InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
					if (player.isUsingItem() && player.getUsedItemHand() == hand) {
						// Counts up as remaining ticks fall, with partialTick making the motion
						// smooth between ticks. For example, 26 remaining at partialTick 0 gives
						// drawn 3.
						float drawn = 30.0F - (player.getUseItemRemainingTicks() - partialTick + 1.0F);
						// The hand reaches the mouth pose after 8 ticks and holds there.
						float k = Mth.clamp(drawn / 8.0F, 0.0F, 1.0F);
						// smoothstep easing
						k = k * k * (3.0F - 2.0F * k);
						// side mirrors both the x offset and the turn for the left arm.
						int side = arm == HumanoidArm.RIGHT ? 1 : -1;
						pose.translate(side * Mth.lerp(k, 0.56F, 0.12F), Mth.lerp(k, -0.52F, -0.36F),
								Mth.lerp(k, -0.72F, -0.5F));
						pose.mulPose(Axis.YP.rotationDegrees(side * 30.0F * k));
						// Returning true replaces the default hand transform, while false keeps
						// it.
						return true;
					}
					return false;
				}
			};
}
