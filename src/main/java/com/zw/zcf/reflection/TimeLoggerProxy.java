package com.zw.zcf.reflection;

import com.zw.zcf.util.Counter;
import com.zw.zcf.util.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * Times every call made through the proxy it binds: the milliseconds go to the time counter, the
 * call to the count counter, and a call slower than warnMillis is logged.
 */
public class TimeLoggerProxy implements InvocationHandler {

	private static Logger logger = Logger.getLogger(TimeLoggerProxy.class);

	private long warnMillis;
	private Counter timeCounter;
	private Counter countCounter;
	private Object target;

	public TimeLoggerProxy(long warnMillis, Counter timeCounter) {
		this(warnMillis, timeCounter, null);
	}

	public TimeLoggerProxy(long warnMillis, Counter timeCounter, Counter countCounter) {
		this.warnMillis = warnMillis;
		this.timeCounter = timeCounter;
		this.countCounter = countCounter;
	}

	/**
	 * A proxy of target under iface.
	 */
	public Object bind(Object target, Class<?> iface) {
		// One handler serves one target; binding again retargets every proxy already made from it.
		this.target = target;
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		long start = System.currentTimeMillis();
		try {
			// Object methods such as toString called through the proxy arrive here and are timed
			// too.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// the target's own exception, not the reflection wrapper
			throw e.getCause();
		} finally {
			long time = System.currentTimeMillis() - start;
			// In finally, so calls that throw are timed and counted too; timeCounter must not be
			// null.
			timeCounter.inc(time);
			if (countCounter != null) {
				countCounter.inc();
			}
			// Strictly above: with warnMillis 20, a 20 ms call is not logged.
			if (time > warnMillis) {
				LogUtils.warn(logger, "{0}.{1} took {2} ms", target.getClass().getSimpleName(), method.getName(), time);
			}
		}
	}
}
