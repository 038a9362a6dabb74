/*
 * Turns JSON bone tables on the classpath into vanilla layer definitions, and answers
 * bone-ancestry queries from the same data. json() reads and caches each table by name. load() and
 * chain() both go through json(), so a table is parsed at most once however often either is
 * called. exists() probes the resource without touching the cache. parse() builds bones in file
 * order, attaching each one to a parent built earlier.
 */
package com.selrino.client.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrino.SelriNo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Loads the bone tables in {@code assets/selrino/entity_models/} as
 * vanilla {@link LayerDefinition}s, built from
 * {@code PartPose.offsetAndRotation} bones and {@code CubeListBuilder} boxes.
 */
public final class BlockyModelLoader {
  /**
   * Mutated only inside the synchronized json(), so concurrent first reads of one name do not race
   * on the map.
   */
  private static final Map<String, JsonObject> CACHE = new HashMap<>();

  /**
   * The name doubles as the id under the mod namespace, with the usual "main" layer.
   */
  public static ModelLayerLocation layer(String name) {
    return new ModelLayerLocation(SelriNo.id(name), "main");
  }

  /** The parsed bone table, cached after the first read. */
  static synchronized JsonObject json(String name) {
    // If the loader throws, computeIfAbsent stores nothing and the exception propagates, so a
    // later call tries the read again.
    return CACHE.computeIfAbsent(name, n -> {
      String path = "/assets/selrino/entity_models/" + n + ".json";
      try (InputStream in = BlockyModelLoader.class.getResourceAsStream(path)) {
        // getResourceAsStream returns null for an absent resource instead of throwing, hence the
        // explicit check.
        if (in == null) throw new IllegalStateException("Missing entity model " + path);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read entity model " + path, e);
      }
    });
  }

  /**
   * Reads element i of a JSON array as a float; used for the origin, size, pivot and rotation
   * triples.
   */
  private static float f(JsonArray a, int i) {
    return a.get(i).getAsFloat();
  }

  /** Probes for a model without throwing, unlike {@link #json}. */
  public static boolean exists(String name) {
    return BlockyModelLoader.class.getResource("/assets/selrino/entity_models/" + name + ".json") != null;
  }

  public static LayerDefinition load(String name) {
    return parse(json(name), name);
  }

  /**
   * Expects texture_size as [width, height] and a bones array. Each bone needs a name, a parent
   * (JSON null for a root bone), cubes, and three-element pivot and rotation arrays. Each cube
   * needs uv, origin, size, mirror and inflate.
   */
  public static LayerDefinition parse(JsonObject root, String name) {
    JsonArray size = root.getAsJsonArray("texture_size");
    MeshDefinition mesh = new MeshDefinition();
    Map<String, PartDefinition> parts = new HashMap<>();
    for (JsonElement e : root.getAsJsonArray("bones")) {
      JsonObject bone = e.getAsJsonObject();
      String boneName = bone.get("name").getAsString();
      String parentName = bone.get("parent").isJsonNull() ? null : bone.get("parent").getAsString();
      // A bone can attach only to a parent built earlier in the array. For example, listing arm
      // (parent body) before body fails here.
      PartDefinition parent = parentName == null ? mesh.getRoot() : parts.get(parentName);
      if (parent == null) throw new IllegalStateException(name + ": parent " + parentName + " before child " + boneName);

      CubeListBuilder cubes = CubeListBuilder.create();
      for (JsonElement ce : bone.getAsJsonArray("cubes")) {
        JsonObject c = ce.getAsJsonObject();
        JsonArray uv = c.getAsJsonArray("uv");
        JsonArray o = c.getAsJsonArray("origin");
        JsonArray s = c.getAsJsonArray("size");
        // Each cube sets its own texture offset and mirror flag before adding its box, so one
        // cube's settings don't carry into the next.
        cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
            .mirror(c.get("mirror").getAsBoolean())
            .addBox(f(o, 0), f(o, 1), f(o, 2), f(s, 0), f(s, 1), f(s, 2),
                new CubeDeformation(c.get("inflate").getAsFloat()));
      }
      JsonArray p = bone.getAsJsonArray("pivot");
      JsonArray r = bone.getAsJsonArray("rotation");
      // Rotation values pass straight to PartPose, which takes radians. A repeated bone name
      // replaces the earlier child and its map entry.
      parts.put(boneName, parent.addOrReplaceChild(boneName, cubes,
          PartPose.offsetAndRotation(f(p, 0), f(p, 1), f(p, 2), f(r, 0), f(r, 1), f(r, 2))));
    }
    // Texture dimensions are taken as declared in the file.
    return LayerDefinition.create(mesh, size.get(0).getAsInt(), size.get(1).getAsInt());
  }

  /**
   * The ancestors of {@code bone}, root first, read from the same JSON the
   * model bakes from. Empty when the bone is not in the model.
   */
  public static List<String> chain(String name, String bone) {
    Map<String, String> parents = new LinkedHashMap<>();
    for (JsonElement e : json(name).getAsJsonArray("bones")) {
      JsonObject b = e.getAsJsonObject();
      parents.put(b.get("name").getAsString(),
          b.get("parent").isJsonNull() ? null : b.get("parent").getAsString());
    }
    // Checked first because otherwise an unknown bone would yield a one-element list holding just
    // itself.
    if (!parents.containsKey(bone)) return List.of();
    List<String> path = new ArrayList<>();
    // Walks up the parent links, prepending each name. With root (no parent), body (parent root)
    // and arm (parent body), asking for arm gives [root, body, arm]. The walk stops when root's
    // parent comes back null.
    for (String cur = bone; cur != null; cur = parents.get(cur)) path.add(0, cur);
    return path;
  }

  private BlockyModelLoader() {
  }
}
