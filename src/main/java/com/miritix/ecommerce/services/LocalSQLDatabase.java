package com.miritix.ecommerce.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.miritix.ecommerce.utilities.database.Property;

import java.sql.SQLException;
import java.util.ArrayList;

public class LocalSQLDatabase extends SQLiteOpenHelper {

	// database properties
	private static final String databaseName = "aplus-ecommerce";
	/**
	 * Raising this number runs onUpgrade on existing installs.
	 */
	private static final int databaseVersion = 14;
	private Property dbProperty;

	private static LocalSQLDatabase db;

	/**
	 * Only the first call creates the shared instance; later calls get it back whatever context
	 * they pass.
	 */
	public static synchronized LocalSQLDatabase getInstance(Context context) {

		if (db == null) {
			db = new LocalSQLDatabase(context, new Property());
		}
		return db;
	}

	public LocalSQLDatabase(Context context, Property dbProperty) {
		super(context, databaseName, null, databaseVersion);
		this.dbProperty = dbProperty;
	}

	//create sqlite tables when the database is created for the first time
	@Override
	public void onCreate(SQLiteDatabase db) {
		dbProperty.createAllTable(db);
	}

	//drop and recreate sqlite tables if there is a version upgrade in the application
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change wipes all local tables and their data instead of migrating them.
		dbProperty.dropAllTable(db);
		dbProperty.createAllTable(db);
	}

	/**
	 * Insert information to SQLite database
	 * 
	 * @param tableName - the table you want to save info to
	 * @param cv - the data you want to save to database
	 * @param transactionControl - whether to wrap the insert in a transaction
	 */
	public void insertData(String tableName, ContentValues cv,
			boolean transactionControl) {
		SQLiteDatabase db = getWritableDatabase();

		// check the table in the database before inserting the data.

		dbProperty.checkSQLTable(db, tableName);

		if (transactionControl == true) {

			db.beginTransaction();
			try {
				db.insertOrThrow(tableName, null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		else {
			db.insertOrThrow(tableName, null, cv);
		}

	}

	public void insertAllData(String tableName, ArrayList<ContentValues> cvs,
			boolean transactionControl, boolean deleteDataBeforeInsert)
			throws SQLException {
		SQLiteDatabase db = getWritableDatabase();

		// check the table in the database before inserting the data.

		dbProperty.checkSQLTable(db, tableName);

		// The delete runs and commits in its own transaction before the inserts begin, so a
		// failing insert leaves the table already emptied.
		if (deleteDataBeforeInsert == true) {
			deleteData(tableName, null, null, transactionControl);
		}

		if (transactionControl == true) {

			// insertOrThrow throws on the first failed row, which skips setTransactionSuccessful,
			// so endTransaction rolls back every row of the batch.
			db.beginTransaction();
			try {
				for (ContentValues cv : cvs) {
					db.insertOrThrow(tableName, null, cv);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		else {
			// Without a transaction, rows inserted before a failing one stay in the table.
			for (ContentValues cv : cvs) {
				db.insertOrThrow(tableName, null, cv);
			}

		}

	}

	public void deleteData(String tableName, String whereClause,
			String[] whereArgs, boolean transactionControl) {

		SQLiteDatabase db = getWritableDatabase();

		// check the table in the database before deleting the data.

		dbProperty.checkSQLTable(db, tableName);

		if (transactionControl == true) {

			db.beginTransaction();
			try {
				db.delete(tableName, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		else {
			db.delete(tableName, whereClause, whereArgs);
		}
	}

	public int getCount(String tableName, String whereClause,
			String[] whereArgs) {

		if (whereClause == null) {
			whereClause = "";
		}

		SQLiteDatabase db = getReadableDatabase();

		// check the table in the database before counting the rows.

		dbProperty.checkSQLTable(db, tableName);

		// The caller's whereClause is appended after "where 1=1", so it must begin with "and" (for
		// example "and id = ?"); a null clause becomes empty and counts every row.
		String selectQuery = " select count(*) from " + tableName
				+ " where 1=1 " + whereClause;
		Cursor c = db.rawQuery(selectQuery, whereArgs);

		// Stays -1 only if the query returns no row.
		int allRowCount = -1;

		if (c.moveToFirst()) {
			allRowCount = c.getInt(0);
		}

		c.close();

		return allRowCount;
	}

	public void updateData(String tableName, String whereClause,
			String[] whereArgs, ContentValues cv, boolean transactionControl)
			throws SQLException {

		Log.wtf(LocalSQLDatabase.class.getName(), "Update SQLite data: "
				+ tableName + ", " + whereClause + ", " + whereArgs + ", " + cv);

		SQLiteDatabase db = getWritableDatabase();

		// check the table in the database before updating the data.

		dbProperty.checkSQLTable(db, tableName);

		if (transactionControl == true) {

			db.beginTransaction();
			try {
				db.update(tableName, cv, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		else {
			db.update(tableName, cv, whereClause, whereArgs);
		}
	}

	public ArrayList<ContentValues> loadAllData(String tableName,
			String[] fields, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		dbProperty.checkSQLTable(db, tableName);

		cursor = db.query(tableName, fields, selection, selectionArgs, groupBy,
				having, orderBy, limit);

		try {
			while (cursor.moveToNext()) {

				ContentValues cv = new ContentValues();

				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// null fields selects all columns, so take the names from the cursor
					String column = fields != null ? fields[i] : cursor.getColumnName(i);
					// Every value is read back as a string, whatever its column type.
					cv.put(column, cursor.getString(i));
				}

				cvs.add(cv);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			cursor.close();
		}

		return cvs;
	}
}
