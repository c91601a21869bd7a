package com.miderex.core.proxy;

/**
 * 组件实现这个方法时，表示 可以关闭
 */
public interface Closeable {
    /**
     * 关闭：对于一个代理对象，执行这个方法时，表示需要关闭服务
     */
    void close();
}
