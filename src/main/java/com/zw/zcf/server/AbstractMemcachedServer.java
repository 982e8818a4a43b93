/*
 * Runs a Netty 3 server bound to localhost on the given port. Each connection's bytes pass through
 * its own MemcachedDecoder, which cuts them into Request objects, then through the one shared
 * MemcachedHandler, which answers each request by calling onSet or onGet and writing a protocol
 * reply. allChannels holds the listening channel and every accepted connection so stop can close
 * them together; start must run before stop.
 */
package com.zw.zcf.server;

import com.zw.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * A server speaking the memcached text protocol (set, get, version, quit) on localhost; what a
 * set stores and a get answers is up to the subclass.
 */
public abstract class AbstractMemcachedServer implements IServer {

	private static Logger logger = Logger.getLogger(AbstractMemcachedServer.class);
	private static final String VERSION = "1.0";
	private static final String CRLF = "\r\n";

	protected int port;
	private boolean running;
	private ServerSocketChannelFactory channelFactory;
	private DefaultChannelGroup allChannels;

	public AbstractMemcachedServer(int port) {
		this.port = port;
	}

	/**
	 * @return whether the data was stored
	 */
	protected abstract boolean onSet(String key, byte[] data);

	/**
	 * @return the value of key, or null for a miss
	 */
	protected abstract byte[] onGet(String key);

	@Override
	public void start() {
		LogUtils.info(logger, "starting memcached server, port: {0}", port);
		// Boss and worker thread pools, released in stop by releaseExternalResources.
		channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
		allChannels = new DefaultChannelGroup(getClass().getSimpleName());
		final MemcachedHandler handler = new MemcachedHandler();
		ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				// The decoder is created per connection because FrameDecoder buffers that
				// connection's unread bytes, while the single handler keeps no per-connection
				// state and is marked Sharable.
				return Channels.pipeline(new MemcachedDecoder(), handler);
			}
		});
		// bind returns the listening channel; adding it lets stop close it with the clients.
		allChannels.add(bootstrap.bind(new InetSocketAddress("localhost", port)));
		running = true;
	}

	/**
	 * Closes the listening channel and every client connection.
	 */
	@Override
	public void stop() {
		LogUtils.info(logger, "shutting down memcached server, port: {0}", port);
		allChannels.close().awaitUninterruptibly();
		channelFactory.releaseExternalResources();
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * A request: the words of its command line, and the data block of a set.
	 */
	private static class Request {
		String[] words;
		byte[] data;
	}

	/**
	 * Frames requests: a command line ending in "\r\n", and for a set ("set key flags exptime
	 * bytes [noreply]") its data block of that many bytes and "\r\n".
	 */
	private static class MemcachedDecoder extends FrameDecoder {
		@Override
		protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
			// Until a '\n' arrives, returning null makes FrameDecoder keep the bytes and wait for
			// more without consuming any.
			int eol = buffer.indexOf(buffer.readerIndex(), buffer.writerIndex(), (byte) '\n');
			if (eol < 0) {
				return null;
			}
			Request request = new Request();
			// trim drops the trailing '\r' and stray spaces, and split takes runs of spaces: "set
			// k 0 0 5\r\n" becomes set, k, 0, 0, 5.
			request.words = buffer.toString(buffer.readerIndex(), eol - buffer.readerIndex(), CharsetUtil.UTF_8).trim().split(" +");
			// The fifth word is the data length; a set line with fewer words or a non-numeric
			// length throws here.
			int length = "set".equals(request.words[0]) ? Integer.parseInt(request.words[4]) : -1;
			// For "set k 0 0 5" read from index 0, eol is 12, so 12 + 1 + 5 + 2 = 20 bytes must be
			// buffered; with fewer, null leaves the reader index unchanged and the line is parsed
			// again when more bytes arrive.
			if (length >= 0 && buffer.writerIndex() < eol + 1 + length + CRLF.length()) {
				return null;
			}
			// The line is consumed only now, once the whole frame is known to be buffered.
			buffer.readerIndex(eol + 1);
			if (length >= 0) {
				request.data = new byte[length];
				buffer.readBytes(request.data);
				// The two bytes after the data are skipped without checking that they are "\r\n".
				buffer.skipBytes(CRLF.length());
			}
			return request;
		}
	}

	@Sharable
	private class MemcachedHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			// Records each accepted connection so stop closes it too; the group drops channels
			// once they close.
			allChannels.add(e.getChannel());
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			Request request = (Request) e.getMessage();
			String command = request.words[0];
			ChannelBuffer reply = ChannelBuffers.dynamicBuffer();
			if ("set".equals(command)) {
				boolean stored = onSet(request.words[1], request.data);
				// With noreply the value is still stored; only the reply is suppressed.
				if (request.words.length > 5 && "noreply".equals(request.words[5])) {
					return;
				}
				reply.writeBytes((stored ? "STORED" : "NOT_STORED").concat(CRLF).getBytes(CharsetUtil.US_ASCII));
			} else if ("get".equals(command)) {
				// Keys are looked up one by one; misses are left out, and flags are always
				// reported as 0.
				for (int i = 1; i < request.words.length; i++) {
					byte[] value = onGet(request.words[i]);
					if (value != null) {
						// The length is of the value bytes; the header is encoded as UTF-8 because
						// the key comes from a UTF-8 line.
						reply.writeBytes(("VALUE " + request.words[i] + " 0 " + value.length + CRLF).getBytes(CharsetUtil.UTF_8));
						reply.writeBytes(value);
						reply.writeBytes(CRLF.getBytes(CharsetUtil.US_ASCII));
					}
				}
				reply.writeBytes(("END" + CRLF).getBytes(CharsetUtil.US_ASCII));
			} else if ("version".equals(command)) {
				reply.writeBytes(("VERSION " + VERSION + CRLF).getBytes(CharsetUtil.US_ASCII));
			} else if ("quit".equals(command)) {
				// Closes the connection with no reply.
				e.getChannel().close();
				return;
			} else {
				// Any other command, including an empty line, gets ERROR.
				reply.writeBytes(("ERROR" + CRLF).getBytes(CharsetUtil.US_ASCII));
			}
			e.getChannel().write(reply);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			// Any decoding or handling error closes the connection, dropping whatever it had
			// buffered.
			LogUtils.error(logger, e.getCause(), "memcached server error, channel: {0}", e.getChannel());
			e.getChannel().close();
		}
	}
}
