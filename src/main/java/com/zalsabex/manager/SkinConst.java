/*
 * Shared constants for the skin engine: log tag, the global settings key holding the active theme
 * name, theme names, start-up modes and debug levels.
 */
package com.zalsabex.manager;

public class SkinConst {

    public static final String TAG = "SkinEngine_1.0";

    /**
     * SkinManager both reads and observes this Settings.Global key.
     */
    public static final String URI_GLOBAL_SKIN = "theme.current";

    public static final String THEME_DEFAULT = "default";
    public static final String THEME_CUSTOM_1 = "custom1";
    public static final String THEME_CUSTOM_2 = "custom2";
    public static final String THEME_CUSTOM_3 = "custom3";
    public static final String THEME_CUSTOM_4 = "custom4";
    public static final String THEME_CUSTOM_5 = "custom5";

    /**
     * Both listen-only modes make changeSkin just record the theme and notify listeners, loading
     * no skin file.
     */
    public static final int MODE_ALL = 11;
    public static final int MODE_CURRENT_ONLY = 12;
    public static final int MODE_LISTEN_ONLY = 13;
    public static final int MODE_LISTEN_ONLY_ALLACTIVITY = 14;

    public static final int DEBUG_CLOSE = 0;
    public static final int DEBUG_LEVEL_1 = 1;
    public static final int DEBUG_LEVEL_2 = 2;


}
