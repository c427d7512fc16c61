// Stand-in for ActiveAndroid (not served by a registry): marks a model field stored in a column
// of its table, with the column's index and UNIQUE constraint.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/** SQLite's conflict clauses, written as they are named. */
	enum ConflictAction {
		ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
	}

	String name();

	boolean index() default false;

	boolean unique() default false;

	boolean notNull() default false;

	ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
