/*
 * Keeps a map from event name to an ordered list of callbacks, and fans a bare notification out to
 * every callback filed under a name. getInstance gives one shared registry, and each instance
 * method locks that registry, so calls from different threads are serialized. Callbacks run on the
 * notifying thread, in registration order, while the lock is held.
 */
package app.ui3;

import java.util.ArrayList;
import java.util.HashMap;

public class CallbackRegistry{

    public HashMap<String, ArrayList<Callback>> listeners;

    public static CallbackRegistry instance;

    public CallbackRegistry() {
        this.listeners = new HashMap<String, ArrayList<Callback>>();
    }

    /**
     * Creates the shared registry on the first call, and the class-level lock keeps two threads
     * from each making one. The constructor is public, so new CallbackRegistry() gives a separate
     * registry that getInstance callers never see.
     */
    public static synchronized CallbackRegistry getInstance() {
        if (CallbackRegistry.instance == null) {
            CallbackRegistry.instance = new CallbackRegistry();
        }
        return CallbackRegistry.instance;
    }

    /**
     * The list for a name is created on its first registration. Duplicates are not checked, so a
     * callback registered twice is notified twice per event.
     */
    public synchronized void register(String eventName, Callback callback) {
        ArrayList<Callback> eventListeners = listeners.get(eventName);

        if (eventListeners == null) {
            eventListeners = new ArrayList<CallbackRegistry.Callback>();
            listeners.put(eventName, eventListeners);
        }

        eventListeners.add(callback);
    }

    public synchronized void unregisterAll(String eventName) {
        listeners.remove(eventName);
    }

    /**
     * Unknown names are ignored. Java monitors are reentrant, so a callback running here can call
     * register or unregister on the same thread without deadlock.
     */
    public synchronized void notifyListeners(String eventName) {
        ArrayList<Callback> eventListeners = listeners.get(eventName);
        if (eventListeners == null) {
            return;
        }

        // The loop runs over a copy, so a callback that unregisters or registers itself while
        // notified does not shift the others. A throwing callback is logged and the rest still
        // run, and onNotify always receives null.
        eventListeners = new ArrayList<Callback>(eventListeners);
        for (int i=0; i < eventListeners.size(); i++) {
            try {
                Callback callback = eventListeners.get(i);
                if (callback != null) {
                    callback.onNotify(null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so a callback registered twice
     * needs two calls. An emptied list stays in the map and simply notifies nobody.
     */
    public synchronized void unregister(String eventName, Callback callback) {
        ArrayList<Callback> eventListeners = listeners.get(eventName);

        if (eventListeners == null)
            return;

        try {
            eventListeners.remove(callback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        public void onNotify(ArrayList args);
    }
}
