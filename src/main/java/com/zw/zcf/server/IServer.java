package com.zw.zcf.server;

/**
 * 服务接口
 *
 *
 */
public interface IServer {
	
	/**
	 * 启动服务
	 */
	public void start();
	
	/**
	 * 停止服务
	 */
	public void stop();
	
	/**
	 * 判断是否处于启动状态
	 * 
	 * @return
	 */
	public boolean isRunning();
}
