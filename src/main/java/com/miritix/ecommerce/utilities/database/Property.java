/*
 * Acts as the entry point for the local schema: holds one instance of each table class and runs
 * their prepared SQL to create, drop, empty or create tables on demand. Create and drop statements
 * go through a raw SQLiteDatabase, while emptying goes through LocalSQLDatabase inside one
 * transaction.
 */
package com.miritix.ecommerce.utilities.database;

import android.database.sqlite.SQLiteDatabase;

import com.miritix.ecommerce.services.LocalSQLDatabase;

public class Property {

    /**
     * These are indexes into each table's DDL array: 0 is the create statement and 1 the drop
     * statement.
     */
    public static final int createDDLType = 0;
    public static final int dropDDLType = 1;
    private Menu menu = new Menu();
    private Item item = new Item();
    private Cart cart = new Cart();
    private ItemDiscount itemDiscount = new ItemDiscount();
    private ItemOpname itemOpname = new ItemOpname();

    /**
     * Each create uses if not exists, so calling this on an existing database leaves tables that
     * are already there, and their rows, untouched.
     */
    public void createAllTable(SQLiteDatabase database) {
        database.execSQL(menu.getDDL(createDDLType));
        database.execSQL(item.getDDL(createDDLType));
        database.execSQL(cart.getDDL(createDDLType));
        database.execSQL(itemDiscount.getDDL(createDDLType));
        database.execSQL(itemOpname.getDDL(createDDLType));
    }

    /**
     * Drops all five tables with if exists, so a table that is already missing causes no error.
     */
    public void dropAllTable(SQLiteDatabase database) {
        database.execSQL(menu.getDDL(dropDDLType));
        database.execSQL(item.getDDL(dropDDLType));
        database.execSQL(cart.getDDL(dropDDLType));
        database.execSQL(itemDiscount.getDDL(dropDDLType));
        database.execSQL(itemOpname.getDDL(dropDDLType));
    }

    /**
     * Wraps the five deletes in one transaction so they are committed together; an exception
     * before setTransactionSuccessful makes endTransaction roll all of them back.
     */
    public void deleteAllTableData(LocalSQLDatabase localSQLDatabase) {
        SQLiteDatabase sqLiteDatabase = localSQLDatabase.getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            localSQLDatabase.deleteData(menu.getName(), "", new String[0], true);
            localSQLDatabase.deleteData(item.getName(), "", new String[0], true);
            localSQLDatabase.deleteData(cart.getName(), "", new String[0], true);
            localSQLDatabase.deleteData(itemDiscount.getName(), "", new String[0], true);
            localSQLDatabase.deleteData(itemOpname.getName(), "", new String[0], true);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Creates the named table if it is missing; a name that matches none of the five tables is
     * ignored.
     */
    public void checkSQLTable(SQLiteDatabase sqLiteDatabase, String table) {
        if (table.equals(menu.getName())) {
            sqLiteDatabase.execSQL(menu.getDDL(createDDLType));
        } else if (table.equals(item.getName())) {
            sqLiteDatabase.execSQL(item.getDDL(createDDLType));
        } else if (table.equals(cart.getName())) {
            sqLiteDatabase.execSQL(cart.getDDL(createDDLType));
        } else if (table.equals(itemDiscount.getName())) {
            sqLiteDatabase.execSQL(itemDiscount.getDDL(createDDLType));
        } else if (table.equals(itemOpname.getName())) {
            sqLiteDatabase.execSQL(itemOpname.getDDL(createDDLType));
        }
    }

}
