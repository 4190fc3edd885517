package org.zaldalor.unet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Schema of a parameter, on the enum constant that names it: the type of its value, and whether
 * it may be absent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParamSchema {

  /** Type of the value, such as {@code "int"} or {@code "Map<String,int>"}. */
  String type();

  /** True if the agent may leave the parameter out. */
  boolean optional() default false;
}
