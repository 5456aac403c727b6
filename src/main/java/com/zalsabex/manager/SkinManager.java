package com.zalsabex.manager;

import app.skin.view.SkinViewInflater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class SkinManager {

    /**
     * Global debug level shared by all instances, one of the SkinConst DEBUG_ values;
     * setDebugLevel writes it.
     */
    public static int mDebug = SkinConst.DEBUG_CLOSE;


    /**
     * theme change listener
     */
    public ArrayList<SkinChangeListener> listeners;

    /**
     * all skin theme file paths. key = theme name, value= path
     */
    public Map<String, String> themePaths;

    public static SkinManager sInstance;

    /**
     * application instance
     */
    public Application application;

    /**
     * context instance
     */
    public Context context;

    /**
     * the activity states for finish on background
     * true -- started.   false -- stopped
     */
    public ArrayMap<Activity, Boolean> activityStates;

    /**
     * if the app on background, finish all activity
     */
    public boolean finishWhenBackground;

    /**
     * current theme name.
     */
    public String currentTheme;

    static {
        // Created eagerly when the class loads, so instance() never returns null, but the
        // constructor stays public and more managers can exist.
        sInstance = new SkinManager();
    }

    public int mode = SkinConst.MODE_ALL;

    public static SkinManager instance() {
        return sInstance;
    }

    /**
     * currentTheme starts as "" so getCurrentSkin can tell it has not been read yet; listeners
     * stays null until the first addListener.
     */
    public SkinManager() {
        finishWhenBackground = false;
        currentTheme = "";
        activityStates = new ArrayMap<>();
        themePaths = new ArrayMap<>();
    }

    /**
     * please use initial(@NonNull Application application, int mode)
     *
     * @param application context
     * @return SkinManager
     */
    @Deprecated
    public SkinManager initial(@NonNull Application application) {
        mode = SkinConst.MODE_ALL;
        this.application = application;
        return this;
    }

    /**
     * must call
     *
     * @param application context
     * @return SkinManager
     */
    public SkinManager initial(@NonNull Application application, int mode) {
        this.mode = mode;
        this.application = application;
        return this;
    }


    public SkinManager initial(@NonNull Context context, int mode) {
        this.mode = mode;
        this.context = context;
        this.application = (Application) context.getApplicationContext();
        return this;
    }

    /**
     * add theme
     *
     * @param theme theme name
     * @param path  file path
     * @return SkinManager
     */
    @SneakyThrows
    public SkinManager addSkin(@NonNull String theme, @NonNull String path) {
        File file = new File(path);
        if (file.exists()) {
            // Keys and paths are stored trimmed, so changeSkin and getPath only match the trimmed
            // theme name.
            themePaths.put(theme.trim(), path.trim());
        } else {
            Log.e(SkinConst.TAG, "addSkin failed!  skin file " + path + " is not Exist!");
            // The checked exception is rethrown unchecked through SneakyThrows, so callers get no
            // compile-time warning for a missing file.
            throw new FileNotFoundException("skin [" + path + "] is not exist!");
        }
        Log.d(SkinConst.TAG, "addSkin() called with: theme = [" + theme + "], path = [" + path + "]");
        return this;
    }

    public void setDebugLevel(int level) {
        mDebug = level;
    }

    /**
     * start
     * a context or application must to call initial() at first.
     */
    public SkinManager start() {
        // Returns null rather than this, so a chained call straight after start() throws when
        // initial() was skipped.
        if (context == null && application == null) {
            Log.i(SkinConst.TAG, "start: please call initial() first!");
            return null;
        }
        // 1. observe global setting: theme name, to reset the applied theme.
        registerThemeObserver();

        // 2. init the skin view inflater.
        if (mode == SkinConst.MODE_ALL) {
            SkinViewInflater.init(application.getApplicationContext());
            // 3 .registerActivityLifecycle
            registerLifecycleCallbacks();
        } else if (mode == SkinConst.MODE_CURRENT_ONLY) {
            SkinViewInflater.init(this.context);
        } else if (SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY == mode) {
            registerLifecycleCallbacks();
        }

        // 4. read applied theme.
        resolveCurrentTheme();

        // 5. install skin.
        if (SkinConst.MODE_LISTEN_ONLY != mode) loadSkin(currentTheme);

        Log.i(SkinConst.TAG, "start skinEngine End");
        return this;
    }

    public String getCurrentSkin() {
        // Re-reads the setting only while the theme is still the initial empty string.
        if ("".equals(currentTheme))
            resolveCurrentTheme();
        return currentTheme;
    }

    /**
     * add skin change listener
     *
     * @param listener theme change listener
     * @return SkinManager
     */
    public SkinManager addListener(@NonNull SkinChangeListener listener) {
        Log.i(SkinConst.TAG, "addListener: " + listener);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listener != null)
            listeners.add(listener);
        return this;
    }

    public void removeListener(@NonNull SkinChangeListener listener) {
        Log.i(SkinConst.TAG, "addListener: " + listener);
        if (listeners == null) return;
        if (listener != null)
            listeners.remove(listener);
    }

    /**
     * finish() all activities when the app on background
     */
    public SkinManager finishWhenBackground() {
        finishWhenBackground = true;
        return this;
    }

    /**
     * change theme. for notify view change
     *
     * @param theme theme name.
     */
    public void changeSkin(@NonNull String theme) {
        Log.d(SkinConst.TAG, "Start  changeSkin() --------  theme = [" + theme + "]");
        if (theme == null) {
            Log.e(SkinConst.TAG, "changeSkin:   theme is null");
            return;
        }
        // Comparing with the stored name first means repeated setting changes do no work and send
        // no notification.
        if (theme.equals(currentTheme)) {
            Log.e(SkinConst.TAG, "changeSkin:   theme is not changed!");
            return;
        }
        // Listen modes skip the path check and the inflater, so any name, even one never added,
        // becomes current.
        if (SkinConst.MODE_LISTEN_ONLY == mode || SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY == mode) {
            currentTheme = theme;
            notifyListeners(theme);
            return;
        }

        // Unknown themes are refused before loading, so currentTheme only names default or an
        // added skin in the other modes.
        if (!SkinConst.THEME_DEFAULT.equals(theme) && !themePaths.containsKey(theme)) {
            Log.e(SkinConst.TAG, "changeSkin:   the theme " + theme + " -- resource file does not exist!");
            return;
        }

        // 1. install skin.
        loadSkin(theme);

        // 2. apply the skin to the views.
        SkinViewInflater.applyViews();

        // 3. change current theme.
        currentTheme = theme;
        // 4. notify listeners theme change.

        notifyListeners(theme);
    }

    /**
     * read current theme settings. if failed to read, will use the custom1 theme
     */
    public final void resolveCurrentTheme() {
        String theme = readSystemTheme();
        if (theme != null) { // correct theme name, assign to currentTheme.
            currentTheme = theme;
        } else { // failed to read theme, use THEME_CUSTOM_1 as currentTheme.
            // An unset global value falls back to custom1, which need not be among the added
            // skins.
            currentTheme = SkinConst.THEME_CUSTOM_1;
        }
    }

    @Nullable
    public final String readSystemTheme() {
        Context context = this.context;
        // These two modes read the setting through the application, all others through the stored
        // context; the same choice is made in registerThemeObserver.
        if (mode == SkinConst.MODE_ALL || SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY == mode) {
            context = application;
        }
        if (context == null) return null;
        return Settings.Global.getString(context.getContentResolver(), SkinConst.URI_GLOBAL_SKIN);
    }


    /**
     * get theme file path
     *
     * @param theme theme name
     * @return theme path
     */
    public final String getPath(@NonNull String theme) {
        return themePaths.get(theme);
    }


    public final void registerLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.i(SkinConst.TAG, "onActivityCreated:   start " + activity.toString());
                // onActivityCreated 只执行一次
                if (activityStates.get(activity) == null) {
                    // A null lookup means the activity is new, so destroy runs once per activity;
                    // the stored false marks it not yet started.
                    activityStates.put(activity, false);

                    SkinViewInflater.destroy(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStates.put(activity, true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(SkinConst.TAG, "onActivityResumed:   start " + activity.toString());
                // notify listeners of the current theme each time an activity resumes.
                notifyListeners(currentTheme);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStates.put(activity, false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activityStates == null)
                    return;
                // Removes the activity before the empty check, so the last destroyed activity
                // triggers releaseResources.
                if (!activityStates.isEmpty())
                    activityStates.remove(activity);
                if (activityStates.isEmpty()) { // if there is no activity exists, release resources cached.
                    Log.i(SkinConst.TAG, "onActivityDestroyed:  release all resource");
                    releaseResources();
                } else { // when a activity Destroyed, remove it`s views from viewCache.
                    // remove viewCache
                    SkinViewInflater.removeReleasedViews();
                }
            }
        });
    }

    /**
     * release all the resources. remove cached views
     */
    public final void releaseResources() {
        SkinViewInflater.clearSkinViews();
    }

    /**
     * observe the global theme setting and change the skin when it changes
     */
    public final void registerThemeObserver() {
        Context context = this.context;
        if (mode == SkinConst.MODE_ALL || SkinConst.MODE_LISTEN_ONLY_ALLACTIVITY == mode) {
            context = application;
        }
        if (context == null) return;
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(SkinConst.URI_GLOBAL_SKIN), false,
                new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        String theme = readSystemTheme();
                        Log.i(SkinConst.TAG, "setting.global onChange()  theme : " + theme);
                        // Ignores a deleted setting and unchanged names, so one write never
                        // triggers a second change.
                        if (theme != null && !theme.equals(currentTheme)) { // if theme name changed
                            // finishIfInBackground(). if the application on background, finish all activity.
                            finishIfInBackground();
                            changeSkin(theme);
                        }
                    }
                });
    }

    /**
     * finish() all activities when the app on background
     */
    public final void finishIfInBackground() {
        if (!finishWhenBackground) {
            return;
        }

        // true if on background
        boolean isBackground = true;
        // The app counts as in the background only when every tracked activity is stopped; with no
        // tracked activities it is treated as background too.
        for (boolean state : activityStates.values()) { // activity state. true -- started.   false -- stopped
            if (state) { // if an activity exists, the app don`t on background
                isBackground = false;
                break;
            }
        }
        // now the app is on background
        if (isBackground) {
            // Finished activities stay in the map until onActivityDestroyed removes them.
            for (Activity activity : activityStates.keySet()) {
                // finish
                activity.finish();
                Log.i(SkinConst.TAG, "changeSkin:  app finish()");
            }
        }
    }


    /**
     * install skin, set resource files into SkinViewInflater
     *
     * @param skin theme name
     */
    public final void loadSkin(String skin) {
        Log.d(SkinConst.TAG, "loadSkin() called with: theme = [" + skin + "]");

        // the real path of file
        if (skin.equals(SkinConst.THEME_DEFAULT)) {
            // A null path makes the inflater fall back to the built-in resources.
            SkinViewInflater.loadSkin(null, "");
        } else {
            String path = getPath(skin);
            SkinViewInflater.loadSkin(path, "");
        }
    }

    /**
     * theme change listener
     */
    public interface SkinChangeListener {
        /**
         * change resources when theme changed
         *
         * @param skin theme name
         */
        void onSkinChange(String skin);
    }

    /**
     * notify listeners theme change. if theme changed. do something..
     * maybe change drawable , currentTextColor, or background...
     *
     * @param theme theme name
     */
    public final void notifyListeners(String theme) {
        if (listeners == null || listeners.size() == 0)
            return;
        Iterator<SkinChangeListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            SkinChangeListener listener = iterator.next();
            if (listener == null) {
                // Null entries are dropped during the walk using the iterator, which avoids a
                // ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            // Each listener gets currentTheme, not the argument; during resume these match, but
            // callers must set currentTheme first.
            listener.onSkinChange(currentTheme);
        }
    }
}
