package analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class EventStore {
    private final Context context;
    private final File databaseFile;
    private final Uri eventsUri;
    private ContentResolver resolver;
    private static EventStore instance;

    private EventStore(Context context, String packageName) {
        this.context = context;
        this.resolver = context.getContentResolver();
        // The database file is used only to measure size in makeRoom; rows are read and written
        // through the content URI.
        this.databaseFile = context.getDatabasePath("qlsqeventpackets");
        this.eventsUri = Uri.parse("content://" + packageName +".EventProvider/events");
    }

    /**
     * Returns -1 when no cleanup was needed, -2 when cleanup failed,
     * otherwise the number of packets left after removing old ones.
     */
    private int makeRoom(long packetTime) {
        // Example: a 12 MB file with a 10 MB maximum cache deletes up to pid of the oldest 100-row
        // batch and returns the rows left, say 250. A delete that fails or leaves zero rows yields
        // -2, and so does an empty table.
        int removed = -1;
        long eventDatabaseSize = 0L;
        if (databaseFile.exists()) {
            long usableSpace = databaseFile.getUsableSpace();
            eventDatabaseSize = databaseFile.length();
            if (usableSpace < eventDatabaseSize || SdkConfig.getInstance().getMaxCacheSize() < eventDatabaseSize) {
                Logger.info("QA.EventStore", "space is not enough, will delete some old packets");
                // The "events" argument is only used in takePacketBatch's log message.
                String[] maxIdPacket = takePacketBatch("events", 100, packetTime);
                if (maxIdPacket == null) {
                    removed = -2;
                } else {
                    removed = deleteUpTo(maxIdPacket[0]);
                    if (removed <= 0) {
                        removed = -2;
                    }
                }
            }
        }

        return removed;
    }

    public static EventStore getInstance(){
        if(null == instance){
            throw new IllegalStateException("init(Context context, String packageName) has not been called");
        }
         return instance;
    }

    /**
     * Only the first call builds the store; a later call with another Context or package name
     * returns the existing one unchanged.
     */
    public static EventStore init(Context context, String packageName){
        if (null == instance){
            instance = new EventStore(context, packageName);
        }

        return instance;
    }

    public int insertAll(List<JSONObject> events) {
        Cursor cursor = null;
        long time = System.currentTimeMillis();
        // The packets are written only when makeRoom returns -1. After a cleanup, the remaining
        // row count or -2 is returned and these events are not stored.
        int count = makeRoom(time);
        if (-1 == count) {
            try {
                ContentValues[] mValues = new ContentValues[events.size()];
                int i = 0;
                for (JSONObject msg: events) {
                    ContentValues cv = new ContentValues();
                    // A packet {"a":1} is stored as {"a":1}, a tab, then the decimal hashCode of
                    // that text, which takePacketBatch checks later. All rows in one call share
                    // the same time.
                    String packetValue = msg.toString() + "\t" + msg.toString().hashCode();
                    cv.put("packet", packetValue);
                    cv.put("time", time);
                    mValues[i] = cv;
                    i++;
                }
                this.resolver.bulkInsert(getUri(), mValues);
                // The count is the size of the whole table after inserting. If the insert or query
                // throws or the cursor is null, -1 is returned.
                cursor = this.resolver.query(getUri(), null, null, null, null);
                if (null != cursor) {
                    count = cursor.getCount();
                }
            } catch (Exception e) {
                Logger.printException(e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * add an event sync pack
     */
    public int insert(JSONObject event) {
        Cursor cursor = null;
        long time = System.currentTimeMillis();
        int count = makeRoom(time);
        if (-1 == count) {
            try {
                ContentValues cv = new ContentValues();
                String packetValue = event.toString() + "\t" + event.toString().hashCode();
                cv.put("packet", packetValue);
                cv.put("time", time);
                this.resolver.insert(getUri(), cv);
                cursor = this.resolver.query(getUri(), null, null, null, null);
                if (null != cursor) {
                    count = cursor.getCount();
                }
            } catch (Exception e) {
                Logger.printException(e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * delete all event sync packs up to the given pid and return the remaining count
     */
    public int deleteUpTo(String id) {
        Cursor cursor = null;
        int results = -1;
        try {
            String whereClause = "pid <= ?";
            String[] whereArgs = new String[]{id};
            resolver.delete(getUri(), whereClause, whereArgs);
            cursor = this.resolver.query(getUri(), null, null, null, null);
            if (null != cursor) {
                results = cursor.getCount();
            }
        } catch (Exception e) {
            Logger.printException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * delete all event sync pack
     */
    public void clear() {
        try {
            // A null where clause removes every row.
            resolver.delete(getUri(), null, new String[0]);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    public Uri getUri() {
        return this.eventsUri;
    }

    public String[] takePacketBatch(String eventsTag, int batchSize, long eventTime) {
        Cursor cursor = null;
        String result = null;
        String lastId = null;

        try {
            // The LIMIT rides inside the sort-order string, so at most batchSize rows come back,
            // oldest time first.
            cursor = resolver.query(getUri(), null, null, null, "time ASC LIMIT " + batchSize);
            if (cursor != null) {
                String endOfResultMark = ",";
                StringBuilder arr = new StringBuilder();
                arr.append("[");

                while(cursor.moveToNext()) {
                    // The last row sets the closing bracket and supplies the returned pid even if
                    // that row is then skipped by the checksum test.
                    if (cursor.isLast()) {
                        endOfResultMark = "]";
                        lastId = cursor.getString(cursor.getColumnIndex("pid"));
                    }

                    try {
                        String packetValues = cursor.getString(cursor.getColumnIndex("packet"));
                        if (!TextUtils.isEmpty(packetValues)) {
                            int hashIndex = packetValues.lastIndexOf("\t");
                            // A packet without a tab is passed through unchecked; one whose hash
                            // text doesn't match is skipped.
                            if (hashIndex > -1) {
                                String checksum = packetValues.substring(hashIndex).replaceFirst("\t", "");
                                packetValues = packetValues.substring(0, hashIndex);
                                if (TextUtils.isEmpty(packetValues) || TextUtils.isEmpty(checksum) || !checksum.equals(String.valueOf(packetValues.hashCode()))) {
                                    continue;
                                }
                            }

                            // Drops the packet's final character, its closing brace, and reopens
                            // the object with _report_time. For example, {"a":1} with eventTime
                            // 5000 becomes {"a":1,"_report_time":5000}.
                            arr.append(packetValues, 0, packetValues.length() - 1);
                            arr.append(",\"_report_time\":");
                            arr.append(eventTime);
                            arr.append("}");
                            arr.append(endOfResultMark);
                        }
                    } catch (Exception packetException) {
                        Logger.printException(packetException);
                    }
                }

                // A skipped last row leaves the array open; close it.
                if (arr.charAt(arr.length() - 1) != ']') {
                    // Example: "[x," becomes "[x]". A lone "[" keeps length 1 and becomes "[]".
                    arr.setLength(arr.length() > 1 ? arr.length() - 1 : 1);
                    arr.append("]");
                }
                result = arr.toString();
            }
        } catch (SQLiteException sqlException) {
            Logger.infoWithThrowable("QA.EventStore", "Could not pull records out of database " + eventsTag + ". Waiting to send.", sqlException);
            result = null;
            lastId = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }

        }

        // Returns {pid, jsonArray} only when a last row was read; an empty table or a
        // SQLiteException returns null.
        if (null != lastId) {
            return new String[]{lastId, result};
        }
        return null;
    }
}
