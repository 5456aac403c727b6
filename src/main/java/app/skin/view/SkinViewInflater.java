/*
 * Creates views during layout inflation, records which of their XML attributes point at skinnable
 * resources, and repaints those attributes from the current skin. createView2 builds each view
 * through the AppCompat delegate, the LayoutInflater or reflection, then passes it to
 * collectSkinView, which stores a SkinView in the static skinViews list and applies the skin at
 * once. After loadSkin switches resources, applyViews runs changeSkin again on each recorded view.
 * All state is static and shared: the recorded views, the constructor cache, and the
 * constructorArgs array that createViewFromName fills before instantiating and empties afterwards.
 */
package app.skin.view;

import app.skin.resource.SkinResourceProcessor;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsabex.manager.SkinConst;
import com.zalsabex.manager.SkinManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so one recorded view list and one constructor cache serve every activity
 * whose inflation goes through createView2.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class SkinViewInflater
{
    /**
     * The attribute names collectSkinView keeps; each has a matching case in changeSkin's switch,
     * so a name added here also needs a case there or it is recorded but never applied.
     */
    public static List<String> skinAttributeName = new ArrayList<String>()
    {
        {
            add("background");
            add("textColor");
            add("src");
            add("thumb");
            add("button");
            add("progressDrawable");
            add("drawableLeft");
            add("drawableRight");
            add("drawableTop");
            add("drawableBottom");
        }
    };

    /**
     * Pairs one inflated view with the skinnable attributes read from its XML. The view is held
     * weakly so the list does not keep destroyed layouts alive.
     */
    static class SkinView
    {
        /**
         * Must be set before getView or changeSkin is called; collectSkinView does this right
         * after construction.
         */
        public WeakReference<View> viewRef;
        public ArrayMap<String, String> attrMap;

        public SkinView()
        {
        }

        public final View getView()
        {
            // Returns null once the view has been garbage collected, which changeSkin and
            // removeReleasedViews both check for.
            return viewRef.get();
        }

        /**
         * 皮肤改变时用到
         */
        public void changeSkin()
        {
            if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_1) Log.i(TAG,"changeSkin: ");
            // A collected view is skipped here, so applyViews can run over entries that
            // removeReleasedViews has not pruned yet.
            View view = getView();
            if (view == null)
            {
                return;
            }
            for (Map.Entry<String, String> entry : attrMap.entrySet())
            {
                int id = 0;
                try
                {
                    // Drops the leading "@" and parses the rest, so "@2131230720" gives
                    // 2131230720. A value that does not parse leaves id at 0.
                    id = Integer.parseInt(entry.getValue().substring(1));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Both 0, from a failed parse, and -1 mean there is no usable resource, so the
                // attribute is skipped rather than passed to the apply methods.
                if (-1 == id || 0 == id)
                {
                    continue;
                }
                // Each case checks the view type first, so an attribute set on a view that cannot
                // take it, such as "src" on a plain View, is ignored.
                switch (entry.getKey())
                {
                    case "background":
                        applyBackground(view, id);
                        break;
                    case "textColor":
                        if (view instanceof TextView)
                        {
                            applyTextColor((TextView) view, id);
                        }
                        break;
                    case "src":
                        if (view instanceof ImageView)
                        {
                            applySrc((ImageView) view, id);
                        }
                        break;
                    case "thumb":
                        if (view instanceof SeekBar)
                        {
                            ((SeekBar) view).setThumb(getSkinDrawable(id));
                            ((SeekBar) view).setThumbOffset(0);
                        }
                        break;
                    case "button":
                        if (view instanceof CompoundButton)
                        {
                            ((CompoundButton) view).setButtonDrawable(getSkinDrawable(id));
                        }
                        break;
                    case "progressDrawable":
                        if (view instanceof ProgressBar)
                        {
                            ((ProgressBar) view).setProgressDrawable(getSkinDrawable(id));
                        }
                        break;
                    // Each compound drawable case replaces its own side; applyCompoundDrawable keeps
                    // the other three as the TextView holds them.
                    case "drawableLeft":
                        if (view instanceof TextView)
                        {
                            applyCompoundDrawable((TextView) view, 0, id);
                        }
                        break;
                    case "drawableTop":
                        if (view instanceof TextView)
                        {
                            applyCompoundDrawable((TextView) view, 1, id);
                        }
                        break;
                    case "drawableRight":
                        if (view instanceof TextView)
                        {
                            applyCompoundDrawable((TextView) view, 2, id);
                        }
                        break;
                    case "drawableBottom":
                        if (view instanceof TextView)
                        {
                            applyCompoundDrawable((TextView) view, 3, id);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Appended to by collectSkinView and never deduplicated, so a view inflated twice gets two
     * entries. Entries outlive their views until removeReleasedViews or clearSkinViews runs.
     */
    public static List<SkinView> skinViews = new ArrayList<>();

    /**
     * Scratch array passed to the reflected constructor as (Context, AttributeSet).
     * createViewFromName fills it before instantiateView and clears it in finally, so the static
     * array keeps no Context after the call.
     */
    public static final Object[] constructorArgs = new Object[2];

    private static final String TAG = SkinConst.TAG;

    /**
     * Keyed by the name as passed to instantiateView, so a short name such as "Button" is cached
     * under "Button" once a prefix resolves it, and later lookups skip class loading.
     */
    public static final Map<String, Constructor<? extends View>> constructorCache = new HashMap<String, Constructor<? extends View>>();

    /**
     * Tried in this order for tag names without a dot; the first prefix whose class loads wins.
     */
    public static final String[] viewPackagePrefixes = new String[]
            {
                    "android.widget.",
                    "android.view.",
                    "android.webkit."
            };

    /**
     * Matches the two-argument constructor used when views are inflated from XML, in the same
     * order as constructorArgs.
     */
    public static final Class<?>[] constructorSignature = new Class[]
            {
                    Context.class, AttributeSet.class
            };

    public static void init(Context context)
    {
        SkinResourceProcessor.getInstance().init(context);
    }

    public static void destroy(Context context)
    {
        SkinResourceProcessor.getInstance().destroy(context);
    }

    public static void clearSkinViews()
    {
        skinViews.clear();
    }

    /**
     * 创建View，收集可换肤的属性并立即应用皮肤。
     *
     * @param parent  When this view is created from XML, this is the parent view
     *                 supplied by the caller. This value may be null.
     * @param name    Tag name to be inflated.
     * @param context The context the view is being created in.
     * @param attrs   Inflation attributes as specified by XML file.
     * @return View
     */
    public static View createView2(Activity activity, LayoutInflater inflater, View parent, String name, Context context, AttributeSet attrs)
    {
        View view = null;
        // AppCompat activities go through the delegate so their widgets get AppCompat's own
        // versions; the delegate may return null for tags it does not handle, which the fallback
        // below catches.
        if (activity instanceof AppCompatActivity)
        {
            view = ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
        }
        else
        {
            // Only fully qualified names go through the inflater here, with no prefix; short names
            // like "TextView" fall through to createViewFromName.
            if (name.contains("."))
            {
                try
                {
                    view = inflater.createView(name, null, attrs);
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

        }
        // Catches every case where no view came back yet: a delegate miss, a short name, or a
        // ClassNotFoundException from the inflater.
        if (null == view)
        {
            view = createViewFromName(context, name, attrs);
        }
        if (null != view)
        {
            // Skinning is applied as soon as the view exists, before it is attached to its parent.
            collectSkinView(attrs, view);
        }
        return view;

    }

    public static View createViewFromName(Context context, String name, AttributeSet attrs)
    {
        // A <view class="..."> tag names its real class in the class attribute, which replaces the
        // tag name here.
        if ("view".equals(name))
        {
            name = attrs.getAttributeValue(null, "class");
        }
        name = resolveClassName(name);
        try
        {
            View view = null;
            constructorArgs[0] = context;
            constructorArgs[1] = attrs;
            // A name without a dot is tried under each platform package prefix; a dotted name is
            // loaded as it stands.
            if (-1 == name.indexOf("."))
            {
                view = instantiateView(context, name, viewPackagePrefixes);
            }
            else
            {
                view = instantiateView(context, name, null);
            }
            // instantiateView returns null on its own failures, and any exception here also ends
            // in null, so callers only need a null check.
            return view;
        }
        catch (Exception e)
        {
            // 创建失败时返回null
        }
        finally
        {
            constructorArgs[0] = null;
            constructorArgs[1] = null;
        }
        return null;
    }

    // 将ViewStub标签转换为完整的类名
    public static String resolveClassName(String name)
    {
        // Only the exact name "ViewStub" is rewritten; other names pass through unchanged.
        if (name.equals("ViewStub"))
        {
            name = "android.view.ViewStub";
        }
        return name;
    }

    public static View instantiateView(Context context, String name, String[] prefixs)
    {
        // On a cache hit the class loading below is skipped and the cached constructor is used
        // with the current constructorArgs.
        Constructor<? extends View> constructor = constructorCache.get(name);
        Class<? extends View> clazz;
        if (null == constructor)
        {
            try
            {
                clazz = null;
                if (prefixs != null && prefixs.length > 0)
                {
                    for (String prefix : prefixs)
                    {
                        if (prefix != null)
                        {
                            try
                            {
                                // asSubclass throws if the class is not a View; that is not caught
                                // by the inner catch, so it reaches the outer one and returns
                                // null.
                                clazz = context.getClassLoader().loadClass(prefix + name).asSubclass(View.class);
                            }
                            catch (ClassNotFoundException e)
                            {
                                // 此前缀下没有该类，尝试下一个前缀
                                continue;
                            }
                            // The first prefix that loads ends the search, so "WebView" resolves
                            // under android.webkit. only after the two earlier prefixes fail.
                            if (clazz != null)
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    clazz = context.getClassLoader().loadClass(name).asSubclass(View.class);
                }

                // Reached when no prefix produced a class; nothing is cached in that case, so the
                // same lookup is tried again on the next inflation.
                if (clazz == null)
                {
                    return null;
                }
                constructor = clazz.getConstructor(constructorSignature);
                constructorCache.put(name, constructor);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        try
        {
            constructor.setAccessible(true);
            // Uses the shared constructorArgs, so this must run while createViewFromName has them
            // filled; called with them empty, it passes nulls to the constructor.
            return constructor.newInstance(constructorArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static void collectSkinView(AttributeSet attrs, View view)
    {
        if (view == null)
        {
            if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_2) Log.d(TAG, "collectSkinView view == null");
            return;
        }

        if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_2) Log.i(TAG, "collectSkinView: "+"  view:" + view.toString());
        ArrayMap<String, String> attrMap = new ArrayMap<>();
        // Only attributes named in skinAttributeName are kept; all others are ignored.
        for (int i = 0; i < attrs.getAttributeCount(); i++)
        {
            String attrName = attrs.getAttributeName(i);
            if (skinAttributeName.contains(attrName))
            {
                String attrValue = attrs.getAttributeValue(i);
                if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_2) Log.i(TAG, "collectSkinView: " + attrName+"  value:"+attrValue);
                //写死的值里面有#，主题属性的值以?开头，所以排除在外
                if (attrValue.contains("#") || attrValue.startsWith("?"))
                {
                    continue;
                }
                attrMap.put(attrName, attrValue);
            }
        }
        // Views with no skinnable resource references are not recorded at all, so the list holds
        // only views that changeSkin can act on.
        if (attrMap.size() > 0)
        {
            SkinView skinView = new SkinView();
            skinView.viewRef = new WeakReference<>(view);
            skinView.attrMap = attrMap;
            skinViews.add(skinView);
            if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_2) Log.i(TAG, "collectSkinView:  MAP: "+attrMap + "  VIEW:" + view);
            // Applies the current skin right away, so a view inflated after a skin change already
            // shows that skin.
            skinView.changeSkin();
        }
    }

    /**
     * 注册资源路径，加载相应资源管理器
     */
    public static void loadSkin(String skinPath, String skinSuffix)
    {
        SkinResourceProcessor.getInstance().loadSkin(skinPath, skinSuffix);
    }

    /**
     * 更新所有已收集View的皮肤
     */
    public static void applyViews()
    {
        if(SkinManager.mDebug>=SkinConst.DEBUG_LEVEL_1) Log.i(TAG, "applyViews: ");
        // Runs every recorded entry, including those whose views were collected; changeSkin
        // returns early for those.
        for (SkinView skinView : skinViews)
        {
            skinView.changeSkin();
        }
    }

    public static void applyBackground(View view, int backgroundResourceId)
    {
        // Non-positive ids are ignored, so a failed lookup leaves the current background in place.
        if (backgroundResourceId > 0)
        {
            SkinResourceProcessor processor = SkinResourceProcessor.getInstance();
            // While the default skin is active and no skin has loaded, the value comes straight
            // from the app's own resources through the view's context.
            if (processor.isDefaultSkin() && processor.isSkinNotLoaded())
            {
                Drawable drawable = ContextCompat.getDrawable(view.getContext(), backgroundResourceId);
                view.setBackground(drawable);
            }
            else
            {
                Object background = processor.getColorOrDrawable(backgroundResourceId);
                // The processor can return either a color as an Integer or a Drawable; a color is
                // applied with setBackgroundColor and anything else is cast to Drawable.
                if (background instanceof Integer)
                {
                    int color = (int) background;
                    view.setBackgroundColor(color);
                }
                else
                {
                    Drawable drawable = (Drawable) background;
                    view.setBackground(drawable);
                }
            }
        }
    }

    public static void applySrc(ImageView view, int srcResourceId)
    {
        if (srcResourceId > 0)
        {
            SkinResourceProcessor processor = SkinResourceProcessor.getInstance();
            if (processor.isDefaultSkin() && processor.isSkinNotLoaded())
            {
                view.setImageResource(srcResourceId);
                Drawable drawable = ContextCompat.getDrawable(view.getContext(), srcResourceId);
                view.setImageDrawable(drawable);
            }
            else
            {
                // A color result is wrapped in a ColorDrawable, since an ImageView only takes
                // drawables or resource ids.
                Object object = processor.getColorOrDrawable(srcResourceId);
                if (object instanceof Integer)
                {
                    view.setImageDrawable(new ColorDrawable((Integer) object));
                }
                else
                {
                    view.setImageDrawable((Drawable) object);
                }
            }
        }
    }

    public static void applyTextColor(TextView view, int textColorResourceId)
    {
        if (textColorResourceId > 0)
        {
            SkinResourceProcessor processor = SkinResourceProcessor.getInstance();
            // Same branch as applyBackground: app resources for the unloaded default skin,
            // otherwise the processor's ColorStateList, which keeps pressed and disabled colors
            // working.
            if (processor.isDefaultSkin() && processor.isSkinNotLoaded())
            {
                ColorStateList colorList = ContextCompat.getColorStateList(view.getContext(), textColorResourceId);
                view.setTextColor(colorList);
            }
            else
            {
                ColorStateList colorList = processor.getColorStateList(textColorResourceId);
                view.setTextColor(colorList);
            }
        }
    }

    // side是getCompoundDrawables中的下标：0左、1上、2右、3下
    public static void applyCompoundDrawable(TextView view, int side, int drawableResourceId)
    {
        // Reads the current four drawables so only the chosen side is replaced; for example, side
        // 2 swaps the right drawable and reapplies the other three as they were.
        Drawable[] drawables = view.getCompoundDrawables();
        drawables[side] = getSkinDrawable(drawableResourceId);
        // Each drawable gets bounds from its intrinsic size, since a drawable loaded this way has
        // no bounds of its own.
        view.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static int getSkinColor(int resourceId)
    {
        // These three getters forward to the processor singleton and return whatever it gives for
        // the current skin.
        return SkinResourceProcessor.getInstance().getColor(resourceId);
    }

    public static ColorStateList getSkinColorStateList(int resourceId)
    {
        return SkinResourceProcessor.getInstance().getColorStateList(resourceId);
    }

    public static Drawable getSkinDrawable(int resourceId)
    {
        return SkinResourceProcessor.getInstance().getDrawable(resourceId);
    }

    // 移除掉View已经被释放的元素
    public static void removeReleasedViews()
    {
        // Removes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator<SkinView> iterator = skinViews.iterator(); iterator.hasNext(); )
        {
            SkinView item = iterator.next();
            if (item.getView() == null)
            {
                iterator.remove();
            }
        }
    }
}
