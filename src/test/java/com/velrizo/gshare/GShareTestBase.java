/*
 * Holds what every share test needs and puts the library back into its starting state before each
 * test. setUpGShare first restores the static fields of the listed classes and then builds a fresh
 * activity, which subclasses use for GShareInterface.getInstance and for the shares. A Listener
 * records each callback as a short string in results, so a test can compare the whole callback
 * sequence at once. The remaining helpers install packages in the shadow PackageManager, write
 * media files, and read back the started chooser intents, the GShareDialog's entries and the GLog
 * analytics events.
 */
package com.velrizo.gshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmera.offline.config.Config;
import com.tencent.tauth.Tencent;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.share_dialog.GShareDialog;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.sina.GShareSinaWBEngine;
import com.velrizo.gshare.system_primal.GShareSystemPrimalEngine;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.glog.GLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What the share library's tests share: the game's activity, a listener that writes down what it
 * is told, the platform apps as installed packages, the chooser dialog, the analytics events, and
 * the library's static state (and FileProvider's cache of roots) put back as it was before the
 * first test: Robolectric keeps one class loader for the tests, and each test has its own folders.
 */
public abstract class GShareTestBase {

    /**
     * Keeps each static field's value as first seen, with maps and collections copied, so every
     * later test can be reset to it.
     */
    private static final Map<Field, Object> sm_initialStatics = new HashMap<>();

    protected Application app;
    protected Activity activity;
    /**
     * The listener fills this in call order; each test instance has its own list.
     */
    protected final List<String> results = new ArrayList<>();
    protected final Listener listener = new Listener();

    /**
     * Writes down each share and recording callback in results.
     */
    protected class Listener implements GShareListener, GShareRecordListener {
        @Override
        public void onOpen(GSharePlatformType platformType) {
            results.add("open " + platformType);
        }

        @Override
        public void onComplete(GSharePlatformType platformType) {
            results.add("complete " + platformType);
        }

        @Override
        public void onCancel(GSharePlatformType platformType) {
            results.add("cancel " + platformType);
        }

        @Override
        public void onError(GSharePlatformType platformType, String strErrorMsg) {
            results.add("error " + platformType + " " + strErrorMsg);
        }

        @Override
        public void onStartRecordSuccess() {
            results.add("start record");
        }

        @Override
        public void onStartRecordFailed(String strErrorMsg) {
            results.add("start record failed " + strErrorMsg);
        }

        @Override
        public void onEndRecordSuccess(String strRecordFilePath) {
            results.add("end record " + strRecordFilePath);
        }

        @Override
        public void onEndRecordFailed(String strErrorMsg) {
            results.add("end record failed " + strErrorMsg);
        }
    }

    @Before
    public void setUpGShare() throws Exception {
        // Statics are restored before the activity is built, so nothing made for this test is
        // reset afterwards.
        restoreStatics(GShareInterface.class, GSharePlatformConfig.class, GLogUtils.class, GShareSystemPrimalEngine.class,
                GRecordEngine.class, GShareSinaWBEngine.class, GShareBaseUtility.class, Config.class, Tencent.class,
                FileProvider.class);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void restoreStatics(Class<?>... classes) throws Exception {
        for (Class<?> clazz : classes) {
            for (Field field : clazz.getDeclaredFields()) {
                // Skips instance fields, synthetic fields and $-named fields, so only the declared
                // statics are touched.
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getName().contains("$")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // When a field is seen for the first time, its current value becomes the baseline.
                // Maps and collections are copied, so later changes to the live object leave the
                // baseline intact.
                if (!sm_initialStatics.containsKey(field)) {
                    sm_initialStatics.put(field, value instanceof Map ? new HashMap<>((Map) value)
                            : value instanceof Collection ? new ArrayList<>((Collection) value) : value);
                }
                Object initial = sm_initialStatics.get(field);
                // Maps and collections are refilled in place rather than replaced, which also
                // works for final fields and keeps other references to the same object valid. A
                // final field of any other type is left alone, and a non-final one is set back to
                // its baseline.
                if (value instanceof Map) {
                    ((Map) value).clear();
                    ((Map) value).putAll((Map) initial);
                } else if (value instanceof Collection) {
                    ((Collection) value).clear();
                    ((Collection) value).addAll((Collection) initial);
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, initial);
                }
            }
        }
    }

    protected static void install(String packageName) {
        // Uses the same certificate string, "3082", that the channel config test signs the app
        // with.
        install(packageName, "3082");
    }

    protected static void install(String packageName, String signature) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.signatures = new Signature[]{new Signature(signature)};
        // Only the package name and its signatures are set on the installed package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    /**
     * WeChat, signed with the certificate that the WeChat SDK checks it for.
     */
    protected static void installWeChat() throws Exception {
        // setAccessible is needed because the field is not accessible from this package. Reading
        // it from the SDK's own class keeps the value the same as the SDK's.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        install("com.tencent.mm", (String) signature.get(null));
    }

    protected GShareInterface shareInterface() {
        return GShareInterface.getInstance(activity);
    }

    /**
     * The share intent inside the next chooser that was started, or null when none was.
     */
    protected Intent nextSystemShare() {
        // The share intent is the EXTRA_INTENT inside the chooser. Each call consumes one started
        // activity, so repeated calls read the shares in the order they were started.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        return chooser == null ? null : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected File externalFile(String name, String content) throws Exception {
        // The file sits under the app's external files dir, and its content is just the given
        // string's bytes.
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    protected GShareSystemPrimalImageMedia systemImage() throws Exception {
        GShareSystemPrimalImageMedia media = new GShareSystemPrimalImageMedia();
        media.addMediaPath(externalFile("shot.png", "png").getPath());
        media.setDescription("看我的基地");
        return media;
    }

    protected static GShareVendorSDKImageMedia vendorImage() {
        GShareVendorSDKImageMedia media = new GShareVendorSDKImageMedia();
        // A blank 40 by 20 ARGB_8888 bitmap serves as the image content.
        media.setImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        media.setDescription("看我的基地");
        return media;
    }

    protected static GShareDialog latestDialog() {
        // A null result means no dialog was shown. The cast throws if the latest dialog is not a
        // GShareDialog.
        return (GShareDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A view of the latest dialog, by its id's name.
     */
    protected static <T extends View> T dialogView(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        // The id is looked up by name through the app's resources, so no generated R class is
        // referenced.
        return latestDialog().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    protected static List<String> dialogEntries() {
        LinearLayout entries = dialogView("gshare_dialog_platforms");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Each child of the platforms layout is read as a TextView, in display order.
            texts.add(((TextView) entries.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    protected static void clickDialogEntry(String text) {
        LinearLayout entries = dialogView("gshare_dialog_platforms");
        // For an unknown text, indexOf gives -1 and getChildAt returns null, so the click throws
        // NullPointerException.
        entries.getChildAt(dialogEntries().indexOf(text)).performClick();
    }

    /**
     * The analytics events logged so far, each its params.
     */
    protected static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Everything after the first space of each GLog message is parsed as the JSON params. A
        // message with no space is parsed whole, since indexOf returns -1 and substring(0) keeps
        // the full message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GLog")) {
            events.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
        }
        return events;
    }
}
