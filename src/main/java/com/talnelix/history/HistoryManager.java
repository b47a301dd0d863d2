/*
 * Keeps two per-item lists, history and favorites, in a SQLite database: each entry row (url,
 * zapUrl, type, timestamp) is joined by url to a metadata row holding titles, keywords, a parent
 * url and a dirty flag. touchEntry and toggleEntry record an item and push its timestamp up the
 * chain of parents, marking their metadata dirty. refreshMetadata fetches info.json on a worker
 * thread to fill that metadata and create placeholders for unknown parents. Icons are downloaded
 * to files under the app's files directory and held in a small in-memory cache. One shared
 * instance comes from get; its database methods lock on that instance and open and close the
 * database on each call, and background work reports back through postChange.
 */
package com.talnelix.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager extends SQLiteOpenHelper {
	/**
	 * Distinguishes the two lists; the type is stored in the entry table as the integer from
	 * toInt.
	 */
	public enum HistoryType {
		HISTORY,
		FAVORITES;
		
		/**
		 * Any number other than 1 maps to HISTORY, e.g. 0, 5 or -1 all give HISTORY.
		 */
		public static HistoryType fromInt(int x) {
			switch (x) {
				case 0: return HISTORY;
				case 1: return FAVORITES;
				default: return HISTORY;
			}
		}
		
		public static int toInt(HistoryType x) {
			switch (x) {
				case HISTORY: return 0;
				case FAVORITES: return 1;
			}
			return 0;
		}
	}
	
	/**
	 * One row of the entry table; a url can have one entry per HistoryType.
	 */
	public class Entry {
		public String metadataUrl = "";
		public String zapUrl = "";
		public HistoryType historyType = HistoryType.HISTORY;
		/**
		 * Milliseconds since the epoch, taken from Date.getTime(); lists are ordered by this
		 * value, newest first.
		 */
		public long date = 0;
	}
	
	/**
	 * One row of the metadata table, keyed by url, which the table declares unique.
	 */
	public class Metadata {
		public String url = "";
		public String hierarchyTitle = "";
		public String standaloneTitle = "";
		public String entryType = "";
		public String keywords = "";
		/**
		 * Url of the containing item, or the empty string at the top level; placeholders created
		 * here keep the empty default.
		 */
		public String parent = "";
		/**
		 * True for placeholders and for items touched since their last fetch; refreshMetadata
		 * clears it after a successful parse.
		 */
		public boolean dirty = false;
	}
	
	/**
	 * Pairs an entry with its metadata as produced by the join in getMetadata(HistoryType,
	 * String).
	 */
	public class Row {
		public Entry entry;
		public Metadata metadata;
	}
	
	private static HistoryManager mHistoryManager;
	/**
	 * Guards creation of the single instance in get.
	 */
	private static Object mManagerLock = new Object();

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "erhistory";
	private static final String DB_METADATA_TABLE_NAME = "metadata";
	private static final String DB_METADATA_URL = "url";
	private static final String DB_METADATA_HIERARCHY_TITLE = "hierarchyTitle";
	private static final String DB_METADATA_STANDALONE_TITLE = "standaloneTitle";
	private static final String DB_METADATA_ENTRYTYPE = "entryType";
	private static final String DB_METADATA_KEYWORDS = "keywords";
	private static final String DB_METADATA_PARENT = "parent";
	private static final String DB_METADATA_DIRTY = "dirty";
	private final static String DB_ENTRY_TABLE_NAME = "entry";
	private final static String DB_ENTRY_METADATA_URL = "metadataUrl";
	private final static String DB_ENTRY_ZAPURL = "zapUrl";
	private final static String DB_ENTRY_HISTORY_TYPE = "historyType";
	private final static String DB_ENTRY_DATE = "date";
	
	/**
	 * Drawable id shown while an icon is missing; getIdentifier gives 0 when no drawable of that
	 * name exists.
	 */
	private int mImageLoadingResource = 0;
	/**
	 * Directory of downloaded icons, each stored under the SHA-1 hex name of its metadata url.
	 */
	private String mImageDirectory = "";
	
	/**
	 * Lock object for both registration and the snapshot taken in postChange.
	 */
	private ArrayList<ChangeListener> mListeners = new ArrayList<HistoryManager.ChangeListener>();
	
	/**
	 * Three worker threads for info.json fetches, separate from the icon pool so icon downloads
	 * don't hold up metadata.
	 */
	private ExecutorService mDownloaders = Executors.newFixedThreadPool(3);
	/**
	 * Urls whose icon download has been queued by setIconOnImageView; a url in this set isn't
	 * queued again by that method.
	 */
	public HashSet<String> mImageDownloadAttempted = new HashSet<String>();
	private ExecutorService mImageDownloader = Executors.newFixedThreadPool(3);
	private ImageCache mImageCache = new ImageCache();

	/**
	 * A LinkedHashMap in insertion order that drops its oldest key once a put makes it exceed 30,
	 * so the 31st distinct icon evicts the first; setIconOnImageView re-inserts on each hit to
	 * keep recently used icons at the young end.
	 */
	class ImageCache extends LinkedHashMap<String, Bitmap> {
		private static final int CACHE_SIZE = 30;
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}  
	}
	
	private HistoryManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		String packageName = context.getPackageName();
		// Looks the drawable up by name in the app's own package rather than through a generated
		// resource constant.
		mImageLoadingResource = context.getResources().getIdentifier("ericonloading", "drawable", packageName);
		// Creates the icon directory up front so later FileOutputStream calls in downloadImage can
		// open files in it.
		mImageDirectory = context.getFilesDir().getAbsolutePath() + "/.ermetadata/";
		new File(mImageDirectory).mkdirs();
	}
	
	/**
	 * Lazily builds the one instance on first call; the context passed to later calls is ignored.
	 */
	public static HistoryManager get(Context context) {
		synchronized (mManagerLock) {
			if (mHistoryManager == null) {
				mHistoryManager = new HistoryManager(context);
			}
			return mHistoryManager;
		}
	}
	
	/**
	 * Runs get on a new thread so the constructor's resource lookup and directory creation happen
	 * off the caller's thread.
	 */
	public static void warm(final Context context) {
		new Thread() { public final void run() { get(context); }; }.start();
	}
	
	interface ChangeListener {
		void onChange();
	}
	
	public void registerChangeListener(ChangeListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}
	
	public void unregisterChangeListener(ChangeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Copies the list under the lock and notifies outside it, so a listener may register or
	 * unregister during onChange without changing the list being iterated; listeners run on the
	 * caller's thread, which is a worker thread when called from refreshMetadata or downloadImage.
	 */
	public void postChange() {
		ArrayList<ChangeListener> listenersCopy;
		
		synchronized (mListeners) {
			listenersCopy = (ArrayList<ChangeListener>)mListeners.clone();
		}
		
		for (ChangeListener listener : listenersCopy) {
			listener.onChange();
		}
	}

	/**
	 * Not synchronized itself, so each lookup and write below is a separate locked step on the
	 * database.
	 */
	public void touchEntry(String url, String zapUrl, HistoryType type, Date timestamp) {
		Entry entry = getEntry(url, type);
		if (entry == null) {
			entry = new Entry();
			entry.metadataUrl = url;
			entry.zapUrl = zapUrl;
			entry.historyType = type;
			entry.date = timestamp.getTime();
			insertEntry(entry);
		} else {
			entry.date = timestamp.getTime();
			updateEntryDate(entry);
		}
		
		// With no metadata the parent is unknown, so a dirty placeholder is stored and the parent
		// walk is skipped until a refresh supplies one.
		Metadata md = getMetadata(url);
		if (md == null) {
			md = new Metadata();
			md.url = url;
			md.hierarchyTitle = "Unknown zap";
			md.dirty = true;
			insertMetadata(md);
			return;
		}
		
		// Walks up the parents: each pass marks the current item dirty and stamps its parent's
		// entry of the same type, if one exists. For A with parent B, and B with parent C, where C
		// has an empty parent, A and B are marked dirty and the entries of B and C get the
		// timestamp before the loop ends at C.
		do {
			setMetadataDirty(md.url, true);
			entry = getEntry(md.parent, type);
			if (entry != null) {
				entry.date = timestamp.getTime();
				updateEntryDate(entry);
			}
			md = getMetadata(md.parent);
		} while (md != null && md.parent != null && md.parent.length() > 0);
	}
	
	
	/**
	 * Adds the item to the list of the given type and returns true, or removes it and returns
	 * false if it was already there; removal leaves metadata and parent entries untouched.
	 */
	public boolean toggleEntry(String url, String zapUrl, HistoryType type, Date timestamp) {
		Entry newEntry;
		Metadata updateData;

		newEntry = getEntry(url, type);
		if (newEntry == null) {
			newEntry = new Entry();
			newEntry.metadataUrl = url;
			newEntry.zapUrl = zapUrl;
			newEntry.historyType = type;
			newEntry.date = timestamp.getTime();
			insertEntry(newEntry);
			updateData = getMetadata(url);
			if (updateData == null) {
				updateData = new Metadata();
				updateData.url = url;
				updateData.hierarchyTitle = "Unknown zap";
				updateData.dirty = true;
				insertMetadata(updateData);
			} else {
				// Same walk as in touchEntry, except that a parent without an entry of this type
				// gets a new one, with an empty zapUrl, so the parent group shows in that list.
				do {
					setMetadataDirty(updateData.url, true);
					newEntry = getEntry(updateData.parent, type);
					if (newEntry != null) {
						newEntry.date = timestamp.getTime();
						updateEntryDate(newEntry);
					} else if (updateData.parent != null && updateData.parent.length() > 0) {
						newEntry = new Entry();
						newEntry.date = timestamp.getTime();
						newEntry.historyType = type;
						newEntry.metadataUrl = updateData.parent;
						insertEntry(newEntry);
					}
					updateData = getMetadata(updateData.parent);
				} while (updateData != null && updateData.parent != null && updateData.parent.length() > 0);
			}
			return true;
		} else {
			deleteEntry(url, type);
			return false;
		}
	}
	
	/**
	 * Returns the children of parent in the list of type, newest first, as joined entry and
	 * metadata rows; an empty list when there are none, and null if the query fails or gives no
	 * cursor.
	 */
	public synchronized List<Row> getMetadata(HistoryType type, String parent) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT entry.metadataUrl, entry.zapUrl, entry.date, metadata.hierarchyTitle, metadata.standaloneTitle, metadata.parent, metadata.keywords, metadata.entryType, metadata.dirty FROM entry, metadata " +
					"WHERE entry.historyType=? AND metadata.url=entry.metadataUrl AND metadata.parent=? " +
					"ORDER BY entry.date DESC",
					new String[] {Integer.toString(HistoryType.toInt(type)), parent});
			if (cursor == null)
				db.close();
			else {
				ArrayList<Row> result = new ArrayList<Row>();
				if (cursor.moveToFirst()) {
					do {
						Row data = new Row();
						data.entry = new Entry();
						data.entry.metadataUrl = cursor.getString(0);
						data.entry.zapUrl = cursor.getString(1);
						data.entry.date = cursor.getLong(2);
						data.entry.historyType = type;
						data.metadata = new Metadata();
						data.metadata.url = data.entry.metadataUrl;
						data.metadata.hierarchyTitle = cursor.getString(3);
						data.metadata.standaloneTitle = cursor.getString(4);
						data.metadata.parent = cursor.getString(5);
						data.metadata.keywords = cursor.getString(6);
						data.metadata.entryType = cursor.getString(7);
						// The dirty column holds 1 or 0, written by insertMetadata, updateMetadata
						// and setMetadataDirty.
						data.metadata.dirty = cursor.getInt(8) == 1 ? true : false;
						result.add(data);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the first entry matching url and type, or null when none matches or the query fails;
	 * the entry table has no unique key, so callers check here before insertEntry.
	 */
	public synchronized Entry getEntry(String url, HistoryType type) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(DB_ENTRY_TABLE_NAME, new String[] {
				DB_ENTRY_ZAPURL,
				DB_ENTRY_HISTORY_TYPE,
				DB_ENTRY_DATE },
				DB_ENTRY_METADATA_URL + "=? AND " + DB_ENTRY_HISTORY_TYPE + "=?",
				new String[] {url, Integer.toString(HistoryType.toInt(type)) }, null, null, null, null);
			if (cursor == null) {
				db.close();
				return null;
			} else {
				if (cursor.moveToFirst()) {
					Entry md = new Entry();
					md.metadataUrl = url;
					md.zapUrl = cursor.getString(0);
					md.historyType = HistoryType.fromInt(cursor.getInt(1));
					md.date = cursor.getLong(2);
					cursor.close();
					db.close();
					return md;
				} else {
					cursor.close();
					db.close();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Clears one whole list; metadata rows stay, so titles are still there if the items are added
	 * again.
	 */
	public synchronized void deleteAllEntries(HistoryType type) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_ENTRY_TABLE_NAME, DB_ENTRY_HISTORY_TYPE + "=?", new String[] { Integer.toString(HistoryType.toInt(type)) });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void deleteEntry(String url, HistoryType type) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(DB_ENTRY_TABLE_NAME, DB_ENTRY_METADATA_URL + "=? AND " + DB_ENTRY_HISTORY_TYPE + "=?", new String[] { url, Integer.toString(HistoryType.toInt(type)) });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inserts unconditionally; callers must check getEntry first to avoid a second row for the
	 * same url and type.
	 */
	public synchronized void insertEntry(Entry entry) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DB_ENTRY_METADATA_URL, entry.metadataUrl);
			cv.put(DB_ENTRY_ZAPURL, entry.zapUrl);
			cv.put(DB_ENTRY_HISTORY_TYPE, HistoryType.toInt(entry.historyType));
			cv.put(DB_ENTRY_DATE, entry.date);
			db.insert(DB_ENTRY_TABLE_NAME, null, cv);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the date; the zapUrl stored for the row is kept.
	 */
	public synchronized void updateEntryDate(Entry entry) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DB_ENTRY_DATE, entry.date);
			// This matches on url and history type, so only rows of entry.historyType for this url
			// receive the new date.
			db.update(DB_ENTRY_TABLE_NAME, cv, DB_ENTRY_METADATA_URL + "=? AND " + DB_ENTRY_HISTORY_TYPE + "=?", new String[]{ entry.metadataUrl, Integer.toString(HistoryType.toInt(entry.historyType)) });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only the dirty column; if no metadata row has this url, nothing is written.
	 */
	public synchronized void setMetadataDirty(String url, boolean dirty) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DB_METADATA_DIRTY, dirty ? 1 : 0);
			db.update(DB_METADATA_TABLE_NAME, cv, DB_METADATA_URL + "=?", new String[] {url});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites every column except url of the existing row; a url with no row is not inserted.
	 */
	public synchronized void updateMetadata(Metadata metadata) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DB_METADATA_ENTRYTYPE, metadata.entryType);
			cv.put(DB_METADATA_HIERARCHY_TITLE, metadata.hierarchyTitle);
			cv.put(DB_METADATA_KEYWORDS, metadata.keywords);
			cv.put(DB_METADATA_PARENT, metadata.parent);
			cv.put(DB_METADATA_STANDALONE_TITLE, metadata.standaloneTitle);
			cv.put(DB_METADATA_DIRTY, metadata.dirty ? 1 : 0);
			db.update(DB_METADATA_TABLE_NAME, cv, DB_METADATA_URL + "=?", new String[]{ metadata.url });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored metadata for url, or null when there is no row or the query fails.
	 */
	public synchronized Metadata getMetadata(String url) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(DB_METADATA_TABLE_NAME, new String[] {
				DB_METADATA_HIERARCHY_TITLE,
				DB_METADATA_STANDALONE_TITLE,
				DB_METADATA_ENTRYTYPE,
				DB_METADATA_KEYWORDS,
				DB_METADATA_PARENT,
				DB_METADATA_DIRTY },
				DB_METADATA_URL + "=?",
				new String[] {url}, null, null, null, null);
			if (cursor == null) {
				db.close();
				return null;
			} else {
				if (cursor.moveToFirst()) {
					Metadata md = new Metadata();
					md.url = url;
					md.hierarchyTitle = cursor.getString(0);
					md.standaloneTitle = cursor.getString(1);
					md.entryType = cursor.getString(2);
					md.keywords = cursor.getString(3);
					md.parent = cursor.getString(4);
					md.dirty = cursor.getInt(5) == 1 ? true : false;
					cursor.close();
					db.close();
					return md;
				} else {
					cursor.close();
					db.close();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized void insertMetadata(Metadata metadata) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(DB_METADATA_URL, metadata.url);
			cv.put(DB_METADATA_HIERARCHY_TITLE, metadata.hierarchyTitle);
			cv.put(DB_METADATA_STANDALONE_TITLE, metadata.standaloneTitle);
			cv.put(DB_METADATA_ENTRYTYPE, metadata.entryType);
			cv.put(DB_METADATA_KEYWORDS, metadata.keywords);
			cv.put(DB_METADATA_PARENT, metadata.parent);
			cv.put(DB_METADATA_DIRTY, metadata.dirty ? 1 : 0);
			// Because url is unique, a second insert of the same url fails in
			// SQLiteDatabase.insert, which returns -1 rather than throwing, so the existing row is
			// kept.
			db.insert(DB_METADATA_TABLE_NAME, null, cv);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds both tables on first open; entries link to metadata only by equal url text, with no
	 * declared foreign key.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DB_METADATA_TABLE_NAME + " (" +
				DB_METADATA_URL + " text unique, " +
				DB_METADATA_HIERARCHY_TITLE + " text, " +
				DB_METADATA_STANDALONE_TITLE + " text, " +
				DB_METADATA_ENTRYTYPE + " text, " +
				DB_METADATA_KEYWORDS + " text, " +
				DB_METADATA_PARENT + " text, " +
				DB_METADATA_DIRTY + " integer)");
		db.execSQL("CREATE TABLE " + DB_ENTRY_TABLE_NAME + " (" +
				DB_ENTRY_METADATA_URL + " text, " +
				DB_ENTRY_ZAPURL + " text, " +
				DB_ENTRY_HISTORY_TYPE + " integer, " +
				DB_ENTRY_DATE + " integer)");

	}

	/**
	 * Does nothing, so raising DATABASE_VERSION leaves the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
	}

	/**
	 * Queues a fetch of metadataUrl + "/info.json" on the metadata pool; the caller returns at
	 * once and learns of the result through postChange.
	 */
	public void refreshMetadata(final Entry e) {
		mDownloaders.execute(new Runnable() {
			@Override
			public void run() {
				try {
					URL url;
					url = new URL(e.metadataUrl + "/info.json");
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder total = new StringBuilder();
						String line;
						// readLine drops line breaks, so the body is joined into one string before
						// JSON parsing.
						while ((line = r.readLine()) != null) {
						    total.append(line);
						}
						
						// The JSON is applied only to an existing metadata row; without one
						// nothing is stored, and checkParentForMetadata returns on the null.
						Metadata md = getMetadata(e.metadataUrl);
						if (md != null) {
							JSONObject jdata = new JSONObject(total.toString());
							
							if (jdata.has("HierarchyTitle")) {
								md.hierarchyTitle = jdata.getString("HierarchyTitle");
								if (md.hierarchyTitle == null)
									md.hierarchyTitle = "";
							}
							if (jdata.has("StandaloneTitle")) {
								md.standaloneTitle = jdata.getString("StandaloneTitle");
								if (md.standaloneTitle == null)
									md.standaloneTitle = "";
							}
							if (jdata.has("Keywords")) {
								md.keywords = jdata.getString("Keywords");
								if (md.keywords == null)
									md.keywords = "";
							}
							if (jdata.has("Parent")) {
								md.parent = jdata.getString("Parent");
								if (md.parent == null)
									md.parent = "";
							}
							// Cleared here, along with any fields present in the JSON; entryType
							// isn't read from the JSON and keeps its stored value.
							md.dirty = false;
							HistoryManager.this.updateMetadata(md);
						}
						
						// Runs after the new parent is saved, so the parent it sees is the one
						// just fetched.
						checkParentForMetadata(e, md);
						
						r.close();
					} catch (JSONException ex) {
						ex.printStackTrace();
					} finally {
						connection.disconnect();
					}
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// Reached after success and after the caught JSON, URL and I/O errors, so
				// listeners are told in either case.
				postChange();
			}
		});
	}

	// Makes sure the parent has an entry of the same history type, dated no
	// earlier than the given child entry.
	private void ensureParentEntries(Entry historyEntry, String parent) {
		// A null child means the item has no entry of this type, so its parent gets none from this
		// call.
		if (historyEntry != null) {
			Entry parentEntry;
			parentEntry = getEntry(parent, historyEntry.historyType);
			if (parentEntry == null) {
				parentEntry = new Entry();
				parentEntry.date = historyEntry.date;
				parentEntry.historyType = historyEntry.historyType;
				parentEntry.metadataUrl = parent;
				insertEntry(parentEntry);
			} else {
				// The parent's date only moves forward; a parent dated later than the child keeps
				// its own date.
				if (parentEntry.date < historyEntry.date) {
					parentEntry.date = historyEntry.date;
					updateEntryDate(parentEntry);
				}
			}
		}
	}
	
	// If the item has a parent, inserts placeholder metadata (marked dirty) for a
	// parent without any, and ensures parent entries for both history types.
	public void checkParentForMetadata(Entry e, Metadata md) {
		if (md == null)
			return;
		// A null parent is treated as top level, and the caller's Metadata object is changed to
		// hold the empty string.
		if (md.parent == null)
			md.parent = "";
		
		if (md.parent.length() == 0)
			return;
		
		Metadata parentMd = getMetadata(md.parent);
		if (parentMd == null) {
			parentMd = new Metadata();
			parentMd.hierarchyTitle = "Unknown Group";
			parentMd.url = md.parent;
			parentMd.dirty = true;
			insertMetadata(parentMd);
		}
		
		// Both types are checked, whatever list triggered the refresh, because the item may be in
		// history and favorites at once.
		ensureParentEntries(getEntry(e.metadataUrl, HistoryType.HISTORY), md.parent);
		ensureParentEntries(getEntry(e.metadataUrl, HistoryType.FAVORITES), md.parent);
	}
	
	/**
	 * Shows the icon for url from memory, then from disk, else the loading drawable while a
	 * download is queued.
	 */
	public void setIconOnImageView(ImageView v, String url) {
		Bitmap bm;
		
		if (mImageCache.containsKey(url)) {
			bm = mImageCache.get(url);
			// Removing and re-putting moves the key to the young end of the insertion-ordered map,
			// so eviction drops the least recently shown icon.
			mImageCache.remove(url);
			mImageCache.put(url, bm);
			if (bm != null)
				v.setImageBitmap(bm);
			else {
				v.setImageResource(mImageLoadingResource);
			}
			return;
		}
		
		// A missing or undecodable file gives null here, which sends control to the download
		// branch.
		bm = BitmapFactory.decodeFile(mImageDirectory + getFilenameFromUrl(url));
		if (bm != null) {
			mImageCache.put(url, bm);
			v.setImageBitmap(bm);
		} else {
			v.setImageResource(mImageLoadingResource);
			// Adding the url before queueing means repeated binds of the same view queue one
			// download, not one per call.
			if (mImageDownloadAttempted.contains(url))
				return;
			mImageDownloadAttempted.add(url);
			downloadImage(url);
		}
	}
	
	/**
	 * Queues a download of mdUrl + "/icon.jpg" on the icon pool into the file that
	 * setIconOnImageView reads.
	 */
	public void downloadImage(final String mdUrl) {
		mImageDownloader.execute(new Runnable() {
			@Override
			public void run() {
				String path = mImageDirectory + getFilenameFromUrl(mdUrl);
				URL url;
				
				try {
					url = new URL(mdUrl + "/icon.jpg");
				} catch (MalformedURLException e) {
					return;
				}
				
				FileOutputStream out;
				
				// The file is opened before connecting, so every failure path below must close and
				// delete it.
				try {
					out = new FileOutputStream(path);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection)url.openConnection();
					connection.connect();
					
					// Only a 200 response is saved; any other code falls through to the cleanup
					// that deletes the empty file.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream input = connection.getInputStream();
						try {
							int amt;
							byte[] buf = new byte[4096];
							while ((amt = input.read(buf)) != -1) {
								out.write(buf, 0, amt);
							}
						} finally {
							input.close();
						}
						out.close();
						postChange();
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				try {
					out.close();
				} catch (IOException e) { }
				
				// Deleting the partial or empty file keeps decodeFile from finding a bad icon; a
				// later call to setIconOnImageView then shows the loading drawable.
				new File(path).delete();
			}
		});
	}
	
	/**
	 * Turns a url into a stable file name: the SHA-1 of its bytes in the platform charset, as 40
	 * lowercase hex digits, one pair for each of the 20 digest bytes.
	 */
	private String getFilenameFromUrl(String url) {
        try {
			byte[] urlBytes = url.getBytes();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(urlBytes);
			Formatter f = new Formatter();
			for (byte b : digest) {
				// Formatter prints a negative byte as its unsigned value, so -1 becomes "ff" and
				// 10 becomes "0a".
				f.format("%02x", b);
			}
			String result = f.toString();
			f.close();
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Fallback when SHA-1 is unavailable; every url would then share this one file name.
		return "unknown";
	}
}
