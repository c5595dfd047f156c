/*
 * Drives the page activity under Robolectric end to end against a live Base server, which serves a
 * fresh copy of the app's assets for each test, and asserts both what the page shows and which
 * commands the base records. Tests open a page through open or paired, reach views through the
 * finders find, all, row, in and tile, and act through tap, hold, touch, pinch, enter and ok.
 * Dialog handling hangs on the seen field: nextDialog waits for a dialog other than seen and
 * stores it, and enter and ok act on seen, so nextDialog must come before them. expect waits for
 * commands and then clears base.commands, so each expect covers only what was sent since the one
 * before. Progress is polled with TestApp.await rather than fixed delays.
 */
package pl.ixmevan.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.ixmevan.remote.TestApp.await;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ixmevan.remote.view.MjpegView;
import pl.ixmevan.remote.view.TemperatureChartView;
import pl.ixmevan.screen.view.DimmerView;
import pl.ixmevan.screen.view.LightView;
import pl.ixmevan.screen.view.OnOffView;
import pl.ixmevan.screen.view.TextControlView;
import pl.ixmevan.screen.view.ValueView;

import standin.Base;
import standin.MjpegCamera;

/**
 * A base's page (PageFragmentActivity) as a user works it, with the real DEAService and the base
 * stand-in on 127.0.0.x serving a copy of the app's assets (the same files the demo shows), and
 * the camera stand-in on 127.0.0.1:8090 where the camera of those files is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageFragmentActivityTest {

    /**
     * Cast to TestApp for networkUp, restartService and getRegistry.
     */
    private TestApp app;
    private Base base;
    private File folder;
    /**
     * Controller of the page most recently built by open; tests drive pause, stop and destroy
     * through it.
     */
    private ActivityController<PageFragmentActivity> controller;
    /**
     * The page that root, row, in and tile act on; a test must assign it before using those
     * helpers.
     */
    private PageFragmentActivity page;
    /**
     * Last dialog returned by nextDialog; it starts null, and it is what enter and ok press on.
     */
    private Dialog seen;

    /**
     * Each test has its base on an address of its own, so no packet of an earlier test's client
     * reaches it.
     */
    private static int tests;

    /**
     * Copies the assets into a temporary folder so that tests can rewrite or delete remote.xml
     * there without touching the source tree.
     */
    @Before
    public void setUp() throws Exception {
        app = (TestApp) RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("base").toFile();
        FileUtils.copyDirectory(new File("src/main/assets"), folder);
        // The host suffix grows with each test, so the first base gets 10 and the next 11.
        base = new Base("127.0.0." + (10 + tests++), 44544, "1234", folder);
        app.networkUp(true);
    }

    @After
    public void tearDown() throws Exception {
        // The base is closed before its folder is deleted.
        base.close();
        FileUtils.deleteDirectory(folder);
    }

    /**
     * Refusing the PIN prompt must send the user to the node list and finish the page. A second
     * page then gets two wrong PINs, a right PIN while the base reports no licences, and finally
     * the right PIN, after which the node id is stored as lastNodeId. After the service restarts,
     * a third page reaches the menu with no prompt at all.
     */
    @Test
    public void pairsByPinAndReconnectsWithout() throws Exception {
        PageFragmentActivity page = open(base.id());
        assertEquals(app.getString(R.string.pairing_prompt), message(nextDialog()));
        ((AlertDialog) seen).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("the list", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent list = shadowOf(page).getNextStartedActivity();
        assertEquals(NodeListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(page.isFinishing());
        // The finished page is paused before a second page is opened for the same base.
        controller.pause();

        open(base.id());
        nextDialog();
        for (String wrong : new String[] {"0000", "4321"}) {
            enter(wrong);
            assertEquals(app.getString(R.string.pairing_wrong_pin), message(nextDialog()));
        }
        // Only the licence flag changes between these two tries, so the different message comes
        // from the base's answer and not from the PIN.
        base.licences = false;
        enter("1234");
        assertEquals(app.getString(R.string.pairing_no_licenses), message(nextDialog()));
        base.licences = true;
        enter("1234");
        await("lastNodeId", () -> base.id().equals(page.getSharedPreferences().getString("lastNodeId", null)));

        // The pairing must outlive a service restart; the network is reported up again afterwards,
        // as in setUp.
        app.restartService();
        app.networkUp(true);
        PageFragmentActivity again = open(base.id());
        await("menu", () -> tiles(again).getCount() == 5);
        // Same object, not just equal: no dialog has appeared since the last one nextDialog
        // returned, so no PIN was asked.
        assertTrue(seen == ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuNavigatesAndLoadsFromCacheAgainWhenChanged() throws Exception {
        // Set before pairing, so the page opens on the tiles.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("only_menu", true).commit();
        PageFragmentActivity page = paired();
        GridView grid = tiles(page);
        View root = page.getWindow().getDecorView();
        await("the tiles shown", () -> grid.isShown() && grid.getChildCount() > 0);
        // tapped through the window, so a layer over the tiles would take the tap
        int[] at = new int[2];
        // The first tile's corner in window coordinates; adding 10 px puts the touch inside the
        // tile.
        grid.getChildAt(0).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + 10, at[1] + 10, 0));
        }
        await("Lights", () -> find(root, TextView.class, "Dimmer 20-80") != null);
        assertEquals("Lights", page.getTitle());
        // Back moves from Lights to the tiles, and tile 4 then opens More.
        page.onBackPressed();
        grid.performItemClick(null, 4, 4);
        await("More", () -> find(root, TextView.class, "Subpage") != null);
        ((View) find(root, TextView.class, "Subpage").getParent()).performClick();
        assertEquals("Subpage", page.getTitle());
        page.onBackPressed();
        assertEquals("More", page.getTitle());
        page.onBackPressed();
        // The back steps run Subpage to More to the tiles; only the next back press finishes the
        // page.
        assertTrue(grid.isShown() && !page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();

        // The page's cached copy of the base's menu, stored under its data directory in a folder
        // named after the node id.
        File cached = new File(page.getDir("data", 0), base.id() + "/cache/remote.xml");
        long time = cached.lastModified();
        FileUtils.write(cached, "<remote><page label=\"Cached\"/></remote>", "UTF-8");
        // The earlier modification time is put back, so only the content differs from the file the
        // base serves; the reopened page must still show the cached label.
        cached.setLastModified(time);
        PageFragmentActivity next = open(base.id());
        View again = next.getWindow().getDecorView();
        await("the cached menu", () -> find(again, TextView.class, "Cached") != null);
        // Each change is stamped later than the one before (10, 20 and then 30 seconds ahead), so
        // every write counts as newer.
        change("<remote><page label=\"Changed\"/></remote>", 10);
        await("the changed menu", () -> find(again, TextView.class, "Changed") != null);
        change("<remote><page", 20);
        // A malformed file must show an Error text; a deleted one must clear it and leave no
        // tiles.
        await("incorrect_remote.xml", () -> find(again, TextView.class, "Error") != null);
        change(null, 30);
        await("empty_remote.xml", () -> find(again, TextView.class, "Error") == null);
        assertEquals(0, tiles(next).getCount());
    }

    /** Writes (or with null deletes) the base's remote.xml, seconds later than now, and tells. */
    private void change(String remote, int seconds) throws Exception {
        // The file in the folder the base serves, not the page's cache.
        File file = new File(folder, "remote.xml");
        if (remote == null) {
            // A deleted file takes no timestamp; only the notification follows.
            file.delete();
        } else {
            FileUtils.write(file, remote, "UTF-8");
            // The long literal keeps the product in long arithmetic, so 30 gives 30000 ms past
            // now.
            file.setLastModified(System.currentTimeMillis() + seconds * 1000L);
        }
        base.changed("remote.xml");
    }

    @Test
    public void menuControlsSendCommandsAndFollowTheBase() throws Exception {
        page = paired();
        // Drops the commands sent during pairing so that the first expect sees only this test's
        // commands.
        base.commands.clear();
        tile(0);
        for (String label : new String[] { "Light", "Socket", "Fan", "Bit", "Siren" }) {
            in(label, R.id.button).performClick();
        }
        // expect uses containsAll, so these five may arrive in any order.
        expect("LCN.output.0.0.1=on;ramp:1", "LCN.relay.0.0.1=on", "VAR.fan=on", "VAR.bit.1=on", "IDS.output.1=on");
        // A change made on the base side must reach the row: Socket turns unchecked.
        base.set("LCN.relay.0.0.1", "0");
        await("Socket off", () -> !((CompoundButton) in("Socket", R.id.button)).isChecked());
        // A tap sends on; hold keeps the press 600 ms and sends a ramped off, then stop on
        // release.
        tap(in("Dimmer", R.id.button));
        expect("LCN.output.0.0.2=on");
        await("dimmer on", () -> text(in("Dimmer", R.id.value)).equals("100"));
        hold(in("Dimmer", R.id.button));
        expect("LCN.output.0.0.2=off;ramp:8", "LCN.output.0.0.2=stop");
        // After a cancel and a long idle the button must not stay pressed; no command is checked
        // here.
        touch(in("Dimmer", R.id.button), 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL); // the list took the touch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(!in("Dimmer", R.id.button).isPressed());
        SeekBar bar = (SeekBar) in("Dimmer", R.id.seekBar);
        // Touching at half the bar's width sets some progress, and the command must carry exactly
        // that value.
        touch(bar, bar.getWidth() / 2, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        expect("LCN.output.0.0.2=" + bar.getProgress());
        base.set("LCN.output.0.0.2", "55");
        // A value set on the base moves both the text and the bar.
        await("dimmer 55", () -> text(in("Dimmer", R.id.value)).equals("55") && bar.getProgress() == 55);
        tap(in("Dimmer 20-80", R.id.button));
        expect("LCN.output.0.0.3=80");
        row("Colour").performClick();
        // With the four bars at 255, 0, 0 and 50 the base must receive red 50, green 0 and blue 0,
        // and the row then shows 50%.
        List<SeekBar> bars = all(nextDialog().getWindow().getDecorView(), SeekBar.class);
        bars.get(0).setProgress(255);
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(0);
        bars.get(3).setProgress(50);
        ok();
        expect("VAR.red=50", "VAR.green=0", "VAR.blue=0");
        await("colour 50%", () -> text(in("Colour", R.id.value)).equals("50%"));

        // Two values in a row for the same key: the row must show the later one.
        base.set("LCN.value.0.0.t", "1190");
        base.set("LCN.value.0.0.t", "1200");
        base.set("LCN.value.0.0.r1", "1215");
        tile(1);
        await("temperature", () -> text(in("Temperature", R.id.value)).equals("20.0\u00B0C") && text(in("Temperature", R.id.requestedValue)).equals("21.5\u00B0C"));
        row("Temperature").performClick();
        View dialog = nextDialog().getWindow().getDecorView();
        // Moving the dialog's bar to 1000 must show 30.0°C at once and, after ok, send r1=1300.
        find(dialog, SeekBar.class, null).setProgress(1000);
        assertTrue(find(dialog, TextView.class, "30.0\u00B0C") != null);
        TemperatureChartView chart = find(dialog, TemperatureChartView.class, null);
        // The chart loads its history asynchronously, so it is polled until it differs from an
        // empty chart.
        await("the history chart", () -> charted(chart));
        ok();
        expect("LCN.value.0.0.r1=1300");
        row("Value").performClick();
        nextDialog();
        // 150 is refused with a toast and the dialog stays open, so the next enter types into the
        // same dialog without another nextDialog.
        enter("150");
        await("refused", () -> ShadowToast.showedToast(app.getString(R.string.frm_invalid_value)));
        assertTrue(seen.isShowing());
        enter("42");
        expect("VAR.value=42");
        await("meter", () -> text(in("Meter", R.id.value)).equals("42"));
        base.set("VAR.hour", "7");
        base.set("VAR.minute", "5");
        await("time", () -> text(in("Time", R.id.value)).equals("07:05"));
        row("Time").performClick();
        TimePicker picker = find(nextDialog().getWindow().getDecorView(), TimePicker.class, null);
        picker.setHour(8);
        picker.setMinute(30);
        ok();
        expect("VAR.hour=8", "VAR.minute=30");

        tile(2);
        tap(in("Shade", R.id.buttonUp));
        tap(in("Shade", R.id.buttonStop));
        tap(in("Blind", R.id.buttonDown));
        tap(in("Awning", R.id.buttonUp));
        tap(in("Gate", R.id.buttonDown));
        // Shade sends plain words, while Blind, Awning and Gate send other command forms; all five
        // are checked together.
        expect("VAR.shade=up", "VAR.shade=stop", "LCN.generic.0.2=0100C8", "LCN.relays.0.0=1010----", "LCN.motor.0.0.3=down");
        // A press held across both looper time and a real sleep and then cancelled must count as
        // released after a hold: up, then stop.
        touch(in("Shade", R.id.buttonUp), 1, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(1000);
        touch(in("Shade", R.id.buttonUp), 1, MotionEvent.ACTION_CANCEL); // the list took the touch: released as after a hold
        expect("VAR.shade=up", "VAR.shade=stop");
        // Once the base reports the shade moving, the stop button must become visible.
        base.set("VAR.shade", "up");
        await("stop shown", () -> in("Shade", R.id.buttonStop).getVisibility() == View.VISIBLE);

        tile(3);
        // Reference colours come from the middle pixels of the asset images, compared later with
        // the middle pixels of the views.
        int yellow = pixel("status-yellow"), green = pixel("status-green");
        base.set("IDS.input.1", "1");
        await("door open", () -> pixel(in("Door", R.id.image)) == yellow);
        row("Zone").performClick();
        nextDialog();
        enter("1234");
        expect("IDS.armed.1=on;pin:1234");
        base.set("IDS.zone.1", "1");
        // The zone's second image must be fully opaque and show the green status.
        await("zone armed", () -> in("Zone", R.id.img2).getAlpha() == 1 && pixel(in("Zone", R.id.img2)) == green);

        tile(4);
        row("Mode").performClick();
        find(nextDialog().getWindow().getDecorView(), RadioButton.class, "High").performClick();
        ok();
        row("Days").performClick();
        View days = nextDialog().getWindow().getDecorView();
        find(days, CheckBox.class, "Monday").performClick();
        find(days, CheckBox.class, "Tuesday").performClick();
        ok();
        expect("VAR.mode=2", "VAR.days=1,2");
        await("selects", () -> text(in("Mode", R.id.value)).equals("High") && text(in("Days", R.id.value)).equals("Mo Tu")
                && text(in("Mode now", R.id.value)).equals("2"));
        // The bell's tap and hold and the scene button each send XML commands; expect checks that
        // all four arrived.
        tap(in("Bell", R.id.button));
        hold(in("Bell", R.id.button));
        tap(find(root(), Button.class, "Scene 1"));
        String bellHit = "<commands>\n<variable value=\"1\" id=\"VAR.bell\" />\n<register value=\"1\" id=\"1\" />\n</commands>";
        expect(bellHit, "<motors value=\"up\" num=\"1\" />", "<relays value=\"stop\" num=\"1\" />", "<scene num=\"1\" />");
        // A cancelled press, idled past the hold time, must leave the bell able to send its tap
        // command again.
        touch(in("Bell", R.id.button), 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(in("Bell", R.id.button)); // a tap again, not the break of a long press
        expect(bellHit);
        assertTrue(find(root(), TextView.class, "Banner") != null && find(root(), TextView.class, "Visualisation") != null);
    }

    @Test
    @Config(qualifiers = "land")
    public void screenShowsScreensAndLayersAndSendsCommands() throws Exception {
        // The camera runs before pairing so that the video screen can show frames later in this
        // test.
        MjpegCamera camera = new MjpegCamera("127.0.0.1", 8090);
        try {
            Locale locale = Locale.getDefault();
            // The screen is loaded under a locale with a decimal comma, and it must still load
            // with backgrounds; the default locale is put back once it has.
            Locale.setDefault(Locale.GERMANY); // a decimal comma
            page = paired();
            await("the screen", () -> find(root(), LightView.class, null) != null && find(root(), LightView.class, null).getBackground() != null);
            Locale.setDefault(locale);
            // In landscape the screen replaces the tiles and the action bar.
            assertTrue(!tiles(page).isShown() && !page.getActionBar().isShowing());
            LightView light = find(root(), LightView.class, null);
            // The background's middle pixel before the click; a change of it shows the light
            // turned on.
            int off = pixel(light.getBackground());
            ((View) find(root(), TextView.class, "Light").getParent()).performClick();
            // A click on the label's parent sends toggle, while a click on the LightView itself
            // sends off.
            expect("LCN.output.0.0.1=toggle");
            await("light on", () -> pixel(light.getBackground()) != off);
            light.performClick();
            expect("LCN.output.0.0.1=off");

            OnOffView onoff = find(root(), OnOffView.class, null);
            onoff.performClick();
            nextDialog();
            enter("0000");
            await("wrong PIN", () -> ShadowToast.showedToast(app.getString(R.string.pin_wrong)));
            onoff.performClick();
            nextDialog();
            enter("1234");
            await("on", () -> !base.commands.isEmpty());
            // An exact list, unlike expect: the wrong PIN must have sent nothing, and the right
            // one exactly this command.
            assertEquals(Arrays.asList("LCN.relay.0.0.1=on"), base.commands);
            await("ON", () -> find(onoff, TextView.class, "ON") != null);
            base.commands.clear();

            DimmerView dimmer = find(root(), DimmerView.class, null);
            tap(dimmer);
            expect("LCN.output.0.0.2=on");
            await("100%", () -> find(dimmer, TextView.class, "100%") != null);
            hold(dimmer);
            expect("LCN.output.0.0.2=off;ramp:8", "LCN.output.0.0.2=stop");

            base.set("VAR.mode", "2");
            base.set("LCN.value.0.0.r1", "1215");
            await("text and temperature", () -> find(root(), TextControlView.class, "2") != null && find(root(), ValueView.class, "21.5") != null);
            // Values typed on the screen are sent with a decimal part: 42 gives 42.0 and 22 gives
            // r1=1220.0.
            find(root(), ValueView.class, "0.0").performClick();
            nextDialog();
            enter("42");
            find(root(), ValueView.class, "21.5").performClick();
            nextDialog();
            enter("22");
            expect("VAR.value=42.0", "LCN.value.0.0.r1=1220.0");
            assertTrue(find(root(), pl.ixmevan.screen.view.ImageView.class, null).getBackground() != null);

            ((View) find(root(), TextView.class, "Layer").getParent()).performClick();
            assertEquals(2, all(root(), TextControlView.class).size());
            base.set("DISPLAY.layer", "info:0");
            await("layer hidden", () -> all(root(), TextControlView.class).size() == 1);
            // Switching the screen from the base must show frames as wide as the camera's.
            base.set("DISPLAY.screen", "video");
            await("video frames", () -> find(root(), MjpegView.class, null) != null && find(root(), MjpegView.class, null).getDrawable() != null
                    && ((BitmapDrawable) find(root(), MjpegView.class, null).getDrawable()).getBitmap().getWidth() == MjpegCamera.WIDTH);
            ((View) find(root(), TextView.class, "Back").getParent()).performClick();
            assertTrue(find(root(), LightView.class, null) != null);

            // a pinch keeps the point of the screen between the fingers where it is
            View frame = page.findViewById(R.id.displayContent), screen = ((ViewGroup) frame).getChildAt(0);
            // The fingers straddle a point 40 px right of and 20 px below the frame's centre,
            // spreading from 40 to 80 px each side.
            float x = frame.getWidth() / 2f + 40, y = frame.getHeight() / 2f + 20;
            float[] before = pointUnder(screen, x, y);
            pinch(frame, x, y, 40, 80);
            shadowOf(Looper.getMainLooper()).idle();
            // A tolerance of 1 px for rounding in the scale.
            assertArrayEquals(before, pointUnder(screen, x, y), 1);
        } finally {
            // The camera is closed even when an assertion fails, so its port is free for later
            // tests.
            camera.close();
        }
    }

    @Test
    public void baseTellsAMessageAndToForgetIt() throws Exception {
        page = paired();
        // The receive and transmit indicators.
        View rx = page.findViewById(R.id.rx), tx = page.findViewById(R.id.tx);
        tile(0);
        in("Fan", R.id.button).performClick();
        // A command must light both indicators, and both must go dark again afterwards.
        await("tx and rx lit", () -> tx.getVisibility() == View.VISIBLE && rx.getVisibility() == View.VISIBLE);
        await("dark again", () -> rx.getVisibility() == View.INVISIBLE && tx.getVisibility() == View.INVISIBLE);

        base.message("Door bell");
        assertEquals("Door bell", message(nextDialog()));
        // Read before unpairing, so that afterwards the test can check this pairing is gone from
        // the registry.
        String pairing = app.getRegistry().loadNode(base.id()).pair;
        base.unpair();
        await("the list", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(NodeListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertNull(app.getRegistry().loadNodeByPairing(pairing));
    }

    @Test
    public void cameraShowsFramesStraightOrThroughTheBase() throws Exception {
        MjpegCamera camera = new MjpegCamera("127.0.0.1", 8090);
        page = paired();
        tile(4);
        // The camera is reached straight first; after it closes, the page must fall back to the
        // base, and frames must come through the base once the camera runs again.
        row("Camera").performClick();
        MjpegView view = page.findViewById(R.id.cameraView);
        assertEquals("Camera", page.getTitle());
        await("frames", () -> frame(view));
        assertTrue(view.isDirect);
        page.onBackPressed();
        await("closed", () -> !view.isShown());
        camera.close();
        row("Camera").performClick();
        await("refused", () -> !view.isDirect);
        camera = new MjpegCamera("127.0.0.1", 8090);
        await("frames through the base", () -> frame(view));

        Map<String, String> settings = new HashMap<>();
        settings.put("url", "http://127.0.0.1:8090/video.mjpg");
        settings.put("username", "viewer");
        settings.put("password", "secret");
        // The page's intent for this base, aimed at CameraActivity with explicit camera settings
        // instead.
        Intent intent = PageFragmentActivity.getIntent(base.id()).setClass(app, CameraActivity.class);
        View stream = Robolectric.buildActivity(CameraActivity.class, intent.putExtra(CameraActivity.DATA_SETTINGS, new CameraSettings(settings))).setup().get().findViewById(R.id.mjpegView);
        await("frames in CameraActivity", () -> frame(stream));
        camera.close();

        // With no url and an image named, CameraActivity shows that image, 48 px wide.
        settings.put("url", null);
        settings.put("image", "camera.png");
        intent = PageFragmentActivity.getIntent("demo").setClass(app, CameraActivity.class);
        CameraActivity demo = Robolectric.buildActivity(CameraActivity.class, intent.putExtra(CameraActivity.DATA_SETTINGS, new CameraSettings(settings))).setup().get();
        assertEquals(48, ((BitmapDrawable) ((ImageView) demo.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void demoWorksOnTheAppsOwnFiles() throws Exception {
        // The demo node needs no base and no pairing; its state lives in the page's connection.
        page = open("demo");
        await("menu", () -> tiles(page).getCount() == 5);
        tile(0);
        List<Switch> switches = all(root(), Switch.class);
        for (Switch b : switches) {
            b.performClick();
        }
        tap(in("Dimmer", R.id.button));
        // Every switch clicked must end up checked, and the dimmer's tap must show 100.
        await("on", () -> text(in("Dimmer", R.id.value)).equals("100") && switches.stream().allMatch(Switch::isChecked));
        assertEquals("100", page.getConnection().getState("IDS.output.1"));
        tile(1);
        assertTrue(text(in("Temperature", R.id.value)).matches("\\d\\d\\.\\d\u00B0C"));
        row("Temperature").performClick();
        TemperatureChartView chart = find(nextDialog().getWindow().getDecorView(), TemperatureChartView.class, null);
        await("the demo history", () -> charted(chart));
        ok();
        tile(2);
        tap(in("Shade", R.id.buttonUp));
        await("stop", () -> in("Shade", R.id.buttonStop).getVisibility() == View.VISIBLE);
        tile(4);
        row("Mode").performClick();
        find(nextDialog().getWindow().getDecorView(), RadioButton.class, "High").performClick();
        ok();
        tap(find(root(), Button.class, "Scene 1"));
        await("High", () -> text(in("Mode", R.id.value)).equals("High"));
        // A scene button's XML is kept in the connection under this key.
        assertEquals("<scene num=\"1\" />", page.getConnection().getState("noChannelXmlCommand"));
        row("Camera").performClick();
        assertEquals(48, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.cameraView)).getDrawable()).getBitmap().getWidth());

        // Applies to pages opened afterwards, so the next demo page shows the screen.
        RuntimeEnvironment.setQualifiers("+land");
        page = open("demo");
        await("the screen", () -> find(root(), LightView.class, null) != null && find(root(), LightView.class, null).getBackground() != null);
        LightView light = find(root(), LightView.class, null);
        int off = pixel(light.getBackground());
        light.performClick();
        await("light on", () -> pixel(light.getBackground()) != off);
        find(root(), OnOffView.class, null).performClick();
        nextDialog();
        enter("1234");
        await("ON", () -> find(root(), TextView.class, "ON") != null);
        ((View) find(root(), TextView.class, "Video").getParent()).performClick();
        await("the video", () -> find(root(), MjpegView.class, null) != null && find(root(), MjpegView.class, null).getDrawable() != null);
    }

    /** Whether the image view shows a frame of the camera stand-in. */
    private static boolean frame(View v) {
        // A frame counts only when its width matches the camera's, which tells it apart from any
        // other bitmap.
        Drawable d = ((ImageView) v).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == MjpegCamera.WIDTH;
    }

    private PageFragmentActivity open(String nodeId) {
        // setup runs the activity through create, start and resume; the controller is kept for
        // later lifecycle calls.
        controller = Robolectric.buildActivity(PageFragmentActivity.class, PageFragmentActivity.getIntent(nodeId)).setup();
        return controller.get();
    }

    /** Opens the base's page and pairs with the PIN. */
    private PageFragmentActivity paired() {
        PageFragmentActivity page = open(base.id());
        nextDialog();
        enter("1234");
        // Any number of tiles will do; the exact menu differs between tests.
        await("menu", () -> tiles(page).getCount() > 0);
        return page;
    }

    private Dialog nextDialog() {
        // With seen and the latest dialog both null the condition is false, so the first call
        // waits for a real dialog. Idling afterwards runs tasks the dialog has posted before it is
        // used.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != seen && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        return seen = ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // The standard message view of an AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the dialog shown (a PIN or a value) and confirms. */
    private void enter(String text) {
        // The first EditText shown in the dialog takes the text.
        find(seen.getWindow().getDecorView(), EditText.class, null).setText(text);
        ok();
    }

    private View root() {
        return page.getWindow().getDecorView();
    }

    /** The row of the page shown whose label is that text. */
    private View row(String label) {
        // Climbs from the label to the ancestor whose parent is the list, which is the row; the
        // label must be shown inside that list.
        View v = find(root(), TextView.class, label);
        while (((View) v.getParent()).getId() != R.id.list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View in(String label, int id) {
        // Searches by id only within that row, so rows with the same layout do not get mixed up.
        return row(label).findViewById(id);
    }

    /** Opens the menu page of that tile, from the tiles. */
    private void tile(int i) {
        // When a menu page covers the tiles, one back press returns to them; this covers one level
        // of pages only.
        if (!tiles(page).isShown()) {
            page.onBackPressed();
        }
        tiles(page).performItemClick(null, i, i);
    }

    private void ok() {
        ((AlertDialog) seen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the base has received these commands, then forgets what it received. */
    private void expect(String... commands) {
        try {
            // On timeout the error names both what was expected and what the base received;
            // clearing only follows success.
            await("commands", () -> base.commands.containsAll(Arrays.asList(commands)));
        } catch (AssertionError e) {
            throw new AssertionError(Arrays.asList(commands) + " not in " + base.commands);
        }
        base.commands.clear();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Coordinates are in the view's own space since events go straight to the view: x as given, y
     * always 1.
     */
    private static void touch(View v, float x, int... actions) {
        for (int action : actions) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1, 0));
        }
    }

    /** The point of a scaled view (in its own pixels) that is at x, y of its parent. */
    private static float[] pointUnder(View v, float x, float y) {
        // Undoes the scale around the pivot; with left 0, pivot 100, scale 2 and x 140 this gives
        // (140 - 0 - 100) / 2 + 100 = 120.
        return new float[] { (x - v.getLeft() - v.getPivotX()) / v.getScaleX() + v.getPivotX(),
                (y - v.getTop() - v.getPivotY()) / v.getScaleY() + v.getPivotY() };
    }

    /** Two fingers at x -+ from, y, spread to x -+ to. */
    private static void pinch(View v, float x, float y, float from, float to) {
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        // Pointer ids 0 and 1; each step row holds the action, the pointer count and the offset of
        // the fingers from x.
        ids[1].id = 1;
        long down = SystemClock.uptimeMillis();
        // The second finger goes down and up at pointer index 1, and the move jumps from from to
        // to in one event; with x 500, from 40 and to 80 the fingers go from 460 and 540 to 420
        // and 580.
        for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 1, from }, { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from },
                { MotionEvent.ACTION_MOVE, 2, to }, { MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to }, { MotionEvent.ACTION_UP, 1, to } }) {
            MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            at[0].x = x - step[2];
            at[1].x = x + step[2];
            at[0].y = at[1].y = y;
            // With a count of 1 only the first finger's coordinates are read.
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), (int) step[0], (int) step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static void tap(View v) {
        touch(v, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void hold(View v) {
        // 600 ms of looper time between down and up makes a long press; the same idle appears
        // wherever the tests hold.
        touch(v, 1, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(v, 1, MotionEvent.ACTION_UP);
    }

    /** The middle pixel of an image view's bitmap, of a drawable, or of an image of the assets. */
    private static int pixel(View v) {
        // Requires an ImageView whose drawable is a BitmapDrawable.
        return pixel(((ImageView) v).getDrawable());
    }

    private static int pixel(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int pixel(String image) throws IOException {
        // The double-density image of that name in the assets' images folder.
        Bitmap b = BitmapFactory.decodeStream(app.getAssets().open("images/" + image + "@2x.png"));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Whether a history chart shows more than an empty one. */
    private static boolean charted(View chart) {
        // An empty chart of the same size is the baseline; width must be above 0 first, so a chart
        // not yet laid out never counts.
        View empty = new TemperatureChartView(chart.getContext(), null);
        empty.layout(0, 0, chart.getWidth(), chart.getHeight());
        return chart.getWidth() > 0 && !drawn(chart).sameAs(drawn(empty));
    }

    private static Bitmap drawn(View v) {
        // At least 1 px each way, because Bitmap.createBitmap rejects a zero size.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Depth first, in child order, keeping only views that are shown; children of hidden groups
     * are never shown, so they never match.
     */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(v) && v.isShown()) {
            list.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            list.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return list;
    }

    private static GridView tiles(PageFragmentActivity page) {
        // The grid of tiles the page shows its menu in.
        return page.findViewById(R.id.tilesContent);
    }

    /** The first view shown of that type, with that text unless text is null. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth first, returning the first match; a non-null text casts to TextView, so it works
        // only with TextView types.
        if (type.isInstance(v) && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
