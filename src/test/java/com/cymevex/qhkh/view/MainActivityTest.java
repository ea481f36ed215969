/*
 * Starts MainActivity against a FuturesServer whose account path is served by an AccountServer or
 * by a handler the test supplies, with TestClock setting the day and time. The tests check the
 * consent dialog on first start, which screen opens inside and outside the working hours and with
 * which extras, and the toast Tools.gotoWebKaiHu shows for each failing reply. After each test the
 * server is stopped and the clock is reset.
 */
package com.cymevex.qhkh.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavia.app.cfmmckh.activity.BeldaviaMainActivity;
import com.cymevex.qhkh.R;
import com.cymevex.qhkh.TestClock;
import com.cymevex.qhkh.Waits;
import com.cymevex.qhkh.model.IntevalTime;
import com.cymevex.qhkh.supportlib.util.Tools;
import com.cymevex.qhkh.supportlib.widget.dialog.PrivacyPolicyDialog;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.util.Map;

import stubs.AccountServer;
import stubs.FuturesServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final AccountServer account = new AccountServer();
    private FuturesServer server;

    private void startServers(HttpHandler accountServer) throws Exception {
        server = FuturesServer.start(Map.of(AccountServer.PATH, accountServer));
    }

    @After
    public void tearDown() {
        // The server is null if a test failed before starting it.
        if (server != null) server.stop();
        TestClock.reset();
    }

    /**
     * Waits until the activity has started another one and takes that Intent, so later checks see
     * only newer starts.
     */
    private static Intent awaitStarted(Activity activity) {
        Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStart_asksConsent_thenInsideTheHoursOpensWebAccountOpening() throws Exception {
        startServers(account);
        TestClock.at(DayOfWeek.MONDAY, 10, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the consent dialog's fragment transaction run, so findFragmentByTag can find
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        PrivacyPolicyDialog dialog = (PrivacyPolicyDialog) activity.getSupportFragmentManager().findFragmentByTag("privacy_policy");
        assertNotNull(dialog);

        dialog.requireView().findViewById(R.id.agree_btn).performClick();
        Intent web = awaitStarted(activity);

        assertEquals(BeldaviaMainActivity.class.getName(), web.getComponent().getClassName());
        // The extras are checked against the AccountServer's own data: the URL is the one it holds
        // for this broker id, and the channel is a fixed value.
        assertEquals("0113", web.getStringExtra("brokerId"));
        assertEquals(account.brokers.get("0113"), web.getStringExtra("beldaviaUrl"));
        assertEquals("@9400$20", web.getStringExtra("channel"));
        // The server recorded a client whose entry starts with "4-".
        assertTrue(account.clients.get(0).startsWith("4-"));
        Waits.until(activity::isFinishing);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing was stored, so a second start shows no consent dialog.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("privacy_policy"));
    }

    @Test
    public void outsideTheHours_opensTheHintScreenWithTheTimeToTheNextWorkingDay() throws Exception {
        startServers(account);
        TestClock.at(DayOfWeek.SATURDAY, 10, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((PrivacyPolicyDialog) activity.getSupportFragmentManager().findFragmentByTag("privacy_policy"))
                .requireView().findViewById(R.id.agree_btn).performClick();

        Intent hint = awaitStarted(activity);
        assertEquals(KaiHuTimeHintActivity.class.getName(), hint.getComponent().getClassName());
        IntevalTime left = (IntevalTime) hint.getSerializableExtra("intevalTime");
        // Saturday 10:00 to Monday 08:45, less the seconds the test took.
        int seconds = ((left.getDays() * 24 + left.getHours()) * 60 + left.getMinutes()) * 60 + left.getSeconds();
        // 46 h 45 min is 168300 s; the lower bound of 168240 s leaves up to one minute for the
        // test's own run time.
        assertTrue(seconds > (46 * 60 + 44) * 60 && seconds <= (46 * 60 + 45) * 60);
    }

    @Test
    public void gotoWebKaiHu_showsItsMessageForAClosedBrokerAnEmptyAnswerAndAFailedRequest() throws Exception {
        account.closed.add("0113");
        // A one-element array holds the body the handler sends; setting it to null passes requests
        // to the AccountServer instead.
        String[] body = {""};
        startServers(exchange -> {
            if (body[0] == null) {
                account.handle(exchange);
            } else {
                FuturesServer.send(exchange, body[0].getBytes());
            }
        });
        Activity activity = Robolectric.setupActivity(Activity.class);

        Tools.gotoWebKaiHu(activity);
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        // An empty body gives this toast.
        assertEquals("获取访问地址为空", ShadowToast.getTextOfLatestToast());

        body[0] = null;
        ShadowToast.reset();
        Tools.gotoWebKaiHu(activity);
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        // With the AccountServer answering, the closed broker "0113" gives the invalid-response
        // toast.
        assertEquals("响应值无效", ShadowToast.getTextOfLatestToast());

        // With the server stopped the request fails outright, and none of the three cases started
        // an activity.
        server.stop();
        ShadowToast.reset();
        Tools.gotoWebKaiHu(activity);
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("获取访问地址失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
