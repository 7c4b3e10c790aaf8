/*
 * Collects a problem description and an optional phone number, appends a text summary of the
 * account's locations, hubs and drives, and sends it as URL-encoded query parameters to a fixed
 * report address on a background thread. An "OK" answer hands off to LogUploader to send the app
 * log. Two radio buttons toggle isReport, which both shows or hides the phone field and decides
 * whether the phone is checked and sent. The send button goes through a storage permission check
 * on API 32 and below before createAndSendReport calls post. A second button opens an email
 * chooser prefilled with the user's login.
 */
package pl.solrora.ysh2;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.home.LogUploader;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

public class HelpActivity extends BaseActivity {
    /**
     * True while the phone field is shown. The constructor and the help radio button set it, and
     * the change radio button clears it, so createAndSendReport checks and sends the phone only
     * while it is true.
     */
    private boolean isReport;
    private EditText userInput;
    private EditText userPhone;
    /**
     * Stays null when the first credential entry is empty, in which case String.valueOf puts the
     * text null into the report's login.
     */
    private String userEmail;
    /**
     * Base address with no query; createAndSendReport builds a query string starting with ? and
     * post appends it.
     */
    private final String reportUrl = "https://reports.example/app/report.php";


    public HelpActivity() {
        isReport = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findView();
        setActions();
        setToolbar(R.string.service_help);
        // Only index 0 is read and used as the login, both in the instruction text and in reports.
        String[] userCredentials = id3Sdk.getUserCredentials();
        if (!TextUtils.isEmpty(userCredentials[0])) {
            userEmail = userCredentials[0];
        }
        ((TextView) findViewById(R.id.step2_text)).setText(getString(R.string.service_help_mail,
                userEmail));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findView() {
        userInput = findViewById(R.id.help_user_input);
        userPhone = findViewById(R.id.help_user_phone_input);
    }

    private void setActions() {
        findViewById(R.id.help_user_radio_change).setOnClickListener(view -> {
            isReport = false;
            findViewById(R.id.help_user_phone_input).setVisibility(View.GONE);
        });
        findViewById(R.id.help_user_radio_help).setOnClickListener(view -> {
            isReport = true;
            findViewById(R.id.help_user_phone_input).setVisibility(View.VISIBLE);
        });
        // On API 32 and below, a tap sends the report only if storage permission is already
        // granted. Otherwise it requests the permission, first showing an explanation dialog when
        // the system says a rationale is due, and sends nothing on that tap.
        findViewById(R.id.send_user_input).setOnClickListener(view -> {
            // Storage permission is only requested up to Android 12L
            if (Build.VERSION.SDK_INT <= 32) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload,
                            R.string.log_upload_grant_permission).showNoResuleDialog();
                    ActivityCompat.requestPermissions(
                            this, new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            1051);
                } else if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String [] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1051);
                } else {
                    createAndSendReport();
                }
            } else {
                createAndSendReport();
            }
        });
        findViewById(R.id.send_email).setOnClickListener(view -> {
            sendMailByIntent();
        });
    }

    /**
     * Builds plain text: the Android release, then for each location its name, a guest mark when
     * shared, [V] or [X] for current or not, its hubs with model and firmware, and its drives with
     * their general type. For example, one location with one hub and no drives gives the release
     * line, a dashed separator, the location line, the hubs header, one hub line and an empty
     * drives header.
     */
    private String getDevicesString() {
        ArrayList<Home> locationList = id3Sdk.getLocationList();
        String deviceString;
        deviceString = "Wersja Android: " + Build.VERSION.RELEASE + "\n";
        for (Home home: locationList) {
            deviceString = deviceString + "----------------\nLokacja: " + home.getName()
                    + (home.isShared() ? " [guest]" : "")
                    + (home.isCurrent() ? " [V]" : " [X]")
                    + "\n" + "Centrale:\n";

            for (Device device : id3Sdk.getHostList(home)) {
                deviceString = deviceString + device.getDeviceAlias() +
                        " [" + Helpers.getHubModelName(device) + "] / fw: " +
                        device.getFwVersion() + "\n";
            }
            deviceString = deviceString + "Napędy:\n";
            for (Device device: id3Sdk.getDevicesList(home)) {
                deviceString = deviceString + device.getDeviceAlias() + " [" +
                        GeneralDeviceType.getForDevice(device) + "]\n";
            }
        }
        return deviceString;
    }

    private void createAndSendReport() {
        // The description must be at least 10 characters; 9 characters shows the enter-description
        // dialog and stops.
        if (userInput.length() < 10) {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload,
                    R.string.enter_description).showNoResuleDialog();
            return;
        }
        // Phone is optional and only checked while its field is shown: empty passes, 1 to 8
        // characters are rejected, 9 or more are accepted.
        if (isReport && userPhone.length() > 0 && userPhone.length() < 9) {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload,
                    R.string.enter_correct_phone_no).showNoResuleDialog();
            return;
        }
        String message;
        String login;
        String phone;
        // Each value is encoded on its own so that & or = typed by the user cannot split the
        // query. The description and the device summary travel together in message, and UTF-8 is
        // always supported, so the catch is not expected to run.
        try {
            message = URLEncoder.encode(userInput.getText().toString() + "\n\n" + getDevicesString(),
                    StandardCharsets.UTF_8.toString());
            login = URLEncoder.encode(String.valueOf(userEmail), StandardCharsets.UTF_8.toString());
            phone = URLEncoder.encode(userPhone.getText().toString(), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Example: login=a%40b.pl&phone=123456789&message=... The phone pair is left out when the
        // field is empty or hidden.
        String data = "login=" + login +
                (isReport && userPhone.length() > 0 ? "&phone=" + phone : "") +
                "&message=" + message;

        // The ? is what joins the query to reportUrl, because post appends it to the address
        // unchanged when jsonData is false.
        data = "?" + data;
        try {
            // post returns once its thread is started, so network failures are handled inside that
            // thread and never reach this catch.
            post(data, false);
        } catch (IOException e) {
            Log.e("YSH", "Failed HTTP request: ", e);
            throw new RuntimeException(e);
        }
    }

    // Sends the report in the background; on an "OK" answer the app log is uploaded as well
    private String post(String data, boolean jsonData) throws IOException {
        // A new client is created for every report.
        OkHttpClient client = new OkHttpClient();
        Request request;
        // This activity only calls with false, which sends a GET to reportUrl plus the query; true
        // would POST data as a JSON body to the bare address.
        if (jsonData) {
            RequestBody body = RequestBody.create(data, MediaType.get("application/json"));
            request = new Request.Builder()
                    .url(reportUrl)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(reportUrl + data)
                    .build();
        }
        // Shown before the thread starts. It is closed below on a non-"OK" answer or on failure.
        showLoadingDialog();
        new Thread(() -> {
            try {
                // execute blocks until the answer arrives, which is why it runs on this thread;
                // all UI work is posted back with runOnUiThread.
                Response response = client.newCall(request).execute();
                // Only an exact "OK" body triggers the log upload. Any other answer closes the
                // loading dialog and ends the thread here.
                if (response.body().string().equals("OK")) {
                    // The loading dialog is not closed on this branch.
                    runOnUiThread(() -> LogUploader.sendAppLog(this));
                } else {
                    runOnUiThread(this::closeLoadingDialog);
                }
            } catch (Exception ex) {
                // Any exception lands here, including a network failure or a response with no
                // body, and the user sees the failure dialog.
                runOnUiThread(() -> {
                    closeLoadingDialog();
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload,
                            R.string.log_uploaded_failure).showNoResuleDialog();
                });
                Log.e("YSH", String.valueOf(ex.getMessage()));
            }
        }).start();
        return null;
    }

    /**
     * Prefills the login and empty phone and description sections but not the device summary.
     * setType is called twice, and the second call, message/rfc822, is the type the chooser sees.
     */
    private void sendMailByIntent() {
        String logs;
        logs = "Mój login: " + userEmail + "\n" + "Mój nr tel.:\n" +
                "\nOpis sytuacji:\n";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"dev@support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Zgłoszenie z aplikacji YOODA Smart Home");
        intent.putExtra(Intent.EXTRA_TEXT, logs);
        intent.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException ex) {
            // Shown when no app can handle the chooser, so the tap ends without leaving the
            // screen.
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();

        }
    }

}
