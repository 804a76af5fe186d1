/*
 * Stand-in for the KJDB primary key annotation (the library is not served here). An int key with
 * autoInc is assigned by the database; any other key is stored as the code sets it.
 */
package org.kymjs.kjframe.database.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    boolean autoInc() default true;
}
