package com.wc.wisecreatehomeautomation.common;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

/** Reads a UDP reply: two header bytes, then the text. */
public class NettyUDPClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

	private final String TAG = NettyUDPClientHandler.class.getSimpleName();

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) throws Exception {
		ByteBuf buf = packet.content();
		if (buf.readableBytes() < 2) {
			return;
		}
		String text = buf.toString(buf.readerIndex() + 2, buf.readableBytes() - 2, CharsetUtil.UTF_8).trim();
		Log.d(TAG, packet.sender() + " -> " + text);
	}
}
