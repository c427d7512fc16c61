// Stand-in for ActiveAndroid (not served by a registry): starts a DELETE of the rows that the
// where clauses pick.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public From from(Class<? extends Model> table) {
		return new From(table, true);
	}
}
