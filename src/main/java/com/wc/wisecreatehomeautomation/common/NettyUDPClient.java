/*
 * Sends UDP datagrams through a Netty NIO datagram channel, and builds the channel and performs
 * every send on one dedicated HandlerThread. The single instance is created lazily through the
 * holder class; it starts that thread and queues an INIT message and then a BIND message. The
 * looper handles messages in queue order, so the bootstrap exists before the bind, and the bind
 * has run before any send queued later. sendUDPMsg packs the bytes and the target into a Bundle
 * and posts a SEND message, optionally delayed, so the caller's thread never touches the channel.
 */
package com.wc.wisecreatehomeautomation.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public class NettyUDPClient implements INettyUdpClient {
    private final String TAG = NettyUDPClient.class.getSimpleName();
    private Bootstrap bootstrap;
    private NettyUDPClientHandler udpClientHandle;
    private Channel udpChannel;
    private NioEventLoopGroup group;
    /**
     * These are the message codes for the work handler. CLOSE drops any pending INIT, BIND and
     * SEND messages before it stops the thread and the event loop group.
     */
    private final int MESSAGE_INIT = 1, MESSAGE_BIND = 2, MESSAGE_SEND = 3, MESSAGE_CLOSE = 4;

    // 单例
    private static class Singleton {
        /**
         * Built when Singleton is first loaded, that is on the first getInstance call; JVM class
         * initialization runs this once even with concurrent callers.
         */
        private static final NettyUDPClient mInstance = new NettyUDPClient();
    }

    public static NettyUDPClient getInstance() {
        return Singleton.mInstance;
    }

    // 构造方法
    private NettyUDPClient() {
        super();
        // init starts the worker thread, so the thread exists from the moment the instance is
        // built.
        init();
    }

    private Handler mWorkHandler;
    private HandlerThread workThread;
    private Handler.Callback mWorkHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT:
                    group = new NioEventLoopGroup();
                    bootstrap = new Bootstrap();
                    bootstrap.group(group);
                    bootstrap.channel(NioDatagramChannel.class);
                    // SO_BROADCAST lets the channel send to broadcast addresses as well as unicast
                    // ones.
                    bootstrap.option(ChannelOption.SO_BROADCAST, true);
                    bootstrap.handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) throws Exception {
                            final ChannelPipeline pipeline = ch.pipeline();
                            // The single handler instance made in init goes into the pipeline of
                            // the channel the bootstrap creates.
                            pipeline.addLast(udpClientHandle);
                        }
                    });
                    break;
                case MESSAGE_BIND:
                    try {
                        // Port 0 asks the OS for any free local port, and sync blocks the worker
                        // thread until binding finishes.
                        udpChannel = bootstrap.bind(0).sync().channel();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_SEND:
                    Bundle b = msg.getData();
                    byte[] data = b.getByteArray("send_msg");
                    // Copies the byte array into a new Netty buffer, which the datagram then
                    // carries to ip:port.
                    ByteBuf buf = Unpooled.copiedBuffer(data);
                    int port = b.getInt("port");
                    String ip = b.getString("ip");
                    InetSocketAddress recipient = new InetSocketAddress(ip, port);
                    udpChannel.writeAndFlush(new DatagramPacket(buf, recipient));
                    break;
                case MESSAGE_CLOSE:
                    mWorkHandler.removeMessages(MESSAGE_INIT);
                    mWorkHandler.removeMessages(MESSAGE_BIND);
                    mWorkHandler.removeMessages(MESSAGE_SEND);
                    workThread.quit();
                    group.shutdownGracefully();
                    break;
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    };

    private void init() {
        workThread = new HandlerThread(NettyUDPClient.class.getName());
        workThread.start();
        mWorkHandler = new Handler(workThread.getLooper(), mWorkHandlerCallback);
        udpClientHandle = new NettyUDPClientHandler();

        mWorkHandler.sendEmptyMessage(MESSAGE_INIT);
        mWorkHandler.sendEmptyMessage(MESSAGE_BIND);
    }

    @Override
    public void sendUDPMsg(byte[] buf, String ip, int port, long delayed) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_SEND;
        Bundle data = new Bundle();
        data.putByteArray("send_msg", buf);
        data.putInt("port", port);
        data.putString("ip", ip);
        msg.setData(data);
        // delayed is in milliseconds. With 0 the message is queued behind earlier ones, so it
        // still runs after BIND.
        mWorkHandler.sendMessageDelayed(msg, delayed);
    }

    @Override
    public byte[] encodeFrame(String json, byte head, byte type) {
        byte[] body = json.getBytes(Charset.forName("UTF-8"));
        // Body bytes are UTF-8, so the frame is body length plus 4. For example, json "{}" gives 2
        // body bytes and a 6-byte frame of head, type, '{', '}', 0x0d, 0x0a, while an empty string
        // gives only head, type, CR, LF.
        byte[] b = new byte[body.length + 4];
        b[0] = head;
        b[1] = type;
        b[b.length - 2] = 0x0d;
        b[b.length - 1] = 0x0a;
        for (int i = 0; i < body.length; i++) {
            b[i + 2] = body[i];
        }
        return b;
    }
}
