/*
 * Host stand-in (Robolectric runs only: tests and the start): the phone's MediaStore provider
 * (authority "media") over SQLite, with the columns and selections the gallery and the savers use,
 * and the media scanner that answers ACTION_MEDIA_SCANNER_SCAN_FILE by recording the file.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  private static final String[] TABLES = {"images", "images", "thumbnails", "thumbnails"};

  static {
    MATCHER.addURI("media", "external/images/media", 0);
    MATCHER.addURI("media", "external/images/media/#", 1);
    MATCHER.addURI("media", "external/images/thumbnails", 2);
    MATCHER.addURI("media", "external/images/thumbnails/#", 3);
  }

  private SQLiteOpenHelper db;

  /** Registers the provider and the scanner in this Robolectric run. */
  public static void install(Context context) {
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    filter.addDataScheme("file");
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        scan(c, new File(intent.getData().getPath()));
      }
    }, filter, Context.RECEIVER_EXPORTED);
  }

  /** What the phone's scanner does for a file, or for each picture in a folder and its subfolders. */
  public static void scan(Context context, File file) {
    File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
    for (File f : files) {
      if (f.isDirectory()) {
        scan(context, f);
      } else if (f.isFile()) {
        Uri images = Uri.parse("content://media/external/images/media");
        try (Cursor c = context.getContentResolver().query(images, new String[] {"_id"}, "_data=?",
            new String[] {f.getAbsolutePath()}, null)) {
          if (c.moveToFirst()) continue;
        }
        ContentValues values = new ContentValues();
        values.put("_data", f.getAbsolutePath());
        context.getContentResolver().insert(images, values);
      }
    }
  }

  @Override
  public boolean onCreate() {
    // A null database name makes SQLiteOpenHelper open an in-memory database, so every row is lost
    // when this provider is created again, unlike the phone's MediaStore, which keeps its rows on
    // disk.
    db = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER,"
            + " width INTEGER, height INTEGER, description TEXT)");
        d.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase d, int from, int to) {}
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    int match = match(uri);
    return db.getReadableDatabase().query(TABLES[match], projection, where(uri, match, selection),
        args, null, null, sort);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = match(uri);
    ContentValues row = new ContentValues(values);
    if (match == 0 && row.getAsString("_data") != null) {
      File file = new File(row.getAsString("_data"));
      File parent = file.getParentFile();
      String name = file.getName();
      long now = System.currentTimeMillis();
      putIfAbsent(row, "_display_name", name);
      putIfAbsent(row, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
      putIfAbsent(row, "mime_type", mimeType(name));
      putIfAbsent(row, "_size", file.length());
      putIfAbsent(row, "date_added", now / 1000);
      putIfAbsent(row, "date_modified", (file.exists() ? file.lastModified() : now) / 1000);
      putIfAbsent(row, "datetaken", file.exists() ? file.lastModified() : now);
      putIfAbsent(row, "bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
      putIfAbsent(row, "bucket_display_name", parent.getName());
    }
    long id = db.getWritableDatabase().insert(TABLES[match], null, row);
    return ContentUris.withAppendedId(Uri.parse("content://media/external/images/"
        + (match < 2 ? "media" : "thumbnails")), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    int match = match(uri);
    return db.getWritableDatabase().update(TABLES[match], values, where(uri, match, selection), args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    int match = match(uri);
    return db.getWritableDatabase().delete(TABLES[match], where(uri, match, selection), args);
  }

  @Override
  public String getType(Uri uri) {
    try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
      return c != null && c.moveToFirst() && c.getString(0) != null ? mimeType(c.getString(0)) : null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = null;
    try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
      if (c.moveToFirst()) path = c.getString(0);
    }
    if (path == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
  }

  private static int match(Uri uri) {
    int match = MATCHER.match(uri);
    if (match < 0) throw new IllegalArgumentException("Unknown uri " + uri);
    return match;
  }

  private static String where(Uri uri, int match, String selection) {
    if (match % 2 == 0) return selection;
    String byId = "_id=" + ContentUris.parseId(uri);
    return selection == null || selection.trim().isEmpty() ? byId : byId + " AND (" + selection + ")";
  }

  private static void putIfAbsent(ContentValues row, String key, Object value) {
    if (row.containsKey(key)) return;
    if (value instanceof Long) row.put(key, (Long) value);
    else row.put(key, (String) value);
  }

  private static String mimeType(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    switch (ext) {
      case "jpg": case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "webp": return "image/webp";
      case "tif": case "tiff": return "image/tiff";
      case "dng": return "image/x-adobe-dng";
      default: return "application/octet-stream";
    }
  }
}
