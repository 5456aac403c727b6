/*
 * Robolectric tests of SkinManager: how start reads the global skin setting, how the modes decide
 * whether packages load and views change, and how setting changes, changeSkin and activity
 * lifecycles reach listeners and views. The shared instance is the one ExampleApplication started
 * in MODE_ALL with custom1 and custom2. Tests that need another mode build their own SkinManager.
 * putTheme writes the setting and idles the main looper so that the manager has reacted before the
 * assertions run.
 */
package com.zalsabex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import app.skin.example.ExampleActivity;
import app.skin.example.ExampleApplication;
import app.skin.example.SkinExample;
import app.skin.resource.SkinResourceProcessor;
import app.skin.view.SkinViewInflater;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {

    /**
     * What the example layout shows under custom1, the theme start picks when the global setting
     * is unset.
     */
    static final String CUSTOM1_VIEWS = "text: background=#FF263238 textColor=#FFECEFF1 drawableLeft=#FFFFA000"
            + "  image: src=#FFD32F2F  check: button=#FF607D8B";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SkinManager manager = SkinManager.instance();
    private final List<String> heard = new ArrayList<>();

    @After
    public void reset() {
        // ExampleApplication starts SkinManager.instance(), which outlives the test's application
        SkinManager.sInstance = new SkinManager();
        // The registry of skinned views is static as well, so it is emptied for the next test.
        SkinViewInflater.clearSkinViews();
    }

    private void putTheme(String theme) {
        Settings.Global.putString(app.getContentResolver(), SkinConst.URI_GLOBAL_SKIN, theme);
        // Idling lets the manager's reaction to the setting change run on the main looper before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startReadsCustom1WhenUnsetOnlyAfterInitial() {
        assertEquals(SkinConst.THEME_CUSTOM_1, manager.currentTheme);
        assertEquals(CUSTOM1_VIEWS, SkinExample.shows(Robolectric.buildActivity(ExampleActivity.class).setup().get()));
        // start on a manager that never had initial returns null.
        assertNull(new SkinManager().start());
    }

    @Test
    public void listenOnlyModeLoadsNothing() throws Exception {
        // Drops the package the shared instance loaded, so the check below reflects only the
        // listen-only manager.
        SkinViewInflater.loadSkin(null, "");
        new SkinManager().initial(app, SkinConst.MODE_LISTEN_ONLY)
                .addSkin(SkinConst.THEME_CUSTOM_1, ExampleApplication.SKIN_DIR + "custom1.apk").start();
        assertTrue(SkinResourceProcessor.getInstance().isSkinNotLoaded());
    }

    @Test
    public void addSkinKeepsTrimmedNamesAndRefusesMissingFiles() {
        // The padded name is kept trimmed, which is why changeSkin with THEME_CUSTOM_3 finds it,
        // with custom2.apk as its package.
        manager.addSkin(" custom3 ", ExampleApplication.SKIN_DIR + "custom2.apk");
        manager.changeSkin(SkinConst.THEME_CUSTOM_3);
        assertEquals(SkinConst.THEME_CUSTOM_3, manager.currentTheme);
        // A missing file throws and registers nothing, so no path is kept for that name.
        assertThrows(FileNotFoundException.class, () -> manager.addSkin(SkinConst.THEME_CUSTOM_4, "target/none.apk"));
        assertNull(manager.getPath(SkinConst.THEME_CUSTOM_4));
    }

    @Test
    public void listenModesMakeAnyNameCurrentAndOnlyTellListeners() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int mode : new int[]{SkinConst.MODE_LISTEN_ONLY, SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY}) {
            SkinManager listening = new SkinManager().initial(app, mode).addListener(heard::add);
            // Listen modes accept a name no package backs and make it current.
            listening.changeSkin("anything");
            assertEquals("anything", listening.currentTheme);
        }
        assertEquals(List.of("anything", "anything"), heard);
        // Listeners heard both changes, yet the views still show custom1, so listen modes leave
        // views alone.
        assertEquals(CUSTOM1_VIEWS, SkinExample.shows(activity));
    }

    @Test
    public void activityModesStartedWithAContextUseItsApplication() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        SkinManager all = new SkinManager().initial(activity, SkinConst.MODE_ALL)
                .addSkin(SkinConst.THEME_CUSTOM_2, ExampleApplication.SKIN_DIR + "custom2.apk").start();
        // Started with an activity, this manager still hears the activity created next: it reports
        // custom1 when that activity resumes, then custom2 after the setting change.
        new SkinManager().initial(activity, SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY).addListener(heard::add).start();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        putTheme(SkinConst.THEME_CUSTOM_2);
        assertEquals(SkinConst.THEME_CUSTOM_2, all.currentTheme);
        assertEquals(List.of(SkinConst.THEME_CUSTOM_1, SkinConst.THEME_CUSTOM_2), heard);
    }

    @Test
    public void globalSettingChangesSkinUnlessDeletedOrUnchanged() {
        manager.addListener(heard::add);
        putTheme(SkinConst.THEME_CUSTOM_2);
        // Deleting the setting changes nothing, and writing custom2 again is no change, so
        // listeners hear custom2 only once.
        putTheme(null);
        putTheme(SkinConst.THEME_CUSTOM_2);
        assertEquals(SkinConst.THEME_CUSTOM_2, manager.currentTheme);
        assertEquals(List.of(SkinConst.THEME_CUSTOM_2), heard);
    }

    @Test
    public void settingChangeFinishesActivitiesOnlyWhenAllStopped() {
        manager.finishWhenBackground();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        putTheme(SkinConst.THEME_CUSTOM_2);
        // While an activity is started, a setting change leaves it running.
        assertFalse(controller.get().isFinishing());
        controller.pause().stop();
        putTheme(SkinConst.THEME_DEFAULT);
        // Once every activity has stopped, the next change finishes them, and the new theme still
        // becomes current.
        assertTrue(controller.get().isFinishing());
        assertEquals(SkinConst.THEME_DEFAULT, manager.currentTheme);
    }

    @Test
    public void listenersHearResumedActivitiesUntilRemovedAndNullEntriesAreDropped() {
        SkinManager.SkinChangeListener listener = heard::add;
        manager.addListener(listener);
        // A null entry is added straight to the list; the next notification drops it, as the list
        // check below shows.
        manager.listeners.add(null);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Resuming an activity tells listeners the current theme.
        assertEquals(List.of(SkinConst.THEME_CUSTOM_1), heard);
        assertEquals(List.of(listener), manager.listeners);
        manager.removeListener(listener);
        // The removed listener is not told about this change.
        manager.changeSkin(SkinConst.THEME_CUSTOM_2);
        assertEquals(List.of(SkinConst.THEME_CUSTOM_1), heard);
    }

    @Test
    public void getCurrentSkinReadsTheSettingOnlyWhileUnread() {
        SkinManager unread = new SkinManager().initial(app, SkinConst.MODE_ALL);
        Settings.Global.putString(app.getContentResolver(), SkinConst.URI_GLOBAL_SKIN, SkinConst.THEME_CUSTOM_2);
        assertEquals(SkinConst.THEME_CUSTOM_2, unread.getCurrentSkin());
        Settings.Global.putString(app.getContentResolver(), SkinConst.URI_GLOBAL_SKIN, SkinConst.THEME_DEFAULT);
        // The first call read and kept custom2, so the later write to the setting is not seen.
        assertEquals(SkinConst.THEME_CUSTOM_2, unread.getCurrentSkin());
    }
}
