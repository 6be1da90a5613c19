/*
 * All the work happens in onCreate. Class names from the resource array become labels, a plain
 * ListView shows them, and the click handler maps the tapped position back to the same array
 * index.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start of the app and the playlist screens' Up target: lists the screens that
 * R.array.playlist_screens names, each by its title (its android:label), and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String[] screens = getResources().getStringArray(R.array.playlist_screens);
        String[] titles = new String[screens.length];
        PackageManager packageManager = getPackageManager();
        for( int i = 0; i < screens.length; i++ ) {
            try {
                // ComponentName(this, name) pairs the name with this app's package, so each entry
                // must be the full class name of an activity declared in this app's manifest.
                titles[i] = String.valueOf(packageManager.getActivityInfo(
                        new ComponentName(this, screens[i]), 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                // An entry that is not a declared activity shows its raw class name instead of
                // failing the whole list.
                titles[i] = screens[i];
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // screens is final so the anonymous listener can read it, and positions line up
                // because titles was built in the same order.
                startActivity(new Intent().setComponent(new ComponentName(MainActivity.this, screens[position])));
            }
        });
        setContentView(list);
    }
}
