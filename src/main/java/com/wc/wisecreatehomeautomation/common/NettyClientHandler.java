/*
 * Handles the life cycle and inbound traffic of every channel the client opens. It turns incoming
 * frames into JSON messages, stores device-state reports in the local database, and passes each
 * typed message to registered listeners on the main thread. Writer-idle events send a heartbeat
 * frame, and the sixth reader-idle event since the last read closes the channel. A closed channel
 * schedules a 3-second timer whose run calls the status listener, but only while the reconnect
 * flag, switched by startTimerTask and stopTimerTask, is set.
 */
package com.wc.wisecreatehomeautomation.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wc.wisecreatehomeautomation.db.DBOpenHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@ChannelHandler.Sharable
public class NettyClientHandler extends ChannelInboundHandlerAdapter implements TimerTask, INetworkState {

    private final String TAG = NettyClientHandler.class.getSimpleName();
    private Timer timer;
    /**
     * Set on each new active channel and by startTimerTask, cleared by stopTimerTask; it is only
     * read in channelInactive.
     */
    private boolean reconnect;
    /**
     * Keyed by the caller's flag, so registering the same flag again replaces the earlier
     * listener.
     */
    private HashMap<String, INettyClient.OnDataReceiveListener> listeners;
    private INettyClient.OnConnectStatusListener statusListener;
    private INettyClient.OnConnectSuccessListener successListener;
    private INettyClient.OnChannlActiveListener channelListener;
    /**
     * Counts reader-idle events since the last completed read or the last connection.
     */
    private int beatTimes;
    /**
     * Posts listener callbacks to the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public NettyClientHandler(HashedWheelTimer timer) {
        this.timer = timer;
        listeners = new HashMap<String, INettyClient.OnDataReceiveListener>();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // A new connection starts with a clean idle count and automatic reconnect enabled.
        // successListener is called on the Netty event loop.
        beatTimes = 0;
        reconnect = true;
        if (successListener != null) {
            successListener.onSuccess();
        }
        Log.d(TAG, "channel active");
        ctx.fireChannelActive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // A TCP_STATE broadcast carrying "invisible" goes out for every received frame, before the
        // frame is parsed.
        Intent intent = new Intent("TCP_STATE");
        Context context = MyApplication.getApplication();
        intent.putExtra("tcp_state", "invisible");
        context.sendBroadcast(intent);
        // The frame decoder delivers each "\r\n"-terminated frame as a ByteBuf with the terminator
        // removed; it is released once copied out.
        ByteBuf in = (ByteBuf) msg;
        final byte[] req = new byte[in.readableBytes()];
        in.readBytes(req);
        in.release();
        parseJson(req);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Log.e(TAG, "Unexpected exception from downstream : " + cause.getMessage());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Log.d(TAG, "channelInactive--->" + "\u88ab\u56de\u8c03");
        // The 3-second timeout runs on the timer's worker thread, and its run method hands the
        // retry to the status listener.
        ctx.channel().close();
        if (reconnect) {
            timer.newTimeout(this, 3, TimeUnit.SECONDS);
        }
        ctx.fireChannelInactive();
    }

    @Override
    public void run(Timeout timeOut) throws Exception {
        // NettyClient.connect sets this listener to call reConnected.
        statusListener.onConnected();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelReadComplete();
        // Resetting after each read batch means only consecutive idle periods count. For example,
        // six reader-idle events 10 seconds apart, or 60 seconds without data, close the channel.
        beatTimes = 0;
        Log.d(TAG, "channelReadComplete");
        ctx.flush();
    }

    private void parseJson(byte[] req) {
        Context context = MyApplication.getApplication();
        // The key and mode are read from files again for every frame, so changes to them apply to
        // the next frame.
        final String key = public_function.readStr(context, "key.txt");
        String model = public_function.readStr(context, "model.txt");
        try {
            // A frame shorter than two bytes throws here, and the catch below only logs it.
            byte[] head = new byte[2];
            for (int i = 0; i < head.length; i++) {
                head[i] = req[i];
            }
            // A second byte of 96, the same 0x60 the outgoing heartbeat uses as its type, marks a
            // heartbeat, which is only logged and only in AES mode.
            if ((head[0] == -86 && head[1] == 96)) {
                String heartBeat = new String(req, "UTF-8");
                if ("AES".equals(model)) {
                    Log.d(TAG + "-->" + "\u6536\u5230\u5fc3\u8df3\u5305", heartBeat);
                }
            }
            if (head[0] == -86 && head[1] != 96) {
                // The two header bytes are dropped by skipping two characters of the decoded text.
                String bodyStr = new String(req, "UTF-8").substring(2);
                if ("AES".equals(model)) {
                    bodyStr = public_function.aesDecrypt(bodyStr, key);
                }
                Log.d(TAG + "-->" + "\u6d88\u606f\u4f53", bodyStr);
                JSONObject jsonBody = new JSONObject(bodyStr);
                // Messages without "t" are ignored. reportinfo updates one database row and
                // reportinfos replaces the group's rows; listeners then get every typed message,
                // including other types, after the database work.
                if (jsonBody.has("t")) {
                    final String msgType = jsonBody.getString("t");
                    if ("reportinfo".equals(msgType)) {
                        updateData(jsonBody);
                    } else if ("reportinfos".equals(msgType)) {
                        JSONArray jsonArray = jsonBody.getJSONArray("data");
                        updateAllData(jsonArray);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An exception from one listener ends the loop, so the listeners
                                // after it miss that message.
                                if (listeners.values().size() != 0) {
                                    for (INettyClient.OnDataReceiveListener listener : listeners.values()) {
                                        listener.onDataReceive(msgType, jsonBody);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseJson exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void addDataReceiveListener(String flag, INettyClient.OnDataReceiveListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            this.listeners.put(flag, listener);
        }
    }

    public void removeDataReceiveListener(String flag) {
        if (flag != null) {
            this.listeners.remove(flag);
        }
    }

    public void setConnectStatusListener(INettyClient.OnConnectStatusListener listener) {
        this.statusListener = listener;
    }

    public void setConnectSuccessListener(INettyClient.OnConnectSuccessListener listener) {
        this.successListener = listener;
    }

    public void setChannelActiveListener(INettyClient.OnChannlActiveListener listener) {
        this.channelListener = listener;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.WRITER_IDLE) {
                // Writer idle, 10 seconds without a write, sends the 4-byte frame 0x55, 0x60, \r,
                // \n; all-idle events are ignored.
                Log.d(TAG, "\u8bfb\u5199\u540c\u65f6\u8d85\u65f6-->\u53d1\u5fc3\u8df3\u5305\uff1a" + new Date());
                byte[] heart = encodeFrame("", (byte) 0x60);
                final ByteBuf heapBuffer = Unpooled.copiedBuffer(heart);
                ctx.channel().writeAndFlush(heapBuffer);
            } else if (e.state() == IdleState.READER_IDLE) {
                Log.d(TAG, "\u8bfb\u8d85\u65f6\uff1a" + new Date());
                beatTimes++;
                // The check is for equality, so the close happens once, on the sixth event, and
                // the resulting channelInactive schedules a reconnect if the flag is set.
                if (beatTimes == 6) {
                    ctx.channel().close();
                }

            }
        }
    }

    /**
     * Json formatting data
     */
    public byte[] encodeFrame(String json, byte type) {
        // The frame is 0x55, type, the json bytes, then "\r\n"; an empty string gives 4 bytes.
        byte[] body = json.getBytes();
        // A body of n bytes gives a frame of n + 4 bytes; "{}" gives 6.
        byte[] data = new byte[body.length + 4];
        data[0] = 0x55;
        data[1] = type;
        data[data.length - 2] = '\r';
        data[data.length - 1] = '\n';
        for (int i = 0; i < body.length; i++)
            data[i + 2] = body[i];
        return data;
    }

