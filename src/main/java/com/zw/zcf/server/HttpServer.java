/*
 * Turns each HTTP request into a Command, runs it through the executor given to the constructor,
 * and writes the executor's Response back as JSON with status 200. The constructor adds one
 * HttpCommandHandler to the AbstractNettyServer base, and it is marked @Sharable so that one
 * instance can sit in every channel's pipeline. Params are set from the URI query string first and
 * then from a readable body. The connection closes after the reply unless the request asks for
 * keep-alive. An exception in the pipeline is answered with an empty 500 and the channel is
 * closed.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.executor.ICommandExecutor;
import com.zw.zcf.util.LogUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * HTTP command server: the request path, without its leading "/", is the action; the query
 * string and a form-encoded body give the params (UTF-8); the reply is the response's JSON.
 */
public class HttpServer extends AbstractNettyServer {

	private static Logger logger = Logger.getLogger(HttpServer.class);

	private ICommandExecutor executor;

	public HttpServer(String host, int port, ICommandExecutor executor) {
		super(host, port);
		this.executor = executor;
		addChannelHandler(new HttpCommandHandler());
	}

	@Sharable
	private class HttpCommandHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			// Any message other than an HttpRequest fails this cast, and Netty passes the thrown
			// exception to exceptionCaught below.
			HttpRequest request = (HttpRequest) e.getMessage();
			QueryStringDecoder query = new QueryStringDecoder(request.getUri(), CharsetUtil.UTF_8);
			// The path keeps its leading slash, so "/user.get?id=1" gives the action "user.get"
			// and "/" gives an empty action.
			Command cmd = new Command(query.getPath().substring(1));
			addParams(cmd, query.getParameters());
			// A request with an empty body, such as a plain GET, skips the body parsing.
			if (request.getContent().readable()) {
				String body = request.getContent().toString(CharsetUtil.UTF_8);
				// Passing false as hasPath makes the decoder read the whole body as parameters, so
				// "a=1&b=2" sets a and b.
				addParams(cmd, new QueryStringDecoder(body, CharsetUtil.UTF_8, false).getParameters());
			}
			Response response = executor.executeWithResponse(cmd);

			// The length header takes the UTF-8 byte count rather than the string length, so a
			// non-ASCII character such as "é" counts as two.
			ChannelBuffer content = ChannelBuffers.copiedBuffer(response.toJSON(), CharsetUtil.UTF_8);
			HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			httpResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/json; charset=UTF-8");
			HttpHeaders.setContentLength(httpResponse, content.readableBytes());
			httpResponse.setContent(content);
			ChannelFuture future = e.getChannel().write(httpResponse);
			// With keep-alive the channel stays open for the client's next request on it.
			// Otherwise CLOSE runs once the write completes, so the reply is sent in full first.
			if (!HttpHeaders.isKeepAlive(request)) {
				future.addListener(ChannelFutureListener.CLOSE);
			}
		}

		/**
		 * Only the first value of a repeated name is kept, so "?a=1&a=2" sets a to "1".
		 */
		private void addParams(Command cmd, Map<String, List<String>> params) {
			for (Map.Entry<String, List<String>> param : params.entrySet()) {
				cmd.setParam(param.getKey(), param.getValue().get(0));
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			LogUtils.error(logger, e.getCause(), "HttpServer request error, channel: {0}", e.getChannel());
			// An answer before closing, so that the client does not take the silence as a lost
			// request and send it again.
			HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
			// An explicit zero length tells the client the body is empty, so it does not wait for
			// more bytes before the close.
			HttpHeaders.setContentLength(httpResponse, 0);
			e.getChannel().write(httpResponse).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
