package com.seltavia.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltavia.android.model.Order;
import com.seltavia.android.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat store: messages, their delivery receipts and the profiles of the users chatted with
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private static ChatDatabase instance;
    private SQLiteDatabase database;

    // One row per message; jid is the other user's, outgoing is "true" for the messages sent from here
    private static final String CREATE_MESSAGES_SQL = "CREATE TABLE messages(message_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "jid TEXT," +
            "kind INTEGER," +
            "body TEXT," +
            "timestamp INTEGER," +
            "outgoing TEXT," +
            "sent TEXT," +
            "avatar TEXT," +
            "delivered TEXT," +
            "stanza_id TEXT)";

    // The last receipt for each sent stanza: sent to the server, delivered to the other user
    private static final String CREATE_RECEIPTS_SQL = "CREATE TABLE receipts(stanza_id TEXT PRIMARY KEY," +
            "sent TEXT," +
            "delivered TEXT)";

    private static final String CREATE_PROFILES_SQL = "CREATE TABLE profiles(jid TEXT PRIMARY KEY," +
            "code TEXT," +
            "time_of_joining INTEGER," +
            "performance_index INTEGER," +
            "user_type TEXT," +
            "img_src_url TEXT," +
            "updated_time INTEGER," +
            "username TEXT," +
            "cached_time INTEGER," +
            "first_name TEXT," +
            "last_name TEXT," +
            "is_blocked INTEGER," +
            "unread_count INTEGER DEFAULT 0," +
            "sold INTEGER," +
            "rating INTEGER," +
            "views INTEGER)";

    // Copies a stanza's receipt onto its message, whichever of the two was stored first
    private static final String APPLY_RECEIPT_SQL = "UPDATE messages SET " +
            "sent = (SELECT sent FROM receipts WHERE receipts.stanza_id = messages.stanza_id), " +
            "delivered = (SELECT delivered FROM receipts WHERE receipts.stanza_id = messages.stanza_id) " +
            "WHERE stanza_id = ? AND stanza_id IN (SELECT stanza_id FROM receipts)";

    private ChatDatabase(Context context) {
        super(context, "chat", null, 1);
        database = this.getWritableDatabase();
    }

    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    // Saves a message along with its user's profile; a received message counts as unread
    public void saveMessage(Order message) {
        Product user = message.getUser();
        saveUser(user);

        ContentValues values = new ContentValues();
        values.put("jid", user.getName());
        values.put("kind", message.getKind());
        values.put("body", message.getBody());
        values.put("timestamp", message.getTimestamp());
        values.put("outgoing", message.getOutgoing());
        values.put("sent", message.getSent());
        values.put("avatar", message.getAvatar());
        values.put("delivered", message.getDelivered());
        values.put("stanza_id", message.getStanzaId());
        database.insert("messages", null, values);

        if (!Boolean.parseBoolean(message.getOutgoing())) {
            database.execSQL("UPDATE profiles SET unread_count = unread_count + 1 WHERE jid = ?", new Object[]{user.getName()});
        }
        database.execSQL(APPLY_RECEIPT_SQL, new Object[]{message.getStanzaId()});
    }

    // A receipt carries the stanza id and the states (sent to the server, delivered to the other user)
    public void saveReceipt(Order receipt) {
        ContentValues values = new ContentValues();
        values.put("stanza_id", receipt.getStanzaId());
        values.put("sent", receipt.getSent());
        values.put("delivered", receipt.getDelivered());

        // The other user's receipt outranks the server's, whichever comes last
        database.insertWithOnConflict("receipts", null, values, Boolean.parseBoolean(receipt.getDelivered())
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        database.execSQL(APPLY_RECEIPT_SQL, new Object[]{receipt.getStanzaId()});
    }

    // The conversation with the user, oldest first
    public List<Order> getMessages(Product user) {
        List<Order> messages = new ArrayList<Order>();
        Cursor cursor = database.query("messages", null, "jid = ?", new String[]{user.getName()},
                null, null, "timestamp, message_id");
        while (cursor.moveToNext()) {
            Order message = new Order();
            message.setUser(user);
            message.setKind(cursor.getInt(cursor.getColumnIndex("kind")));
            message.setBody(cursor.getString(cursor.getColumnIndex("body")));
            message.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            message.setOutgoing(cursor.getString(cursor.getColumnIndex("outgoing")));
            message.setSent(cursor.getString(cursor.getColumnIndex("sent")));
            message.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
            message.setDelivered(cursor.getString(cursor.getColumnIndex("delivered")));
            message.setStanzaId(cursor.getString(cursor.getColumnIndex("stanza_id")));
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    public void deleteMessage(Order message) {
        database.delete("messages", "jid = ? AND timestamp = ? AND outgoing = ? AND body = ?",
                new String[]{message.getUser().getName(), String.valueOf(message.getTimestamp()),
                        message.getOutgoing(), message.getBody()});
    }

    public void deleteMessages(Product user) {
        database.delete("messages", "jid = ?", new String[]{user.getName()});
    }

    public void markAsRead(Product user) {
        database.execSQL("UPDATE profiles SET unread_count = 0 WHERE jid = ?", new Object[]{user.getName()});
    }

    // Saves the profile by its jid (name), keeping the unread count
    public void saveUser(Product user) {
        ContentValues values = new ContentValues();
        values.put("jid", user.getName());
        values.put("code", user.getCode());
        values.put("time_of_joining", user.getJoinTime());
        values.put("performance_index", user.getPerformanceIndex());
        values.put("user_type", user.getUserType());
        values.put("img_src_url", user.getImageUrl());
        values.put("updated_time", user.getUpdatedTime());
        values.put("username", user.getUsername());
        values.put("cached_time", user.getCachedTime());
        values.put("first_name", user.getFirstName());
        values.put("last_name", user.getLastName());
        values.put("is_blocked", user.getBlocked());
        values.put("sold", user.getSold());
        values.put("rating", user.getRating());
        values.put("views", user.getViews());
        if (database.update("profiles", values, "jid = ?", new String[]{user.getName()}) == 0) {
            database.insert("profiles", null, values);
        }
    }

    // The stored profile of the user with this jid, or null
    public Product findProfile(String jid) {
        Product user = null;
        Cursor cursor = database.query("profiles", null, "jid = ?", new String[]{jid}, null, null, null);
        if (cursor.moveToFirst()) {
            user = new Product();
            user.setName(cursor.getString(cursor.getColumnIndex("jid")));
            user.setCode(cursor.getString(cursor.getColumnIndex("code")));
            user.setJoinTime(cursor.getLong(cursor.getColumnIndex("time_of_joining")));
            user.setPerformanceIndex(cursor.getInt(cursor.getColumnIndex("performance_index")));
            user.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
            user.setImageUrl(cursor.getString(cursor.getColumnIndex("img_src_url")));
            user.setUpdatedTime(cursor.getLong(cursor.getColumnIndex("updated_time")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            user.setCachedTime(cursor.getLong(cursor.getColumnIndex("cached_time")));
            user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
            user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
            user.setBlocked(cursor.getInt(cursor.getColumnIndex("is_blocked")));
            user.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread_count")));
            user.setSold(cursor.getInt(cursor.getColumnIndex("sold")));
            user.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
            user.setViews(cursor.getInt(cursor.getColumnIndex("views")));
        }
        cursor.close();
        return user;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MESSAGES_SQL);
        db.execSQL(CREATE_RECEIPTS_SQL);
        db.execSQL(CREATE_PROFILES_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS receipts");
            db.execSQL("DROP TABLE IF EXISTS profiles");
            onCreate(db);
        }
    }
}
