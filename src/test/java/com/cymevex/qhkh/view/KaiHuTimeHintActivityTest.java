/*
 * Runs KaiHuTimeHintActivity against a FuturesServer with an AccountServer at its PATH, with the
 * working hours written to the qhkh preferences before each test. The first test follows the
 * countdown and the phone, image-code and SMS-code checks through to a successful submission. The
 * second checks that a repeated phone is refused, and that when the countdown ends the next
 * activity opens only while the app is in the foreground, and only once. The toast and dialog
 * helpers use up what they read, so each call waits for a new toast or dialog.
 */
package com.cymevex.qhkh.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavia.app.cfmmckh.activity.BeldaviaMainActivity;
import com.cymevex.qhkh.R;
import com.cymevex.qhkh.Waits;
import com.cymevex.qhkh.model.IntevalTime;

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

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.AccountServer;
import stubs.FuturesServer;

@RunWith(RobolectricTestRunner.class)
public class KaiHuTimeHintActivityTest {

    private FuturesServer server;

    @Before
    public void startServers() throws Exception {
        server = FuturesServer.start(Map.of(AccountServer.PATH, new AccountServer()));
        // The hours are stored as hour times 100 plus minute, in text: "900" and "1705" appear in
        // the hint as 09:00-17:05.
        RuntimeEnvironment.getApplication().getSharedPreferences("qhkh", Context.MODE_PRIVATE).edit()
                .putString("starttime", "900").putString("endtime", "1705").commit();
    }

    @After
    public void stopServers() {
        server.stop();
    }

