/*
 * Keeps one process-wide TCP connection to a server, plus a UDP multicast discovery sender, with
 * all socket work run in order on a private HandlerThread. Callers queue INIT (from the
 * constructor), CONNECT, SEND, UDP and CLOSE messages, and the callback builds the Netty
 * bootstrap, opens the channel, writes frames and waits for a multicast reply. The channel field
 * is written by the work thread, by Netty listener callbacks and by reConnected on the timer
 * thread. connect installs the listener that NettyClientHandler calls three seconds after a
 * channel goes inactive, which is how automatic reconnects reach reConnected.
 */
package com.wc.wisecreatehomeautomation.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.HashedWheelTimer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.TimeUnit;

/**
 * 和服务端保持长连接，用来上传和下载数据
 */

public class NettyClient implements INettyClient {

    private final String TAG = NettyClient.class.getSimpleName();

    /**
     * Set by connect and read both by the CONNECT message and by reConnected; no connect attempt
     * has an address before connect stores them.
     */
    private String host;
    private int port;
    /**
     * Created by the INIT message on the work thread; the group is shut down by CLOSE.
     */
    private NioEventLoopGroup group;
    private Bootstrap bootstrap;
    /**
     * The current or most recent channel, which may already be closed; a non-null inactive channel
     * is what reConnected and sendReconnectMessage take as the sign that a reconnect is due.
     */
    private Channel channel;
    /**
     * A single handler instance added to every pipeline, so its listeners and reconnect flag carry
     * over from one channel to the next.
     */
    private NettyClientHandler nettyClientHandler;
    /**
     * Shared with the handler for its 3-second reconnect timeouts and stopped by CLOSE.
     */
    private HashedWheelTimer timer;
    // Whether the discovery now on the work thread is already the one resend of an unanswered one.
    private boolean udpRetried = false;
    /**
     * Cleared by CLOSE, so the next getInstance builds a fresh client with a new work thread.
     */
    private static NettyClient mInstance;
    //用于处理消息的线程
    private HandlerThread workThread = null;
    //用于处理消息的handler
    private Handler mWorkHandler = null;
    //消息数据的key值
    private final String ACTION_SEND_TYPE = "action_send_type";
    private final String ACTION_SEND_MSG = "action_send_msg";
    private final String ACTION_SEND_UDP = "action_send_udp";
    //初始化netty client
    private final int MESSAGE_INIT = 1;
    //连接服务端
    private final int MESSAGE_CONNECT = 2;
    //发送消息
    private final int MESSAGE_SEND = 3;
    //释放资源
    private final int MESSAGE_CLOSE = 4;
    //udp发送数据
    private final int MESSAGE_UDP = 5;

    /**
     * Synchronized so that concurrent first calls cannot start two work threads.
     */
    public static synchronized NettyClient getInstance() {
        if (mInstance == null) {
            mInstance = new NettyClient();
        }
        return mInstance;
    }

    private NettyClient() {
        init();
    }

    /**
     * The thread must be started before getLooper returns a looper, and the handler must exist
     * before INIT runs because INIT puts it into every pipeline. INIT is queued here, so it always
     * comes before any CONNECT that a caller queues later.
     */
    private void init() {
        workThread = new HandlerThread(NettyClient.class.getName());
        workThread.start();

        mWorkHandler = new Handler(workThread.getLooper(), mWorkHandlerCallback);

        timer = new HashedWheelTimer();

        nettyClientHandler = new NettyClientHandler(timer);

        mWorkHandler.sendEmptyMessage(MESSAGE_INIT);
    }

    /**
     * Each call replaces the stored address and the status listener. The listener sends the
     * handler's timed callbacks to reConnected.
     */
    public void connect(String host, int port) {
        this.host = host;
        this.port = port;

        mWorkHandler.sendEmptyMessage(MESSAGE_CONNECT);

        nettyClientHandler.setConnectStatusListener(new OnConnectStatusListener() {
            @Override
            public synchronized void onConnected() {
                reConnected();
            }
        });
    }

