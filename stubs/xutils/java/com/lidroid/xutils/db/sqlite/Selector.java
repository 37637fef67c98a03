// Stand-in for the xUtils 2 library's query builder: only the members this app calls.
package com.lidroid.xutils.db.sqlite;

/** Selects every row of the table of one entity class. */
public class Selector {
	private final Class<?> entityType;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}
}
