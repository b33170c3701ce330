package com.seltavia.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltavia.android.model.ChatInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The campaigns (posts) kept for offline use, by their slug (chatId) and their geohash (groupName)
 */
public class CampaignRepository extends SQLiteOpenHelper {

    private static CampaignRepository instance;
    private SQLiteDatabase database;

    private static final String CREATE_TABLE_SQL = "CREATE TABLE campaigns(slug TEXT PRIMARY KEY," +
            "geohash TEXT," +
            "updated_time INTEGER," +
            "campaign BLOB)";

    private CampaignRepository(Context context) {
        super(context, "campaigns", null, 1);
        database = this.getWritableDatabase();
    }

    public static synchronized CampaignRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CampaignRepository(context.getApplicationContext());
        }
        return instance;
    }

    // Stores the campaign whole, replacing an older copy with the same slug
    public void saveCampaign(ChatInfo campaign) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(campaign);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("slug", campaign.getChatId());
        values.put("geohash", campaign.getGroupName());
        values.put("updated_time", campaign.getUpdatedTime());
        values.put("campaign", bytes.toByteArray());
        database.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // The stored campaign with this slug, or null
    public ChatInfo getCampaign(String slug) {
        ArrayList<ChatInfo> campaigns = read(database.query("campaigns", new String[]{"campaign"},
                "slug = ?", new String[]{slug}, null, null, null));
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    // The stored campaigns in the area of the geohash (either geohash a prefix of the other), latest first
    public ArrayList<ChatInfo> getCampaignsByGeohash(String geohash) {
        return read(database.query("campaigns", new String[]{"campaign"},
                "geohash LIKE ? || '%' OR ? LIKE geohash || '%'", new String[]{geohash, geohash},
                null, null, "updated_time DESC"));
    }

    private ArrayList<ChatInfo> read(Cursor cursor) {
        ArrayList<ChatInfo> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                campaigns.add((ChatInfo) in.readObject());
                in.close();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return campaigns;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS campaigns");
            onCreate(db);
        }
    }
}
