// Stand-in for ActiveAndroid (not served by a registry): an UPDATE of the given SET clause on the
// rows that the where clauses pick; values of both are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Update {
	private final From mFrom;
	private String mSet;
	private final List<String> mArgs = new ArrayList<String>();

	public Update(Class<? extends Model> table) {
		mFrom = new From(table, false);
	}

	public Update set(String set) {
		mSet = set;
		return this;
	}

	public Update set(String set, Object... args) {
		mSet = set;
		for (Object arg : args) {
			mArgs.add(From.toArg(arg));
		}
		return this;
	}

	public Update where(String clause) {
		mFrom.where(clause);
		return this;
	}

	public Update where(String clause, Object... args) {
		mFrom.where(clause, args);
		return this;
	}

	public void execute() {
		List<String> args = new ArrayList<String>(mArgs);
		Collections.addAll(args, mFrom.args());
		ActiveAndroid.getDatabase().execSQL("UPDATE " + TableInfo.of(mFrom.mType).getTableName()
				+ " SET " + mSet + mFrom.whereSql(), args.toArray());
	}
}
