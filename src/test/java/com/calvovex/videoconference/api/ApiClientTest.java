package com.calvovex.videoconference.api;

import android.content.Context;
import android.os.Looper;

import com.calvovex.videoconference.api.callback.ApiCallback;
import com.calvovex.videoconference.bean.NewToken;
import com.calvovex.videoconference.bean.RoomAlias;
import com.calvovex.videoconference.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        PrefUtils.putString(context, "new_domain", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until a callback has filled the reference. */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 250 && ref.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    @Test
    public void lookupTakesTheDomainPreferenceAndAnswersOnTheMainThread() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        ApiClient.getInstance(context).getRoomAlias("800101", new ApiCallback<RoomAlias>() {
            @Override
            public void onSuccess(RoomAlias alias) {
                seen.set(alias.getVmr() + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            }

            @Override
            public void onError(String message) {
                seen.set(message);
            }
        });
        assertEquals("8001 on main", await(seen));
        assertEquals(server.baseUrl(), ApiClient.conferenceUrl);
    }

    @Test
    public void refusedRequestCarriesTheHttpStatus() throws Exception {
        AtomicReference<String> error = new AtomicReference<>();
        ApiClient.getInstance(context).refreshToken("8001", "no-such-token", new ApiCallback<NewToken>() {
            @Override
            public void onSuccess(NewToken token) {
                error.set("success");
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });
        assertTrue(await(error), await(error).startsWith("HTTP 403"));
    }
}
