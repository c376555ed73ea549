package pro.holy.bible.king.james;

import android.content.Context;

/**
 * The name a screen shares ("Listening to ...") when it has no track to name.
 */
public final class DisplayNames {
    private DisplayNames() {
    }

    /**
     * The app's name. The screens pass the index of the track they last showed (-1 for none);
     * the name is the same for every index.
     */
    public static String getName(Context context, int index) {
        // index does not change the result; the name is the application label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
