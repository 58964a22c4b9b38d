package com.talvovio.aijiawang.broker.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talvovio.aijiawang.broker.ServerTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Starts activities so that each test ends with them destroyed (they stay on EventBus otherwise). */
abstract class AccountsTestBase extends ServerTest {
    final List<ActivityController<?>> controllers = new ArrayList<>();

    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return String.valueOf(((android.widget.TextView) a.findViewById(id)).getText());
    }

    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** the six-digit code of the last text the SMS gateway stand-in sent to the number */
    String lastCode(String phone) {
        List<String> texts = server.sms.get(phone);
        return texts.get(texts.size() - 1).replaceAll("\\D", "");
    }

    Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** lets the main looper run for a while (for answers that must not change anything) */
    void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
        }
    }
}
