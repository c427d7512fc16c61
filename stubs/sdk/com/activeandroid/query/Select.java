// Stand-in for ActiveAndroid (not served by a registry): starts a SELECT of whole rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
