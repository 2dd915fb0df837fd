/*
 * A test screen that lists actions on the ZTNA service and its config files, and carries out the
 * one the user taps. When the package name marks it as the datapath client, only options flagged
 * for that mode are listed and the service is never bound. Otherwise onStart binds ZtnaService and
 * onStop unbinds it, and mBound gates every service call in between. Import copies a named config
 * file from the public Downloads folder into the app's files directory, and delete removes it from
 * there. The Start Datapath Client option opens a bottom sheet whose button passes a non-empty
 * command to DatapathClient.
 */
package com.cisco.secureclient.zta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cisco.common.io.FileUtils;
import com.cisco.common.logging.AppLog;
import com.cisco.secureclient.zta.service.ZtnaService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZtnaActivity extends AppCompatActivity {
    /**
     * Set only in onServiceConnected and never cleared, so it can still hold a reference after
     * disconnect; check mBound before using it.
     */
    private ZtnaService mService;

    private final DatapathClient mClient = new DatapathClient();
    /**
     * Assigned in onCreate; handleStartDatapathClient relies on it being set there first.
     */
    private BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    /**
     * The declaration order is the order of the list rows. An entry with isDatapathClient true is
     * the only kind shown in datapath client mode, so today that mode lists just
     * StartDatapathClient; in normal mode every entry is shown.
     */
    enum Option {
        DisableIntercept("Disable Intercept", false),
        StartAgent("Start ZTA Agent", false),
        StopAgent("Stop ZTA Agent", false),
        DeleteInterceptorDebugConfig("Delete " + ZtnaFiles.INTERCEPTOR_DEBUG_CONFIG_FILE, false),
        ImportInterceptorDebugConfig("Import " + ZtnaFiles.INTERCEPTOR_DEBUG_CONFIG_FILE, false),
        DeleteKnoxFlowConfig("Delete " + ZtnaFiles.KNOX_FLOW_CONFIG_FILE, false),
        ImportKnoxFlowConfig("Import " + ZtnaFiles.KNOX_FLOW_CONFIG_FILE, false),
        StartDatapathClient("Start Datapath Client", true),
        ;

        String label;
        boolean isDatapathClient;

        Option(String label, boolean isDatapathClient) {
            this.label = label;
            this.isDatapathClient = isDatapathClient;
        }
    }

    /**
     * True only between onServiceConnected and the next disconnect or onStop.
     */
    private Boolean mBound = false;

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ZtnaService.ZtnaBinder binder = (ZtnaService.ZtnaBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private void handleStartDatapathClient() {
        // Shows the sheet that onCreate left hidden.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void handleDeleteConfig(final String configFileName) {
        final ZtnaFiles ztnaFiles = new ZtnaFiles(this);
        // Resolves the name inside the app's files directory, which is where handleImportConfig
        // copies to.
        final File configFile = ztnaFiles.GetProgDataFile(configFileName);

        try {
            // delete returns false when the file is missing as well as when removal fails, so both
            // show "Could not delete".
            Toast.makeText(this, (configFile.delete() ? "Deleted " : "Could not delete ") + configFileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLog.error(this, "File.delete exception for " + configFileName, e);
        }
    }

    private boolean isDatapathClient() {
        // This decides both which options are listed and whether onStart binds the service.
        return "com.cisco.secureclient.ztatest".equals(getPackageName());
    }

    private void handleImportConfig(final String configFileName) {
        // All-files access exists from API 30: older releases have none to ask for, and import
        // at once. The version check runs first, so isExternalStorageManager is not called on them.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || (Environment.isExternalStorageManager())) {
            AppLog.info(this, "has MANAGE_ALL_FILES");

            final ZtnaFiles ztnaFiles = new ZtnaFiles(this);

            final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            AppLog.info(this, "downloads folder: " + downloadDir.getAbsolutePath());

            // For example, importing interceptor_debug.json reads
            // "<downloads>/interceptor_debug.json".
            final String externalConfigPath = downloadDir.getAbsolutePath() + "/" + configFileName;

            File externalConfigFile = new File(externalConfigPath);
            if (externalConfigFile.exists()) {
                AppLog.info(this, "copying external " + configFileName);

                try {
                    // The destination is the files directory itself, not a file path.
                    FileUtils.CopyFile(externalConfigPath, ztnaFiles.GetProgDataDir().getAbsolutePath());
                    Toast.makeText(this, "Successfully imported " + configFileName, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    // A failed copy is only logged and shows no toast.
                    AppLog.error(this, "FileUtils.CopyFile exception", e);
                }
            } else {
                AppLog.info(this, "external config file not found: " + externalConfigPath);
                Toast.makeText(this, "Config file not found in Downloads directory", Toast.LENGTH_SHORT).show();
            }
        } else {
            AppLog.info(this, "requesting MANAGE_ALL_FILES");

            // This branch runs only on API 30 and later. The user grants access on the settings
            // screen and must then tap import again, because nothing retries the import on return.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 1);

            Toast.makeText(this, "Need permission to manage external files", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info(this, "app created");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads the root view's top by the system bar inset so content is not drawn under the
            // status bar.
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                Insets systemBarsInsets = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(0, systemBarsInsets.top, 0, 0);
                return insets;
            });
        }

        if (isDatapathClient()) {
            AppLog.info(this, "datapath client mode");
        }

        // Both lists are filled in the same loop, so a row's position in options is also its index
        // in shownOptions.
        final List<String> options = new ArrayList<>();
        final List<Option> shownOptions = new ArrayList<>();
        for (Option option : Option.values()) {
            if (isDatapathClient() && (!option.isDatapathClient)) {
                continue;
            }

            options.add(option.label);
            shownOptions.add(option);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                options
        );
        
        setContentView(R.layout.ztna_activity);

        ListView listView = findViewById(R.id.ztna_activity_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The click position indexes the same filtered list the adapter shows.
            final Option option = shownOptions.get(position);
            AppLog.info(this, "user clicked : " + option);

            switch (option) {
                case DisableIntercept:
                    // Clicks made before the service connects, or after onStop, are ignored
                    // without any message. Off the main thread: on Knox the stop waits for a broadcast
                    // delivered on it.
                    if (mBound) {
                        new Thread(mService::stopIntercept).start();
                    }
                    break;
                case StartAgent:
                    if (mBound) {
                        // Unlike stopIntercept, this runs on the main thread.
                        mService.startAgent();
                    }
                    break;
                case StopAgent:
                    if (mBound) {
                        mService.stopAgent();
                    }
                    break;
                case DeleteInterceptorDebugConfig:
                    handleDeleteConfig(ZtnaFiles.INTERCEPTOR_DEBUG_CONFIG_FILE);
                    break;
                case ImportInterceptorDebugConfig:
                    handleImportConfig(ZtnaFiles.INTERCEPTOR_DEBUG_CONFIG_FILE);
                    break;
                case DeleteKnoxFlowConfig:
                    handleDeleteConfig(ZtnaFiles.KNOX_FLOW_CONFIG_FILE);
                    break;
                case ImportKnoxFlowConfig:
                    handleImportConfig(ZtnaFiles.KNOX_FLOW_CONFIG_FILE);
                    break;
                case StartDatapathClient:
                    handleStartDatapathClient();
                    break;
                default:
                    AppLog.info(this, "unhandled: " + option);
                    break;
            }
        });

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.start_client_sheet));
        // The sheet starts hidden; only the StartDatapathClient option expands it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        final TextInputLayout tiCmd = findViewById(R.id.ti_cmd);
        final MaterialButton bStart = findViewById(R.id.b_start);

        if (tiCmd.getEditText() != null) {
            // Clears the "cannot be blank" error set by the start button as soon as the field
            // holds any text.
            tiCmd.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    if (tiCmd.isErrorEnabled()) {
                        if (!tiCmd.getEditText().getText().toString().isEmpty()) {
                            tiCmd.setError(null);
                        }
                    }
                }
            });
        }

        bStart.setOnClickListener(onClickedView -> {
            if (tiCmd.getEditText().getText() == null) {
                AppLog.error(this, "unexpected null cmd");
                return;
            }

            // The check is isEmpty, not blank, so a command made only of spaces passes and reaches
            // the client.
            if (tiCmd.getEditText().getText().toString().isEmpty()) {
                tiCmd.setErrorEnabled(true);
                tiCmd.setError("This field cannot be blank");
                return;
            }

            final String cmd = tiCmd.getEditText().getText().toString();
            AppLog.info(this, "cmd: " + cmd);

            // Every tap calls this again; nothing here tracks whether a client is already running.
            mClient.startWithCoroutine(cmd);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because the service is never bound in this mode, mBound stays false and the service
        // options stay inert.
        if (isDatapathClient()) {
            AppLog.info(this, "skipping startService for datapath client");
            return;
        }

        final Intent intent = new Intent(this, ZtnaService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; mService becomes usable only
        // once onServiceConnected fires later.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // the service is never bound in datapath client mode
        if (!isDatapathClient()) {
            unbindService(connection);
        }

        // Reset here because Android does not call onServiceDisconnected on a normal unbind.
        mBound = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code and result are ignored; this only logs whether access was granted. It is
        // reached only from the settings screen that handleImportConfig opens on API 30 and later,
        // where this call exists.
        if (!Environment.isExternalStorageManager()) {
            AppLog.warn(this, "no MANAGE_ALL_FILES");
        }
    }
}
