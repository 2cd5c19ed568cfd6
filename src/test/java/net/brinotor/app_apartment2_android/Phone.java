package net.brinotor.app_apartment2_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;

import net.brinotor.app_apartment2_android.bean.ApartServiceBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
    /** The path of the stub server's actions. */
    public static final String WEB = "/Wisdomoflife_app_Web/";
    /** The text of the app's loading dialog (utils.ProgressDialog). */
    private static final String LOADING = "資料讀取中";

    public final StubServer server;
    public final List<Intent> external = new ArrayList<>();
    private final List<Runnable> heldRequests = new ArrayList<>();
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
        // FileProvider keeps the file roots of the first test that used it, and every test has its own files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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

    /** Keeps the app's background tasks (AsyncTask) from starting, as on a slow network, until {@link #releaseRequests}. */
    public void holdRequests() {
        ShadowPausedAsyncTask.overrideExecutor(heldRequests::add);
    }

    /** Starts the held background tasks, steps until they are done, then once more to hand on their results. */
    public void releaseRequests() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        List<Runnable> tasks = new ArrayList<>(heldRequests);
        heldRequests.clear();
        tasks.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // each is the AsyncTask's FutureTask, done once its result is posted to the main looper
        waitFor("background tasks", 20000, () -> tasks.stream().allMatch(t -> ((Future<?>) t).isDone()));
        step();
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

    /** The user leaves the app for a moment (the home key) and comes back to the top screen. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> top = task.get(task.size() - 1).controller;
        top.pause().stop();
        top.restart().resume();
        step();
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
        // a first draw starts the cross-fades of loaded pictures, the second shows them done
        draw(top(), name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return draw(top(), name);
    }

    /** Like {@link #screenshot}, with the dialog on screen (see {@link #dialog}) drawn over the activity. */
    public File screenshotWithDialog(String name) {
        File file = screenshot(name);
        Dialog d = dialog();
        if (d == null) {
            return file;
        }
        byte[] png;
        try {
            png = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length).copy(Bitmap.Config.ARGB_8888, true);
        View decor = d.getWindow().getDecorView();
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(0x99000000);
        canvas.translate((shot.getWidth() - decor.getWidth()) / 2f, (shot.getHeight() - decor.getHeight()) / 2f);
        decor.draw(canvas);
        return save(shot, name);
    }

    /** Draws the activity as it is now into target/screens/name.png, without stepping. */
    public static File draw(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return save(bitmap, name);
    }

    private static File save(Bitmap bitmap, String name) {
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

    /** A GET of WEB + action ("XAction.do?method=y..."), signed in as the seed account (password 1234), then rest. */
    public String getAs(String account, String action, String rest) {
        return get(WEB + action + "&login_sub_account=" + account + "&login_sub_password=1234" + rest);
    }

    /** Gives the seed resident 0912345678 (household 101) that password on the server and logs the app in with it. */
    public void changeResidentPassword(String password) {
        String reply = getAs("0912345678", "AnnouncementAction.do?method=update_password",
                "&update_new_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        if (!reply.contains("\"Status\":\"1\"")) {
            throw new AssertionError("the password was not changed: " + reply);
        }
        login("0912345678", password, 1, 101, "幸福社區", "U", "1");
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

    /** Installs a camera app, so that the app's photo requests (ACTION_IMAGE_CAPTURE) find one; they land in {@link #external}. */
    public void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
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

    // ------------------------------------------------------------------------------------ the app's screens

    /** Launches the app (LoadingActivity) and waits for MainActivity. */
    public Phone startApp() {
        launch(LoadingActivity.class);
        waitForActivity(MainActivity.class, 20000);
        return this;
    }

    /** From the app's start to MainActivity, for a seed account of 幸福社區 (ac 1, password 1234) stored as logged in. */
    public Phone startLoggedIn(String account, int saNo, String userType, String roleId) {
        login(account, "1234", 1, saNo, "幸福社區", userType, roleId);
        return startApp();
    }

    /** Shows the fragment in MainActivity's content area, as for a screen reached by nothing in the app. */
    public void show(Fragment fragment) {
        ((MainActivity) top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment).commit();
        step();
    }

    /** Chooses the drawer item of that name (its title is 8 spaces + name, or the name), once the drawer lists it. */
    public void drawer(String name) {
        waitFor("drawer item " + name, 20000, () -> drawerItem(name) != null);
        ((MainActivity) top()).onNavigationItemSelected(drawerItem(name));
        step();
    }

    private MenuItem drawerItem(String name) {
        Menu menu = ((NavigationView) view(R.id.nav_View)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            String title = menu.getItem(i).getTitle().toString();
            if (title.equals("        " + name) || title.equals(name)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The home grid's tile of that menu name, scrolled into view. */
    @SuppressWarnings("unchecked")
    public View gridTile(String name) {
        waitFor("home grid", 20000, () -> {
            RecyclerView rv = view(R.id.rv_list);
            return rv != null && rv.isShown() && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        RecyclerView grid = view(R.id.rv_list);
        List<ApartServiceBean.Content> tiles;
        try {
            Field field = grid.getAdapter().getClass().getDeclaredField("contentList");
            field.setAccessible(true);
            tiles = (List<ApartServiceBean.Content>) field.get(grid.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).getMenuName().equals(name)) {
                return row(grid, i);
            }
            names.append(' ').append(tiles.get(i).getMenuName());
        }
        throw new AssertionError("no tile " + name + " in" + names + "; " + describe());
    }

    /** Clicks the toolbar's menu action of that title. */
    public void toolbarAction(String title) {
        Toolbar toolbar = view(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (toolbar.getMenu().getItem(i).getTitle().toString().equals(title)) {
                toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(i).getItemId(), 0);
                step();
                return;
            }
        }
        throw new AssertionError("no toolbar action " + title);
    }

    /** The fragment of the top activity with that tag, or null. */
    public Fragment fragment(String tag) {
        return ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shown fragment of that class in the top activity, or null. */
    public <T extends Fragment> T shownFragment(Class<T> cls) {
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isVisible()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** The view with that id in the shown fragment of that class, or null. */
    public <T extends View> T viewIn(Class<? extends Fragment> fragment, int id) {
        Fragment f = shownFragment(fragment);
        return f == null ? null : f.requireView().findViewById(id);
    }

    // ------------------------------------------------------------------------------------------- rows, taps

    /** The row at that position of the list, scrolled into view. */
    public View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        step();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the list with a shown TextView of that text, scrolled to when not in view; fails without one. */
    public View rowShowing(RecyclerView list, String text) {
        for (int position = -1; position < list.getAdapter().getItemCount(); position++) {
            if (position >= 0) {
                list.scrollToPosition(position);
                step();
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text + "; screen: " + describe());
    }

    /** The row of the list whose TextView textId shows the text, scrolled into view, or null. */
    public View rowWith(RecyclerView list, int textId, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            step();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && text(holder.itemView, textId).equals(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The text of the TextView with that id on the top screen. */
    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The text of the TextView with that id inside root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown TextView inside view whose text is exactly text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view inside root that shows the text (or the clickable view around it). */
    public void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + "; screen: " + describe());
        }
        tap(view);
    }

    /** Taps the view with that id inside root (or the clickable view around it). */
    public void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    /** Taps the view (or the clickable view around it). */
    public void tap(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        step();
    }

    /** Types the text into the EditText with that id. */
    public void type(int id, String text) {
        this.<EditText>view(id).setText(text);
        step();
    }

    // --------------------------------------------------------------------------------- toasts and dialogs

    /** The text of the latest toast, "" when none. */
    public String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    /** The latest AlertDialog, after a step, checked to show the message. */
    public AlertDialog alert(String message) {
        step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("dialog " + message, dialog);
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Taps the AlertDialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    public void press(AlertDialog dialog, int button) {
        tap(dialog.getButton(button));
    }

    /** The latest dialog on screen other than the app's loading dialog, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !dialogTexts(shown.get(i)).contains(LOADING)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Whether the app's loading dialog is on screen. */
    public boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && dialogTexts(d).contains(LOADING)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the dialog on screen (see {@link #dialog}), "" when none. */
    public String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : dialogTexts(d);
    }

    /** Taps the button of that text on the dialog on screen (see {@link #dialog}). */
    public void tapDialog(String button) {
        List<TextView> views = new ArrayList<>();
        collectTextViews(dialog().getWindow().getDecorView(), views);
        for (TextView v : views) {
            if (v.getText().toString().equals(button)) {
                v.performClick();
                // the dialog hands the click on through the main looper
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + button + " in " + dialogText());
    }

    private static String dialogTexts(Dialog d) {
        List<TextView> views = new ArrayList<>();
        collectTextViews(d.getWindow().getDecorView(), views);
        StringBuilder sb = new StringBuilder();
        for (TextView v : views) {
            sb.append(v.getText()).append(" | ");
        }
        return sb.toString();
    }

    private static void collectTextViews(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTextViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Runs the main looper only, not the task (finishing activities stay), until the condition holds; 15 s at most. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void close() {
        for (int i = task.size() - 1; i >= 0; i--) {
            close(task.remove(i));
        }
        Glide.tearDown();
        server.stop();
        // the app (OkHttp) sends passwords in a form body; the tests' own GETs (Java's client) may put them in the address
        for (String request : server.passwordsInAddress()) {
            if (request.startsWith("okhttp")) {
                throw new AssertionError("the app sent a password in a request's address: " + request);
            }
        }
    }
}
