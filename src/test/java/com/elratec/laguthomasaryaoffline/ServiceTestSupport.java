/*
 * Collects the local broadcasts sent for a chosen set of actions and hands them out one at a time,
 * idling the main looper so that pending deliveries arrive. It also polls a condition for up to 10
 * s and runs the services the app has started, one matching start at a time. Tests create one
 * instance per test and must call unregister in tearDown.
 */
package com.elratec.laguthomasaryaoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the app's local broadcasts and runs the services that the app starts as Android would:
 * an IntentService works on its own thread and its broadcasts reach the main looper, so waiting
 * idles that looper until the result is there.
 */
final class ServiceTestSupport extends BroadcastReceiver
{
    /**
     * Broadcasts are kept in arrival order; take removes them, so each one is handed out at most
     * once.
     */
    private final List<Intent> received = new ArrayList<>();

    ServiceTestSupport(String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        // Only the listed actions are recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    void unregister()
    {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    /**
     * The first broadcast of that action not yet taken, waiting up to 10 s for it.
     */
    Intent await(String action)
    {
        // A one-slot array lets the lambda hand the found intent back out.
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = take(action)) != null);
        return found[0];
    }

    /**
     * The first broadcast of that action not yet taken, or null, without waiting.
     */
    Intent take(String action)
    {
        // Idling first delivers broadcasts still queued on the main looper before the list is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<Intent> it = received.iterator(); it.hasNext(); )
        {
            final Intent intent = it.next();
            if (action.equals(intent.getAction()))
            {
                // Removing the match means two broadcasts of the same action need two calls.
                it.remove();
                return intent;
            }
        }
        return null;
    }

    static void waitUntil(BooleanSupplier condition)
    {
        // The deadline is checked only after a failed test of the condition. A condition that is
        // already true returns at once, even with no time left.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail("timed out");
            }
            // Idling on each pass lets main looper work, such as broadcasts posted from service
            // threads, run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the next service of that class that the app has started, skipping the others, or
     * returns null when none was started.
     */
    static <T extends Service> T runStarted(Class<T> serviceClass)
    {
        Intent intent;
        // getNextStartedService consumes the queue of started services, so services of other
        // classes passed over here are gone for later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
            {
                // A new instance is built with the start intent, created and given one start
                // command before being returned.
                return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }
}
