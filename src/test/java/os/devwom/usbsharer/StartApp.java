/*
 * Launches one activity under Robolectric from the words of the start property, lets the main
 * looper run, and writes out what the screen shows. The words are split into positional arguments
 * (activity, action, data) and typed extras, and start builds an Intent from them, loads the
 * activity class by reflection and sets it up. After forty rounds of idling, texts writes each
 * visible non-empty TextView to start.txt and draw renders the decor view to a PNG. This happens
 * first for the activity and then for each dialog still showing.
 */
package os.devwom.usbsharer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import os.devwom.Device;

/**
 * The start (./start): the app under Robolectric on the device stand-in, as Android starts it.
 * -Dstart="ACTIVITY ACTION DATA NAME=VALUE" names another activity (under os.devwom.usbsharer, or a
 * full name), an intent action, data and extras; SEND and SEND_MULTIPLE hand the data on as
 * EXTRA_STREAM. It prints
 * the texts on the screen and in any dialog to target/start.txt and draws the window and each
 * dialog into target/start*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ArrayList<String> argList = new ArrayList<>();
        Intent extras = new Intent();
        // With the property unset, trim().split yields one empty word, which becomes args[0] and
        // selects usbImages below.
        for (String a : System.getProperty("start", "").trim().split("\\s+")) {
            // NAME=VALUE is an extra, as "am start" gives them: a number, true or false, or a text
            String[] kv = a.matches("[A-Za-z_]+=.*") ? a.split("=", 2) : null;
            // Only names made of letters and underscores count as extras, so a word like a.b=1 or
            // a URI stays positional. The split limit of 2 keeps any later = in the value, so
            // Q=x=y gives the extra Q with the value x=y.
            if (kv == null) {
                argList.add(a);
            } else if (kv[1].matches("-?[0-9]+")) {
                extras.putExtra(kv[0], Integer.parseInt(kv[1]));
            } else if (kv[1].matches("true|false")) {
                extras.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                extras.putExtra(kv[0], kv[1]);
            }
        }
        String[] args = argList.toArray(new String[0]);
        Device.use(RuntimeEnvironment.getApplication());
        String name = args[0].isEmpty() ? "usbImages" : args[0];
        // With no second word the action is MAIN; all gathered extras are copied onto the intent
        // here.
        Intent i = new Intent(args.length > 1 ? args[1] : Intent.ACTION_MAIN).putExtras(extras);
        // A name starting with os. is taken as the full class name. Any other name goes under
        // os.devwom.usbsharer after one leading dot is dropped, so .usbShare and usbShare both
        // give os.devwom.usbsharer.usbShare.
        i.setClassName(RuntimeEnvironment.getApplication(),
                name.startsWith("os.") ? name : "os.devwom.usbsharer." + name.replaceFirst("^\\.", ""));
        // For SEND only args[2] goes into EXTRA_STREAM, while SEND_MULTIPLE collects every word
        // from index 2 on. Any other action takes args[2] as the intent data and ignores later
        // words.
        if (args.length > 2) {
            Uri data = Uri.parse(args[2]);
            if (Intent.ACTION_SEND.equals(args[1])) {
                i.putExtra(Intent.EXTRA_STREAM, data);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(args[1])) {
                ArrayList<Uri> all = new ArrayList<>();
                for (int n = 2; n < args.length; n++) {
                    all.add(Uri.parse(args[n]));
                }
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, all);
            } else {
                i.setData(data);
            }
        } else if (args.length == 1) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        Activity ac = Robolectric.buildActivity(cls, i).setup().get();
        // Each round drains the main looper and then sleeps 100 ms, giving work on other threads
        // at least four seconds to post its results before the screen is captured.
        for (int n = 0; n < 40; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        try (PrintStream out = new PrintStream(new FileOutputStream("target/start.txt"))) {
            // The header gives the simple class name, marks an activity that has already finished
            // itself, and adds its title.
            out.println("== " + cls.getSimpleName() + (ac.isFinishing() ? " (finishing)" : "") + ": " + ac.getTitle());
            texts(ac.getWindow().getDecorView(), out);
            draw(ac.getWindow().getDecorView(), "target/start.png");
            int n = 0;
            // Only dialogs still showing are written, and n counts just those, so the images are
            // start-dialog0.png, start-dialog1.png and so on with no gaps.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    out.println("== dialog");
                    texts(d.getWindow().getDecorView(), out);
                    draw(d.getWindow().getDecorView(), "target/start-dialog" + n++ + ".png");
                }
            }
        }
    }

    /**
     * Walks the tree depth-first and stops at any view that is not VISIBLE, so a hidden group
     * hides all its children. Each TextView subclass with text, buttons included, prints one line
     * in layout order.
     */
    private static void texts(View v, PrintStream out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                texts(((ViewGroup) v).getChildAt(c), out);
            }
        }
    }

    /**
     * A view with no size yet is measured at exactly 480 px wide and at most 800 px high, then
     * laid out at the origin. Without this step createBitmap would be asked for a zero dimension.
     */
    private static void draw(View v, String file) throws Exception {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(new File(file))) {
            // The quality 100 has no effect for PNG, which is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }
}
