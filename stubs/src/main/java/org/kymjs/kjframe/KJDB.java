/*
 * Stand-in for the KJDB object store (the library is not served here, and the apps call a
 * getDefaultInstance() that it never had): a small store on Android SQLite, written from the
 * apps' calls. A table is made from its bean class when first used: the name from @Table, a
 * column for each field (@Property renames, @Transient and static fields are skipped). Where and
 * order-by strings are used as the callers give them; values the store writes go as parameters.
 */
package org.kymjs.kjframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Property;
import org.kymjs.kjframe.database.annotate.Table;
import org.kymjs.kjframe.database.annotate.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KJDB {
    private static final String TAG = "KJDB";

    /** Called when the database file holds an older schema version than the one asked for. */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static KJDB sDefaultInstance;

    private final SQLiteOpenHelper mHelper;
    private final boolean mDebug;
    private final Set<String> mTables = new HashSet<>();

    private KJDB(Context context, String dbName, boolean isDebug, int version,
                 final DbUpdateListener listener) {
        mDebug = isDebug;
        mHelper = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are made from their beans when first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // With no listener, an upgrade in this stub leaves the old tables and rows as they
                // are and only the version number moves on, whereas KJDB's own helper then drops
                // every table of the database.
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
    }

    public static synchronized KJDB create(Context context, String dbName, boolean isDebug,
                                           int version, DbUpdateListener listener) {
        sDefaultInstance = new KJDB(context.getApplicationContext(), dbName, isDebug, version, listener);
        return sDefaultInstance;
    }

    public static KJDB getDefaultInstance() {
        return sDefaultInstance;
    }

    public void save(Object bean) {
        Class<?> cls = bean.getClass();
        ContentValues values = new ContentValues();
        for (Field field : columns(cls)) {
            Id id = field.getAnnotation(Id.class);
            if (id != null && id.autoInc() && (field.getType() == int.class || field.getType() == Integer.class)) {
                continue;
            }
            put(values, field, bean);
        }
        db(cls).insert(tableName(cls), null, values);
    }

    public void update(Object bean) {
        Class<?> cls = bean.getClass();
        Field idField = idField(cls);
        ContentValues values = new ContentValues();
        for (Field field : columns(cls)) {
            if (field != idField) {
                put(values, field, bean);
            }
        }
        db(cls).update(tableName(cls), values, columnName(idField) + "=?",
                new String[]{String.valueOf(get(idField, bean))});
    }

    public void delete(Object bean) {
        Field idField = idField(bean.getClass());
        deleteById(bean.getClass(), get(idField, bean));
    }

    public void deleteById(Class<?> cls, Object id) {
        db(cls).delete(tableName(cls), columnName(idField(cls)) + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteByWhere(Class<?> cls, String where) {
        execSql(cls, "DELETE FROM " + tableName(cls) + (where == null ? "" : " WHERE " + where));
    }

    public <T> List<T> findAll(Class<T> cls) {
        return query(cls, null, null, null);
    }

    public <T> T findById(Object id, Class<T> cls) {
        List<T> list = query(cls, columnName(idField(cls)) + "=?", new String[]{String.valueOf(id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAllByWhere(Class<T> cls, String where) {
        return query(cls, where, null, null);
    }

    public <T> List<T> findAllByWhere(Class<T> cls, String where, String orderBy) {
        return query(cls, where, null, orderBy);
    }

    private <T> List<T> query(Class<T> cls, String where, String[] args, String orderBy) {
        List<T> result = new ArrayList<>();
        List<Field> fields = columns(cls);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tableName(cls));
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (mDebug) {
            Log.d(TAG, sql.toString());
        }
        try (Cursor cursor = db(cls).rawQuery(sql.toString(), args)) {
            while (cursor.moveToNext()) {
                T bean = cls.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(bean, read(cursor, index, field.getType()));
                    }
                }
                result.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + cls.getName(), e);
        }
        return result;
    }

    private void execSql(Class<?> cls, String sql) {
        if (mDebug) {
            Log.d(TAG, sql);
        }
        db(cls).execSQL(sql);
    }

    /** The writable database, with the bean's table made if this is its first use. */
    private synchronized SQLiteDatabase db(Class<?> cls) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String table = tableName(cls);
        if (mTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            List<Field> fields = columns(cls);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                sql.append(i == 0 ? "" : ", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
                Id id = field.getAnnotation(Id.class);
                if (id != null) {
                    sql.append(" PRIMARY KEY");
                    if (id.autoInc() && (field.getType() == int.class || field.getType() == Integer.class)) {
                        sql.append(" AUTOINCREMENT");
                    }
                }
            }
            sql.append(')');
            if (mDebug) {
                Log.d(TAG, sql.toString());
            }
            db.execSQL(sql.toString());
        }
        return db;
    }

    private static String tableName(Class<?> cls) {
        Table table = cls.getAnnotation(Table.class);
        return table != null ? table.name() : cls.getSimpleName();
    }

    private static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field idField(Class<?> cls) {
        for (Field field : columns(cls)) {
            if (field.isAnnotationPresent(Id.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no @Id");
    }

    private static String columnName(Field field) {
        Property property = field.getAnnotation(Property.class);
        return property != null ? property.column() : field.getName();
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static Object get(Field field, Object bean) {
        try {
            return field.get(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, Field field, Object bean) {
        String column = columnName(field);
        Object value = get(field, bean);
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else {
            values.put(column, value.toString());
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        return cursor.getString(index);
    }
}
