/*
 * Holds the process-wide skin state: the app's Resources from init and, after loadSkin, a
 * Resources built over an external package file plus a suffix appended to resource names. Each
 * lookup maps an app resource id to the entry of the same type and suffixed name in that package.
 * It uses the app's own value when no package is loaded or the entry is missing. init must run
 * before loadSkin, or the package is not loaded, and destroy with that same context clears what
 * was loaded.
 */
package app.skin.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalsabex.manager.SkinConst;

/**
 * Resolves the app's resource ids against the loaded skin package, falling back to the app's own
 * resources where no package is loaded or it lacks a resource.
 */
public class SkinResourceProcessor
{
    private static final SkinResourceProcessor instance = new SkinResourceProcessor();

    private Context context;
    private Resources appResources;
    private Resources skinResources;
    private String skinPackage;
    private String skinPath;
    private String skinSuffix = "";

    public static SkinResourceProcessor getInstance()
    {
        return instance;
    }

    public void init(Context context)
    {
        this.context = context;
        appResources = context.getResources();
    }

    public void destroy(Context context)
    {
        // Only the context given to init clears the state, so destroying any other context leaves
        // the skin loaded; skinPath and skinSuffix keep their values here.
        if (context != null && context == this.context)
        {
            this.context = null;
            appResources = null;
            skinResources = null;
            skinPackage = null;
        }
    }

    /**
     * 加载皮肤包；路径为null时使用内置资源
     */
    public void loadSkin(String skinPath, String skinSuffix)
    {
        this.skinPath = skinPath;
        this.skinSuffix = skinSuffix == null ? "" : skinSuffix;
        // Cleared before any early return, so a null path, a missing init or a failed load all
        // leave every lookup on the app's own resources.
        skinResources = null;
        skinPackage = null;
        if (skinPath == null)
        {
            return;
        }
        if (context == null)
        {
            Log.e(SkinConst.TAG, "loadSkin: not initialized, skin " + skinPath + " is not loaded");
            return;
        }
        try
        {
            skinPackage = context.getPackageManager().getPackageArchiveInfo(skinPath, 0).packageName;
            AssetManager assets = AssetManager.class.newInstance();
            // addAssetPath is a hidden AssetManager method, reached by reflection, that adds the
            // package file's resources to the new asset manager.
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, skinPath);
            // Shares the app's display metrics and configuration so the skin's entries resolve
            // under the same density and locale qualifiers.
            skinResources = new Resources(assets, appResources.getDisplayMetrics(), appResources.getConfiguration());
        }
        catch (Exception e)
        {
            // If any step throws, skinResources stays null, so getSkinId returns 0 and lookups
            // fall back even if skinPackage was already set.
            Log.e(SkinConst.TAG, "loadSkin: failed to load skin " + skinPath, e);
        }
    }

    public boolean isDefaultSkin()
    {
        return skinPath == null && "".equals(skinSuffix);
    }

    public boolean isSkinNotLoaded()
    {
        return skinResources == null;
    }

    public Object getColorOrDrawable(int id)
    {
        // Ids of type color come back as a boxed Integer from getColor; every other type goes
        // through getDrawable.
        if ("color".equals(appResources.getResourceTypeName(id)))
        {
            return getColor(id);
        }
        return getDrawable(id);
    }

    public int getColor(int id)
    {
        int skinId = getSkinId(id);
        return skinId == 0 ? appResources.getColor(id) : skinResources.getColor(skinId);
    }

    public ColorStateList getColorStateList(int id)
    {
        int skinId = getSkinId(id);
        return skinId == 0 ? appResources.getColorStateList(id) : skinResources.getColorStateList(skinId);
    }

    public Drawable getDrawable(int id)
    {
        int skinId = getSkinId(id);
        return skinId == 0 ? appResources.getDrawable(id) : skinResources.getDrawable(skinId);
    }

    // 皮肤包中同类型、同名（加后缀）资源的id，没有则为0
    private int getSkinId(int id)
    {
        if (skinResources == null)
        {
            return 0;
        }
        // With suffix "_x", entry text_color is sought as text_color_x of type color in the skin
        // package; getIdentifier gives 0 when it is absent, which sends the caller to the app's
        // value.
        String name = appResources.getResourceEntryName(id) + skinSuffix;
        return skinResources.getIdentifier(name, appResources.getResourceTypeName(id), skinPackage);
    }
}
