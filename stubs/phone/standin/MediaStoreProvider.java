package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the phone's media store (authority "media"), kept in an SQLite database of its
 * own. It answers the external audio media, the playlists and a playlist's members with the
 * columns, selection and sort asked for, takes inserts of songs, playlists, members and album art
 * (a file path in "_data"), and opens albumart/ALBUM_ID as that file. Tests and the start register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1;
    private static final int PLAYLISTS = 2;
    private static final int MEMBERS = 3;
    private static final int ALBUM_ART = 4;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "external/audio/media", MEDIA);
        matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        matcher.addURI("media", "external/audio/albumart", ALBUM_ART);
        matcher.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, so its rows last only as long as this provider object. The
        // phone's media store keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key autoincrement, artist text, title text,"
                + " album text, _data text, album_id integer, track integer, is_music integer default 1)");
        db.execSQL("create table playlists (_id integer primary key autoincrement, name text)");
        db.execSQL("create table members (_id integer primary key autoincrement, playlist_id integer,"
                + " audio_id integer, play_order integer)");
        db.execSQL("create table albumart (album_id integer primary key, _data text)");
        db.execSQL("create view playlist_members as select m._id as _id, m.playlist_id as playlist_id,"
                + " m.audio_id as audio_id, a.artist as artist, a.title as title, a.album as album,"
                + " a._data as _data, a.album_id as album_id, a.track as track, a.is_music as is_music"
                + " from members m join audio a on a._id = m.audio_id");
        return true;
    }

    private static String table(int match) {
        switch (match) {
        case MEDIA:
            return "audio";
        case PLAYLISTS:
            return "playlists";
        case MEMBERS:
            return "playlist_members";
        case ALBUM_ART:
            return "albumart";
        default:
            throw new IllegalArgumentException("unknown media uri");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = matcher.match(uri);
        if (match == MEMBERS) {
            selection = DatabaseUtils.concatenateWhere("playlist_id = ?", selection);
            String[] playlist = { uri.getPathSegments().get(3) };
            selectionArgs = selectionArgs == null ? playlist
                    : DatabaseUtils.appendSelectionArgs(playlist, selectionArgs);
        }
        return db.query(table(match), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = matcher.match(uri);
        if (match == MEMBERS) {
            values = new ContentValues(values);
            values.put("playlist_id", Long.valueOf(uri.getPathSegments().get(3)));
            return ContentUris.withAppendedId(uri, db.insert("members", null, values));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(match), null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = db.query("albumart", new String[] { "_data" }, "album_id = ?",
                new String[] { uri.getLastPathSegment() }, null, null, null);
        try {
            if (matcher.match(uri) != ALBUM_ART || !cursor.moveToFirst()) {
                throw new FileNotFoundException("no album art for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub. The platform media store answers MIME types for its audio and
        // playlist URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(matcher.match(uri)), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(matcher.match(uri)), selection, selectionArgs);
    }
}
