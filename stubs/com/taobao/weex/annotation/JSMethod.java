// Stand-in for the uni-app runtime's type of this name (the host program, which no registry serves):
// marks a module's methods that a page's JavaScript may call; kept at run time so that a host finds them.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
