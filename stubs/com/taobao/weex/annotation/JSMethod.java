// Stand-in for the Weex engine's JSMethod (the host is not served): marks a component method that JS
// pages may call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's JSMethod also has alias; this stub keeps only uiThread.
     */
    boolean uiThread() default true;
}
