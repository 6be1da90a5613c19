/*
 * Base activity whose subclasses customise it through overridable hooks. onCreate calls the super,
 * then the setContentView() hook, then configures the support action bar from isToolbarEnabled and
 * the resolved Up target. onPostCreate reports the toolbar colours and posts the delayed ad load
 * to a main-thread handler, which onDestroy cancels. Up is resolved by reflection from the first
 * parent class name and relaunches that activity over its existing instance; the analytics,
 * window-colour and detail hooks only return defaults here.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the layout through the no-arg setContentView() hook,
 * so a subclass can look up its views right after super.onCreate. The app bar is the theme's
 * action bar: setToolbarTitle titles it, and Up leads to the first class that
 * getParentClassNamesArray() names while isParentReachable() holds. Once the content is set up,
 * onToolbarSwatchReady reports the toolbar colours (-1, -1: no artwork, so no colours), and after
 * start-up onDelayedAdLoad is called once.
 */
public class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    /**
     * One shared Runnable, so onDestroy can remove exactly what onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            if( !isToolbarEnabled() ) {
                actionBar.hide();
            } else {
                // The Up arrow shows only when getParentClass resolves a class, the same test
                // onOptionsItemSelected applies before navigating.
                actionBar.setDisplayHomeAsUpEnabled( getParentClass() != null );
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No artwork gives the toolbar its colours, so there is no swatch.
        onToolbarSwatchReady(-1, -1);

        // Posted rather than called, so onDelayedAdLoad runs after the current start-up callbacks
        // have finished on the main thread.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops a load still queued, so onDelayedAdLoad is not called on an activity destroyed
        // before the post ran.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets this screen's layout; called by onCreate. */
    protected void setContentView() {
    }

    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title goes to the window through setTitle.
        if( actionBar != null )
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its items with inflater; the
     * menu is shown unless hideMenu is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The inflater and menu are not used here; the value returned is what onCreateOptionsMenu
        // reports, false keeping the menu hidden.
        return !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ) {
            Class<?> parent = getParentClass();
            if( parent != null ) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP finishes the activities above an existing parent instance and
                // SINGLE_TOP hands this intent to it rather than creating another; with no parent
                // in the task a new one starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished too, so Back from the parent does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The Up target: the first class the parent array names, or null when Up is not offered. */
    private Class<?> getParentClass() {
        // A subclass must override isParentReachable to get any Up target; the default false turns
        // Up off.
        if( !isParentReachable() )
            return null;
        String[] names = getParentClassNamesArray();
        if( names == null || names.length == 0 )
            return null;
        try {
            // Only the first name counts and it must be fully qualified; a name that does not load
            // gives null, so Up is simply not offered.
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar's colours are known: its background and its body text colour, -1
     * for none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once after start-up; screens with an ad area load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether the platform has a theme family, e.g. "material" for Theme.Material. */
    public static class ThemeChecker {

        public boolean hasTheme(Context context, String name) {
            if( name == null || name.length() == 0 )
                return false;
            // Only the first letter is upper-cased: "material" gives Theme.Material and "holo"
            // gives Theme.Holo.
            String style = "Theme." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // getIdentifier returns 0 when the android package has no style of that name, which is
            // read as absent.
            return context.getResources().getIdentifier(style, "style", "android") != 0;
        }
    }
}
