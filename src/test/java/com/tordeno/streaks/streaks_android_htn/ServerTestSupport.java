package com.tordeno.streaks.streaks_android_htn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.tordeno.streaks.streaks_android_htn.models.HTCommitment;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTModelCollection;
import com.tordeno.streaks.streaks_android_htn.models.HTSmallStart;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnector;
import com.tordeno.streaks.streaks_android_htn.transport.NetworkConnectorListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the local API server for each test and points the app at it; waits for the app's
 * requests, which answer on the main looper.
 */
public abstract class ServerTestSupport {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("streaks.api", server.baseUrl());
        // The intro that the tabs show on a first launch has its own test.
        HTUser.setHasPerformedFirstLaunch(true, app());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected HTApplication app() {
        return (HTApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    private final List<Runnable> heldRequests = new ArrayList<>();

    /** Keeps the app's requests from going out, to look at a screen while they are on their way. */
    protected void holdRequests() {
        ShadowPausedAsyncTask.overrideExecutor(heldRequests::add);
    }

    /** Sends the requests held so far and runs what their answers post; new ones are held again. */
    protected void sendHeldRequests() {
        while (!heldRequests.isEmpty()) {
            heldRequests.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the held requests, and every later one, as usual. */
    protected void releaseRequests() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        sendHeldRequests();
    }

    /** Signs in through HTApplication and waits for the user the server returns. */
    protected HTUser signIn(String email, String password) {
        final JSONObject[] outcome = new JSONObject[1];
        app().authenticateWithAuthUsernameAndToken(email, password, new NetworkConnectorListener() {
            @Override
            public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                outcome[0] = values;
            }

            @Override
            public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                outcome[0] = error;
            }
        });
        await(() -> outcome[0] != null);
        return NetworkConnector.getConnector().getUser();
    }

    /** Builds the activity that the given one started last, checking that it is the expected one. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Refreshes a collection and waits for the outcome. */
    public static boolean refresh(HTModelCollection collection) {
        final Boolean[] done = new Boolean[1];
        collection.refreshWithListener(success -> done[0] = success);
        await(() -> done[0] != null);
        return done[0];
    }

    protected static HTSmallStart start(String name) {
        HTModelCollection starts = new HTModelCollection("starts/all", HTSmallStart.class);
        refresh(starts);
        for (HTModel m : starts.getAllCached()) {
            if (((HTSmallStart) m).getName().equals(name)) return (HTSmallStart) m;
        }
        throw new AssertionError(name);
    }

    /** Commits the user to a start through the model's own save, as the details screen does. */
    protected static HTCommitment commit(HTUser user, HTSmallStart start) {
        HTCommitment commitment = new HTCommitment();
        commitment.setStart(start);
        commitment.setNotificationsFrequency(1);
        commitment.setNotificationsEnabled(true);
        user.getCommitments().addItem(commitment);
        final Boolean[] saved = new Boolean[1];
        commitment.save(success -> saved[0] = success);
        await(() -> saved[0] != null);
        assertTrue(saved[0]);
        return commitment;
    }

    /** Checks in through the model; gives the check-in (or the error), broke-streak and activity. */
    protected Object[] checkIn(HTCommitment commitment, boolean stitch) {
        final Object[] result = new Object[3];
        commitment.checkInWithListener(app(), stitch, (err, checkIn, broke, message, activity) -> {
            result[0] = err == null ? checkIn : err;
            result[1] = broke;
            result[2] = activity;
        });
        await(() -> result[0] != null);
        return result;
    }

    /** Draws a view laid out at its size onto a larger canvas, as a window is drawn; gives each text's x and y. */
    protected static List<float[]> drawnText(View view, int width, int height) {
        final List<float[]> drawn = new ArrayList<>();
        view.layout(0, 0, width, height);
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new float[]{x, y});
            }
        });
        return drawn;
    }

    /** The first names of the people the signed-in user follows, as the server has them. */
    protected static List<String> followingOnServer() {
        HTModelCollection following = new HTModelCollection("users/" + NetworkConnector.getConnector().getUser().getID() + "/following", HTUser.class);
        refresh(following);
        List<String> names = new ArrayList<>();
        for (HTModel user : following.getAllCached()) {
            names.add(((HTUser) user).getFirstName());
        }
        return names;
    }
}
