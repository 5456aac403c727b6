/*
 * Shows the example layout and routes each view the framework asks this activity to create through
 * SkinViewInflater.createView2, which builds the view and records any skinnable attributes it
 * carries.
 */
package app.skin.example;

import app.skin.view.SkinViewInflater;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return SkinViewInflater.createView2(this, getLayoutInflater(), parent, name, context, attrs);
    }
}
