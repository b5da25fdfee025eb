/*
 * A manual runner in the form of a Robolectric test: it asserts nothing and reports only through
 * standard output and a PNG file. It sets phone or tablet qualifiers from a system property,
 * launches the bootstrap activity, and builds whichever activity that one starts. It then idles
 * the looper, prints texts by walking the window's view tree, and draws the decor view into a
 * bitmap. Native graphics mode makes that drawing produce real pixels.
 */
package by.dratalix.rules;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import by.dratalix.rules.activity.ActivityBootstrap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: boots ActivityBootstrap as the launcher would, follows the intent it
 * starts to the phone or tablet screen (-Dscreen=phone|tablet), prints the visible texts and saves
 * a screenshot to target/screen-<screen>.png. Run it with `mvn -q test -Dtest=StartApp -Dscreen=tablet`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Any value other than "tablet", including none, selects the phone qualifiers.
        String screen = System.getProperty("screen", "phone");
        RuntimeEnvironment.setQualifiers("tablet".equals(screen)
                ? "sw800dp-w1280dp-h800dp-xlarge-land" : "sw411dp-w411dp-h891dp-normal-port");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity bootstrap = Robolectric.buildActivity(ActivityBootstrap.class, launch).setup().get();
        Intent next = shadowOf(bootstrap).getNextStartedActivity();
        // The target class is read from the started intent, so the runner follows the bootstrap's
        // choice instead of naming a screen itself.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view is laid out and has the non-zero size
        // the bitmap needs.
        Activity activity = Robolectric.buildActivity(cls, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Screen: " + cls.getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen-" + screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, and empty texts are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
