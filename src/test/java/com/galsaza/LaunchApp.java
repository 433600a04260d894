/*
 * Starts the app once as a person would and records each screen, with no assertions: the output is
 * view trees on the console and PNG files. The speaker's servers start before the app, and its
 * search answer is released only after the launcher is up. Whichever activity the launcher starts
 * is built from its intent. show idles first so that network results reach the views before they
 * are printed and drawn.
 */
package com.galsaza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.view.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

import standin.SpeakerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: the speaker stand-in runs on loopback and answers the app's
 * device search, the manifest's launcher activity starts as Android would start it, and each
 * screen it shows is printed as a view tree and written as a PNG under target/; where the search
 * page found the speaker, its Confirm leads back to the play screen. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    private static final SpeakerStandIn speaker = new SpeakerStandIn("uuid:speaker-1", "Living Room", "SPEAKER_1A2B", "00:22:6C:1A:2B:3C");

    /** The speaker is on the network before the app starts, so it answers the app's device search. */
    @BeforeClass
    public static void speakerOnTheNetwork() throws Exception {
        speaker.receivedSsid = "HomeWifi";
        speaker.volume = 30;
        speaker.searchAnswerPermits = new Semaphore(0);
        System.setProperty("galsaza.easylink.host", "127.0.0.1");
        // The easylink, device and search properties each get the port that the matching server
        // returned.
        System.setProperty("galsaza.easylink.port", String.valueOf(speaker.startEasylink()));
        System.setProperty("galsaza.device.port", String.valueOf(speaker.startHttp()));
        System.setProperty("galsaza.ssdp.port", String.valueOf(speaker.startSearch()));
        // Gives the play screen album art to load from the speaker.
        speaker.albumArtUrl = speaker.imageUrl();
    }

    @Test
    public void launch() throws Exception {
        AppFixtures.connectWifi("HomeWifi");
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        speaker.searchAnswerPermits.release();
        show(launcher.get(), "launcher");
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        // Null when the launcher started nothing, as happens when a device is already known.
        if (next != null) {
            // Any activity class works, since the name comes from the started intent and the
            // intent is passed on with its extras.
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity flow = Robolectric.buildActivity(opened, next).setup().get();
            show(flow, "opened");
            View confirm = flow.findViewById(R.id.btn_confirm);
            // The confirm button is only shown when the search found the speaker; otherwise the
            // run ends on the opened page.
            if (confirm != null && confirm.isShown()) {
                confirm.performClick();
                // The resume lets the launcher bind the chosen device before the play screen is
                // captured.
                launcher.pause().resume();
                show(launcher.get(), "play");
            }
        }
        speaker.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        // Gives 1.5 s of looper and real time for loads to finish before the screen is captured.
        AppFixtures.idle(1500);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getName());
        print(root, "");
        // Lays out the whole window at a fixed 480 by 800 so every PNG has the same size; the
        // NATIVE graphics mode makes draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen-" + name + ".png");
    }

    private static void print(View view, String indent) {
        // Views without an id print no #name; a Button is a TextView, so its label is printed too.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of children is indented two more spaces, so the printout reads as the
                // view tree.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
