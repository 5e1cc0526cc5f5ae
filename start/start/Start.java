/*
 * An end-to-end run with no assertions that prints what the game and GameSDK receive. Unity
 * messages are read back from the log tag "Unity", with printed counting them, and GameSDK
 * callbacks hand their data through last. Two await helpers poll these while the main looper
 * idles. Values flow forward: GetTicket's ticket feeds GameSDK login, and login's userid picks
 * whom the server awards.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galmera.offline.gameplus.callback.GameSDKCallback;
import com.galmera.offline.pay.PayActivity;
import com.galmera.offline.singlegame.GameSDK;
import com.nornetia.falloutshelter.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;
import testsupport.Await;

/**
 * The start: the stand-in server up, MainActivity created and resumed by Robolectric, and the
 * calls that the game's scripts make, each UnitySendMessage printed as it reaches the game.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Entries before this index have already been printed and are never printed again.
     */
    private int printed;
    /**
     * Data of the latest GameSDK callback, null while one is awaited.
     */
    private Map<String, String> last;

    /** Prints the messages that reached the game, waiting for the next one to arrive */
    private void awaitUnity() {
        // Waits for at least one entry beyond printed, then prints every entry that has arrived.
        // Two calls before one wait may therefore print together or across waits.
        Await.until(() -> ShadowLog.getLogsForTag("Unity").size() > printed);
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; printed < items.size(); printed++) {
            System.out.println("UnitySendMessage " + items.get(printed).msg);
        }
    }

    private GameSDKCallback print(final String call) {
        // Reset before the call so that awaitSdk waits for a callback; null data becomes an empty
        // map so that a callback without data still ends the wait.
        last = null;
        return new GameSDKCallback() {
            @Override
            public void callback(int code, String message, Map<String, String> data) {
                System.out.println("GameSDK." + call + " -> " + code + " " + message + " " + data);
                last = data == null ? Collections.<String, String>emptyMap() : data;
            }
        };
    }

    private void awaitSdk() {
        Await.until(() -> last != null);
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer();
        System.out.println("platform server stand-in at " + server.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.Initalize("g1");
        awaitUnity();
        activity.GetChannelCode();
        awaitUnity();
        activity.Login();
        awaitUnity();
        activity.LoginArea("1");
        activity.GetProductConfig();
        awaitUnity();
        activity.GetAreaConfig();
        awaitUnity();
        activity.GetTicket("g1", "1");
        awaitUnity();
        // The newest entry reads "object.method json", and splitting at the first space keeps the
        // JSON, so "X.Y {\"data\":{\"ticket\":\"t1\"}}" gives t1. GetTicket's answer must be the
        // last one printed.
        String ticket = new JSONObject(ShadowLog.getLogsForTag("Unity").get(printed - 1).msg.split(" ", 2)[1])
                .getJSONObject("data").getString("ticket");

        // The player opens the pay page and leaves it without paying.
        activity.Pay("order-1", "1", "p1", "");
        // Idling runs what Pay posted to the main thread, so the started intent is there to build
        // PayActivity from.
        shadowOf(Looper.getMainLooper()).idle();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            System.out.println("pay page: " + new String(in.readAllBytes(), "UTF-8").replaceAll("<[^>]*>", " ").trim());
        }
        pay.closeWindow(-1, "order-1");
        awaitUnity();

        GameSDK sdk = GameSDK.getInstance();
        sdk.initialize(activity, "g1", print("initialize"));
        sdk.login(activity, "g1", "1", "", ticket, print("login"));
        awaitSdk();
        // Login's userid picks the user, so the award info that follows lists award-1 and the
        // report then removes it.
        server.grantAward(last.get("userid"), "award-1");
        sdk.requestAwardInfo(activity, print("requestAwardInfo"));
        awaitSdk();
        sdk.reportAwardResult(activity, Collections.singletonList("award-1"), print("reportAwardResult"));
        awaitSdk();
        activity.PayCheckOrder();
        awaitUnity();
        File save = new File(activity.getFilesDir(), "save.dat");
        Files.write(save.toPath(), "level 3: 120 coins".getBytes("UTF-8"));
        sdk.uploadSavedata(activity, save.getPath(), print("uploadSavedata"));
        awaitSdk();
        sdk.downloadSavedata(activity, print("downloadSavedata"));
        awaitSdk();
        System.out.println("downloaded: " + new String(Files.readAllBytes(new File(last.get("filePath")).toPath()), "UTF-8"));
        System.out.println("IsNetworkAvailable: " + activity.IsNetworkAvailable());

        activity.ExitGame("", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUnity();
        server.stop();
    }
}
