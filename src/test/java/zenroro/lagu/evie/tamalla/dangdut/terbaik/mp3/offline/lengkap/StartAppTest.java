/*
 * Starts MainActivity through Robolectric with native graphics and draws its window into
 * target/start.png. It then checks three things: the package's MAIN/LAUNCHER intent resolves to
 * MainActivity; the list has one row per entry of R.array.playlist_screens, showing that
 * activity's manifest label; and tapping a row starts that activity.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app at its launcher, as the host does, and writes target/start.png of its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherListsThePlaylistScreensByTitleAndOpensTheOneTapped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running posted main-thread work lets the activity finish populating and laying out
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having made the
        // window visible and laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist relative to the working directory, or the stream
        // cannot be opened.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The host starts the activity the manifest's MAIN/LAUNCHER filter names
        PackageManager pm = activity.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(launch, 0).activityInfo.name);

        String[] screens = activity.getResources().getStringArray(R.array.playlist_screens);
        // The list is taken as the first child of the content frame, so the activity's root view
        // must be the ListView itself.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The two-argument ComponentName keeps the string as the class name, so each array
            // entry must be a full class name.
            ComponentName screen = new ComponentName(activity, screens[i]);
            View row = list.getAdapter().getView(i, null, list);
            // The label is read through labelRes, so each screen's manifest label must be a string
            // resource. Each row must be a TextView.
            assertEquals(activity.getString(pm.getActivityInfo(screen, 0).labelRes),
                    ((TextView) row).getText().toString());

            list.performItemClick(row, i, list.getItemIdAtPosition(i));
            // getNextStartedActivity removes the recorded intent, so each iteration sees only the
            // start caused by its own click.
            assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
        }
    }
}
