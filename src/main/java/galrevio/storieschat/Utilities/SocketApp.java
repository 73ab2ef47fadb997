package galrevio.storieschat.Utilities;

import android.app.Application;

import galrevio.storieschat.SharedPreferences.ConfigurationFile;

import com.github.nkzawa.engineio.client.transports.WebSocket;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.net.URISyntaxException;

/**
 * The application class. It keeps the one socket.io connection to the server, opened with the
 * stored token, which screens get through getSocket().
 */
public class SocketApp extends Application {

    private Socket mSocket;
    private String mSocketToken;

    @Override
    public void onCreate() {
        super.onCreate();

        // FirebaseInstanceId and FirebaseMessaging need a FirebaseApp. These ids are placeholders,
        // not keys to any project.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:0:android:0")
                    .setApiKey("placeholder-api-key")
                    .setProjectId("placeholder-project")
                    .setGcmSenderId("0")
                    .build());
        }

        mSocket = createSocket();
    }

    /**
     * The shared socket, connected or connecting. After the stored token has changed (sign-in,
     * sign-out) the old socket is closed and a new one is opened with the new token.
     */
    public Socket getSocket() {
        if (mSocket == null || !ConfigurationFile.getToken(this).equals(mSocketToken)) {
            if (mSocket != null)
                mSocket.disconnect();
            mSocket = createSocket();
        }
        return mSocket;
    }

    private Socket createSocket() {
        mSocketToken = ConfigurationFile.getToken(this);
        IO.Options options = new IO.Options();
        // A new connection every time, so the query with the current token is the one sent.
        options.forceNew = true;
        options.query = "token=" + mSocketToken;
        // Straight to a websocket: an event sent while polling is being upgraded can be lost.
        options.transports = new String[]{WebSocket.NAME};
        try {
            Socket socket = IO.socket(GlobalVariables.SERVER_URL, options);
            socket.connect();
            return socket;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