    public void stopTimerTask() {
        this.reconnect = false;
    }

    public void startTimerTask() {
        this.reconnect = true;
    }

    @Override
    public void onNetConnected() {
    }

    @Override
    public void onNetDisConnected() {
    }

    // 转义SQL字符串中的单引号
    private static String sqlEscape(String value) {
        // Doubling each quote keeps the value inside its SQL literal; it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs only when the devicestate table exists. The delete followed by the insert keeps one row
     * per group, device and state type, and a broadcast then names the device. A missing field
     * throws before any SQL runs, and the error is only printed.
     */
    public void updateData(JSONObject jsonBody) {
        try {

            if (DBOpenHelper.tableExists("devicestate")) {

                String statepara = jsonBody.getString("sparas");
                String statevalue = jsonBody.getString("svalue");
                String statetype = jsonBody.getString("stype");
                String devicecode = jsonBody.getString("dcode");
                String time = jsonBody.getString("stime");

                String sql = "delete from devicestate where groupcode='" + sqlEscape(AppConfig.groupCode) + "' and devicecode='" + sqlEscape(devicecode) + "' and statetype='" + sqlEscape(statetype) + "'";
                DBOpenHelper.execSql(sql);
                sql = "insert into devicestate(groupcode,devicecode,statetype,statevalue,stateparas,time) values('" + sqlEscape(AppConfig.groupCode) + "','" + sqlEscape(devicecode) + "','" + sqlEscape(statetype)
                        + "','" + sqlEscape(statevalue) + "','" + sqlEscape(statepara) + "','" + sqlEscape(time) + "')";
                DBOpenHelper.execSql(sql);

                Intent intent = new Intent("getDeviceState");
                intent.putExtra("devicecode", devicecode);
                Context context = MyApplication.getApplication();
                context.sendBroadcast(intent);


            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }


    /**
     * A broadcast naming test4 goes out on every call, before any checks. When the array is
     * non-empty, every row of the current group is deleted and one row per element is inserted; an
     * empty or null array leaves the table unchanged. A broadcast naming all follows the inserts.
     */
    public void updateAllData(JSONArray jsonArray) {
        try {
            Intent testIntent = new Intent("getDeviceState");
            testIntent.putExtra("devicecode", "test4");
            Context context = MyApplication.getApplication();
            context.sendBroadcast(testIntent);
            if (DBOpenHelper.tableExists("devicestate")) {
                if (jsonArray != null && jsonArray.length() > 0) {

                    String sql = "delete from devicestate where groupcode='" + sqlEscape(AppConfig.groupCode) + "'";

                    DBOpenHelper.execSql(sql);
                    List<String> sqlstring = new ArrayList<>();


                    for (int i = 0; i < jsonArray.length(); ++i) {

                        JSONObject jsonBody = jsonArray.getJSONObject(i);

                        String statepara = jsonBody.getString("sparas");
                        String statevalue = jsonBody.getString("svalue");
                        String statetype = jsonBody.getString("stype");
                        String devicecode = jsonBody.getString("dcode");
                        String time = jsonBody.getString("stime");

                        sql = "insert into devicestate(groupcode,devicecode,statetype,statevalue,stateparas,time) values('" + sqlEscape(AppConfig.groupCode) + "','" + sqlEscape(devicecode) + "','" + sqlEscape(statetype)
                                + "','" + sqlEscape(statevalue) + "','" + sqlEscape(statepara) + "','" + sqlEscape(time) + "')";

                        sqlstring.add(sql);

                    }
                    if (sqlstring.size() > 0) {

                        DBOpenHelper.execSqlList(sqlstring);

                        Intent intent = new Intent("getDeviceState");
                        intent.putExtra("devicecode", "all");
                        MyApplication.getApplication().sendBroadcast(intent);


                    }

                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

}
