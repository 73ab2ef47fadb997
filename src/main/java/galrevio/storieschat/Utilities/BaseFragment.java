package galrevio.storieschat.Utilities;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

/**
 * Parent of the fragments that receive results from WebRequestOkHttp and SocketConnection. The
 * callbacks do nothing here; a fragment overrides the ones it needs.
 */
public class BaseFragment extends Fragment {

    /**
     * Body of an HTTP answer, or null when it could not be read. Called off the main thread.
     */
    public void onCallBackResult(String result, GlobalVariables.tags tag) {
    }

    /**
     * An event that came over the socket. Called on the main thread.
     */
    public void receiveResult(JSONObject object, GlobalVariables.tags tag) {
    }

    /**
     * The HTTP request failed before an answer came. Called off the main thread.
     */
    public void onCallFailed(GlobalVariables.tags tag) {
    }
}
