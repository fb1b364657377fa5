/*
 * SQLite storage for push entries, shared by the scheduled and offline helpers. The table name is
 * also passed to SQLiteOpenHelper as the database name, so each subclass gets its own database
 * file. That file holds one table with an autoincrement id, push type, notification time, message
 * and a 0/1 repeat flag. Every method opens the database, does its one query or change, and closes
 * it again, so no connection is kept between calls. Reads turn rows back into
 * DecopriLocalPushModel objects.
 */
package jp.alrelio.decopri;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public abstract class DecopriLocalPushHelperBase extends SQLiteOpenHelper {
	final String tableName;	
	final int dbVersion;
	
	public DecopriLocalPushHelperBase(Context c, String tableName, int dbVersion) {
		// The second argument is the database file name; reusing the table name gives one file per
		// subclass.
		super(c, tableName, null, dbVersion);
		this.tableName = tableName;
		this.dbVersion = dbVersion;
	}
	
	String getCreateTableSql() {
		return "CREATE TABLE " + tableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT,pushType INTEGER,notificationTime INTEGER,message TEXT,repeat INTEGER)";
	}
	
	String getDropTableSql() {
		return "drop table " + tableName + ";";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getCreateTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any schema version change drops the table and recreates it, so all stored entries are
		// lost on upgrade.
		db.execSQL(getDropTableSql());
		this.onCreate(db);
	}

	public boolean isLocalPushDataExistsByType(int pushType)
	{
		final SQLiteDatabase database = this.getReadableDatabase();
		boolean isExists = false;
		if (database != null)
		{
			// Only the row count is used; the selected columns are not read.
			final Cursor c = database.query(tableName, new String[]{"*"}, "pushType = ?", new String[]{String.valueOf(pushType)}, null, null, null);
			if (c != null)
			{
				if (c.getCount() > 0)
				{
					isExists = true;
				}else{
					isExists = false;
				}
				c.close();
			}
			database.close();
		}
		return isExists;
	}

	public void deleteLocalPushDataByType(int pushType)
	{
		final SQLiteDatabase database = this.getReadableDatabase();
		if (database != null)
		{
			database.delete(tableName, "pushType = ?", new String[]{String.valueOf(pushType)});
			database.close();
		}
	}

	public long insertLocalPushData(DecopriLocalPushModel data)
	{
		// data.uniqueId is not written. SQLite assigns the id, and insert returns it, or -1 if the
		// insert fails.
		ContentValues values = new ContentValues();
		values.put("pushType", data.push_type);
		values.put("notificationTime", data.unixtime);
		values.put("message", data.message);
		values.put("repeat", data.repeat ? 1 : 0);
		final SQLiteDatabase database = this.getWritableDatabase();
		long result = -1;

		// The transaction is ended and the database closed in finally, so a thrown insert still
		// releases the connection before the exception propagates.
		database.beginTransaction();
		try{
			result = database.insert(tableName, null, values);
			database.setTransactionSuccessful();
	    }finally{
        		database.endTransaction();
        		database.close();
	    }
		return result;
	}

	public void clearAllLocalPushData()
	{
		final SQLiteDatabase database = this.getWritableDatabase();
		try{
			database.beginTransaction();
			database.execSQL("DELETE FROM " + tableName);
			database.setTransactionSuccessful();
	   	}catch(Exception e){
	    }finally{
        		database.endTransaction();
			// VACUUM runs after endTransaction because SQLite cannot vacuum inside a transaction.
			// Exceptions from the delete are swallowed and roll back, since the transaction is
			// never marked successful.
			database.execSQL("VACUUM");
        		database.close();
	    }
	}

	public void clearLocalPushData(int pushType)
	{
		final SQLiteDatabase database = this.getWritableDatabase();
		try{
			database.beginTransaction();
			// Removes every row of this push type; errors are swallowed and roll the transaction
			// back.
			database.delete(tableName, "pushType = ?", new String[]{String.valueOf(pushType)});
			database.setTransactionSuccessful();
	   	}catch(Exception e){
	    }finally{
        		database.endTransaction();
        		database.close();
	    }
	}

	public DecopriLocalPushModel[] getAllLocalPushData()
	{
		DecopriLocalPushModel[] result = null;
		SQLiteDatabase database = this.getReadableDatabase();
		if (database != null)
		{

			// Reads every row. Returns an empty array when the table is empty, and null only when
			// no database could be opened.
			Cursor c = database.query(tableName, new String[]{"*"}, "", null, null, null, null);
			ArrayList<DecopriLocalPushModel> datas = new ArrayList<DecopriLocalPushModel>();
			while (c.moveToNext()) {
				DecopriLocalPushModel single = new DecopriLocalPushModel() {{
						uniqueId = c.getInt(c.getColumnIndex("id"));
						push_type = c.getInt(c.getColumnIndex("pushType"));
						unixtime = c.getLong(c.getColumnIndex("notificationTime"));
						message = c.getString(c.getColumnIndex("message"));
						// Any non-zero repeat value reads back as true.
						repeat = (c.getInt(c.getColumnIndex("repeat")) == 0) ? false : true;
					}
				};
				datas.add(single);
			}
			c.close();
			database.close();

			result = datas.toArray(new DecopriLocalPushModel[datas.size()]);
		}
		return result;
	}

	public DecopriLocalPushModel[] getLocalPushData(int pushType) {
		DecopriLocalPushModel[] result = null;
		SQLiteDatabase database = this.getReadableDatabase();
		if (database != null)
		{
			// Same row mapping as below, limited to one push type; several rows may share a push
			// type.
			Cursor c = database.query(tableName, new String[]{"*"}, "pushType = ?", new String[]{String.valueOf(pushType)}, null, null, null);
			ArrayList<DecopriLocalPushModel> datas = new ArrayList<DecopriLocalPushModel>();
			while (c.moveToNext()) {
				DecopriLocalPushModel single = DecopriLocalPushModel.create(
					  c.getInt(c.getColumnIndex("id"))
					, c.getInt(c.getColumnIndex("pushType"))
					, c.getLong(c.getColumnIndex("notificationTime"))
					, c.getString(c.getColumnIndex("message"))
					, (c.getInt(c.getColumnIndex("repeat")) == 0) ? false : true
				);
				datas.add(single);
			}
			c.close();
			database.close();
			
			result = datas.toArray(new DecopriLocalPushModel[datas.size()]);
		}
		return result;
	}

	public DecopriLocalPushModel getLocalPushData(int id, int pushType)
	{
		DecopriLocalPushModel result = null;
		SQLiteDatabase database = this.getReadableDatabase();
		if (database != null)
		{
			// Both id and push type must match. Only the first row is read, and null is returned
			// when none matches.
			Cursor c = database.query(tableName, new String[]{"*"}, "id = ? AND pushType = ?", new String[]{String.valueOf(id), String.valueOf(pushType)}, null, null, null);
			if (c != null) {
				if (c.moveToNext()) {
					result = DecopriLocalPushModel.create(
						  c.getInt(c.getColumnIndex("id"))
						, c.getInt(c.getColumnIndex("pushType"))
						, c.getLong(c.getColumnIndex("notificationTime"))
						, c.getString(c.getColumnIndex("message"))
						, (c.getInt(c.getColumnIndex("repeat")) == 0) ? false : true
					);
				}
				c.close();
			}
			database.close();
		}
	return result;
	}
}
