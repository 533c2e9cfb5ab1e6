/*
 * Runs the app under Robolectric and checks two things. Launching MainActivity must put a React
 * root view for the expected JavaScript module directly into the content view, with Fabric off.
 * The SMS retriever native module, taken from the React context, must hand each broadcast SMS to
 * the callback set before it, at most once per callback. The sms helper sends the retriever
 * broadcast and then drains the main looper, so the receiver has run before the assertions.
 */
package com.fenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.fenvania.sms_retriever.SMSRetrieverModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import sdk.main.core.CoreProxy;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchShowsTheReactRootOfFenvania() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The test calls no init itself, so the application's own startup is expected to have
        // initialized the SDK.
        assertTrue(CoreProxy.isInitialized());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The React root is expected to be the first child of android.R.id.content; any wrapper
        // view there would make this cast fail.
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("fenvania", root.getJSModuleName());
        assertFalse(root.isFabric());
    }

    @Test
    public void smsRetrieverModuleHandsTheNextSmsToEachCallbackUntilRemoved() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SMSRetrieverModule module = (SMSRetrieverModule) ((ReactApplication) app).getReactNativeHost()
                .getReactApplicationContext().getNativeModule("SMSRetrieverModule");
        // Both lookups must return the same instance, so the listener set below is the one the
        // broadcast reaches.
        assertSame(module, app.getReactNativeHost().getReactApplicationContext().getNativeModule("SMSRetrieverModule"));
        // Clears any listener left over from app start, so the received list starts empty.
        module.removeSMSListener();
        List<Object> received = new ArrayList<>();
        // As in React Native, each JavaScript callback is invoked at most once.
        module.setSMSReceivedListener(args -> received.add(args[0]));
        module.startSMSListener();
        sms(app, "code 1234");
        // This second SMS finds the callback already used and is dropped, so only "code 1234" is
        // recorded.
        sms(app, "code 5678");
        assertEquals(List.of("code 1234"), received);
        module.setSMSReceivedListener(args -> received.add(args[0]));
        // Without the EXTRA_SMS_MESSAGE extra, the new callback still runs and gets null as its
        // argument.
        sms(app, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
        module.setSMSReceivedListener(args -> received.add(args[0]));
        // Removal drops the pending callback, so the next SMS reaches no one and the size stays at
        // 2.
        module.removeSMSListener();
        sms(app, "code 9999");
        assertEquals(2, received.size());
    }

    private static void sms(MainApplication app, String text) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (text != null) {
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        }
        app.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION);
        // Broadcast receivers run on the main looper; idling it delivers the broadcast before sms
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
