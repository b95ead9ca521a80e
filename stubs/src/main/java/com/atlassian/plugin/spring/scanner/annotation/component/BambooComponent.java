/* Stand-in for the host's plugin framework (Spring Scanner): a plugin component that exists only when the host product is Bamboo. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BambooComponent {
    /** Bean name; empty for the default name. */
    String value() default "";
}
