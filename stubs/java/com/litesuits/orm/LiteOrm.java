/*
 * Stand-in for the litesuits orm LiteOrm: stores objects in an SQLite database of the app, one
 * table per class (named after the class) with a column per field (named after the field).
 * Strings, numbers, booleans and enums are stored as such; other Serializable fields (such as a
 * list of strings) as serialized bytes; fields of any other type, static and transient fields are
 * not stored.
 */
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiteOrm {

    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> tablesMade = new HashSet<>();

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are made on first use of their class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** A store in the app's database {@code dbName}. */
    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    /** Inserts each object of {@code collection} as a row of its class's table. */
    public synchronized <T> void save(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T object : collection) {
                List<Field> fields = table(db, object.getClass());
                ContentValues values = new ContentValues();
                for (Field field : fields) {
                    putValue(values, field.getName(), field.get(object));
                }
                // A plain insert is used here, so saving the same object twice adds a second row.
                // The library's save replaces the row that has the same primary key.
                db.insertOrThrow(tableName(object.getClass()), null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException | IOException e) {
            throw new IllegalStateException("cannot save " + collection, e);
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every row of {@code claxx}'s table. */
    public synchronized <T> void deleteAll(Class<T> claxx) {
        SQLiteDatabase db = helper.getWritableDatabase();
        table(db, claxx);
        // No count of deleted rows comes back here, while the library's deleteAll returns one.
        db.delete(tableName(claxx), null, null);
    }

    /** The objects of the rows that {@code builder} selects. */
    public synchronized <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> claxx = builder.getQueryClass();
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Field> fields = table(db, claxx);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (builder.isDistinct()) {
            sql.append("DISTINCT ");
        }
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(fields.get(i).getName()).append('"');
        }
        sql.append(" FROM ").append(tableName(claxx));
        if (builder.getWhere() != null) {
            sql.append(" WHERE ").append(builder.getWhere());
        }
        Object[] args = builder.getWhereArgs();
        String[] sqlArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            sqlArgs[i] = arg instanceof Boolean ? (((Boolean) arg) ? "1" : "0") : String.valueOf(arg);
        }
        ArrayList<T> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql.toString(), sqlArgs);
        try {
            Constructor<T> constructor = claxx.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T object = constructor.newInstance();
                for (int i = 0; i < fields.size(); i++) {
                    if (!cursor.isNull(i)) {
                        fields.get(i).set(object, readValue(cursor, i, fields.get(i).getType()));
                    }
                }
                result.add(object);
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("cannot read " + claxx.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String tableName(Class<?> claxx) {
        return '"' + claxx.getName().replace('.', '_') + '"';
    }

    /** The stored fields of {@code claxx}, after making its table if it is missing. */
    private List<Field> table(SQLiteDatabase db, Class<?> claxx) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || columnType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        if (tablesMade.add(claxx)) {
            // A table that already exists is never altered, so a field added to a class later gets
            // no column here, whereas the library adds the missing columns.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(claxx)).append(" (");
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                sql.append(i == 0 ? "" : ", ").append('"').append(field.getName()).append("\" ")
                        .append(columnType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return fields;
    }

    private static String columnType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (Serializable.class.isAssignableFrom(type) || type.isInterface()) {
            return "BLOB";
        }
        return null;
    }

    private static void putValue(ContentValues values, String column, Object value) throws IOException {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String || value instanceof Character) {
            values.put(column, value.toString());
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            values.put(column, bytes.toByteArray());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int i, Class<?> type) throws IOException, ClassNotFoundException {
        if (type == String.class) {
            return cursor.getString(i);
        }
        if (type == char.class || type == Character.class) {
            return cursor.getString(i).charAt(0);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(i));
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(i) != 0;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(i);
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(i);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(i)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
