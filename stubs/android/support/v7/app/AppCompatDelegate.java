// Stand-in for the Android support library's AppCompatDelegate (appcompat-v7), which no registry
// here serves: createView builds the framework widget that a tag names, or returns null.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AppCompatDelegate
{
    /**
     * Plain widgets, unlike appcompat's AppCompatTextView and kin.
     */
    public View createView(View parent, String name, Context context, AttributeSet attrs)
    {
        String className = name.contains(".") ? name : "android.widget." + name;
        try
        {
            return context.getClassLoader().loadClass(className).asSubclass(View.class)
                    .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
