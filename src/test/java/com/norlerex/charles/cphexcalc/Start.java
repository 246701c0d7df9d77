/*
 * Runs the calculator once, with the class found only from the launcher intent's component, so the
 * same run starts whatever activity the manifest launches. The activity is set up and focused
 * before anything is read or drawn, so its views have their final sizes.
 */
package com.norlerex.charles.cphexcalc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Start
//
// Not a test: the README's start command. Robolectric stands in for the phone: the launcher's intent
// for this package starts its activity, the display's text is printed and the whole screen is saved
// to target/screen.png.
//

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().windowFocusChanged(true).get();

        System.out.println("Display: " + ((TextView) activity.findViewById(R.id.textView)).getText());

        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path depends on the working directory, and FileOutputStream throws if
        // target is missing there.
        try( FileOutputStream out = new FileOutputStream("target/screen.png") )
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + new File("target/screen.png").getAbsolutePath());
    }
}
