/*
 * Robolectric tests of SkinViewInflater, the static factory and registry that records views with
 * skinnable attributes and re-applies skin resources when SkinManager changes skin. Each test
 * builds activities of the example app, whose application has already started
 * SkinManager.instance() with the custom1 and custom2 packages. It then creates views through
 * createView2 from hand-built attribute sets and reads colours back through SkinExample.color. The
 * registry and the manager singleton are static, so reset runs after every test to keep views and
 * listeners from carrying over.
 */
package app.skin.view;

import static app.skin.example.SkinExample.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.skin.example.ExampleActivity;
import app.skin.example.ExampleApplication;
import app.skin.example.R;
import app.skin.example.SkinExample;
import app.skin.resource.SkinResourceProcessor;

import com.zalsabex.manager.SkinConst;
import com.zalsabex.manager.SkinManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SkinViewInflaterTest {

    private final SkinManager manager = SkinManager.instance();

    @After
    public void reset() {
        // A fresh manager replaces the one ExampleApplication started, and clearSkinViews empties
        // the registry, so later tests see neither this test's listeners nor its views.
        SkinManager.sInstance = new SkinManager();
        SkinViewInflater.clearSkinViews();
    }

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * Uses a null parent and the activity as the inflation context, as the activity's own
     * onCreateView would for a root view.
     */
    private static View create(Activity activity, String name, AttributeSet attrs) {
        return SkinViewInflater.createView2(activity, activity.getLayoutInflater(), null, name, activity, attrs);
    }

    @Test
    public void createView2BuildsEveryKindOfTagAndCollectsOnlySkinnableAttributes() throws Exception {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Activity appCompat = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Both setup() calls inflated layouts and recorded their views; clearing here makes the
        // count and indexes asserted below refer only to views created in this test.
        SkinViewInflater.clearSkinViews();
        AttributeSet background = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@color/text_background")
                .addAttribute(android.R.attr.text, "Skin").build();
        // From an AppCompatActivity the view comes from its delegate, which builds the plain
        // framework TextView named by the tag.
        assertEquals(TextView.class, create(appCompat, "TextView", background).getClass());
        assertEquals(TextView.class, create(activity, "android.widget.TextView", background).getClass());
        View bare = create(activity, "TextView", background);
        // The bare tag name resolves too, and the background already shows custom1's
        // text_background, because the started manager applied custom1 while the setting was
        // unset.
        assertEquals("#FF263238", color(bare.getBackground()));
        XmlResourceParser viewTag = activity.getResources().getLayout(R.layout.view_tag);
        // Advances the parser to the view tag's start so it can serve as the attribute set for
        // that tag.
        while (viewTag.next() != XmlPullParser.START_TAG) {
            // up to the view tag
        }
        // The lowercase view tag yields an ImageView from the view_tag layout's own attributes.
        assertEquals(ImageView.class, create(activity, "view", viewTag).getClass());
        assertEquals(ViewStub.class, create(activity, "ViewStub", Robolectric.buildAttributeSet().build()).getClass());
        // A literal colour is no resource reference, so of this view only textColor should be
        // recorded.
        create(activity, "TextView", Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#FF0000")
                .addAttribute(android.R.attr.textColor, "@color/text_color").build());
        // Five entries: three TextViews from the background set, the ImageView at index 3 and this
        // last TextView at index 4; the ViewStub adds none, and text is dropped from the first
        // three.
        assertEquals(5, SkinViewInflater.skinViews.size());
        assertEquals(List.of("background"), new ArrayList<>(SkinViewInflater.skinViews.get(0).attrMap.keySet()));
        assertEquals(List.of("src"), new ArrayList<>(SkinViewInflater.skinViews.get(3).attrMap.keySet()));
        assertEquals(List.of("textColor"), new ArrayList<>(SkinViewInflater.skinViews.get(4).attrMap.keySet()));
    }

    @Test
    public void changeSkinReappliesEveryCollectedViewAndTellsListeners() {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Each view carries one different drawable attribute, so the loop below checks that every
        // kind follows the skin.
        TextView background = (TextView) create(activity, "TextView", attrs(android.R.attr.background, "@drawable/icon"));
        TextView top = (TextView) create(activity, "TextView", attrs(android.R.attr.drawableTop, "@drawable/icon"));
        TextView right = (TextView) create(activity, "TextView", attrs(android.R.attr.drawableRight, "@drawable/icon"));
        TextView bottom = (TextView) create(activity, "TextView", attrs(android.R.attr.drawableBottom, "@drawable/icon"));
        SeekBar seekBar = (SeekBar) create(activity, "SeekBar", attrs(android.R.attr.thumb, "@drawable/icon"));
        ProgressBar progressBar = (ProgressBar) create(activity, "ProgressBar", attrs(android.R.attr.progressDrawable, "@drawable/icon"));
        List<String> heard = new ArrayList<>();
        manager.addListener(heard::add);

        manager.changeSkin(SkinConst.THEME_CUSTOM_2);
        // After the change the example layout shows custom2's values, and every icon reference
        // shows custom2's icon colour.
        assertEquals("text: background=#FFFFF8E1 textColor=#FF3E2723 drawableLeft=#FF6A1B9A  image: src=#FF2E7D32"
                + "  check: button=#FFBCAAA4", SkinExample.shows(activity));
        for (String icon : new String[]{color(background.getBackground()), color(top.getCompoundDrawables()[1]),
                color(right.getCompoundDrawables()[2]), color(bottom.getCompoundDrawables()[3]),
                color(seekBar.getThumb()), color(progressBar.getProgressDrawable())}) {
            assertEquals("#FF6A1B9A", icon);
        }

        // Only the first of these four calls reaches listeners: the repeat leaves the theme
        // unchanged, and the unknown name and null are not heard, as the heard list below shows.
        manager.changeSkin(SkinConst.THEME_DEFAULT);
        manager.changeSkin(SkinConst.THEME_DEFAULT);
        manager.changeSkin("unknown");
        manager.changeSkin(null);
        assertEquals("text: background=#FFFFFFFF textColor=#FF212121 drawableLeft=#FF1976D2  image: src=#FF00838F"
                + "  check: button=#FF9E9E9E", SkinExample.shows(activity));
        // The progress drawable returns to the app's own icon colour, the same as the default
        // layout's drawableLeft.
        assertEquals("#FF1976D2", color(progressBar.getProgressDrawable()));
        assertEquals(List.of(SkinConst.THEME_CUSTOM_2, SkinConst.THEME_DEFAULT), heard);
    }

    @Test
    public void bothCompoundDrawablesTakeTheSkinAndOtherViewsIgnoreThem() {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        TextView sides = (TextView) create(activity, "TextView", Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableLeft, "@drawable/icon")
                .addAttribute(android.R.attr.drawableRight, "@drawable/icon").build());
        // drawableTop on an ImageView has nothing to apply to, yet creation still succeeds and the
        // skin change runs without failing.
        View image = create(activity, "ImageView", attrs(android.R.attr.drawableTop, "@drawable/icon"));
        manager.changeSkin(SkinConst.THEME_CUSTOM_2);
        assertEquals("#FF6A1B9A", color(sides.getCompoundDrawables()[0]));
        assertEquals("#FF6A1B9A", color(sides.getCompoundDrawables()[2]));
        assertEquals(ImageView.class, image.getClass());
    }

    @Test
    public void destroyingActivitiesDropsReleasedViewsThenAll() {
        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        ActivityController<ExampleActivity> second = Robolectric.buildActivity(ExampleActivity.class).setup();
        int collected = SkinViewInflater.skinViews.size();
        // Clearing the first entry's reference makes it look like a view that has been released.
        SkinViewInflater.skinViews.get(0).viewRef.clear();
        first.pause().stop().destroy();
        // Destroying one of two activities drops only the released entry, not that activity's live
        // views; destroying the last one drops every entry.
        assertEquals(collected - 1, SkinViewInflater.skinViews.size());
        second.pause().stop().destroy();
        assertTrue(SkinViewInflater.skinViews.isEmpty());
    }

    @Test
    public void skinLookupsFallBackToTheAppsOwnValues() {
        // Custom1 is loaded, so the app's own ids resolve to custom1's entries, while the
        // framework ids below are absent from the package and fall back to the app's values.
        assertEquals(0xFFD32F2F, SkinViewInflater.getSkinColor(R.color.image_color));
        assertEquals(0xFFECEFF1, SkinViewInflater.getSkinColorStateList(R.color.text_color).getDefaultColor());
        assertEquals("#FFFFA000", color(SkinViewInflater.getSkinDrawable(R.drawable.icon)));
        assertEquals(0xFFFFFFFF, SkinViewInflater.getSkinColor(android.R.color.white));
        assertEquals(0xFF000000, SkinViewInflater.getSkinColorStateList(android.R.color.black).getDefaultColor());
        assertEquals("#FFFFFFFF", color(SkinViewInflater.getSkinDrawable(android.R.color.white)));

        // A missing file loads no package, so image_color reverts to the app's own value.
        SkinViewInflater.loadSkin(ExampleApplication.SKIN_DIR + "none.apk", "");
        assertEquals(0xFF00838F, SkinViewInflater.getSkinColor(R.color.image_color));
    }

    @Test
    public void currentOnlyModeSkinsOneActivityUntilItIsDestroyed() {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Written before start, so the current-only manager reads custom2 when it starts and
        // applies it to the layout inflated afterwards.
        Settings.Global.putString(activity.getContentResolver(), SkinConst.URI_GLOBAL_SKIN, SkinConst.THEME_CUSTOM_2);
        new SkinManager().initial((Context) activity, SkinConst.MODE_CURRENT_ONLY)
                .addSkin(SkinConst.THEME_CUSTOM_2, ExampleApplication.SKIN_DIR + "custom2.apk").start();
        activity.setContentView(R.layout.activity_example);
        assertEquals("#FFFFF8E1", color(activity.findViewById(R.id.text).getBackground()));

        // In this mode the processor was initialised with the activity, so destroying with the
        // application leaves the skin loaded and only the activity clears it.
        SkinViewInflater.destroy(RuntimeEnvironment.getApplication());
        assertFalse(SkinResourceProcessor.getInstance().isSkinNotLoaded());
        SkinViewInflater.destroy(activity);
        assertTrue(SkinResourceProcessor.getInstance().isSkinNotLoaded());
    }
}
