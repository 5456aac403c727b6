package app.skin.example;

import android.app.Application;

import com.zalsabex.manager.SkinConst;
import com.zalsabex.manager.SkinManager;

public class ExampleApplication extends Application {

    /**
     * where the build puts the two skin packages, from the project's root
     */
    public static final String SKIN_DIR = "target/";

    @Override
    public void onCreate() {
        super.onCreate();
        // initial must come first, because start on an uninitialised manager returns null. Skins
        // are added before start so that start can load one.
        SkinManager.instance().initial(this, SkinConst.MODE_ALL)
                .addSkin(SkinConst.THEME_CUSTOM_1, SKIN_DIR + "custom1.apk")
                .addSkin(SkinConst.THEME_CUSTOM_2, SKIN_DIR + "custom2.apk")
                .start();
    }
}
