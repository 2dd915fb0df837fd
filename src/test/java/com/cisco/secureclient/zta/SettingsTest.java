/*
 * Tests the settings tab and the debug tools screen on Robolectric. Send logs takes the recipient
 * from the app's restrictions, collects the problem, the steps and a time in the log sheet, then
 * hands a chooser intent holding a zip of logcat dumps served by the app's provider. Verbose
 * logging is checked through the app log file: the toggle tells the agent, the flag is stored, and
 * a rebuilt screen reads it back. Debug tools is a ListView of labelled actions found by tap;
 * importing from Downloads needs all-files access. The helper settings reselects the tab and waits
 * for its three rows.
 */
package com.cisco.secureclient.zta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cisco.common.utility.EmailSender;
import com.cisco.secureclient.zta.ui.logging.ModalLogBottomSheet;
import com.cisco.secureclient.zta.ui.settings.SettingToggle;
import com.cisco.secureclient.zta.ui.settings.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings (send logs, verbose logging, version) and the debug tools screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void sendLogsMailsTheZippedLogcatDumpsToTheAdmin() throws Exception {
        // admin_email is set as an app restriction before launch, and the log sheet fills its
        // recipient field from it.
        Bundle restrictions = new Bundle();
        restrictions.putString("admin_email", "admin@corp.example");
        shadowOf((RestrictionsManager) Host.app().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        MainActivity main = Host.launch(true);
        // The first settings row is send logs, and its button opens the log sheet.
        settings(main).getChildAt(0).findViewById(R.id.b_zta).performClick();
        ModalLogBottomSheet sheet = main.getMLogSheet();
        Host.until("the log sheet", () -> sheet.getView() != null);
        assertEquals("admin@corp.example", sheet.mRecipientET.getEditText().getText().toString());

        EditText problem = sheet.mProblemET.getEditText();
        problem.setText("VPN drops");
        assertFalse(sheet.mProblemET.isHelperTextEnabled());
        problem.setText("");
        // The helper text appears only while the problem field is empty, and it reads not_set.
        assertTrue(sheet.mProblemET.isHelperTextEnabled());
        assertEquals(main.getString(R.string.not_set), sheet.mProblemET.getHelperText().toString());
        problem.setText("VPN drops");
        sheet.mReproduceET.getEditText().setText("Open the app");

        TextInputLayout time = sheet.requireView().findViewById(R.id.email_time_text);
        time.getEditText().performClick();
        main.getSupportFragmentManager().executePendingTransactions(); // not idle(): drawing it takes ~50 s here
        MaterialTimePicker picker = (MaterialTimePicker) main.getSupportFragmentManager().findFragmentByTag("time");
        // Hour 2, minute 30, then the PM button and OK; the time field must then read 2:30 PM.
        picker.setHour(2);
        picker.setMinute(30);
        picker.requireView().findViewById(com.google.android.material.R.id.material_clock_period_pm_button).performClick();
        picker.requireView().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        assertEquals("2:30 PM", time.getEditText().getText().toString());

        // A line under another tag should show only in the unfiltered dump.
        Log.i("OtherApp", "a line of another app");
        // the user taps send twice before the sheet closes; the sends run before it does
        View send = sheet.requireView().findViewById(R.id.log_send_button);
        // touch sends real down and up events, so the second tap reaches the button in whatever
        // enabled state the first left it.
        touch(send);
        touch(send);
        Intent[] chooser = new Intent[1];
        java.util.function.Predicate<Intent> isChooser = i -> Intent.ACTION_CHOOSER.equals(i.getAction());
        // chooser is a one-element array so the lambda can keep the intent it found.
        Host.untilMainStill("the e-mail chooser", () -> (chooser[0] = Host.started(isChooser)) != null);
        // Waits until no thread has a ModalLogBottomSheet frame on its stack, meaning the
        // background work of both sends has ended before the one-mail check.
        Host.untilMainStill("the sends done", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays
                .stream(stack).anyMatch(f -> f.getClassName().startsWith(ModalLogBottomSheet.class.getName()))));
        // A second chooser from the second tap would be found here.
        assertNull("one mail", Host.started(isChooser));
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[] {"admin@corp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Zero Trust:Feedback:Android:" + Build.MODEL, email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with three labelled answers, each followed by a blank line, before the
        // device details.
        String told = main.getString(R.string.user_desc_email_log_problem_label) + "\nVPN drops\n\n"
                + main.getString(R.string.user_desc_email_log_steps_label) + "\nOpen the app\n\n"
                + main.getString(R.string.time_of_occurrence) + "\n2:30 PM\n\n";
        assertTrue(body, body.startsWith(told + "Device: " + Build.DEVICE + "\n"));
        assertTrue(body, body.contains("\nKernel Version:" + System.getProperty("os.version")
                + "\nHardware: " + Build.HARDWARE + "\nDevice Platform Version: Android "));
        assertTrue(body, body.endsWith("\nClient Version: (endpoint.anyconnect.version)5.1.9.1302\n"));

        Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The zip is served through the app's content provider, and its URI path is then resolved
        // under the files directory to read the same file.
        assertEquals("content://com.cisco.secureclient.zta.provider/logs/cisco-secure-client-zta-logs.zip", zip.toString());
        // what the mail app reads through the provider
        Map<String, String> dumps = unzip(new File(main.getFilesDir(), zip.getPath()));
        // flowlog.db is missing: skipped
        assertEquals("[debug_logs_filtered.txt, debug_logs_unfiltered.txt]", dumps.keySet().toString());
        String filtered = dumps.get("debug_logs_filtered.txt");
        assertTrue(filtered.contains("I/csc_zta_app: "));
        for (String line : filtered.split("\n")) {
            // Each filtered line is a one-letter priority followed by one of the three app tags.
            assertTrue(line, line.matches("./csc_zta_(app|agent|api): .*"));
        }
        assertTrue(dumps.get("debug_logs_unfiltered.txt").contains("I/OtherApp: a line of another app\n"));
        // The sheet closes only after the send.
        Host.until("the sheet closes", () -> !sheet.isAdded());
    }

    @Test
    public void emailWithoutRecipientCarriesTheTextAttachment() {
        // A null recipient: the mail then carries no EXTRA_EMAIL.
        EmailSender sender = new EmailSender(
                Robolectric.buildActivity(android.app.Activity.class).setup().get(), null, "message", "device");
        sender.setTextAttachment("attached");
        sender.send();
        Intent chooser = Host.started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertFalse(email.hasExtra(Intent.EXTRA_EMAIL));
        assertFalse(email.hasExtra(Intent.EXTRA_STREAM));
        // The text attachment goes into the body after the message and the device text, one per
        // line, and no stream is attached.
        assertEquals("message\ndevice\nattached", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void verboseLoggingIsStoredAndReachesTheAgentAndTheVersionIsShown() throws Exception {
        Host.offerChoice("corp", "Corp"); // the API is active only with a choice on offer
        MainActivity main = Host.launch(true);
        RecyclerView rows = settings(main);
        // The list behind the first screen is kept so the test can check later that it stops
        // following the flag.
        java.util.List<Object> shown = FragmentManager.<SettingsFragment>findFragment(rows).getMSettingsList();
        // The third row shows the app's version.
        assertEquals(main.getString(R.string.zta_version), text(rows.getChildAt(2), R.id.tv_zta_title));
        assertEquals("5.1.9.1302", text(rows.getChildAt(2), R.id.tv_zta_desc));

        // The log file gathers lines from earlier runs, so counts are taken before the change and
        // later compared against.
        int on = logged("I/csc_zta_agent: verbose logging on");
        int off = logged("I/csc_zta_agent: verbose logging off");
        toggle(rows).performClick();
        // the screen tells the agent, then the service pushes the stored flag to it
        Host.until("the agent told", () -> logged("I/csc_zta_agent: verbose logging on") >= on + 2);
        Host.until("on on the screen", () -> ((SettingToggle) shown.get(1)).isChecked());
        // settings goes home and back, which gives a new RecyclerView that must read the stored
        // flag.
        RecyclerView again = settings(main);
        assertNotSame(rows, again);
        Host.until("the stored flag on the restarted screen", () -> toggle(again).isChecked());

        toggle(again).performClick();
        Host.until("stored off", () -> logged("I/csc_zta_agent: verbose logging off") >= off + 2);
        Host.until("off on the screen", () -> !toggle(again).isChecked());
        // The old screen's list is no longer updated, so its row still holds the on state.
        assertTrue("the closed screen no longer follows the flag", ((SettingToggle) shown.get(1)).isChecked());
    }

    @Test
    public void debugToolsStopTheAgentAndRunADatapathCommand() throws Exception {
        MainActivity main = Host.enrolled();
        ZtnaActivity tools = debugTools();
        ListView list = tools.findViewById(R.id.ztna_activity_list);

        tap(list, "Start Datapath Client");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(tools.findViewById(R.id.start_client_sheet)).getState());
        TextInputLayout cmd = tools.findViewById(R.id.ti_cmd);
        tools.findViewById(R.id.b_start).performClick();
        // An empty command is refused with an error, and typing into the field clears it.
        assertEquals("This field cannot be blank", cmd.getError().toString());
        cmd.getEditText().setText("tcp app.corp.example 443");
        assertEquals(null, cmd.getError());
        tools.findViewById(R.id.b_start).performClick();
        // Running tcp to a host and port makes the agent ask for step-up auth to that host.
        Host.until("the step-up auth request", () ->
                !main.mService.getLastDataplaneNotification().getDataplaneAuthRequests().isEmpty());
        assertEquals("app.corp.example", main.mService.getLastDataplaneNotification()
                .getDataplaneAuthRequests().get(0).getDestination().getHost());

        assertEquals("active", main.mService.getLastStatus().getState());
        tap(list, "Stop ZTA Agent");
        // Stopping the agent turns the API's substate to ipc_failure; starting it brings the state
        // back to active.
        Host.until("the agent stopped", () -> "ipc_failure".equals(main.mService.getLastStatus().getSubstate()));
        tap(list, "Start ZTA Agent");
        Host.until("the agent started again (no licence on the VPN path)",
                () -> "active".equals(main.mService.getLastStatus().getState()));
    }

    @Test
    public void debugToolsImportFromDownloadsOnceAllowedAndDeleteTheConfigs() throws Exception {
        // Access starts denied, so the services come up without it.
        Host.allFilesAccess(false);
        Host.startServices();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ZtnaActivity tools = debugTools();
        ListView list = tools.findViewById(R.id.ztna_activity_list);
        for (String name : new String[] {"interceptor_debug.json", "knox_flow_config.json"}) {
            // Each file's JSON holds its own name, so the imported copy can be compared exactly.
            Files.writeString(new File(downloads, name).toPath(), "{\"of\": \"" + name + "\"}");
            File config = new File(Host.app().getFilesDir(), name);

            Host.allFilesAccess(false);
            // Without all-files access the tap only asks for the settings screen and copies
            // nothing.
            tap(list, "Import " + name);
            assertNotNull("the settings screen is asked for", Host.started(
                    i -> Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction())));
            assertFalse(config.exists());

            Host.allFilesAccess(true);
            // With access, the same tap copies the file into the files directory and confirms with
            // a toast.
            tap(list, "Import " + name);
            assertEquals("{\"of\": \"" + name + "\"}", Files.readString(config.toPath()));
            assertEquals("Successfully imported " + name, ShadowToast.getTextOfLatestToast());

            // Delete removes the copy from the files directory.
            tap(list, "Delete " + name);
            assertFalse(config.exists());
        }
    }

    /** The debug tools of the app's datapath client build (package com.cisco.secureclient.ztatest). */
    public static class DatapathClientTools extends ZtnaActivity {
        @Override
        public String getPackageName() {
            // The other package name makes ZtnaActivity show the datapath client's tools, which
            // have only one row.
            return "com.cisco.secureclient.ztatest";
        }
    }

    @Test
    public void datapathClientBuildOpensTheClientSheetFromItsOnlyRow() {
        ZtnaActivity tools = Robolectric.buildActivity(DatapathClientTools.class).setup().get();
        ListView list = tools.findViewById(R.id.ztna_activity_list);
        assertEquals(1, list.getCount());
        tap(list, "Start Datapath Client");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(tools.findViewById(R.id.start_client_sheet)).getState());
    }

    /** A user's tap: pressed and released (a disabled view takes no click). */
    private static void touch(View view) {
        // Both events carry the same down time, with the release 50 ms later at point (1, 1)
        // inside the view; idling then runs the click.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    private static RecyclerView settings(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // If settings is already selected, going home first makes the later selection build a new
        // settings screen.
        if (nav.getSelectedItemId() == R.id.navigation_settings) {
            nav.setSelectedItemId(R.id.navigation_home);
            Host.idle();
        }
        nav.setSelectedItemId(R.id.navigation_settings);
        Host.idle();
        RecyclerView rows = main.findViewById(R.id.rv_settings);
        // The three rows are send logs, verbose logging and the version.
        Host.until("the settings rows", () -> rows.getChildCount() == 3);
        return rows;
    }

    private static MaterialSwitch toggle(RecyclerView rows) {
        // The verbose logging switch sits in the second row.
        return rows.getChildAt(1).findViewById(R.id.ms_toggle);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ZtnaActivity debugTools() {
        ZtnaActivity tools = Robolectric.buildActivity(ZtnaActivity.class,
                new Intent(Host.app(), ZtnaActivity.class)).setup().get();
        Host.idle();
        return tools;
    }

    private static void tap(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared to the label with equals; a label no row holds fails the test.
            if (label.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static Map<String, String> unzip(File file) throws Exception {
        // A TreeMap keeps the entry names sorted, so the key set prints in a fixed order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** How often the app's log (what logcat shows) holds this line. */
    private static int logged(String line) {
        try {
            // Pattern.quote makes the line match literally, and the -1 limit keeps trailing empty
            // pieces, so pieces minus one counts every match: splitting "a x a" on "a" gives three
            // pieces, so 2.
            return Files.readString(Path.of("target/robolectric.log")).split(Pattern.quote(line), -1).length - 1;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
