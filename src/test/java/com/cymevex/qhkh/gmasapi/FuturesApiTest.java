/*
 * Tests FuturesApi and DateUtil against a local FuturesServer started before each test and stopped
 * after it. Requests go through call(), which hands an Answers recorder to an API method and
 * blocks in Waits until a success or failure arrives. Callbacks come from other threads, so the
 * recorder uses copy-on-write lists. Tests then check the recorded JSON, the app's "qhkh" shared
 * preferences, or what the server counted and issued.
 */
package com.cymevex.qhkh.gmasapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cymevex.qhkh.Waits;
import stubs.FuturesServer;
import com.cymevex.qhkh.supportlib.listener.BitmapCallBack;
import com.cymevex.qhkh.supportlib.listener.CommonCallBack;
import com.cymevex.qhkh.supportlib.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FuturesApiTest {

    private FuturesServer server;

    @Before
    public void startServer() throws Exception {
        server = FuturesServer.start();
    }

    @After
    public void stopServer() {
        // If the server failed to start it stays null, and this check stops an NPE from hiding
        // that first error.
        if (server != null) server.stop();
    }

    /** Records what a CommonCallBack is told. */
    static class Answers implements CommonCallBack {
        final List<String> results = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        @Override
        public void onResultSuccess(String... args) {
            // Only the first argument is kept; a success with no arguments records "", so
            // answered() still becomes true.
            results.add(args.length > 0 ? args[0] : "");
        }

        @Override
        public void onResultFailed(String code, String msg) {
            failures.add(code);
        }

        boolean answered() {
            // True after the first callback of either kind; call() waits for this, not for a
            // particular outcome.
            return results.size() + failures.size() > 0;
        }

        JSONObject json() {
            // Parses the latest success; with no success recorded, get(-1) throws
            // IndexOutOfBoundsException.
            return JSON.parseObject(results.get(results.size() - 1));
        }
    }

    private static Answers call(java.util.function.Consumer<CommonCallBack> request) {
        Answers answers = new Answers();
        request.accept(answers);
        Waits.until(answers::answered);
        return answers;
    }

    @Test
    public void queryKaiHuTime_storesTheServersHours_andAsksOnceADay() {
        Context context = RuntimeEnvironment.getApplication();
        server.startTime = "0900";
        server.endTime = "1530";

        Answers first = call(cb -> FuturesApi.queryKaiHuTime(context, cb));
        // Made only after the first call has answered; the server then still counts one request,
        // so this answer comes without a second query that day.
        Answers second = call(cb -> FuturesApi.queryKaiHuTime(context, cb));

        SharedPreferences sp = context.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        assertEquals(1, first.results.size());
        assertEquals(1, second.results.size());
        assertEquals("0900", sp.getString("starttime", null));
        assertEquals("1530", sp.getString("endtime", null));
        assertEquals(1, server.requests("/thx_register_acc/do/4250.57"));
    }

    @Test
    public void isWorkingHours_isWeekdaysFromStartInclusiveToEndExclusive() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        // Builds HHmm strings for this minute and five minutes either side; for example, at 10:30
        // these are "1030", "1035" and "1025".
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean weekday = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
        String thisMinute = hhmm.format(now.getTime());
        String later = hhmm.format(new Date(now.getTimeInMillis() + 5 * 60000));
        String earlier = hhmm.format(new Date(now.getTimeInMillis() - 5 * 60000));

        sp.edit().putString("starttime", thisMinute).putString("endtime", later).commit();
        // A window from this minute to five minutes later contains now, so the result follows the
        // weekday, which makes it false on Saturday or Sunday.
        assertEquals(weekday, DateUtil.isWorkingHours(context));

        sp.edit().putString("starttime", earlier).putString("endtime", thisMinute).commit();
        // The window ends at this minute, and an exclusive end makes the answer false on any day.
        assertFalse(DateUtil.isWorkingHours(context));
    }

    @Test
    public void captchaSmsCodeAndInvite_followTheCaptchaSession_andRefuseADuplicate() {
        Bitmap[] image = new Bitmap[1];
        FuturesApi.getImgVerCode(new BitmapCallBack() {
            @Override
            public void onResultSuccess(Bitmap bitmap) {
                image[0] = bitmap;
            }

            @Override
            public void onResultFailed(String code, String msg) {
            }
        });
        Waits.until(() -> image[0] != null);
        assertEquals(80, image[0].getWidth());
        String phone = "13812345678";

        // The server's refusal arrives as a success callback whose JSON has success false, which
        // is why json() is read here.
        Answers wrongCaptcha = call(cb -> FuturesApi.getMsgVerCode(phone, "wrong", cb));
        assertFalse(wrongCaptcha.json().getBoolean("success"));

        // Passing the code the server put into the last image ties this SMS request to that
        // captcha session.
        Answers sms = call(cb -> FuturesApi.getMsgVerCode(phone, server.lastCaptcha(), cb));
        assertTrue(sms.json().getBoolean("success"));
        String smsCode = server.smsCodeSentTo(phone);
        assertNotNull(smsCode);

        Answers invite = call(cb -> FuturesApi.addInviteInfo(phone, smsCode, cb));
        assertTrue(invite.json().getBoolean("success"));

        // The same phone and SMS code a second time is refused, with a message containing "已被邀请".
        Answers again = call(cb -> FuturesApi.addInviteInfo(phone, smsCode, cb));
        assertFalse(again.json().getBoolean("success"));
        assertTrue(again.json().getString("msg").contains("已被邀请"));
    }

    @Test
    public void queryTradeCalendar_handsOnTheCalendar_andReportsAFailureOnce() {
        Answers calendar = call(FuturesApi::queryTradeCalendar);
        List<String> days = calendar.json().getJSONArray("tradeDays").toJavaList(String.class);
        // Steps from January 1 to the year's first Saturday, then two days on to the Monday after
        // it; if January 1 is a Wednesday, these are January 4 and January 6.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) c.add(Calendar.DAY_OF_YEAR, 1);
        String saturday = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 2);
        assertTrue(days.contains(new SimpleDateFormat("yyyyMMdd").format(c.getTime())));
        assertFalse(days.contains(saturday));

        // With the server stopped the request fails, and exactly one failure and no success must
        // be reported.
        server.stop();
        Answers failed = call(FuturesApi::queryTradeCalendar);
        assertEquals(1, failed.failures.size());
        assertTrue(failed.results.isEmpty());
    }
}
