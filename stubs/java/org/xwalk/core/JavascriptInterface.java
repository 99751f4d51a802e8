/*
 * Stand-in for the Crosswalk web view's annotation (org.xwalk.core.JavascriptInterface): marks a
 * method that the page's JavaScript may call.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
