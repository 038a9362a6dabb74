// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec, direction and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Stand-in only: every payload registered so far, by its type id (NeoForge keeps this in NetworkRegistry). */
    public static final Map<ResourceLocation, Registration<?>> REGISTERED = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Stored with each registration but never compared, unlike NeoForge, which checks the channel
     * version against the other side's during network negotiation.
     */
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return register(type, reader, handler, Direction.TO_CLIENT);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return register(type, reader, handler, Direction.TO_SERVER);
    }

    /** A registrar whose payloads a connection may lack (the channel is optional). */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        if (REGISTERED.containsKey(type.id())) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
        REGISTERED.put(type.id(), new Registration<>(type, codec, handler, direction, version, optional));
        return this;
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    /** Stand-in only: one registered payload. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, Direction direction, String version, boolean optional) {
        /** Runs the handler for the payload as received from (or by) the player; enqueued work runs at once. */
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, Player player) {
            // The handler runs at once on the calling thread, unlike NeoForge, whose play handlers
            // run on the main game thread by default.
            handler.handle((T) payload, new ImmediateContext(player));
        }
    }

    /** Stand-in only: hands a payload to its registered handler, as if it arrived from or for the player. */
    public static boolean deliver(CustomPacketPayload payload, Player player) {
        Registration<?> registration = REGISTERED.get(payload.type().id());
        if (registration == null) {
            return false;
        }
        registration.handle(payload, player);
        return true;
    }

    private record ImmediateContext(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Runs the task at once on the caller's thread, unlike NeoForge, which queues it for
            // the main game thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
