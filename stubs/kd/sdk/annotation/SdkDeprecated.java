// Sibling-module replacement (kd.sdk): marker for deprecated SDK classes and methods.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SdkDeprecated {
}
