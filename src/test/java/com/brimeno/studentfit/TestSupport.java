/*
 * Helpers shared by the Robolectric tests. They run a Python stub server as a child process on
 * port 8080 and call its endpoints directly over HTTP. They also create a logged-in user the way
 * the app stores one, and read preferences, strings and dialogs from the test application. settle
 * uses AsyncTask's serial executor as a barrier to wait for the app's background work.
 */
package com.brimeno.studentfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/api_server.py on port 8080 (the app's `adres`) for the tests, and lets a test wait
 * for the app's AsyncTasks and their onPostExecute.
 */
final class TestSupport {
    /**
     * Sent only as the MD5 form from ActivityRegister.convertPassMd5, as registration does.
     */
    static final String PASSWORD = "haslo1234";
    private static Process server;
    /**
     * Counter that, together with nanoTime in newNick, keeps nicks unique.
     */
    private static int nicks;

    static synchronized void startBackend() throws Exception {
        // A running server is reused, so repeated calls start no second process.
        if (server != null && server.isAlive()) return;
        server = new ProcessBuilder("python3", "stubs/api_server.py", "8080").inheritIO().start();
        final Process started = server;
        // Nothing else stops the process when the JVM exits, so this hook destroys it.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls up to 200 times, 50 ms apart (about 10 s); the first successful connection means
        // the server is listening, and the socket is closed at once.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stubs/api_server.py did not start");
    }

    /**
     * Must follow startBackend, since server is null until then; waitFor makes sure the process
     * has ended before the caller goes on.
     */
    static synchronized void stopBackend() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        // An onPostExecute may start another task, so each round waits for one more level; three
        // rounds cover three chained tasks.
        for (int i = 0; i < 3; i++) {
            // A barrier queued on SERIAL_EXECUTOR runs only after every task queued before it, so
            // get returns once they are done, or throws after 30 s.
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(30, TimeUnit.SECONDS);
            // Runs the results those tasks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String post(String path, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Without a token the request carries no Authorization header, as registration needs.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // HttpURLConnection's getInputStream throws IOException on an error status, so failed
        // calls fail the test.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    static String newNick() {
        return "student" + (++nicks) + "x" + System.nanoTime();
    }

    /** Registers nick on the backend and stores the login as ActivityLogin does; returns the token. */
    static String loggedIn(String nick) throws Exception {
        // Registers the user and expects the JSON answer to hold a token.
        String answer = post("/user", null, "nick=" + nick + "&pass="
                + ActivityRegister.convertPassMd5(PASSWORD) + "&email=" + nick + "@uczelnia.pl");
        String token = new org.json.JSONObject(answer).getString("token");
        // commit writes synchronously, so the login is stored before an activity is built.
        prefs("DATA_LOGIN").edit().putString("KEY_USER", nick).putString("KEY_TOKEN", token)
                .putBoolean("KEY_IS_LOGIN", true).commit();
        return token;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Text of the DialogInfo shown last. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the latest dialog to contain text_info_main; any other dialog fails here.
        return ((TextView) dialog.findViewById(R.id.text_info_main)).getText().toString();
    }

    /** Clicks the view of the activity whose own text is text, as a user taps a labelled button. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first match; Button extends TextView, so buttons are
        // found by their label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The intent of the activity that from started last, which must be of class expected. */
    static Intent started(Activity from, Class<?> expected) {
        // Takes the intent off the shadow's queue; if nothing was started, next is null and the
        // test fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The run's figures as the beep-test screens hand them on. */
    static void assertRun(Intent run, int distance, int stage, int laps, int shuttle, double speed) {
        assertEquals(distance, run.getIntExtra("KEY_DYSTANS", 0));
        assertEquals(stage, run.getIntExtra("KEY_STAGE", 0));
        assertEquals(laps, run.getIntExtra("KEY_LAPS", 0));
        assertEquals(shuttle, run.getIntExtra("KEY_SHUTTLE", 0));
        // A delta of 0 requires an exact speed.
        assertEquals(speed, run.getDoubleExtra("KEY_SPEED", 0), 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
