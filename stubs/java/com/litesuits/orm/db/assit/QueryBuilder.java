/*
 * Stand-in for the litesuits orm QueryBuilder: a SELECT over the table of one class, with an
 * optional DISTINCT and a where clause whose values are passed as parameters ("?").
 */
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private boolean distinct;
    private String where;
    private Object[] whereArgs = new Object[0];

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /** {@code where} is SQL with a "?" for each of {@code whereArgs}. */
    public QueryBuilder<T> where(String where, Object... whereArgs) {
        this.where = where;
        this.whereArgs = whereArgs != null ? whereArgs : new Object[0];
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /** The where clause, or null for all rows. */
    public String getWhere() {
        return where;
    }

    public Object[] getWhereArgs() {
        return whereArgs;
    }
}
