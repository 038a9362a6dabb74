// Stand-in for Minecraft's Connection: the Netty handler of one client connection (it sends nothing here).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    /**
     * Incoming packets are dropped here, while the game's Connection hands each one to its packet
     * listener.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
    }

    public Channel channel() {
        return channel;
    }
}
