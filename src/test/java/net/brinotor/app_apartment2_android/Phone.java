package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.firebase.provider.FirebaseInitProvider;

import net.brinotor.app_apartment2_android.db.MyDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way a phone does: the stub server, the device's ANDROID_ID, the Firebase
 * provider, and a task of activities in which every activity the app starts is created, results go back to their
 * callers and a cleared task ends the others. Intents for other apps (camera, gallery, scanner, browser) are kept in
 * {@link #external} for a test to answer.
 */
public class Phone {
    /** ANDROID_ID of a device that the seed data binds to household 101. */
    public static final String BOUND_DEVICE = "0123456789abcdef";

    public final StubServer server;
    public final List<Intent> external = new ArrayList<>();
    private final List<Entry> task = new ArrayList<>();

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
    }

    public Phone(String androidId) {
        server = StubServer.start(0);
        System.setProperty("apart.server", server.baseUrl());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // the view-model factory keeps the application (and so the database) of the first test it served
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.brinotor.app_apartment2_android.firebaseinitprovider");
        // no browser with a Custom Tabs service is installed on this phone
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
    }

    /** Stores a logged-in household in CustInfo the way the login writes it. */
    public Phone login(String account, String password, int acNo, int saNo, String acName, String userType, String roleId) {
        SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("CustInfo", null, null);
        ContentValues cv = new ContentValues();
        cv.put("sa_mobile", account);
        cv.put("sa_password", password);
        cv.put("ac_no", acNo);
        cv.put("sa_no", saNo);
        cv.put("ac_name", acName);
        cv.put("sa_nickname", "");
        cv.put("user_type", userType);
        cv.put("role_id", roleId);
        db.insert("CustInfo", null, cv);
        db.close();
        return this;
    }

    public Activity launch(Class<? extends Activity> activity) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity), null);
    }

    private Activity launch(Intent intent, Activity caller) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = task.size() - 1; i >= 0; i--) {
                task.get(i).controller.get().finish();
                close(task.remove(i));
            }
        } else if (!task.isEmpty()) {
            task.get(task.size() - 1).controller.pause().stop();
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.intent = intent;
        entry.controller = Robolectric.buildActivity(activityClass(intent), intent);
        task.add(entry);
        entry.controller.setup();
        return entry.controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(Entry entry) {
        try {
            entry.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity that was already stopped
            try {
                entry.controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The activity on top of the task. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).controller.get();
    }

    /** Runs the main looper and the task once. */
    public void step() {
        // the clock moves on, so that delayed work and animations (Glide's cross-fades) run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // every start is in the application's queue; the ones made for a result also in a second one (also the
        // application's), and were made by the top activity, the only one running since the last step
        Map<Intent, Activity> callers = new IdentityHashMap<>();
        ShadowActivity.IntentForResult next;
        while (!task.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            callers.put(next.intent, top());
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(started, callers.get(started));
        }
        if (!task.isEmpty() && top().isFinishing()) {
            Entry done = task.remove(task.size() - 1);
            ShadowActivity shadow = shadowOf(done.controller.get());
            close(done);
            if (!task.isEmpty()) {
                Entry below = task.get(task.size() - 1);
                if (done.caller == below.controller.get()) {
                    shadowOf(done.caller).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.controller.restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent, Activity caller) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("net.brinotor.")) {
            launch(intent, caller);
        } else {
            external.add(intent);
        }
    }

    /** Steps until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void waitForActivity(Class<? extends Activity> activity, long timeoutMs) {
        waitFor(activity.getSimpleName(), timeoutMs, () -> activity.isInstance(top()));
    }

    /** Steps for a while, for screens that load in the background. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public <T extends View> T view(int id) {
        return top().findViewById(id);
    }

    /** Whether some shown TextView on the top screen holds the text. */
    public boolean shows(String text) {
        return visibleText().contains(text);
    }

    /** The top activity, its shown fragments and the text of its shown views. */
    public String describe() {
        Activity activity = top();
        if (activity == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    sb.append(" > ").append(f.getClass().getSimpleName());
                }
            }
        }
        return sb.append(": ").append(visibleText()).toString();
    }

    public String visibleText() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the top activity into target/screens/name.png, once its pictures have had a second to load. */
    public File screenshot(String name) {
        settle(1000);
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // a first draw starts the cross-fades of loaded pictures, the second shows them done
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** A GET on the stub server, as another phone or the management system would send it. */
    public String get(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + pathAndQuery).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the gallery the app opened last (an ACTION_PICK intent in {@link #external}) with a picture of one
     * colour; run with {@link Gallery} among the test's shadows, so that the app can read it.
     */
    public void pickPicture(int color) {
        waitFor("the gallery", 5000, () -> !external.isEmpty());
        Intent gallery = external.remove(external.size() - 1);
        if (!Intent.ACTION_PICK.equals(gallery.getAction())) {
            throw new AssertionError("not a gallery: " + gallery);
        }
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/" + Integer.toHexString(color));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(top()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        step();
    }

    /** The gallery's pictures as the phone stores them (Robolectric's own MediaStore gives blank 100x100 ones). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    public void close() {
        for (int i = task.size() - 1; i >= 0; i--) {
            close(task.remove(i));
        }
        Glide.tearDown();
        server.stop();
    }
}
