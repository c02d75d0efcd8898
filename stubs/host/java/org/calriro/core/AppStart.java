/*
 * The host's part of the start. Robolectric stands in for the phone: this class installs the
 * device keystore's stand-in, points the app's native library directory at the engine stand-in in
 * stubs/engine, launches MainActivity as the launcher would, presses the buttons named in
 * -Dpress (comma-separated labels, after typing -Dquestion into the question box), and writes what
 * the screen shows: its texts to target/screen.txt (and standard output) and a picture of it to
 * target/screen.png. Start: mvn -q test -Dtest=AppStart
 */
package org.calriro.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.calriro.core.host.AndroidKeyStoreStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        settle(activity);
        String question = System.getProperty("question", "");
        String presses = System.getProperty("press", "");
        for (String label : presses.split(",")) {
            if (label.trim().isEmpty()) continue;
            if (!question.isEmpty()) activity.questionInput.setText(question);
            press(activity, label.trim());
            settle(activity);
        }
        String screen = screen(activity);
        System.out.println(screen);
        Files.write(new File("target/screen.txt").toPath(), screen.getBytes(StandardCharsets.UTF_8));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(root.getMeasuredWidth(),
                Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    /** Sets up the host as the phone would have it and starts MainActivity. */
    static ActivityController<MainActivity> launch() {
        AndroidKeyStoreStandIn.install();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/engine").getAbsolutePath();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until background work, imports and generation have ended. */
    static void settle(MainActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000L;
        do {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        } while ((activity.busy || activity.generating) && System.currentTimeMillis() < deadline);
    }

    /** Clicks the button with this label. */
    static void press(MainActivity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        if (button == null) throw new IllegalArgumentException("No button " + label);
        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && !(view instanceof EditText)
                && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts on the screen in order; the transcript view shows the activity's transcript. */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), activity, out);
        return out.toString();
    }

    private static void collect(View view, MainActivity activity, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof OfflineMathTranscriptView) {
            out.append("[transcript]\n").append(activity.transcript()).append("\n[/transcript]\n");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append(field.getText().length() == 0
                    ? "[" + field.getHint() + "]" : "[" + field.getText() + "]").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), activity, out);
            }
        }
    }
}
