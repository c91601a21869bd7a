package com.miderex.core.proxy;

/**
 * 组件实现这个接口时，表示可以开始工作，如代理服务器
 */
public interface Startable {
    /**
     * 开始工作：对于一个代理对象，执行这个方法时，表示需要启动服务
     */
    void start();
}
