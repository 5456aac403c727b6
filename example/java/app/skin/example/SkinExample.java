package app.skin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.manager.SkinConst;
import com.zalsabex.manager.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example under Robolectric: mvn -q test -Dtest=SkinExample. It writes the global
 * setting as a settings app would and prints what a listener heard and what each view shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinExample {

    @Test
    public void run() {
        // This is a one-element array because the lambda can only capture effectively final
        // locals.
        String[] heard = {"(nothing)"};
        SkinManager.instance().addListener(skin -> heard[0] = skin);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // "unknown" was never added as a skin, so its row shows what an unrecognised name leaves
        // in place.
        for (String theme : new String[]{SkinConst.THEME_CUSTOM_1, SkinConst.THEME_CUSTOM_2, "unknown", SkinConst.THEME_DEFAULT}) {
            Settings.Global.putString(activity.getContentResolver(), SkinConst.URI_GLOBAL_SKIN, theme);
            // Idling the main looper lets the setting change be handled before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.printf("theme.current=%-8s heard=%-8s %s%n", theme, heard[0], shows(activity));
        }
    }

    /**
     * what the example layout's views show, colours as #AARRGGBB
     */
    public static String shows(Activity activity) {
        TextView text = activity.findViewById(R.id.text);
        ImageView image = activity.findViewById(R.id.image);
        CheckBox check = activity.findViewById(R.id.check);
        return String.format("text: background=%s textColor=#%08X drawableLeft=%s  image: src=%s  check: button=%s",
                color(text.getBackground()), text.getCurrentTextColor(), color(text.getCompoundDrawables()[0]),
                color(image.getDrawable()), color(check.getButtonDrawable()));
    }

    /**
     * the colour that a placeholder drawable shows, as #AARRGGBB
     */
    public static String color(Drawable drawable) {
        // getCurrent gives the drawable for the present state, as with the check box's state-list
        // button.
        Drawable current = drawable.getCurrent();
        // Only ColorDrawable and GradientDrawable are handled; any other drawable throws
        // ClassCastException.
        int color = current instanceof ColorDrawable ? ((ColorDrawable) current).getColor()
                : ((GradientDrawable) current).getColor().getDefaultColor();
        return String.format("#%08X", color);
    }
}
