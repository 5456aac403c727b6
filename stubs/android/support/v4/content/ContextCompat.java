// Stand-in for the Android support library's ContextCompat (support-compat), which no registry here
// serves: only the members that this project calls, read through the given context.
package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class ContextCompat
{
    public static Drawable getDrawable(Context context, int id)
    {
        return context.getDrawable(id);
    }

    public static ColorStateList getColorStateList(Context context, int id)
    {
        return context.getColorStateList(id);
    }
}
