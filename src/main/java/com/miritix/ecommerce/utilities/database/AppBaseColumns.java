/*
 * Builds the create and drop SQL shared by every table class: each table gets an autoincrement _id
 * key plus one text column per given name, returned as the create statement at index 0 and the
 * drop statement at index 1.
 */
package com.miritix.ecommerce.utilities.database;

import android.provider.BaseColumns;

class AppBaseColumns implements BaseColumns {

    String columnUpdated = "last_updated";

    protected String[] setDdl(String name, String[] column) {
        StringBuilder ddl_builder = new StringBuilder();
        ddl_builder.append(" _id integer primary key autoincrement ");

        for (String columnName : column) {
            ddl_builder.append(" , " + columnName + " text ");
        }

        // Each insert at index 0 goes in front of the previous one, so they are written in reverse
        // to read "create table if not exists name ( ... )".
        ddl_builder.insert(0, " ( ").insert(0, name).insert(0, " create table if not exists ").append(" ) ");

        return new String[]{ddl_builder.toString(), " drop table if exists " + name};
    }

}
