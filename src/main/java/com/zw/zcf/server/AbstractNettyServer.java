/*
 * Runs a Netty 3 HTTP server: start binds a listening channel on host and port. Each accepted
 * connection gets a pipeline made of an optional ordered executor, an HTTP request decoder, a
 * response encoder and the handlers from addChannelHandler in the order they were added. stop
 * closes the channel group and releases the thread pools so that start can run again.
 */
package com.zw.zcf.server;

import com.zw.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public abstract class AbstractNettyServer implements IServer {
	private static final Logger logger = Logger.getLogger(AbstractNettyServer.class);
	
	protected ServerSocketChannelFactory channelFactory;
	protected DefaultChannelGroup allChannels;
	protected boolean running;
	protected int corePoolSize;
	protected long maxTotalMemorySize;
	protected long maxChannelMemorySize;
	private ExecutionHandler executionHandler;
	protected int port;
	protected String host;
	private List<ChannelHandler> handlers = new ArrayList<ChannelHandler>();
	
	public AbstractNettyServer(int port){
		this.port = port;
		// The one-argument constructor listens only on the address that localhost resolves to.
		this.host ="localhost";
	}
	
	public AbstractNettyServer(String host,int port){
		this.port = port;
		this.host =host;
	}
	
	@Override
	public void start(){
		LogUtils.info(logger, "starting server, port: {0}", port);
		
		// One cached pool supplies the thread that accepts connections and the other supplies the
		// I/O worker threads; both are released by stop or by a failed bind.
		channelFactory = new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool());
		
		ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
		bootstrap.setPipelineFactory(new ServerPipelineFactory());
		bootstrap.setOption("sendBufferSize", 8192);
		bootstrap.setOption("receiveBufferSize", 2048);
		// bind() throws if the port is in use, and in that case the pools are released and running
		// stays false.
		Channel httpChannel;
		try {
			httpChannel = bootstrap.bind(new InetSocketAddress(host ,
				port));
		} catch (ChannelException e) {
			channelFactory.releaseExternalResources();
			throw e;
		}
		allChannels = new DefaultChannelGroup("defaultChannelGroup");
		allChannels.add(httpChannel);

		running = true;
		LogUtils.info(logger, "{0} started, listen to 'localhost:{1}:{2}'", getClass().getSimpleName(), host,port);
	}
	
	@Override
	public void stop() {
		LogUtils.info(logger, "shutting down server, port: {0}", port);
		
		// stop needs a successful start first, because allChannels is created only there. If any
		// channel fails to close, the exception is thrown before the pools are released and
		// running stays true.
		ChannelGroupFuture future = allChannels.close();
		future.awaitUninterruptibly();
		if( !future.isCompleteSuccess() )
			throw new RuntimeException( "failure to complete closing all network channels" );
		channelFactory.releaseExternalResources();
		if (executionHandler != null) {
			executionHandler.releaseExternalResources();
			// Cleared so that the next start builds a new executor from the current pool size and
			// memory settings.
			executionHandler = null;
		}
		running = false;
		
		LogUtils.info(logger, "successfully shutdown server, port: {0}", port);
	}	

	@Override
	public boolean isRunning() {
		return running;
	}
	
	public void addChannelHandler(ChannelHandler handler){
		handlers.add(handler);
	}

	private class ServerPipelineFactory implements ChannelPipelineFactory {
		@Override
		public ChannelPipeline getPipeline() throws Exception {
			ChannelPipeline pipeline = null;
			// When corePoolSize is 0, handlers run on the I/O threads. Otherwise one ordered
			// executor, shared by every channel until stop, keeps each channel's events in sequence,
			// limited by the per-channel and total memory bounds.
			if (corePoolSize != 0) {
						if (executionHandler == null)
							executionHandler = new ExecutionHandler(
										new OrderedMemoryAwareThreadPoolExecutor(
												corePoolSize, maxChannelMemorySize, maxTotalMemorySize));
						pipeline = Channels.pipeline(executionHandler);
			} else {
				pipeline = Channels.pipeline();
			}
			// The decoder arguments are the maximum initial line length of 40960 bytes, header
			// size of 81920 and chunk size of 81920.
			pipeline.addLast("decoder", new HttpRequestDecoder(40960,81920,81920));
			pipeline.addLast("encoder", new HttpResponseEncoder());
			
			for(ChannelHandler handler :handlers){
				// The same handler instances go into every connection's pipeline. Each is named by
				// its class's simple name, so two handlers of one class make addLast throw for a
				// duplicate name.
				pipeline.addLast(handler.getClass().getSimpleName(), handler);
			}
			
			return pipeline;
		}
	}
	
	/**
	 * The pool size and both memory bounds are read each time a connection's pipeline is built.
	 * Once the shared executor exists, changing them does not alter it until stop clears it.
	 */
	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public void setMaxTotalMemorySize(long maxTotalMemorySize) {
		this.maxTotalMemorySize = maxTotalMemorySize;
	}

	public void setMaxChannelMemorySize(long maxChannelMemorySize) {
		this.maxChannelMemorySize = maxChannelMemorySize;
	}
}
