/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from the extras, and picks a source stream by the track's type. It
 * then copies the stream, replaces any MediaStore row for the copy's path, and points the chosen
 * default at the new row. The outcome goes out as BROADCAST_RINGTONE_SET or BROADCAST_ERROR,
 * neither with extras, and every failure along the way ends in the error broadcast.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/*
	Copies a track into the shared storage folder of its kind of sound,
	registers the copy with the MediaStore and makes it the default
	ringtone, notification sound or alarm sound
*/
public class SetRingtoneService extends IntentService
{
	/**
	 * The prefix keeps the extra and action names unique to this service.
	 */
	private static final String PREFIX = "zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap.SetRingtoneService.";

	// Intent extras
	//
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * Holds a RingtoneManager TYPE_ constant; TYPE_RINGTONE is used when the extra is absent.
	 */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	// Broadcasts
	//
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		File copy = null;
		try
		{
			// A missing track or an empty location is raised as an IOException, so it takes the
			// same error path as copy failures.
			if (item == null || item.uri == null || item.uri.length() == 0)
				throw new IOException("no track");

			final File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
			// An existing folder is kept; a folder that neither exists nor can be created ends the
			// request.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			// The copy keeps the source's file name: for a remote track, the last URL path
			// segment, so a URL ending in /songs/b.mp3 gives b.mp3; otherwise, the last part of
			// the file path.
			String name = item.trackType == AudioItem.TrackType.REMOTE
					? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
			// Without a usable name the title stands in, and it may have no extension.
			if (name == null || name.length() == 0)
				name = item.title;

			// An asset lies under the playlist's folder: folder "music" and uri "a.mp3" give "music/a.mp3"
			final InputStream in;
			if (item.isAsset())
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			else if (item.trackType == AudioItem.TrackType.FILE)
				in = new FileInputStream(item.uri);
			else if (item.trackType == AudioItem.TrackType.REMOTE)
			{
				final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
				// Any status other than 200 fails the request before a file is made.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
				in = connection.getInputStream();
			}
			else
				throw new IOException("a " + item.trackType + " track cannot be copied");
			// A file of the same name in that folder is overwritten.
			copy = new File(dir, name);
			// Both streams are resources of this try, so the source is closed even when the target
			// file cannot be opened.
			try (InputStream input = in; OutputStream out = new FileOutputStream(copy))
			{
				final byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}

			// The extension picks the MIME type. For a name with no dot, lastIndexOf gives -1, so
			// the whole lowercased name is looked up; for example, a title My Song is looked up as
			// my song. When no type is found, audio/mpeg is used.
			final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// For each of the three known types exactly one flag is true; any other type sets all
			// three to false, while its file still goes to the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A copy set before is registered anew rather than twice
			final ContentResolver resolver = getContentResolver();
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[]{ copy.getAbsolutePath() });
			// A null uri means no row was created, and it counts as a failure.
			final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("the media store did not take " + copy);
			// A SecurityException, thrown when the app may not write system settings, lands in the
			// catch below like any other failure.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			// Local broadcasts reach only receivers inside this app.
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (Exception e)
		{
			// Only a copy begun here is removed
			if (copy != null)
				copy.delete();
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
		}
	}

	/**
	 * Maps a RingtoneManager type to its public storage folder; any other value goes to the
	 * ringtones folder.
	 */
	private static String directoryFor(int type)
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}
}
