// Stand-in for the uni-app runtime's type of this name (the host program, which no registry serves):
// a page's JavaScript function, handed to a module's method; the host implements it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
