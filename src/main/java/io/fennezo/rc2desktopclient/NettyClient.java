/*
 * Runs a TCP client to one host and port in one of two modes chosen by type. In mode 1 a daemon
 * thread writes "00" every 300 ms, and the first two bytes of each reply set output and input and
 * stamp last_update1. In mode 2, replies starting with ">" are turned into true/false or parsed
 * into configuration fields, and the result is handed through a SynchronousQueue to a caller
 * blocked in sendSync. Because doConnect blocks for the life of the client, callers run connect on
 * its own thread through AsyncStartUpTask. globalRetryCount is shared state: it counts the
 * reconnects left and keeps the polling thread alive while non-negative, and disconnect sets it to
 * -1 to end both.
 */
package io.fennezo.rc2desktopclient;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.CharsetUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NettyClient {

    /**
     * A status reply carries one of these per byte.
     */
    static final byte off = '0';
    static final byte on = '1';
    private String serverHost;
    private int serverPort;
    private Bootstrap bootstrap;
    private EventLoopGroup workerGroup;
    private ChannelFuture future;
    private volatile Channel clientChannel;
    /**
     * Reconnect attempts left. doConnect decrements it after each attempt, and the polling loop
     * runs while it is at least zero, so -1 stops both.
     */
    private volatile int globalRetryCount = Integer.MAX_VALUE;
    /**
     * Time in milliseconds of the last mode-1 status reply; it stays -1 until one arrives.
     */
    volatile long last_update1 = -1;
    /**
     * Time in milliseconds of the last mode-2 reply of any kind; it stays -1 until one arrives.
     */
    volatile long last_update2 = -1;
    /**
     * Written by the Netty event loop and read by other threads, which is why both flags are
     * volatile.
     */
    volatile boolean output;
    volatile boolean input;
    Thread polling_thread;
    int type; //1 relay state polling, 2 configuration
    String ip;
    String netmask;
    String gateway;
    String firmware_version;
    String device_serial;
    String dns;
    String cloud_url;
    String cloud_pass;
    boolean remember_last_state;
    boolean cloud_enabled;

    /**
     * Carries mode-2 results from the event loop to sendSync: a Boolean for OK/ERR, or the string
     * "ready" once the configuration fields are filled. A SynchronousQueue stores nothing, so an
     * offer only succeeds while a sendSync call is waiting in poll.
     */
    SynchronousQueue<Object> sync_result = new SynchronousQueue<>();

    private static final Logger logger = Logger.getLogger(NettyClient.class.getName());

    /**
     * Only prepares the bootstrap and the event loop group; nothing connects until connect is
     * called.
     */
    public NettyClient(String serverHost, int serverPort, int type) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        bootstrap = new Bootstrap();
        workerGroup = new NioEventLoopGroup();
        this.type = type;
        if (type == 2) {
            globalRetryCount = -1;//configuration mode has no polling, so it connects once and never retries.
        }
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Configures the bootstrap, starts the polling thread in mode 1, then blocks in doConnect
     * until no retries are left.
     */
    public void connect() {
        bootstrap.group(workerGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);

        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                ChannelPipeline pipeline = socketChannel.pipeline();
                // Closes the channel after 5 seconds with nothing read. In mode 1 the 300 ms
                // polling keeps replies coming, so a silent device leads to a reconnect; in mode 2
                // the connection ends 5 s after the last reply.
                pipeline.addLast("readTimeoutHandler", new ReadTimeoutHandler(5));
                // Raw-typed, so each message arrives as Object and is cast to ByteBuf;
                // SimpleChannelInboundHandler releases the buffer once channelRead0 returns.
                pipeline.addLast(new SimpleChannelInboundHandler() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext chc, Object msg) throws Exception {
                        final ByteBuf in = (ByteBuf) msg;
                        if (type == 1) {
                            // Any byte other than on reads as false. A reply shorter than two
                            // bytes makes getByte throw before either flag or the time is updated.
                            if (in.getByte(0) == on) {
                                output = true;
                            } else {
                                output = false;
                            }
                            if (in.getByte(1) == on) {
                                input = true;
                            } else {
                                input = false;
                            }
                            // Written after both flags, so a thread that sees the new time also
                            // sees the flags from the same reply.
                            last_update1 = System.currentTimeMillis();
                        } else if (type == 2) {
                            String data = in.toString(CharsetUtil.UTF_8);
                            // Set before any reply is handed to sendSync, so its caller reads it.
                            last_update2 = System.currentTimeMillis();
                            // Replies without a leading ">" are ignored apart from updating
                            // last_update2.
                            if (data.startsWith(">")) {
                                // Drops the leading ">" and the final character, so a
                                // four-character reply of ">", "OK" and one trailing character
                                // leaves "OK".
                                data = data.substring(1, data.length() - 1);
                                if (data.equals("ERR")) {
                                    // Waits up to 1 second on the event loop thread for a sendSync
                                    // caller; if none is polling, the result is dropped.
                                    sync_result.offer(false, 1, TimeUnit.SECONDS);
                                } else if (data.equals("OK")) {
                                    sync_result.offer(true, 1, TimeUnit.SECONDS);
                                } else {
                                    //ip ayarlarini basla
                                    String[] params = data.split(",");
                                    ip = params[0];
                                    netmask = params[1];
                                    gateway = params[2];
                                    remember_last_state = params[4].equals("1");
                                    firmware_version = params[5];
                                    // Field 6 holds the serial followed by a six-character cloud
                                    // password, which is split off further down; for example
                                    // "ABC123456789" gives the serial ABC123 and the password
                                    // 456789. A field shorter than six characters makes substring
                                    // throw.
                                    device_serial = params[6].substring(0, params[6].length() - 6);
                                    dns = params[7];
                                    cloud_url = params[8];
                                    cloud_enabled = params[9].equals("1");
                                    cloud_pass = params[6].substring(params[6].length() - 6, params[6].length());
                                    // An untimed offer succeeds only if a sendSync call is already
                                    // waiting; otherwise the fields stay set but no result is
                                    // delivered.
                                    sync_result.offer("ready");
                                }

                            }

                        }
                    }
                });
            }
        });

        if (type == 1) {
            // Keeps running across reconnects and writes only while a channel is active; it stops
            // once globalRetryCount drops below zero.
            polling_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {

                        if (clientChannel != null && clientChannel.isActive()) {
                            if (type == 1) {
                                clientChannel.writeAndFlush(Unpooled.wrappedBuffer("00".getBytes()));
                            } else if (type == 2) {
                            }
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(NettyClient.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } while (globalRetryCount >= 0);
                }
            });
            polling_thread.setName("nettclient_polling_thread");
            polling_thread.setDaemon(true);
            polling_thread.start();
        }

        doConnect();

    }

    /**
     * Each attempt blocks until the channel closes. The finally block then decides whether the
     * loop makes another attempt.
     */
    public void doConnect() {
        boolean retry = true;
        while (retry) {
            try {
                try {
                    future = bootstrap.connect(serverHost, serverPort);
                    future.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                logger.info("netty client connect successfully." + serverHost + " " + serverPort);
                            } else {
                                logger.info("netty client connect failure. go to finally to retry." + serverHost + " " + serverPort);
                            }
                        }
                    });
                    // sync waits for the outcome of the connect attempt and throws on failure,
                    // which the catch logs. On success the channel becomes visible to send,
                    // sendSync and the polling thread.
                    clientChannel = future.sync().channel();
                    logger.info("clientChannel established.");
                    // Blocks this thread until the channel closes, whether through the read
                    // timeout, disconnect or the remote side.
                    clientChannel.closeFuture().sync();
                } catch (Exception ex) {
                    logger.info("NettyClient connect failed.  " + serverHost + " " + serverPort + " " + ex.getMessage());
                }
            } finally {
                // connection lost: retry, or shut down netty resources when no retries are left.
                if (globalRetryCount-- > 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    logger.info("NettyClient connection lost. retry  " + (Integer.MAX_VALUE - globalRetryCount));
                } else {
                    retry = false;
                    // After the group shuts down, this client cannot connect again.
                    workerGroup.shutdownGracefully();
                    clientChannel = null;
                    logger.info("Netty Client retry failure.");
                }

            }
        }
    }

    /**
     * Lets connect run on a thread of the caller's choosing, since connect blocks until the client
     * stops retrying.
     */
    public static class AsyncStartUpTask implements Runnable {

        private NettyClient nettyClient;

        public AsyncStartUpTask(NettyClient nettyClient) {
            this.nettyClient = nettyClient;
        }

        @Override
        public void run() {
            nettyClient.connect();
        }

    }

    /**
     * Between retries the old channel stays assigned but is inactive, so this reports false then
     * as well.
     */
    public boolean isConnected() {
        if (clientChannel == null) {
            return false;
        }
        return clientChannel.isActive();
    }

    /**
     * Writes the text as US-ASCII bytes without waiting for a reply, and drops it when not
     * connected.
     */
    public void send(String text) {
        if (clientChannel != null && clientChannel.isActive()) {
            clientChannel.writeAndFlush(Unpooled.wrappedBuffer(text.getBytes(StandardCharsets.US_ASCII)));
        }

    }

    /**
     * Writes the text like send, then waits up to 3 seconds for a result in sync_result: a
     * Boolean, "ready", or null on timeout or interrupt. It waits even when nothing was written,
     * so an unconnected client returns null after 3 s.
     */
    public Object sendSync(String text) {
        if (clientChannel != null && clientChannel.isActive()) {
            clientChannel.writeAndFlush(Unpooled.wrappedBuffer(text.getBytes(StandardCharsets.US_ASCII)));
        }
        try {
            return sync_result.poll(3, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(NettyClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException ex) {
            Logger.getLogger(NettyClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Setting the count to -1 first ends the polling loop, and once the channel closes,
     * doConnect's finally shuts down instead of retrying.
     */
    public void disconnect() {
        globalRetryCount = -1;
        if (clientChannel != null) {
            clientChannel.disconnect();
        }

    }

}
