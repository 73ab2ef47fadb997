/*
 * Wraps one socket.io operation per instance. The constructor at once either emits a key with a
 * JSON payload or registers a listener on that key. Events received by the listener are passed, on
 * the UI thread, to whichever owner was given, a BaseActivity or a BaseFragment, together with the
 * tag fixed at construction, so the owner can tell which subscription produced the result. Only
 * one of activity and fragment is non-null, depending on which constructor was used.
 */
package galrevio.storieschat.Connections;

import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.GlobalVariables;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;

public class SocketConnection {
    GlobalVariables.tags tags;
    JSONObject value;
    BaseActivity activity;
    String key;
    Socket socket;
    BaseFragment fragment;
    boolean isEmit;

    /**
     * Each instance has its own listener object. The try covers only the scheduling of the
     * Runnable, while the cast of args[0] to JSONObject and receiveResult run later on the UI
     * thread.
     */
    private Emitter.Listener onListen = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            JSONObject object = (JSONObject) args[0];

                            activity.receiveResult(object, tags);
                        }
                    });
                } else {
                    // A null activity means the fragment constructor was used; the fragment must
                    // still have an activity when the event arrives.
                    fragment.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject object = (JSONObject) args[0];

                            fragment.receiveResult(object, tags);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public SocketConnection(BaseActivity activity, GlobalVariables.tags tags,
                            String key,
                            JSONObject value,
                            boolean isEmit,
                            Socket socket) {
        this.activity = activity;
        this.fragment = null;
        this.tags = tags;

        this.isEmit = isEmit;
        this.key = key;
        this.value = value;
        this.socket = socket;
        findType();

    }

    public SocketConnection(BaseFragment fragment,
                            GlobalVariables.tags tags,
                            String key,
                            JSONObject value,
                            boolean isEmit,
                            Socket socket) {
        this.fragment = fragment;
        this.activity = null;
        this.tags = tags;
        this.isEmit = isEmit;
        this.key = key;
        this.value = value;
        this.socket = socket;
        findType();
    }

    /**
     * When isEmit is true the payload is sent once. Otherwise the listener stays registered on the
     * socket, so building two listening instances for the same key delivers each event twice.
     */
    private void findType() {

        if (isEmit) {
            socket.emit(key, value);
        } else {
            socket.on(key, onListen);
        }
    }


}
