package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melnodex.api.IKvService;
import com.melnodex.api.IUserProtocolService;
import com.melnodex.api.ILoginService;
import com.melnodex.api.KvHelper;
import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.base.UserAccountInfo;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.kv.KvProvider;
import com.valdanor.router.Router;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's services looked up by name, as TzApp and the screens look them up. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Context context;

    @Before
    public void initKv() {
        context = RuntimeEnvironment.getApplication();
        Router.build("KvService").getGlobalService(IKvService.class).init(context);
    }

    @Test
    public void kvServiceStoresValuesThatAnotherEditorReadsBack() {
        KvProvider.KvEditor writer = KvHelper.createKv("shell_test", false);
        writer.putString("greeting", "hello");
        writer.putLong("count", 3L);

        KvProvider.KvEditor reader = KvHelper.createKv("shell_test", false);
        assertEquals("hello", reader.getString("greeting", null));
        assertEquals(3L, reader.getLong("count", 0L));
        reader.remove("greeting");
        assertEquals("none", writer.getString("greeting", "none"));
    }

    @Test
    public void logoutClearsTheSessionAndListenersHearBothStates() {
        UserAccountInfo account = new UserAccountInfo();
        account.uid = 42L;
        account.uin = "uin-42";
        account.token = "token-42";
        account.acid = "acid-42";
        UserAccountInfo.saveCache(account);
        assertEquals("token-42", SessionStore.INSTANCE.getToken());

        List<Boolean> heard = new ArrayList<>();
        ILoginService.LoginStatusListener listener = heard::add;
        LoginServiceHelper.addLoginStatusListener(listener);
        try {
            LoginServiceHelper.dispatchStatus(true);
            LoginServiceHelper.logout();
        } finally {
            LoginServiceHelper.removeLoginStatusListener(listener);
        }

        assertEquals(2, heard.size());
        assertTrue(heard.get(0));
        assertFalse(heard.get(1));
        assertEquals("", SessionStore.INSTANCE.getToken());
        assertEquals(0L, UserAccountInfo.loadCache().uid);
    }

    @Test
    public void userProtocolConsentIsStoredAndGatesTheInits() {
        // The service is one instance for the process; init binds it to this run's store.
        Router.build(IUserProtocolService.NAME).getGlobalService(IUserProtocolService.class).init();
        KvHelper.createKv("tzInit", true).remove("KV_HAS_PROTOCOL_SHOWN");
        assertFalse(UserProtocolHelper.isUserAgreed());
        // Before consent the inits return without touching the secure service or X5.
        UserProtocolHelper.initUa();
        UserProtocolHelper.initSecure();
        UserProtocolHelper.userAgree();
        assertTrue(UserProtocolHelper.isUserAgreed());
        assertTrue(KvHelper.createKv("tzInit", true).getBoolean("KV_HAS_PROTOCOL_SHOWN", false));
    }
}
