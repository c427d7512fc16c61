// Stand-in for ActiveAndroid (not served by a registry): names the table of a model class and,
// where a column is already called "id", the column that holds the row id.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();

	String id() default "Id";
}