    /**
     * Runs on the timer's worker thread rather than the work thread, and connects directly through
     * the bootstrap instead of queuing CONNECT.
     */
    public void reConnected() {
        //如果程序切入后台，不管
        if (MyApplication.isAppBackground()){
            return;
        }
        //channel为空，或者当前channel不是关闭状态，就return
        if (channel == null || channel.isActive()) {
            return;
        }

        // Pending init, connect and send messages are dropped so that they do not run against the
        // channel that is being replaced.
        mWorkHandler.removeMessages(MESSAGE_INIT);
        mWorkHandler.removeMessages(MESSAGE_CONNECT);
        mWorkHandler.removeMessages(MESSAGE_SEND);

        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getApplication().getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network no attempt is made, and no new timeout is scheduled here, so the
        // next try needs another trigger such as sendReconnectMessage.
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return;
        }

        ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(host, port));
        // Stored at once from the pending future, so checks made before it completes see the new
        // channel and not the closed one.
        channel = channelFuture.channel();
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture channelFuture) throws Exception {
                if (channelFuture.isSuccess()) {
                    Log.d(TAG, "重连成功");
                    channel = channelFuture.sync().channel();
                } else {
                    Log.d(TAG, "重连失败,正在尝试重连");
                    // Firing channelInactive makes the handler close the failed channel and, while
                    // its reconnect flag is set, schedule another reConnected in 3 seconds, which
                    // forms the retry loop.
                    channelFuture.channel().pipeline().fireChannelInactive();
                }
            }

        });
    }

    @Override
    public void addDataReceiveListener(String flag, OnDataReceiveListener listener) {
        if (nettyClientHandler != null) {
            nettyClientHandler.addDataReceiveListener(flag, listener);
        }
    }

    /**
     * Empty or null flags are ignored.
     */
    public void removeDataReceiveListener(String flag) {
        if (TextUtils.isEmpty(flag)) {
            return;
        }
        if (nettyClientHandler != null) {
            nettyClientHandler.removeDataReceiveListener(flag);
        }
    }

    public void connectListener(OnConnectSuccessListener listener) {
        if (nettyClientHandler != null) {
            nettyClientHandler.setConnectSuccessListener(listener);
        }
    }

    public void connectState(OnChannlActiveListener listener) {
        if (nettyClientHandler != null) {
            nettyClientHandler.setChannelActiveListener(listener);
        }
    }

    /**
     * Only one UDP reply listener is kept; a later receiveData call replaces it.
     */
    private ReceiveUDPListeren listener;

    public void receiveData(ReceiveUDPListeren listener) {
        this.listener = listener;
    }

    /**
     * Only acts on a channel that exists but is inactive. The CONNECT runs after 1.5 seconds and
     * closes and replaces that channel.
     */
    public void sendReconnectMessage() {
        if (channel != null && !channel.isActive()) {
            mWorkHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, 1500);
        }
    }

    /**
     * The text is sent as UTF-8 bytes, and null or empty text is dropped. The delay is in
     * milliseconds. In the SEND case mt 0 writes once and then closes the channel with
     * auto-reconnect off; any other mt is a plain write.
     */
    public void sendMessage(int mt, String msg, long delay) {
        if (!TextUtils.isEmpty(msg)) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = MESSAGE_SEND;
            bundle.putByteArray(ACTION_SEND_MSG, msg.getBytes(CharsetUtil.UTF_8));
            bundle.putInt(ACTION_SEND_TYPE, mt);
            message.setData(bundle);
            mWorkHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Same path for ready-made frames, such as those from encodeFrame. An empty array is dropped,
     * and a null one throws here, on the caller's thread.
     */
    public void sendMessage(int mt, byte[] bin, long delay) {
        if (bin.length != 0) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = MESSAGE_SEND;
            bundle.putByteArray(ACTION_SEND_MSG, bin);
            bundle.putInt(ACTION_SEND_TYPE, mt);
            message.setData(bundle);
            mWorkHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Queued with no delay; the target host and port travel in the bundle with the bytes.
     */
    public void sendMulticast(byte[] data, String host, int port){
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        message.what = MESSAGE_UDP;
        bundle.putByteArray(ACTION_SEND_UDP, data);
        bundle.putString("host", host);
        bundle.putInt("port", port);
        message.setData(bundle);
        mWorkHandler.sendMessage(message);
    }

    /**
     * Every message is handled on the work thread, so INIT, connects, sends and UDP exchanges
     * never overlap; a long UDP wait delays every message behind it.
     */
    private Handler.Callback mWorkHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT:

                    group = new NioEventLoopGroup();
                    bootstrap = new Bootstrap();
                    bootstrap.group(group);

                    bootstrap.channel(NioSocketChannel.class);

                    synchronized (bootstrap) {
                        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel socketChannel) throws Exception {
                                ChannelPipeline pipeline = socketChannel.pipeline();
                                // StringEncoder converts only String messages, so the ByteBufs
                                // that SEND writes pass through it unchanged.
                                pipeline.addLast("encode", new StringEncoder(CharsetUtil.UTF_8));
                                ByteBuf delimiter = Unpooled.copiedBuffer("\r\n".getBytes());
                                // Inbound data is split on \r\n with the terminator stripped; a
                                // frame longer than 1024 * 512 = 524288 bytes without a terminator
                                // is rejected.
                                pipeline.addLast(new DelimiterBasedFrameDecoder(1024 * 512, delimiter));
                                // Reader and writer idle fire after 10 seconds and all-idle after
                                // 20. The handler answers writer idle with a heartbeat and closes
                                // the channel on the sixth reader-idle event.
                                pipeline.addLast(new IdleStateHandler(10, 10, 20, TimeUnit.SECONDS));
                                // The same handler instance goes into every new pipeline, which
                                // Netty allows because the handler is marked Sharable.
                                pipeline.addLast(nettyClientHandler);
                            }
                        });
                    }
                    break;
                case MESSAGE_CONNECT:
                    if (channel != null) {
                        channel.close();
                    }
                    ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
                    // Set here, so a send that channelActive queues (the login) finds this channel
                    // rather than the closed one; the listener below may run only after it.
                    channel = future.channel();
                    future.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) throws Exception {
                            if (channelFuture.isSuccess()) {
                                Log.d(TAG, "连接成功");
                                channel = channelFuture.sync().channel();
                            } else {
                                Log.d(TAG, "连接失败,正在尝试重连");
                                // The reconnect flag is set again first, since a type 0 send may
                                // have cleared it; firing channelInactive then schedules a retry
                                // through reConnected in 3 seconds.
                                nettyClientHandler.startTimerTask();
                                channelFuture.channel().pipeline().fireChannelInactive();
                            }
                        }
                    });
                    break;
                case MESSAGE_SEND:
                    // The bytes are copied into a new buffer, and Netty releases it once the write
                    // is done.
                    ByteBuf heapBuffer = Unpooled.copiedBuffer(msg.getData().getByteArray(ACTION_SEND_MSG));
                    final int mt = msg.getData().getInt(ACTION_SEND_TYPE);
                    try {
                        // The throw is caught below, so a send on a missing or closed channel is
                        // logged and dropped, not queued again.
                        if (channel == null || !channel.isActive()) {
                            throw new Exception("channel is null | closed");
                        }
                        if (mt == 0) {
                            // Type 0 turns auto-reconnect off before the write, so the close after
                            // it does not start a new connection.
                            nettyClientHandler.stopTimerTask();
                            ChannelFuture cf = channel.writeAndFlush(heapBuffer);
                            cf.addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                                    if (channelFuture.isDone()) {
                                        channelFuture.channel().close();
                                    }
                                }
                            });
                        } else {
                            // sync blocks the work thread until the write ends, so later queued
                            // messages wait behind it, and a failed write throws into the catch.
                            channel.writeAndFlush(heapBuffer).sync();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "send failed " + e.getMessage());
                        e.printStackTrace();
                    }

                    break;
                case MESSAGE_CLOSE:
                    // The reconnect flag is cleared and the timer stopped before anything is torn
                    // down, so no timed reconnect runs during shutdown. quit lets this message
                    // finish, and any message queued afterwards is never handled.
                    nettyClientHandler.stopTimerTask();
                    timer.stop();
                    mWorkHandler.removeMessages(MESSAGE_INIT);
                    mWorkHandler.removeMessages(MESSAGE_CONNECT);
                    mWorkHandler.removeMessages(MESSAGE_SEND);
                    workThread.quit();
                    mInstance = null;
                    nettyClientHandler = null;
                    group.shutdownGracefully();
                    break;
                case MESSAGE_UDP:
                    Bundle bundle = msg.getData();
                    final byte[] data = bundle.getByteArray(ACTION_SEND_UDP);
                    final String host = bundle.getString("host");
                    final int port = bundle.getInt("port");
                    try (MulticastSocket ms = new MulticastSocket()) {
                        // A TTL of 32 lets the datagram pass through up to 32 routers.
                        ms.setTimeToLive(32);
                        InetAddress address = InetAddress.getByName(host);
                        DatagramPacket dp = new DatagramPacket(data, data.length, address, port);
                        ms.send(dp);
                        // Only the first reply is read, and bytes past 1024 are cut off.
                        byte[] buf = new byte[1024];
                        DatagramPacket dataPack = new DatagramPacket(buf, buf.length);
                        // The 5-second timeout covers only the wait for a reply, not the send.
                        ms.setSoTimeout(5000);
                        ms.receive(dataPack);
                        // The first two reply bytes are skipped: a 10-byte reply yields the text
                        // of bytes 2 to 9, and a reply of under two bytes yields "".
                        String receive = new String(buf, 2, Math.max(dataPack.getLength() - 2, 0));
                        Log.d(TAG, receive);
                        ms.close();
                        // A successful reply resets the flag, so the next failed discovery may
                        // again be resent once.
                        udpRetried = false;
                        if (NettyClient.this.listener != null){
                            listener.onReceiveData(receive);
                        }
                    } catch (IOException e) {
                        // No answer within 5 seconds or an unknown host: the discovery is sent
                        // once more; after that the next network change or home load sends a new one.
                        e.printStackTrace();
                        if (udpRetried) {
                            udpRetried = false;
                        } else {
                            udpRetried = true;
                            // The resend is queued at once behind any messages already waiting.
                            sendMulticast(data, host, port);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * 把Json格式转数组
     */
    public byte[] encodeFrame(String json, byte head, byte type) {
        // The frame is head, type, the json bytes, then "\r\n". For example, "{}" gives 6 bytes
        // and an empty string gives 4. getBytes uses the platform charset, which is UTF-8 on
        // Android.
        byte[] body = json.getBytes();
        byte[] data = new byte[body.length + 4];
        data[0] = head;
        data[1] = type;
        // The terminator matches the \r\n delimiter of the inbound frame decoder.
        data[data.length - 2] = '\r';
        data[data.length - 1] = '\n';
        for (int i = 0; i < body.length; i++) {
            data[i + 2] = body[i];
        }
        return data;
    }


    public void closeNetty() {
        // Once CLOSE has run, the thread has quit, so further calls do nothing.
        if (workThread.isAlive()) {
            mWorkHandler.sendEmptyMessage(MESSAGE_CLOSE);
        }
    }

    /**
     * True only when a channel exists and is active; a pending or closed channel reports false.
     */
    public boolean getState() {
        boolean isActive = false;
        if (channel != null && channel.isActive()) {
            isActive = true;
        }
        return isActive;
    }

}