    /**
     * Passes the time left as the serializable intevalTime extra, and setup() creates, starts and
     * resumes the activity.
     */
    private static ActivityController<KaiHuTimeHintActivity> start(IntevalTime left) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KaiHuTimeHintActivity.class)
                .putExtra("intevalTime", left);
        return Robolectric.buildActivity(KaiHuTimeHintActivity.class, intent).setup();
    }

    private static String text(KaiHuTimeHintActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for a toast, takes its text and resets the shadow, so the next call waits for a newer
     * toast instead of reading this one again.
     */
    private static String toast() {
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /**
     * Waits for a showing dialog, reads its message and clicks btn_p to close it, so the next
     * dialog found is a new one.
     */
    private static String dialogMessage() {
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        dialog.findViewById(R.id.btn_p).performClick();
        return message;
    }

    @Test
    public void showsHoursAndCountdown_andLeavesAPhoneNumber() {
        KaiHuTimeHintActivity activity = start(new IntevalTime(0, 1, 2, 3)).get();
        assertTrue(text(activity, R.id.tv_hint_time).contains("工作日09:00-17:05"));
        assertEquals("还有 1 小时 2 分钟 ", text(activity, R.id.tv_times));
        // Two minutes later 1 h 2 min 3 s has become 1 h 0 min 3 s, and the minute part, now zero,
        // is left out of the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("还有 1 小时 ", text(activity, R.id.tv_times));

        // The image code has loaded once its drawable is set; clicking it fetches another, so the
        // captcha endpoint's count reaches 2.
        Waits.until(() -> ((ImageView) activity.findViewById(R.id.img_code)).getDrawable() != null);
        activity.findViewById(R.id.img_code).performClick();
        Waits.until(() -> server.requests("/sharefriends-front/captcha/image") == 2);

        EditText phone = activity.findViewById(R.id.et_phone);
        EditText imgCode = activity.findViewById(R.id.et_img_code);
        EditText msgCode = activity.findViewById(R.id.et_msg_code);
        Button msgButton = activity.findViewById(R.id.btn_msg_code);
        phone.setText("1381234");
        imgCode.setText("0000");
        msgButton.performClick();
        // A seven-digit phone number is refused.
        assertEquals("请输入正确的手机号", toast());
        phone.setText("13812345678");
        activity.findViewById(R.id.btn_confirm).performClick();
        // With a valid number but no SMS code, confirm is refused.
        assertEquals("请输入短信验证码", toast());

        // The count is still 2, so the refused attempts fetched no new image code; the field then
        // gets the last captcha the server issued.
        Waits.until(() -> server.lastCaptcha() != null && server.requests("/sharefriends-front/captcha/image") == 2);
        imgCode.setText(server.lastCaptcha());
        msgButton.performClick();
        assertEquals("短信验证码已发送", toast());
        // While the wait runs, the button cannot be clicked and its text shows the seconds left.
        assertFalse(msgButton.isClickable());
        assertTrue(msgButton.getText().toString().endsWith("秒"));

        msgCode.setText("000000");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("短信验证码错误", toast());
        // A wrong SMS code resets the button and fetches a new image code, so the count rises to
        // 3.
        assertTrue(msgButton.isClickable());
        assertEquals("获取验证码", msgButton.getText().toString());
        Waits.until(() -> server.requests("/sharefriends-front/captcha/image") == 3);

        // smsCodeSentTo gives the code the server sent to that number.
        msgCode.setText(server.smsCodeSentTo("13812345678"));
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("提交成功", dialogMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDuplicatePhoneIsTold_andAtZeroTheWebAccountOpeningOpens() throws Exception {
        // The first run submits this phone so the server knows it, and the activity is destroyed
        // before the next run.
        ActivityController<KaiHuTimeHintActivity> first = start(new IntevalTime(0, 0, 0, 30));
        KaiHuTimeHintActivity activity = first.get();
        Waits.until(() -> server.lastCaptcha() != null);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13912345678");
        ((EditText) activity.findViewById(R.id.et_img_code)).setText(server.lastCaptcha());
        activity.findViewById(R.id.btn_msg_code).performClick();
        toast();
        ((EditText) activity.findViewById(R.id.et_msg_code)).setText(server.smsCodeSentTo("13912345678"));
        activity.findViewById(R.id.btn_confirm).performClick();
        dialogMessage();
        first.destroy();

        ActivityController<KaiHuTimeHintActivity> second = start(new IntevalTime(0, 0, 0, 30));
        KaiHuTimeHintActivity again = second.get();
        ((EditText) again.findViewById(R.id.et_phone)).setText("13912345678");
        ((EditText) again.findViewById(R.id.et_msg_code)).setText(server.smsCodeSentTo("13912345678"));
        // Only the phone and the SMS code sent in the first run are filled in, and the server
        // answers with the duplicate message.
        again.findViewById(R.id.btn_confirm).performClick();
        assertEquals("重复提交", dialogMessage());
        second.destroy();

        ActivityController<KaiHuTimeHintActivity> foreground = start(new IntevalTime(0, 0, 0, 5));
        // Idling for longer than the five-second countdown lets it reach zero in the foreground,
        // and that starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(BeldaviaMainActivity.class.getName(), awaitStarted(foreground).getComponent().getClassName());
        foreground.destroy();

        ActivityController<KaiHuTimeHintActivity> background = start(new IntevalTime(0, 0, 0, 5));
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Reporting the app's only process as cached makes the app count as in the background when
        // the countdown ends.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activityManager).setProcesses(List.of(process));
        background.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Nothing starts in the background; the start waits until the activity is resumed.
        assertNull(shadowOf(background.get()).peekNextStartedActivity());

        background.restart().resume();
        assertEquals(BeldaviaMainActivity.class.getName(), awaitStarted(background).getComponent().getClassName());
        // back on this screen later: the page is not opened again
        background.pause().stop().restart().resume();
        // About a second of real time, with the main looper drained at each step, gives any late
        // start a chance to happen before the test asserts that none did.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(shadowOf(background.get()).peekNextStartedActivity());
    }

    /**
     * Waits until the activity has started another one, then takes that Intent off the shadow's
     * queue.
     */
    private static Intent awaitStarted(ActivityController<KaiHuTimeHintActivity> controller) {
        Waits.until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return shadowOf(controller.get()).getNextStartedActivity();
    }
}
