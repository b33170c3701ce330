package com.seltavia.android.config;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.seltavia.android.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * A single helper over the "settings" database, version 1. Each row stores the fields of one
 * Conversation.
 */
public class CustomSettingsDb extends SQLiteOpenHelper
{
    private static CustomSettingsDb instance;
    Context context;
	SQLiteDatabase database;
	private static String CREATE_TABLE_SQL = "CREATE TABLE custom_settings(setting_id INTEGER PRIMARY KEY," +
													 			"originating_class TEXT ," +
													 			"entity_type TEXT ," +
													 			"entity_value TEXT ," +
													 			"status_flag_type TEXT ," +
													 			"status_flag_value TEXT)";

	private final String TAG = "CustomSettingsHandler";
	
	public CustomSettingsDb(Context context)
	{
	    super(context, "settings", null, 1);
		this.context = context;
		// Opening here runs onCreate or onUpgrade on the constructing thread.
		database = this.getWritableDatabase();
	}
	
	/**
	 * Only the first caller's context is kept. Later contexts are ignored.
	 */
	public static synchronized CustomSettingsDb getInstance(Context context) {
        if (instance == null) {
            instance = new CustomSettingsDb(context);
        }     
        return instance;
    }

    public int insertSetting(Conversation setting)
	{
		ContentValues newValues = new ContentValues();
		newValues.put("originating_class", setting.getOriginatingClass());
		// The entity type and status flag type must be non-null. findSetting reads them back with
		// valueOf on the upper-cased text, so the stored strings must upper-case to enum names.
		newValues.put("entity_type",  setting.getEntityType().toString());
		newValues.put("entity_value", setting.getEntityValue());
		newValues.put("status_flag_type", setting.getStatusFlagType().toString());
		newValues.put("status_flag_value", setting.getStatusFlagValue());
		// insert returns the new row id, or -1 on failure.
		return (int) this.database.insert("custom_settings", null, newValues);
	}
    
    // Matches on every non-null field; returns the last matching row
    public Conversation findSetting(Conversation setting)
	{
		String query = "SELECT * FROM custom_settings WHERE ";
		List<String> args = new ArrayList<String>();
		if (setting.getOriginatingClass() != null) { query = query + "originating_class = ? AND "; args.add(setting.getOriginatingClass()); }
		if (setting.getEntityType() != null) { query = query + "entity_type = ? AND "; args.add(setting.getEntityType().toString()); }
		if (setting.getEntityValue() != null) { query = query + "entity_value = ? AND "; args.add(setting.getEntityValue()); }
		if (setting.getStatusFlagType() != null) { query = query + "status_flag_type = ? AND "; args.add(setting.getStatusFlagType().toString()); }
		if (setting.getStatusFlagValue() != null) { query = query + "status_flag_value = ? AND "; args.add(setting.getStatusFlagValue()); }
		// Drops the trailing "AND ", which is 4 characters. For example, "WHERE entity_type = ?
		// AND " becomes "WHERE entity_type = ? ".
		query = query.substring(0, query.length()-4);
		Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
		Conversation subject = null;
		// There is no ORDER BY, so "last" means the last row in SQLite's order. Null is returned
		// when nothing matches.
		if (cursor.moveToFirst()) 
 		{
 			do
 			{
 				subject = new Conversation();
 				subject.setSettingId(cursor.getInt(0));
 				subject.setOriginatingClass(cursor.getString(1));
 				// valueOf throws on text that matches no enum constant.
 				subject.setEntityType(Conversation.ConversationField.valueOf(cursor.getString(2).toUpperCase()));
 				subject.setEntityValue(cursor.getString(3));
 				subject.setStatusFlagType(Conversation.MuteState.valueOf(cursor.getString(4).toUpperCase()));
 				subject.setStatusFlagValue(cursor.getString(5));
 			} while (cursor.moveToNext());
 		}
		cursor.close();
		return subject;
	}

	public int deleteSetting(Conversation setting)
	{
		int result = 0;
		database.beginTransaction();
		try
		{
			// setting_id is the primary key, so at most one row goes. The result stays 0 when
			// nothing matched or the delete threw.
			result = this.database.delete("custom_settings", "setting_id = " + setting.getSettingId(), null);
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e (TAG, "The setting was not deleted", e);
		}
		finally
		{
			database.endTransaction();
		}
		return result;
	}

	/**
	 * SQLiteOpenHelper calls onConfigure only on API 16 and later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
	    super.onConfigure(db);  
	    db.setForeignKeyConstraintsEnabled(true);
    }

	@Override
    public void onCreate(SQLiteDatabase db) {
		Log.v(TAG, "Tables created.");
		db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if (oldVersion != newVersion)
    	{
            // Any version change discards every stored setting.
            db.execSQL("DROP TABLE IF EXISTS custom_settings");
            onCreate(db);
    	}
    }

}
