/*
 * Resolves theme attributes to resource ids and colours, either on a given context or on one that
 * getToolbarStyle wraps with a toolbar theme overlay, so the overlay's values win. Every public
 * colour getter goes through the private three-argument getAttributeColor, which reads one
 * attribute and always recycles the TypedArray it obtained.
 */
package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of the current theme and of the toolbar's theme overlay.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed and resourceId is the resource
        // at its end.
        if( !context.getTheme().resolveAttribute(attr, value, true) )
            return 0;
        return value.resourceId;
    }

    /** A context styled by the toolbar theme themeResId on top of context's theme. */
    public static Context getToolbarStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context toolbarContext) {
        // With a fallback of 0, a missing attribute yields 0, a fully transparent colour.
        return getAttributeColor(toolbarContext, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context toolbarContext, int fallback) {
        return getAttributeColor(toolbarContext, android.R.attr.textColorSecondary, fallback);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getAttributeColor(context, attr, 0);
    }

    /** The colour (or a colour list's default colour) a theme attribute gives, else fallback. */
    private static int getAttributeColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            if( !values.hasValue(0) )
                return fallback;
            ColorStateList colors = values.getColorStateList(0);
            // A colour list, such as a selector, gives its default-state colour; the getColor
            // branch keeps fallback when no list comes back.
            return colors != null ? colors.getDefaultColor() : values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
