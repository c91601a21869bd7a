/*
 * Obtains the app's install referrer and publishes it as a map of query parameters through
 * referrerLiveData. fetchInstallReferrer runs on an IO coroutine. A referrer already saved in
 * AppPrefs is parsed and posted straight away. Otherwise it creates an InstallReferrerClient,
 * keeps it in the shared referrerClient field and starts a connection. The callback of that
 * connection, InstallReferrerListener, reads the referrer, saves it, posts the parsed map and ends
 * the connection. postValue is used so both paths can publish from any thread.
 */
package app.connection;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.miderex.core.util.NoLog;

import kotlin.Unit;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Dispatchers;

import java.util.HashMap;
import java.util.List;

public final class InstallReferrerRepository {
    public static InstallReferrerRepository instance;
    public static final Companion companion = new Companion();
    public static String TAG = "InstallReferrerRepository";
    public InstallReferrerClient referrerClient;
    /**
     * Observers get a map only once a non-empty referrer is found. Nothing is posted when the
     * service returns no referrer or fails.
     */
    public final MutableLiveData<HashMap<String, String>> referrerLiveData = new MutableLiveData<>();
    public InstallReferrerListener referrerListener = new InstallReferrerListener();

    public final void fetchInstallReferrer(Context context) {
        // Uses the stored referrer if there is one, otherwise asks the install referrer service
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
            String storedReferrer = AppPrefs.INSTANCE.getInstallReferrer();
            if (!TextUtils.isEmpty(storedReferrer)) {
                referrerLiveData.postValue(parseReferrer(storedReferrer));
                return Unit.INSTANCE;
            }
            // Kept in the field so the listener, which runs later, can read the details and end
            // the connection through it.
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            try {
                InstallReferrerClient client = referrerClient;
                if (client != null) {
                    client.startConnection(referrerListener);
                }
            } catch (Exception e) {
                NoLog.e(companion.getTAG(), e);
            }
            return Unit.INSTANCE;
        });
    }

    public final HashMap<String, String> parseReferrer(String referrer) {
        HashMap<String, String> params = new HashMap<>();
        if (referrer != null) {
            // Splits on "&" and then on "=", keeping only pairs with exactly one "=" and non-empty
            // text on both sides; values are not URL-decoded and a repeated key keeps its last
            // value. Example: "a=1&b=&c=2=3" gives {a=1}.
            for (String pair : StringsKt.split(referrer, new String[]{"&"}, false, 0)) {
                List<String> parts = StringsKt.split(pair, new String[]{"="}, false, 0);
                if (parts.size() == 2 && parts.get(0).length() > 0 && parts.get(1).length() > 0) {
                    params.put(parts.get(0), parts.get(1));
                }
            }
        }
        NoLog.e(TAG, () -> "utm_source " + params);
        return params;
    }

    // Kotlin callers reach the instance through the class.
    public static InstallReferrerRepository getInstance() {
        return companion.getInstance();
    }

    public static final class Companion {
        /**
         * Double-checked locking creates the single shared repository on the first call; later
         * calls return it without taking the lock.
         */
        public final InstallReferrerRepository getInstance() {
            if (InstallReferrerRepository.instance == null) {
                synchronized (InstallReferrerRepository.class) {
                    if (InstallReferrerRepository.instance == null) {
                        InstallReferrerRepository.instance = new InstallReferrerRepository();
                    }
                }
            }
            return InstallReferrerRepository.instance;
        }

        public final String getTAG() {
            return InstallReferrerRepository.TAG;
        }
    }

    public final class InstallReferrerListener implements InstallReferrerStateListener {
        @Override
        public void onInstallReferrerSetupFinished(int code) {
            NoLog.e(InstallReferrerRepository.companion.getTAG(), () -> "install referrer code=" + code);
            // Any other setup code is only logged.
            if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    InstallReferrerClient client = referrerClient;
                    String referrer = null;
                    ReferrerDetails details;
                    if (client != null) {
                        details = client.getInstallReferrer();
                    } else {
                        details = null;
                    }
                    if (details != null) {
                        referrer = details.getInstallReferrer();
                    }
                    if (!TextUtils.isEmpty(referrer)) {
                        // Saving first means later fetchInstallReferrer calls take the stored path
                        // and skip the service.
                        AppPrefs.INSTANCE.setInstallReferrer(referrer);
                        HashMap<String, String> params = parseReferrer(referrer);
                        referrerLiveData.postValue(params);
                    }
                    InstallReferrerClient connectedClient = referrerClient;
                    if (connectedClient != null) {
                        connectedClient.endConnection();
                    }
                } catch (Exception e) {
                    NoLog.e(InstallReferrerRepository.companion.getTAG(), e);
                }
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
    }
}
