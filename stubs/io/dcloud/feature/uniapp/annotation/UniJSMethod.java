// Stand-in for uni-app's module SDK annotation (no registry serves uni-app): marks a method that JS may call.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether uni-app calls the method on the UI thread. */
    boolean uiThread() default true;
}
