package com.veldavio.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavio.family.backend.Backend;
import com.veldavio.family.ui.MainActivity;
import com.veldavio.family.ui.user.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/** Drives the app's screens in the tests as a user would, against the backend stand-in. */
public final class AppDriver {

    /** The plain password of every seed account. */
    public static final String PASSWORD = "123456";

    private AppDriver() {
    }

    public static Backend backend() {
        return Backend.start();
    }

    /** Idles the main looper until the condition holds (the network answers on other threads), at most 15 s. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles until the network calls made so far have been answered. */
    public static void settle() {
        long start = System.currentTimeMillis();
        Backend backend = backend();
        long elapsed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            elapsed = System.currentTimeMillis() - start;
        } while (elapsed < 1500 || (!backend.quietFor(700) && elapsed < 15000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (the screens post delayed work). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    public static void setVersionName(String versionName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.veldavio.family").versionName = versionName;
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        backend();
        intent.setClassName("com.veldavio.family", screen.getName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen that the activity starts next, checks its class and opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextIntent(from);
        assertNotNull(next.getComponent());
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The intent that the activity starts next, waiting for it. */
    public static Intent nextIntent(final Activity from) {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Logs in through the login screen and opens the screen that it starts. */
    public static <T extends Activity> T login(String phone, Class<T> expected) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.tvPhoneNumber, phone);
        type(login, R.id.tvPassword, PASSWORD);
        click(login, R.id.tvLogin);
        return follow(login, expected);
    }

    /** Logs in as a parent whose child is reviewed and opens the home screen. */
    public static MainActivity loginHome(String phone) {
        return login(phone, MainActivity.class);
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with this text. */
    public static void awaitToast(final String text) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under this one that shows exactly this text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tab at this position in the home screen's tab bar (0 表现 ... 3 发现, 4 我的). */
    public static View mainTab(MainActivity main, int position) {
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    /** Clicks the home screen's tab at this position and waits for its calls. */
    public static void tab(MainActivity main, int position) {
        mainTab(main, position).performClick();
        settle();
    }

    /** The number on a tab's badge, or null when no badge shows. */
    public static String badge(View tab) {
        for (int i = 0; i < ((ViewGroup) tab).getChildCount(); i++) {
            View child = ((ViewGroup) tab).getChildAt(i);
            if (child instanceof TextView) {
                return child.getVisibility() == View.VISIBLE ? ((TextView) child).getText().toString() : null;
            }
        }
        return null;
    }

    /** The texts that a view and its children show, in order, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            all.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The newest dialog that shows and passes the test, or null. */
    public static Dialog shownDialog(Predicate<Dialog> test) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && test.test(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The newest shown dialog that holds this view, or null. */
    public static Dialog shownDialogWith(int viewId) {
        return shownDialog(dialog -> dialog.findViewById(viewId) != null);
    }

    /**
     * The media provider's file scan, which the framework calls for a camera intent's file:// output (target SDK
     * 22) and which Robolectric lacks: it hands the file back as it is.
     */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void mediaScanner() {
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
    }
}
