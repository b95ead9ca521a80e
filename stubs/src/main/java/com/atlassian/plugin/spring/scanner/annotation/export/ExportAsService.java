/* Stand-in for the host's plugin framework (Spring Scanner): exports a plugin component as an OSGi service. The stand-in host has one plugin, so nothing consumes the export. */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    /** The service interfaces; empty for the class itself. */
    Class<?>[] value() default {};
}
