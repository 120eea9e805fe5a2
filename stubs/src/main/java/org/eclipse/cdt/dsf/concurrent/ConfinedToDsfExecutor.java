// Stand-in for CDT's @ConfinedToDsfExecutor: documents that a field or method may only be used
// on the executor named by value (a field name or expression in the annotated class).
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE })
public @interface ConfinedToDsfExecutor {
	String value();
}
