/*
 * Producers build an intent with createIntent and broadcast it. An instance registered with
 * register receives it, keeps it as lastMessage and calls every listener. Views that attach later
 * can get the same message through redeliverLastMessage. register and unregister must be paired on
 * the same Context.
 */
package app.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zennolix.libs0.keys.entity.LabeledCount;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries progress and result messages (LabeledCount) from the services to the listening views
 * as broadcasts inside the app, and opens screens from the application context.
 */
public class MessageIntents {

    /**
     * The receiver's filter matches only this action.
     */
    public static final String ACTION_MESSAGE = "com.zennolix.memotto.action.MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    public interface Listener {
        void onProgress(LabeledCount message);
    }

    /**
     * Kept free of duplicates by addListener; removeListener of an absent listener changes
     * nothing.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Replaced by each valid message and never cleared.
     */
    private LabeledCount lastMessage;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LabeledCount message = intent.getParcelableExtra(EXTRA_MESSAGE);
            // An intent without the extra is ignored and does not replace lastMessage.
            if (message != null) {
                lastMessage = message;
                dispatch(message);
            }
        }
    };

    public static Intent createIntent(LabeledCount message) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_MESSAGE);
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister(Context context) {
        // Throws IllegalArgumentException if the receiver is not registered on this Context.
        context.unregisterReceiver(receiver);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands the last received message again to the listeners, e.g. to views attached after it
     * arrived.
     */
    public void redeliverLastMessage() {
        if (lastMessage != null) {
            dispatch(lastMessage);
        }
    }

    public void open(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // NEW_TASK is required when startActivity is called from a Context that is not an
        // activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openWithExtras(Context context, Class<?> activityClass, String action, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void dispatch(LabeledCount message) {
        // Iterates over a copy, so a listener may add or remove listeners during dispatch without
        // a ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onProgress(message);
        }
    }
}
