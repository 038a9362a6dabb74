/*
 * Records where each first-person gun's casing port sits and which way casings leave it, then
 * reports these to the server. capture runs during the in-hand pass and expresses the port in
 * camera space. It rescales x and y by the hand-to-world projection ratio, using the worldF that
 * onRenderLevel last stored. Accepted samples are averaged in SMOOTH under keys like "gunId|aim"
 * or "gunId|hip". Every tenth client tick, averages that moved and are in view are sent, with SENT
 * keeping what went out. freeze copies an average into FROZEN, which tableJson serialises.
 */
package com.selrino.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.ShellEjection;
import com.selrino.casing.CasingPorts;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client seam for the casing-port study: captures each first-person gun's port position and
 * ejection direction, smooths it per gun and stance, and reports it to the server. */
@EventBusSubscriber(modid = "selrino", value = Dist.CLIENT)
public final class CasingPortCapture {
	private CasingPortCapture() {}

	/**
	 * m11 of the world projection; stays 0 until the first AFTER_SKY stage, and readers fall back
	 * when it is 0.
	 */
	private static float worldF;
	/**
	 * Six floats per key: port x, y, z, then unit ejection direction x, y, z, with both z values
	 * negated from camera space.
	 */
	private static final Map<String, float[]> SMOOTH = new HashMap<>();
	private static final Map<String, float[]> SENT = new HashMap<>();
	private static final Map<String, ResourceLocation> GUNS = new HashMap<>();
	private static int tick;
	/**
	 * Set on every capture that passes the first checks, including samples later rejected for
	 * averaging.
	 */
	private static float[] lastShot;
	private static long lastShotAt;

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			worldF = event.getProjectionMatrix().m11();
		}
	}

	public static void capture(ItemStack gun, PoseStack.Pose pose) {
		IGun iGun = IGun.getIGunOrNull(gun);
		Minecraft mc = Minecraft.getInstance();
		if (iGun == null || mc.player == null || !FirstPersonCasings.inHandPass) {
			return;
		}
		ResourceLocation id = iGun.getGunId(gun);
		Quaternionf back = mc.gameRenderer.getMainCamera().rotation().conjugate(new Quaternionf());
		Vector3f at = back.transform(pose.pose().transformPosition(new Vector3f()));
		float handF = RenderSystem.getProjectionMatrix().m11();
		// With handF 1.2 and worldF 1.0, s is 1.2, so x and y are scaled by 1.2 while z is left
		// alone; if either value is 0, s is 1.
		float s = (worldF > 0 && handF > 0) ? handF / worldF : 1f;
		// Velocity comes first from CasingPorts.realVelocity, then from the gun display's shell
		// ejection, and finally from the fixed (5, 2, 1).
		Vector3f v = CasingPorts.realVelocity(id)
				.orElseGet(() -> TimelessAPI.getGunDisplay(gun)
						.map(GunDisplayInstance::getShellEjection)
						.map(ShellEjection::getInitialVelocity)
						.map(Vector3f::new)
						.orElseGet(() -> new Vector3f(5, 2, 1)));
		Vector3f dir = back.transform(pose.pose().transformDirection(new Vector3f(-v.x, -v.y, v.z)));
		// A zero-length direction cannot be normalised without producing NaN, so such samples are
		// dropped.
		if (dir.lengthSquared() < 1e-9) {
			return;
		}
		dir.normalize();
		float aimProgress = IClientPlayerGunOperator.fromLocalPlayer(mc.player).getClientAimingProgress(1f);
		// A progress of exactly 0.5 counts as hip.
		boolean aim = aimProgress > 0.5f;
		float[] now = {at.x * s, at.y * s, -at.z, dir.x, dir.y, -dir.z};
		String key = id + (aim ? "|aim" : "|hip");
		lastShot = now;
		lastShotAt = Util.getMillis();
		IGunOperator g = IGunOperator.fromLivingEntity(mc.player);
		if (!CasingPorts.restingPose(mc.player.isSprinting(), g.getSynSprintTime(),
				g.getSynDrawCoolDown(), g.getSynIsBolting(), g.getSynReloadState().getStateType().isReloading(),
				g.getSynMeleeCoolDown(), aimProgress)
				|| !CasingPorts.plausible(id, aim, at.x, at.y, -at.z)) {
			return;
		}
		float[] avg = SMOOTH.get(key);
		if (avg == null) {
			// Stores a copy because now is also held by lastShot, and later in-place averaging
			// would otherwise alter it.
			SMOOTH.put(key, now.clone());
		} else {
			// Example: a stored 0.10 and a new sample of 0.30 give 0.085 + 0.045 = 0.13.
			for (int i = 0; i < 6; i++) {
				// exponential moving average, weighted toward history
				avg[i] = avg[i] * 0.85f + now[i] * 0.15f;
			}
		}
		GUNS.put(key, id);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// The tick counter advances only while a player and connection exist, since ++tick sits
		// after the short-circuiting checks.
		if (mc.player == null || mc.getConnection() == null || (++tick % 10) != 0) {
			return;
		}
		// Only report on connections that have the report channel.
		if (!mc.getConnection().hasChannel(CasingPorts.Report.TYPE)) {
			return;
		}
		for (var e : SMOOTH.entrySet()) {
			float[] cur = e.getValue();
			float[] sent = SENT.get(e.getKey());
			// Skips the report unless some component has moved by 0.02 or more since it was last
			// sent.
			if (sent != null && maxDiff(cur, sent) < 0.02f) {
				continue;
			}
			CasingPorts.Port port = inView(cur);
			// SENT is not updated here, so the port is tried again on the next reporting tick.
			if (!port.valid()) {
				continue; // out of current view: never send the server a port we can't see
			}
			PacketDistributor.sendToServer(new CasingPorts.Report(
					GUNS.get(e.getKey()), e.getKey().endsWith("|aim"), port));
			// Stores a copy because the average in SMOOTH keeps changing in place.
			SENT.put(e.getKey(), cur.clone());
		}
	}

	/** Checks the smoothed port against the current view; the returned port is invalid when it
	 * is not visible, and such ports are never reported. */
	private static CasingPorts.Port inView(float[] v) {
		Minecraft mc = Minecraft.getInstance();
		// Math.max keeps the division defined when the window height is 0.
		float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
		return CasingPorts.visible(
				new CasingPorts.Port(v[0], v[1], v[2], v[3], v[4], v[5]),
				worldF > 0 ? worldF : CasingPorts.FOV70,
				aspect);
	}

	private static float maxDiff(float[] a, float[] b) {
		float m = 0f;
		for (int i = 0; i < a.length; i++) {
			m = Math.max(m, Math.abs(a[i] - b[i]));
		}
		return m;
	}

	public static float[] lastShot() {
		// Returns a copy only within 500 ms of the last capture; otherwise it returns null.
		return lastShot != null && Util.getMillis() - lastShotAt < 500
				? lastShot.clone()
				: null;
	}

	public static float worldF() {
		return worldF;
	}

	/** Current smoothed port for a gun's stance, or null. */
	public static float[] smoothed(ResourceLocation gun, boolean aim) {
		float[] v = SMOOTH.get(gun + (aim ? "|aim" : "|hip"));
		return v == null ? null : v.clone();
	}

	private static final Map<String, float[]> FROZEN = new HashMap<>();

	/** Pin the current smoothed port for a gun's stance. */
	public static boolean freeze(ResourceLocation gun, boolean aim) {
		String key = gun + (aim ? "|aim" : "|hip");
		float[] v = SMOOTH.get(key);
		if (v == null) {
			return false;
		}
		// A copy keeps the frozen value fixed while smoothing continues; freezing the same key
		// again overwrites it.
		FROZEN.put(key, v.clone());
		return true;
	}

	/** Everything frozen, as a JSON table grouped by gun and stance. */
	public static String tableJson() {
		// group by gun at serialization only; capture stays untouched
		Map<String, Map<String, float[]>> byGun = new TreeMap<>();
		for (var e : FROZEN.entrySet()) {
			String[] k = e.getKey().split("\\|");
			// The TreeMaps sort the output by gun id and then by stance, so "aim" comes before
			// "hip".
			byGun.computeIfAbsent(k[0], g -> new TreeMap<>()).put(k[1], e.getValue());
		}
		StringBuilder sb = new StringBuilder("{\n");
		int i = 0;
		for (var g : byGun.entrySet()) {
			sb.append("  \"").append(g.getKey()).append("\": {");
			int j = 0;
			for (var m : g.getValue().entrySet()) {
				float[] f = m.getValue();
				// Locale.ROOT keeps '.' as the decimal separator whatever the system locale is.
				sb.append(j++ > 0 ? ", " : "").append('"').append(m.getKey()).append("\": [")
					.append(String.format(Locale.ROOT, "%.3f, %.3f, %.3f, %.3f, %.3f, %.3f",
						f[0], f[1], f[2], f[3], f[4], f[5]))
					.append(']');
			}
			// Every gun block except the last is followed by a comma, which keeps the JSON object
			// valid.
			sb.append(i++ < byGun.size() - 1 ? "},\n" : "}\n");
		}
		return sb.append("}\n").toString();
	}
}
