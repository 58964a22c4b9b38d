package com.talvovio.aijiawang.broker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.model.AccessToken;
import com.talvovio.aijiawang.broker.model.User;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts a fresh stand-in server for each test and lets the main looper run until a condition holds. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // other test runs on this machine may hold the port for a moment
        for (int tries = 0; server == null; tries++) {
            try {
                server = StandInServer.start(StandInServer.PORT);
            } catch (java.net.BindException e) {
                if (tries > 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** idles the main looper until the condition holds, for at most 10 s */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** puts the seeded agent's session in MyApplication, as a log-in does */
    protected JSONObject signIn(String phoneNo) {
        JSONObject user = server.find("users", "phoneNo", phoneNo);
        JSONObject pair = server.issueTokens(user.getString("id"));
        app().setAccessToken(new AccessToken(pair.getString("accessToken"), pair.getString("refreshToken"), pair.getString("expiration")));
        User u = new User();
        u.setId(user.getString("id"));
        u.setPhoneNo(phoneNo);
        u.setName(user.getString("name"));
        u.setHeadImage(user.getString("headImage"));
        app().setUser(u);
        app().setJob(user.getString("job"));
        app().setUserStatu(user.getString("status"));
        app().setCityId(user.getString("cityId"));
        app().setCityName(user.getString("cityName"));
        return user;
    }
}
