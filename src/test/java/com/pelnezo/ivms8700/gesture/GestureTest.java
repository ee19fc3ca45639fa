/*
 * Robolectric tests that drive the app's pattern-lock screens end to end after a login made before
 * each test. Each test opens screens through Robolectric controllers, draws dot sequences as
 * synthetic touch strokes on the pattern view, and checks the prompt shown, the gesture stored
 * through PatternLockUtils and the screen started next. Screens are chained by taking the
 * application's next started intent and building that activity from it, so every step needs the
 * previous click to have started exactly the expected screen. Controllers built through start are
 * kept and torn down after each test.
 */
package com.pelnezo.ivms8700.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.login.PlatformCall;
import com.pelnezo.ivms8700.more.GestureSetActivity;
import com.pelnezo.ivms8700.more.MoreActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.testing.Screen;
import com.pelnezo.ivms8700.testing.StandInServer;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.widget.PatternView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * Dots in row-by-row numbering (0 top-left, 8 bottom-right): the whole top row, then the
     * middle row's right dot; four dots, the shortest length the set screen accepts.
     */
    private static final int[] GESTURE = {0, 1, 2, 5};
    private Application app;
    /**
     * Filled only by start; controllers built with Robolectric.buildActivity directly are not in
     * it and are closed where they are built.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The login screen finishes on success; a device then destroys it.
        StandInServer.login("admin", "Admin@1234").pause().stop().destroy();
        // Drops the intents the login started, so next() and lockScreens() see only screens
        // started by the test itself.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void gestureIsSetByDrawingItTwiceWithAtLeastFourDots() {
        MoreActivity more = start(MoreActivity.class, null).get();
        more.findViewById(R.id.rl_gesture_set).performClick();
        ActivityController<GestureSetActivity> set = next(GestureSetActivity.class);
        set.get().findViewById(R.id.cb_gesture_open).performClick();
        SetPatternActivity pattern = next(SetPatternActivity.class).get();

        // Three dots are rejected with pl_pattern_too_short formatted with 4, the minimum.
        draw(pattern, 0, 1, 2);
        assertEquals(pattern.getString(R.string.pl_pattern_too_short, 4), message(pattern));
        draw(pattern, GESTURE);
        assertEquals(pattern.getString(R.string.pl_confirm_pattern), message(pattern));
        // A second drawing that differs only in the last dot gives the not-same prompt; drawing
        // GESTURE right after still succeeds, so the first drawing is kept after a mismatch.
        draw(pattern, 0, 1, 2, 4);
        assertEquals(pattern.getString(R.string.change_pswd_new_pswd_not_same), message(pattern));
        draw(pattern, GESTURE);
        assertEquals(pattern.getString(R.string.pl_pattern_success), message(pattern));
        // Right after the success prompt nothing is stored yet; only once the main looper is
        // advanced by a second does the screen finish with RESULT_OK and the gesture verify.
        assertFalse(PatternLockUtils.hasGesture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pattern.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
        assertTrue(PatternLockUtils.verifyGesture(cells(GESTURE)));

        // Pausing and resuming the settings screen makes it show the new state: switch checked and
        // the change-gesture row visible.
        set.pause().resume();
        assertTrue(((CheckBox) set.get().findViewById(R.id.cb_gesture_open)).isChecked());
        assertEquals(View.VISIBLE, set.get().findViewById(R.id.lin_gesture_pwd_update).getVisibility());
    }

    @Test
    public void aTurnOfTheScreenBeforeTheSecondDrawingKeepsTheFirst() {
        ActivityController<SetPatternActivity> pattern = start(SetPatternActivity.class, null);
        draw(pattern.get(), GESTURE);
        // recreate rebuilds the activity as a screen rotation does; the first drawing must survive
        // it.
        pattern.recreate();
        draw(pattern.get(), 0, 1, 2);
        // The three-dot drawing just before did not reset to the first stage: this drawing is
        // compared with GESTURE and gets the not-same prompt rather than the confirm prompt.
        draw(pattern.get(), 3, 4, 5, 8);
        assertEquals(pattern.get().getString(R.string.change_pswd_new_pswd_not_same), message(pattern.get()));
    }

    @Test
    public void gestureIsChangedAfterTheCurrentOneIsDrawn() {
        ConfirmPatternActivity confirm = confirmFromGestureSettings(R.id.rl_gesture_pwd_update, R.string.tx_gesture_pwd_update);

        // A wrong drawing shows change_pswd_gesture_count_info formatted with 4, the attempts left
        // (fiveWrongPatternsLogOut counts them down to 1).
        draw(confirm, 3, 4, 5, 8);
        assertEquals(String.format(confirm.getString(R.string.change_pswd_gesture_count_info), 4), message(confirm));
        draw(confirm, GESTURE);
        assertTrue(confirm.isFinishing());
        SetPatternActivity pattern = next(SetPatternActivity.class).get();
        // The new gesture is drawn twice, once to set and once to confirm; afterwards only it
        // verifies, so it replaced GESTURE.
        draw(pattern, 6, 4, 2, 1);
        draw(pattern, 6, 4, 2, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PatternLockUtils.verifyGesture(cells(6, 4, 2, 1)));
        assertFalse(PatternLockUtils.verifyGesture(cells(GESTURE)));
    }

    @Test
    public void gestureIsCancelledWithThePatternOrWithTheLoginPassword() {
        // With a gesture set, the on/off switch opens the confirm screen; the right drawing there
        // removes the gesture.
        ConfirmPatternActivity confirm = confirmFromGestureSettings(R.id.cb_gesture_open, R.string.confirm_pattern_title);
        draw(confirm, GESTURE);
        assertTrue(confirm.isFinishing());
        assertFalse(PatternLockUtils.hasGesture());

        // Stored directly, without drawing, to test the second way of cancelling.
        PatternLockUtils.saveGesture(cells(GESTURE));
        // With the CancelGesture extra the confirm screen offers the login-password option tapped
        // next.
        Intent cancel = new Intent(app, ConfirmPatternActivity.class).putExtra("CancelGesture", true);
        confirm = start(ConfirmPatternActivity.class, cancel).get();
        Screen.tap(confirm.getWindow().getDecorView(), confirm.getString(R.string.pl_check_login_pwd));
        // A wrong password shows the pswErr toast and leaves both the gesture and the confirm
        // screen in place.
        enterLoginPassword("Admin@12345");
        assertEquals(confirm.getString(R.string.pswErr), ShadowToast.getTextOfLatestToast());
        assertTrue(PatternLockUtils.hasGesture());
        assertFalse(confirm.isFinishing());

        Screen.tap(confirm.getWindow().getDecorView(), confirm.getString(R.string.pl_check_login_pwd));
        // The password used at login removes the gesture and finishes the screen.
        enterLoginPassword("Admin@1234");
        assertFalse(PatternLockUtils.hasGesture());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void lockShowsOnceAfterScreenOffAndOnAndAfterTheHomeKeyAndOpensWithThePattern() {
        PatternLockUtils.saveGesture(cells(GESTURE));
        ActivityController<MoreActivity> more = start(MoreActivity.class, null);
        // Makes ActivityManager report MoreActivity as the top activity of the running task, as
        // when the app is in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MoreActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        // Starting More alone starts no lock screen; lockScreens also drains the queued intents.
        assertTrue(lockScreens().isEmpty());

        // Screen off, then on, with More stopped and restarted between them, must start exactly
        // one lock screen.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        more.pause().stop();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        more.restart().start().resume();
        unlockTheOnlyLockScreen();
        // A later pause and resume starts none, so one screen-off starts the lock once.
        more.pause().resume();
        assertTrue(lockScreens().isEmpty());

        // The close-system-dialogs broadcast with reason "homekey" is what Android sends when Home
        // is pressed; the stop and restart after it must start one lock screen again.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        more.pause().stop().restart().start().resume();
        unlockTheOnlyLockScreen();
    }

    /** Exactly one lock screen was started; it opens with the gesture and closes. */
    private void unlockTheOnlyLockScreen() {
        List<Intent> locks = lockScreens();
        assertEquals(1, locks.size());
        // Built here rather than through start, so it is also destroyed here.
        ActivityController<PatternLockActivity> lock = Robolectric.buildActivity(PatternLockActivity.class, locks.get(0)).setup();
        // The lock screen shows the logged-in user's name.
        assertEquals("admin", ((TextView) lock.get().findViewById(R.id.pl_message_username)).getText().toString());
        draw(lock.get(), GESTURE);
        assertTrue(lock.get().isFinishing());
        lock.pause().stop().destroy();
    }

    @Test
    public void fiveWrongPatternsLogOut() {
        PatternLockUtils.saveGesture(cells(GESTURE));
        String session = AppSettings.getInstance().getSessionId();
        // Before the wrong drawings the login session is accepted: the request answers with status
        // 200.
        assertTrue(PlatformCall.withSession(ApiConfig.ApiUrls.getRootNodeBySyscodeUrl, session).contains("<Status>200</Status>"));
        PatternLockActivity lock = start(PatternLockActivity.class,
                new Intent(app, PatternLockActivity.class)).get();
        // Wrong drawings one to four show the attempts left, 4 down to 1, in pl_message_text.
        for (int left = 4; left > 0; left--) {
            draw(lock, 8, 7, 6, 3);
            assertEquals(String.format(lock.getString(R.string.change_pswd_gesture_count_info), left),
                    ((TextView) lock.findViewById(R.id.pl_message_text)).getText().toString());
        }
        // The fifth wrong drawing removes the gesture, shows a dialog and ends the session on the
        // server: the same request with the same session then answers with status 206.
        draw(lock, 8, 7, 6, 3);
        assertFalse(PatternLockUtils.hasGesture());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(StandInServer.waitFor(() -> PlatformCall.withSession(ApiConfig.ApiUrls.getRootNodeBySyscodeUrl, session).contains("<Status>206</Status>")));

        // Confirming the dialog starts LoginActivity with isLogout true, after saved name,
        // password and auto-login have been cleared.
        Screen.tap(dialog.getWindow().getDecorView(), lock.getString(R.string.confirm));
        assertFalse(dialog.isShowing());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isLogout", false));
        assertEquals("", AppSettings.getInstance().getName());
        assertEquals("", AppSettings.getInstance().getPsw());
        assertFalse(AppSettings.getInstance().isAutoLogin());
    }

    @Test
    public void otherAccountAndForgotLeaveTheLockForTheLoginScreen() {
        PatternLockUtils.saveGesture(cells(GESTURE));
        PatternLockActivity lock = start(PatternLockActivity.class,
                new Intent(app, PatternLockActivity.class)).get();
        ((TextView) lock.findViewById(R.id.pl_right_tv)).performClick();
        assertEquals(LoginActivity.class.getName(), StandInServer.nextScreen(lock));
        assertEquals("", AppSettings.getInstance().getName());
        assertEquals("", AppSettings.getInstance().getPsw());
        assertFalse(AppSettings.getInstance().isAutoLogin());
        assertTrue(PatternLockUtils.hasGesture());
        // Drops intents left from the first tap, so next() finds the screen the left option
        // starts.
        shadowOf(app).clearNextStartedActivities();

        // The left option opens gesture settings with the forgot row shown; choosing
        // gesture_reload in its dialog leads to login, removes the gesture and empties the session
        // id.
        lock.findViewById(R.id.pl_left_tv).performClick();
        ActivityController<GestureSetActivity> set = next(GestureSetActivity.class);
        assertEquals(View.VISIBLE, set.get().findViewById(R.id.lin_gesture_pwd_forget).getVisibility());
        set.get().findViewById(R.id.rl_gesture_pwd_forget).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains(set.get().getString(R.string.gesture_forget_reload)));
        Screen.tap(dialog.getWindow().getDecorView(), set.get().getString(R.string.gesture_reload));
        assertEquals(LoginActivity.class.getName(), StandInServer.nextScreen(set.get()));
        assertFalse(PatternLockUtils.hasGesture());
        assertEquals("", AppSettings.getInstance().getSessionId());
    }

    /** Types a password into the login password dialog and confirms it. */
    private static void enterLoginPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the password dialog the confirm screen just showed.
        assertTrue(dialog instanceof CheckLoginPwdDialog);
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Sends a system broadcast; it reaches the receivers before the next step, as on a device. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with the expected class name when nothing was started; otherwise checks the target and
     * builds that screen from the same intent through start, so it is closed after the test too.
     */
    private <T extends Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Starts a screen; the app's list of open screens outlives a test, so each is closed after it. */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup runs the screen through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    @After
    public void closeScreens() {
        // Runs after every test, also after a failed assertion.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    private List<Intent> lockScreens() {
        List<Intent> locks = new ArrayList<>();
        // Takes every queued started intent and keeps those for PatternLockActivity; later calls
        // see only intents started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PatternLockActivity.class.getName().equals(i.getComponent().getClassName())) locks.add(i);
        }
        return locks;
    }

    private static String message(Activity screen) {
        // The set and confirm screens show their prompts here; the lock screen shows its counts in
        // pl_message_text.
        return ((TextView) screen.findViewById(R.id.pl_message_error_pswd)).getText().toString();
    }

    /** With a gesture set, taps the row of the gesture settings and returns the confirm screen it opens. */
    private ConfirmPatternActivity confirmFromGestureSettings(int row, int title) {
        PatternLockUtils.saveGesture(cells(GESTURE));
        start(GestureSetActivity.class, null).get().findViewById(row).performClick();
        ConfirmPatternActivity confirm = next(ConfirmPatternActivity.class).get();
        assertEquals(confirm.getString(title), ((TextView) confirm.findViewById(R.id.title_title)).getText().toString());
        return confirm;
    }

    private static List<PatternView.Cell> cells(int... dots) {
        List<PatternView.Cell> out = new ArrayList<>();
        // Dot d is row d/3, column d%3: dot 5 gives row 1, column 2.
        for (int d : dots) out.add(PatternView.Cell.of(d / 3, d % 3));
        return out;
    }

    /** Draws the dots (0-8, row by row) on the screen's pattern view with one finger stroke. */
    private static void draw(Activity screen, int... dots) {
        PatternView view = screen.findViewById(R.id.pl_pattern);
        // w and h are the area inside the padding; cell is a third of the smaller side, and the
        // 3x3 grid is centred along the longer one.
        float w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        float cell = Math.min(w, h) / 3;
        long t = SystemClock.uptimeMillis();
        // One step more than there are dots: i=0 is DOWN on the first dot, each later dot is a
        // MOVE, and the extra step repeats the last dot as UP. For four dots: DOWN 0, MOVE 1, 2,
        // 3, UP 3, 20 ms apart.
        for (int i = 0; i <= dots.length; i++) {
            int d = dots[Math.min(i, dots.length - 1)];
            // Centre of the dot's cell: for dot 5 (column 2, row 1), x is paddingLeft + side
            // margin + 2.5 cells and y is paddingTop + top margin + 1.5 cells.
            float x = view.getPaddingLeft() + (w - cell * 3) / 2 + cell * (d % 3 + 0.5f);
            float y = view.getPaddingTop() + (h - cell * 3) / 2 + cell * (d / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
        }
        // Runs what the stroke posted to the main looper, so prompts are set before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
