/* Stand-in for the host's plugin framework (Spring Scanner): marks a constructor parameter as a Bitbucket host service the host hands in. */
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface BitbucketImport {
    /** Bean name of the host service, if the type alone does not pick it. */
    String value() default "";
}
