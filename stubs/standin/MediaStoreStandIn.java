package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's media store, the host's part that Robolectric lacks. Registered for the
 * "media" authority, it answers the audio media and album queries from the tracks its caller adds,
 * in the order of the query's sort column, with only the columns the app reads. The key columns
 * are the lower-cased values.
 */
public class MediaStoreStandIn extends ContentProvider {
	private static final String[] MEDIA_COLUMNS = {Audio.Media._ID, Audio.Media.DATA, Audio.Media.TITLE,
			Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.Media.DISPLAY_NAME, Audio.Media.TITLE_KEY,
			Audio.Media.ARTIST_KEY, Audio.Media.ALBUM_KEY};
	private static final String[] ALBUM_COLUMNS = {Audio.Albums._ID, Audio.Albums.ALBUM,
			Audio.Albums.ALBUM_KEY, Audio.Albums.ALBUM_ART};

	private final List<Object[]> tracks = new ArrayList<Object[]>();

	public static MediaStoreStandIn register() {
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	public synchronized void addTrack(String path, String title, String artist, String album, String displayName) {
		tracks.add(new Object[] {tracks.size() + 1, path, title, artist, album, displayName,
				key(title), key(artist), key(album)});
	}

	private static String key(String value) {
		return value.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (uri.equals(Audio.Media.EXTERNAL_CONTENT_URI)) {
			List<Object[]> rows = new ArrayList<Object[]>(tracks);
			if (sortOrder != null) {
				final int column = indexOf(MEDIA_COLUMNS, sortOrder);
				rows.sort(Comparator.comparing(row -> (String) row[column]));
			}
			MatrixCursor cursor = new MatrixCursor(MEDIA_COLUMNS);
			for (Object[] row : rows)
				cursor.addRow(row);
			return cursor;
		}
		if (uri.equals(Audio.Albums.EXTERNAL_CONTENT_URI)) {
			Map<String, Object[]> albums = new LinkedHashMap<String, Object[]>();
			for (Object[] row : tracks)
				if (!albums.containsKey(row[8]))
					albums.put((String) row[8], new Object[] {albums.size() + 1, row[4], row[8], null});
			MatrixCursor cursor = new MatrixCursor(ALBUM_COLUMNS);
			for (Object[] row : albums.values())
				cursor.addRow(row);
			return cursor;
		}
		return null;
	}

	private static int indexOf(String[] columns, String column) {
		for (int i = 0; i < columns.length; i++)
			if (columns[i].equals(column))
				return i;
		throw new IllegalArgumentException("no column " + column);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here, where the real provider stores them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
