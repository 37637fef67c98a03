// Stand-in for the xUtils 2 library's SQLite object store: only the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores plain beans in one SQLite database. A class maps to the table named after its simple
 * name, with one column per declared (or inherited) non-static, non-transient field of a
 * storable type (numbers, boolean, char, String, enum by name, byte[]); other fields are not
 * stored. Column names are the field names. An int or long field named "id" is the INTEGER
 * PRIMARY KEY AUTOINCREMENT column: an id of 0 is left to the database and the new row id is
 * written back into the bean. Values always travel as SQL parameters.
 */
public class DbUtils {
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

	private final SQLiteDatabase db;
	/** Tables created or widened by this instance, so the schema is checked once. */
	private final Set<String> readyTables = new HashSet<String>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance per database name, shared by every caller. */
	public static synchronized DbUtils create(Context context, String dbName) {
		DbUtils utils = INSTANCES.get(dbName);
		if (utils == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			utils = new DbUtils(app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			INSTANCES.put(dbName, utils);
		}
		return utils;
	}

	public synchronized boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { table(entityType).name });
			return c.moveToFirst() && c.getInt(0) > 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public synchronized void dropTable(Class<?> entityType) throws DbException {
		Table t = table(entityType);
		exec("DROP TABLE IF EXISTS " + quote(t.name));
		readyTables.remove(t.name);
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) selector.getEntityType();
		return findAll(type);
	}

	/** Every row, in id order; an empty list when the table does not exist. */
	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		List<T> result = new ArrayList<T>();
		// A missing table gives an empty list here, where xUtils 2 returns null from findAll.
		if (!tableIsExist(entityType)) {
			return result;
		}
		Table t = table(entityType);
		Cursor c = null;
		try {
			Constructor<T> ctor = entityType.getDeclaredConstructor();
			ctor.setAccessible(true);
			c = db.rawQuery("SELECT * FROM " + quote(t.name) + (t.id != null ? " ORDER BY " + quote(t.id.getName()) : ""), null);
			while (c.moveToNext()) {
				T entity = ctor.newInstance();
				for (Field f : t.columns) {
					int index = c.getColumnIndex(f.getName());
					Object value = index < 0 ? null : read(c, index, f.getType());
					if (value != null) {
						f.set(entity, value);
					}
				}
				result.add(entity);
			}
			return result;
		} catch (SQLException e) {
			throw new DbException(e);
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Inserts a row; an id of 0 is assigned by the database and written back. */
	public synchronized void save(Object entity) throws DbException {
		// The generated id is written back into the bean here; in xUtils 2 only saveBindingId does
		// that, and save leaves the bean's id as it was.
		insert(entity, false);
	}

	/** Like save; returns true once the row is stored. */
	public synchronized boolean saveBindingId(Object entity) throws DbException {
		insert(entity, false);
		// A failed insert throws a DbException here, so this never returns false; xUtils 2 returns
		// false when the database gives no row id.
		return true;
	}

	/** Replaces the row with the bean's id, or inserts a new row when the id is 0. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		insert(entity, true);
	}

	/** Writes the named columns (all when none are named) of the row with the bean's id. */
	public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
		Table t = table(entity.getClass());
		Field id = requireId(t);
		ensureTable(t);
		List<String> names = Arrays.asList(updateColumnNames == null ? new String[0] : updateColumnNames);
		List<Field> fields = new ArrayList<Field>();
		Set<String> known = new HashSet<String>();
		for (Field f : t.columns) {
			known.add(f.getName());
			if (f != id && (names.isEmpty() || names.contains(f.getName()))) {
				fields.add(f);
			}
		}
		if (!known.containsAll(names)) {
			throw new DbException("unknown column in " + names + " for " + t.name);
		}
		if (fields.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(t.name)).append(" SET ");
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(quote(fields.get(i).getName())).append(" = ?");
		}
		sql.append(" WHERE ").append(quote(id.getName())).append(" = ?");
		fields.add(id);
		executeUpdate(sql.toString(), fields, entity);
	}

	/** Deletes the row with the bean's id. */
	public synchronized void delete(Object entity) throws DbException {
		Table t = table(entity.getClass());
		Field id = requireId(t);
		if (!tableIsExist(entity.getClass())) {
			return;
		}
		executeUpdate("DELETE FROM " + quote(t.name) + " WHERE " + quote(id.getName()) + " = ?",
				Arrays.asList(id), entity);
	}

	private void insert(Object entity, boolean replace) throws DbException {
		Table t = table(entity.getClass());
		ensureTable(t);
		boolean newId = t.id != null && idValue(entity, t.id) == 0;
		List<Field> fields = new ArrayList<Field>();
		for (Field f : t.columns) {
			if (!(newId && f == t.id)) {
				fields.add(f);
			}
		}
		StringBuilder sql = new StringBuilder(replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ").append(quote(t.name));
		if (fields.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			sql.append(" (");
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(quote(fields.get(i).getName()));
				marks.append(i > 0 ? ", ?" : "?");
			}
			sql.append(") VALUES (").append(marks).append(")");
		}
		SQLiteStatement st = null;
		try {
			st = db.compileStatement(sql.toString());
			bindAll(st, fields, entity);
			long rowId = st.executeInsert();
			if (rowId == -1) {
				throw new DbException("insert into " + t.name + " failed");
			}
			if (newId) {
				setId(entity, t.id, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	private void executeUpdate(String sql, List<Field> fields, Object entity) throws DbException {
		SQLiteStatement st = null;
		try {
			st = db.compileStatement(sql);
			bindAll(st, fields, entity);
			st.executeUpdateDelete();
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	/** Creates the table, or adds the columns of fields it lacks. */
	private void ensureTable(Table t) throws DbException {
		if (readyTables.contains(t.name)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
		for (int i = 0; i < t.columns.size(); i++) {
			Field f = t.columns.get(i);
			sql.append(i > 0 ? ", " : "").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
			if (f == t.id) {
				sql.append(" PRIMARY KEY AUTOINCREMENT");
			}
		}
		if (t.columns.isEmpty()) {
			sql.append("\"_unused\" INTEGER");
		}
		exec(sql.append(")").toString());
		Set<String> present = new HashSet<String>();
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + quote(t.name) + ")", null);
			int nameIndex = c.getColumnIndex("name");
			while (c.moveToNext()) {
				present.add(c.getString(nameIndex));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		for (Field f : t.columns) {
			if (!present.contains(f.getName())) {
				// Columns for fields the table lacks are added on first use; xUtils 2 only creates
				// a table that is absent and leaves an existing one as it is.
				exec("ALTER TABLE " + quote(t.name) + " ADD COLUMN " + quote(f.getName()) + " " + sqlType(f.getType()));
			}
		}
		readyTables.add(t.name);
	}

	private void exec(String sql) throws DbException {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private static Field requireId(Table t) throws DbException {
		if (t.id == null) {
			throw new DbException(t.name + " has no int or long field named id");
		}
		return t.id;
	}

	private static long idValue(Object entity, Field id) throws DbException {
		Object v = get(entity, id);
		return v == null ? 0 : ((Number) v).longValue();
	}

	private static void setId(Object entity, Field id, long rowId) throws DbException {
		try {
			Class<?> type = id.getType();
			if (type == int.class || type == Integer.class) {
				id.set(entity, (int) rowId);
			} else {
				id.set(entity, rowId);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static Object get(Object entity, Field f) throws DbException {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static void bindAll(SQLiteStatement st, List<Field> fields, Object entity) throws DbException {
		for (int i = 0; i < fields.size(); i++) {
			int index = i + 1;
			Object v = get(entity, fields.get(i));
			if (v == null) {
				st.bindNull(index);
			} else if (v instanceof byte[]) {
				st.bindBlob(index, (byte[]) v);
			} else if (v instanceof Float || v instanceof Double) {
				st.bindDouble(index, ((Number) v).doubleValue());
			} else if (v instanceof Number) {
				st.bindLong(index, ((Number) v).longValue());
			} else if (v instanceof Boolean) {
				st.bindLong(index, ((Boolean) v) ? 1 : 0);
			} else if (v instanceof Enum) {
				st.bindString(index, ((Enum<?>) v).name());
			} else {
				st.bindString(index, v.toString());
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Cursor c, int i, Class<?> type) {
		if (c.isNull(i)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == short.class || type == Short.class) {
			return c.getShort(i);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) c.getInt(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		} else if (type == byte[].class) {
			return c.getBlob(i);
		}
		String s = c.getString(i);
		if (type == char.class || type == Character.class) {
			return s.isEmpty() ? null : s.charAt(0);
		} else if (type.isEnum()) {
			try {
				return Enum.valueOf((Class) type, s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return s;
	}

	/** The column type of a storable field type, or null for a type that is not stored. */
	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		} else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		} else if (t == String.class || t == char.class || t == Character.class || t.isEnum()) {
			return "TEXT";
		} else if (t == byte[].class) {
			return "BLOB";
		}
		return null;
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	private static Table table(Class<?> type) {
		synchronized (TABLES) {
			Table t = TABLES.get(type);
			if (t == null) {
				t = new Table(type);
				TABLES.put(type, t);
			}
			return t;
		}
	}

	/** The table layout of one entity class. */
	private static final class Table {
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id;

		Table(Class<?> type) {
			// The table is named after the simple class name; xUtils 2, for a class without a
			// @Table annotation, uses the full class name with its dots replaced by underscores.
			name = type.getSimpleName();
			Set<String> seen = new HashSet<String>();
			for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
							|| sqlType(f.getType()) == null || !seen.add(f.getName())) {
						continue;
					}
					f.setAccessible(true);
					Class<?> ft = f.getType();
					// Only a field named id becomes the key here; xUtils 2 also takes a field
					// marked with its @Id annotation, or one named _id.
					if ("id".equals(f.getName()) && (ft == int.class || ft == Integer.class || ft == long.class || ft == Long.class)) {
						id = f;
						columns.add(0, f);
					} else {
						columns.add(f);
					}
				}
			}
		}
	}
}
