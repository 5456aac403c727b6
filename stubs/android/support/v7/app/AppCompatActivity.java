// Stand-in for the Android support library's AppCompatActivity (appcompat-v7), which no registry
// here serves: an Activity that hands back its one AppCompatDelegate.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
    private final AppCompatDelegate delegate = new AppCompatDelegate();

    public AppCompatDelegate getDelegate()
    {
        return delegate;
    }
}
