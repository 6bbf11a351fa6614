package com.amazon.tduk.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.amazon.tduk.R;
import com.amazon.tduk.launcher.LMUHandler;
import com.amazon.tduk.utils.BaseClass;
import com.chaos.view.PinView;

import listeners.DialogCancelListener;
import listeners.PinActionListener;
import listeners.PinEditorListener;
import listeners.PinPromptListener;
import listeners.PinSaveListener;
import listeners.ScriptClickListener;
import listeners.ScriptLongClickListener;
import listeners.ScriptSaveListener;
import model.LauncherEntry;
import model.OptionItem;
import shell.ShellScript;
import shell.ShellScriptAdapter;
import shell.ShellScriptDatabase;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends FragmentActivity {
    /**
     * Explicit component intents that target activities in other packages. They are shared static
     * objects: MainMenuFragment only adds a row for one when isActivityAvailable resolves it, and
     * launchIntent adds its flags to this same instance on every launch rather than to a copy.
     */
    public static Intent networkSettingsIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.tv.network.NetworkActivity"));
    public static Intent appStoreIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.venezia", "com.amazon.venezia.ade.ADEHomeActivity"));
    public static Intent mirroringIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.cast.sink", "com.amazon.cast.sink.DisplayMirroringSinkActivity"));
    public static Intent myFireTvIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.tv.device.DeviceActivity"));
    /**
     * Action-only intents that go through normal resolution. Row 4 appears when either of these
     * two resolves, and onGuidedActionClicked then picks one of them by SDK level alone.
     */
    public static Intent allAppsSettingsIntent = new Intent("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
    public static Intent appsSettingsIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
    /**
     * Developer settings are checked outside the device-feature block in onCreateActions, so the
     * developer row can appear on a device that gets no system shortcut rows.
     */
    public static Intent developerSettingsIntent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
    public static Intent deviceControlIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.tv.devicecontrolsettings", "com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity"));
    public static Intent controllersIntent = new Intent("android.intent.action.MAIN")
            .setComponent(new ComponentName("com.amazon.tv.settings.v2", "com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity"));
    /* keys are values of amazon_settings_hdmi_resid */
    public static final Map<Integer,String> resolutionNames;
    /* keys are values of amazon_settings_audio_format_compressed_pref */
    public static final Map<Integer,String> audioFormatNames;

    static {
        // A LinkedHashMap keeps insertion order, and DisplayAndSoundsFragment depends on it: it
        // builds its option lists in iteration order and maps sub-row id 100 plus an index back
        // into that list. Example: the entry for 16 is fourth, so sub-row 103 means index 3, value
        // 16, label 1080p 60Hz.
        Map<Integer, String> resolutions = new LinkedHashMap<>();
        // This label and the other resource labels below are fetched once, while the class
        // initializes. The unmodifiable maps are never rebuilt, so a later language change does
        // not refresh these labels.
        resolutions.put(-1, BaseClass.PackageHelper.getInstance().getString(R.string.str_auto));
        resolutions.put(97, "2160p 60Hz");
        resolutions.put(96, "2160p 50Hz");
        resolutions.put(16, "1080p 60Hz");
        resolutions.put(31, "1080p 50Hz");
        resolutions.put(4, "720p 60Hz");
        resolutions.put(19, "720p 50Hz");
        // A lookup for a key that is not listed returns null, and the String.format calls in
        // DisplayAndSoundsFragment then print the word null after the label. For example, a stored
        // resolution value of 5 shows its current-resolution text followed by null.
        resolutionNames = Collections.unmodifiableMap(resolutions);
        Map<Integer, String> audioFormats = new LinkedHashMap<>();
        // Key 3 comes first and is also the fallback DisplayAndSoundsFragment uses when the audio
        // setting is missing. On such a device the first audio sub-row, id 200, starts out
        // checked.
        audioFormats.put(3, BaseClass.PackageHelper.getInstance().getString(R.string.str_best_available));
        audioFormats.put(0, BaseClass.PackageHelper.getInstance().getString(R.string.str_pcm));
        audioFormats.put(1, BaseClass.PackageHelper.getInstance().getString(R.string.str_dolby_digital_plus));
        audioFormats.put(4, BaseClass.PackageHelper.getInstance().getString(R.string.str_dolby_digital));
        audioFormatNames = Collections.unmodifiableMap(audioFormats);
    }

    /**
     * onCreate
     * adds the main menu fragment as root
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The menu is built only on a first start. When savedInstanceState is present the fragment
        // manager restores its fragments itself, and neither the root fragment nor the fullscreen
        // flag is set up again here.
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The activity is passed in as context. MainMenuFragment replaces it with the
            // application context when onCreateActions runs.
            GuidedStepSupportFragment mainMenu = new MainMenuFragment(this);
            getWindow().getDecorView();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // If a fragment already sits under this tag, only a warning is logged and no second
            // copy is added.
            if (fragmentManager.findFragmentByTag("leanBackGuidedStepSupportFragment") != null) {
                Log.w("GuidedStepF",
                        "Fragment is already exists, likely calling addAsRoot() when savedInstanceState is not null in Activity.onCreate().");
            } else {
                // The transaction is built and committed directly and never has addToBackStack
                // called on it, so the root menu is not a back-stack entry, and onBackPressed
                // finishes the activity from this screen instead of popping it.
                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                mainMenu.setUiStyle(2);
                // The menu goes into android.R.id.content under the same tag the check above looks
                // for, so a later start that finds it skips the add.
                transaction.doAddOp(android.R.id.content, mainMenu, "leanBackGuidedStepSupportFragment", 2);
                transaction.commitInternal(false);
            }
            // Fullscreen is requested only inside the first-start branch, after the root fragment
            // has been committed.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * pops the fragment back stack, finishes when it is empty
     */
    @Override
    public final void onBackPressed(){
        // mBackStack is null before anything was pushed. Treating that as 0 lets the activity finish
        // through super instead of popping.
        int count = getSupportFragmentManager().mBackStack != null ? getSupportFragmentManager().mBackStack.size() : 0;
        // When no screen has been pushed, Back takes the default path, which finishes the activity
        // from the root menu.
        if (count == 0){
            super.onBackPressed();
            return;
        }
        FragmentManager f = getSupportFragmentManager();
        // Otherwise a pop of the back stack is queued instead of finishing, so a screen pushed
        // through GuidedStepSupportFragment.add returns to the screen beneath it.
        f.enqueueAction(f.new PopBackStackState(-1, 0), false);
    }

    /**
     * MainMenuFragment
     * main page with launcher options and system shortcuts.
     * Adds child fragments to handle the selected action
     */
    public static class MainMenuFragment extends GuidedStepSupportFragment implements AdbConnector.DoneListener {
        public static final int initialRow = 0;
        /**
         * The guidance pane views are captured in the stylist's onCreateView below. They stay null
         * until that view exists, and both onGuidedActionFocused and refreshLauncherIcon write
         * into them.
         */
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Holds the last row passed to onGuidedActionFocused and stays null until the first focus
         * event. refreshLauncherIcon reads it.
         */
        public GuidedAction selectedAction;
        /**
         * Set by the constructor and replaced by the application context in onCreateActions. With
         * the no-argument constructor it is null until onCreateActions runs.
         * openWithSecurePermission skips its permission check while it is null, and launchIntent
         * shows its toast through it.
         */
        public Context context;

        public static String getLauncherStatus(){
            // Reads homeHookEnabled at call time, and onGuidedActionClicked calls it again to refresh row 104.
            return "Status : " + (BaseClass.Preferences.getInstance().homeHookEnabled ? "Enabled" : "Disabled");
        }

        /**
         * A public no-argument constructor is the form the fragment framework calls when it
         * re-creates a fragment from saved state. In that case context is filled in later by
         * onCreateActions.
         */
        public MainMenuFragment() {
        }

        /**
         * Keeps the hosting activity as context until onCreateActions swaps in the application
         * context.
         */
        public MainMenuFragment(Context context){
            this.context=context;
        }

        @Override
        public final void onDestroyView() {
            // Any expanded sub-row list, such as the launcher options under row 51, is collapsed
            // before the base class releases its views.
            collapseSubActions();
            super.onDestroyView();
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // From this point the fragment uses the application context from O(). The PIN dialog
            // below is built on P() instead.
            context=O().getApplicationContext();

            // Shown every time onCreateActions runs while a PIN is set. The rows below are still built behind
            // the dialog.
            if (BaseClass.LauncherSettings.getInstance().isPinEnabled()) {
                // The prompt layout is inflated with no parent and then handed to the builder as
                // its custom view.
                View passwordView = LayoutInflater.from(P()).inflate(R.layout.prompt_password, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(P(), R.style.Theme_AppCompat_Dialog);
                // Assigning the builder's P.mView directly supplies the custom view that create()
                // puts into the dialog.
                builder.P.mView = passwordView;
                final PinView pv = passwordView.findViewById(R.id.PinViewPrompt);
                // This is set before create(), so the dialog that create() builds cannot be
                // dismissed with Back or by touching outside it.
                builder.P.mCancelable=false;
                pv.setAnimationEnable(true);
                pv.setPasswordHidden(true);
                final AlertDialog dialog = builder.create();
                // The watcher takes this fragment, the PinView and the dialog itself, which is why
                // the dialog must already exist when the watcher is attached.
                pv.addTextChangedListener(new PinTextWatcher(this,pv,dialog));

                PinPromptListener dialogClickListener=new PinPromptListener(this,pv);
                builder.P.mOnKeyListener=dialogClickListener;

                dialog.show();
            }

            // The launcher-options header is the first row, ahead of row 51.
            addHeader(list, getString(R.string.action_launcher_options));

            /* Native Launcher Settings */
            ArrayList<GuidedAction> launcherOptions = new ArrayList<>();
            // Headers are placed inside the sub-row list as well, which splits the sub-rows into
            // old-method, new-method and custom-launcher groups.
            addHeader(launcherOptions, "Old Method");

            /* Enable Custom Launcher */
            String title = getStringRes(R.string.action_enable_custom_launcher);
            // Title and description for each row come from resources through getStringRes, which
            // reads them from P().
            String desc = getStringRes(R.string.action_enable_custom_launcher_desc);
            // onSubGuidedActionClicked sends DISABLE_LAUNCHER for id 102 and ENABLE_LAUNCHER for 101. Ids 101 to 104 are
            // handled there, not in onGuidedActionClicked.
            addAction(102L, getDrawableRes(R.drawable.ic_hud_launcher_enable), title, desc, launcherOptions);

            /* Disable Custom Launcher */
            title = getStringRes(R.string.action_disable_custom_launcher);
            desc = getStringRes(R.string.action_disable_custom_launcher_desc);
            addAction(101L, getDrawableRes(R.drawable.ic_hud_launcher_disable), title, desc, launcherOptions);

            addHeader(launcherOptions, "New Method");
            /* Home Button hook status */
            desc=getLauncherStatus();
            // Icon and text reflect homeHookEnabled at build time. onGuidedActionClicked refreshes them for 103 and
            // 104 each time row 51 is clicked.
            Drawable icon = getDrawableRes(!BaseClass.Preferences.getInstance().homeHookEnabled ? R.drawable.ic_hud_launcher_disable : R.drawable.ic_hud_launcher_enable);
            // Row 104's click opens HomeHookFragment. Its icon and status text are rebuilt from
            // homeHookEnabled each time row 51 is clicked.
            addAction(104L,icon , "Home Button Hook" , desc,launcherOptions);

            addHeader(launcherOptions, "LM Custom Launcher");
            /* Custom launcher Settings*/
            title = getStringRes(R.string.action_custom_launcher_options);
            desc = getStringRes(R.string.action_custom_launcher_options_desc);
            // Row 103's click opens CustomLauncherFragment. The row-51 click branch rewrites its
            // icon and description with the chosen launcher whenever the hook or the handler
            // component is on.
            addAction(103L, getDrawableRes(R.drawable.ic_hud_launcher_custom), title, desc, launcherOptions);

            /* Launcher options row holding the sub actions above */
            title = getStringRes(R.string.action_launcher_options);
            desc = getStringRes(R.string.action_launcher_options_desc);
            // The icon is read from q() directly, which is the same call getDrawableRes makes.
            icon = q().getDrawable(R.drawable.ic_hud_launcher, null);
            // Row 51 is built field by field with the same values addAction uses, except that n
            // receives the launcherOptions list where addAction always writes null.
            GuidedAction launcherAction = new GuidedAction();
            // Id 51 is above the 50 limit in onGuidedActionFocused, so focusing this row shows the current launcher
            // instead of its own title and icon.
            launcherAction.a = 51L;
            launcherAction.c = title;
            launcherAction.f = null;
            launcherAction.d = desc;
            launcherAction.g = null;
            launcherAction.b = icon;
            launcherAction.h = 0;
            launcherAction.i = 524289;
            launcherAction.j = 524289;
            launcherAction.k = 1;
            launcherAction.l = 1;
            launcherAction.e = 112;
            launcherAction.m = 0;
            // n receives the sub-row list built above. Clicking row 51 itself then reaches
            // onGuidedActionClicked, while clicks on its sub-rows reach onSubGuidedActionClicked.
            launcherAction.n = launcherOptions;
            list.add(launcherAction);

            // The system shortcut header and rows are added only when the package manager reports
            // this hardware feature. Without it the screen has the launcher options, the developer
            // row if it resolves, and the version header.
            if (O().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                addHeader(list, getStringRes(R.string.action_system_shortcuts));

                /* Network */
                if (isActivityAvailable(networkSettingsIntent)) {
                    // Each shortcut row whose target is an external activity is added only if that
                    // activity resolves. A click therefore never reaches launchIntent for a target
                    // that was missing when the rows were built.
                    title = getStringRes(R.string.action_network);
                    desc = context.getString(R.string.action_network_desc);
                    // The network row is given id 0. Its description is read through the context
                    // field, which at this point holds the application context set at the top of
                    // this method.
                    addAction(0L,getDrawableRes(R.drawable.ic_hud_net),title,desc,list);
                }

                /* Amazon Application Store */
                if (isActivityAvailable(appStoreIntent)) {
                    title = getStringRes(R.string.action_amazon_appstore);
                    desc = getStringRes(R.string.action_amazon_appstore_desc);
                    addAction(7L,getDrawableRes(R.drawable.ic_hud_app_store),title,desc,list);
                }

                title = getStringRes(R.string.action_display_and_sounds);
                desc = getStringRes(R.string.action_display_and_sounds_desc);
                // Display and sounds is always listed because it opens DisplayAndSoundsFragment
                // inside this app. The only check it passes through is openWithSecurePermission in
                // the click handler.
                addAction(8L,getDrawableRes(R.drawable.ic_hud_display_and_sound),title,desc,list);

                /* Applications */
                if (isActivityAvailable(allAppsSettingsIntent) || isActivityAvailable(appsSettingsIntent)) {
                    // The Applications row is shown when either settings action resolves. The
                    // click chooses between the two by SDK level.
                    title = getStringRes(R.string.action_applications);
                    desc = getStringRes(R.string.action_applications_desc);
                    addAction(4L,getDrawableRes(R.drawable.ic_hud_apps),title,desc,list);
                }

                /* Mirroring */
                if (isActivityAvailable(mirroringIntent)) {
                    title = getStringRes(R.string.action_mirroring);
                    desc = getStringRes(R.string.action_mirroring_desc);
                    addAction(2L,getDrawableRes(R.drawable.ic_hud_mirror),title,desc,list);
                }

                /* Controllers and Bluetooth Devices */
                if (isActivityAvailable(controllersIntent)) {
                    title = getStringRes(R.string.action_remotes);
                    desc = getStringRes(R.string.actions_remote_desc);
                    addAction(1L,getDrawableRes(R.drawable.ic_hud_remote),title,desc,list);
                }

                /* Equipment Control */
                if (isActivityAvailable(deviceControlIntent)) {
                    title = getStringRes(R.string.action_equipment_control);
                    desc = getStringRes(R.string.action_equipment_control_desc);
                    addAction(6L,getDrawableRes(R.drawable.ic_hud_device_ctrl),title,desc,list);
                }

                /* My Fire TV */
                if (isActivityAvailable(myFireTvIntent)) {
                    title = getStringRes(R.string.action_my_firetv);
                    desc = getStringRes(R.string.action_my_firetv_desc);
                    addAction(3L,getDrawableRes(R.drawable.ic_hud_my_firetv),title,desc,list);
                }

                /* Other Settings item*/
                title = getStringRes(R.string.action_more_settings_text);
                desc = getStringRes(R.string.action_more_settings_disc);
                // More settings is always listed for the same reason: it opens
                // MoreSettingsFragment inside the app through the same permission check.
                addAction(9L,getDrawableRes(R.drawable.ic_hud_more_opt),title,desc,list);
            }

            /* Developer Options */
            if (isActivityAvailable(developerSettingsIntent)) {
                // The developer header and row are added only when the developer settings action
                // resolves.
                addHeader(list, getStringRes(R.string.action_developer_shortcuts));
                title = getStringRes(R.string.action_developer_options);
                desc = getStringRes(R.string.action_developer_options_desc);
                addAction(5L,getDrawableRes(R.drawable.ic_hud_dev_opt),title,desc,list);
            }

            /* Version */
            addHeader(list, String.format("Version : %s", "1.1.9"));
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            // The leanback background layout is inflated without attaching it, and its background
            // is replaced with the app's drawable. Every screen in this file repeats this pattern.
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(getDrawableRes(R.drawable.bg_ftv));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // The row is stored first so that refreshLauncherIcon, called just below, tests the
            // row that has focus now.
            selectedAction=action;
            // Rows at or below 50, the system shortcuts, copy their own title, description and
            // icon into the pane. For example, focusing row 7 shows the app store text and icon.
            // Any row above 50 other than 51 leaves the pane as it was.
            if (action.a<=50L) {
                titleView.setText(action.c);
                descriptionView.setText(action.d);
                iconView.setImageDrawable(action.b);
            }
            if (action.a==51L){
                refreshLauncherIcon();
            }
        }

        /**
         * onGuidedActionClicked
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            Intent intent;
            // The value in a picks the handling. Rows 8 and 9 open in-app screens and row 51 only
            // refreshes its sub-rows, and all three return before launchIntent. Every other listed
            // value picks an intent, and an unlisted value returns without doing anything.
            final long menuItem=action.a;
            if (menuItem == 0L) {
                intent = networkSettingsIntent;
            }
            else if (menuItem == 51L) {
                /* refresh the sub actions with the current launcher state */
                if (action.n != null && !action.n.isEmpty()) {
                    for (GuidedAction mainAction : action.n) {
                        if (mainAction.a == 104L){
                            // The icon and the status text follow homeHookEnabled, the same flag
                            // getLauncherStatus reads.
                            mainAction.b = getDrawableRes(BaseClass.Preferences.getInstance().homeHookEnabled ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable);
                            mainAction.d = getLauncherStatus();
                        }
                        else if (mainAction.a == 103L){
                            // Row 103 shows the chosen launcher when the home hook is on or the
                            // handler component is enabled. Example: hook off and handler on still
                            // shows the launcher's icon and name. With both off, the built-in icon
                            // and description come back.
                            boolean isDefaulLauncherSet = BaseClass.Preferences.getInstance().homeHookEnabled;
                            if (!isDefaulLauncherSet)
                                isDefaulLauncherSet = BaseClass.LauncherSettings.getInstance().isHandlerEnabled();
                            if (isDefaulLauncherSet) {
                                mainAction.b = BaseClass.LauncherSettings.getInstance().getLauncherIcon();
                                mainAction.d = BaseClass.LauncherSettings.getInstance().getLauncherName();
                            }
                            else {
                                mainAction.b = getDrawableRes(R.drawable.ic_hud_launcher_custom);
                                mainAction.d = getStringRes(R.string.action_custom_launcher_options_desc);
                            }
                        }
                    }
                }
                // Returns here, so a click on row 51 never reaches launchIntent.
                return;
            }
            else if (menuItem == 7L) {
                intent = appStoreIntent;
            }
            else if (menuItem == 2L) {
                intent = mirroringIntent;
            }
            else if (menuItem == 3L) {
                intent = myFireTvIntent;
            }
            else if (menuItem == 4L) {
                // Releases later than N_MR1 open MANAGE_APPLICATIONS_SETTINGS, and N_MR1 or
                // earlier open MANAGE_ALL_APPLICATIONS_SETTINGS.
                intent = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? appsSettingsIntent : allAppsSettingsIntent;
            }
            else if (menuItem == 5L) {
                intent = developerSettingsIntent;
            }
            else if (menuItem == 8L) {
                // Display and sounds goes through openWithSecurePermission, which may run a
                // permission command instead of opening the screen. The fragment object is created
                // either way.
                openWithSecurePermission(new DisplayAndSoundsFragment(this));
                return;
            }
            else if (menuItem == 9L) { // More fragment
                // More settings takes the same path as row 8 and returns before any intent is
                // launched.
                openWithSecurePermission(new MoreSettingsFragment(this));
                return;
            }
            else if (menuItem == 6L) { // Equipment Control
                intent = deviceControlIntent;
            }
            else if (menuItem == 1L) { // Remotes
                intent = controllersIntent;
            }
            else {
                return;
            }
            // Only the intents chosen above arrive here, and launchIntent catches any failure to
            // start them.
            launchIntent(intent);
        }

        /**
         * onSubGuidedActionClicked
         */
        @Override
        public final void onSubGuidedActionClicked(GuidedAction subAction) {
            // The sub-row value picks one action: 101 and 102 send launcher commands through
            // AdbConnector, and 104 and 103 push a screen.
            final long selectedId=subAction.a;
            if (selectedId==101L){
                openLauncherAction(AdbConnector.ShellCommand.ENABLE_LAUNCHER);
            }
            else if (selectedId==102L){
                openLauncherAction(AdbConnector.ShellCommand.DISABLE_LAUNCHER);
            }
            else if (selectedId==104L){
                /* home hook control */
                GuidedStepSupportFragment.add(getParentFragmentManager(), new HomeHookFragment(P()));
            }
            else if (selectedId==103L){
                // Both pushed screens go onto the parent fragment manager, which receives P() as
                // the constructor argument.
                GuidedStepSupportFragment.add(getParentFragmentManager(), new CustomLauncherFragment(P()));
            }
            // collapseSubActions(), the launcher icon refresh and notifyActionChanged(getSelectedActionPosition())
            // run after every sub-row click, whatever
            // the id.
            collapseSubActions();
            refreshLauncherIcon();
            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * addAction to guided step fragment view
         */
        public final void addAction(long id, Drawable drawable, String title, String description, ArrayList items) {
            // Builds an ordinary row. id goes to a, title to c, description to d and drawable to
            // b. f and g are null, and n is null so the row never has sub-rows. The remaining
            // fields get the constants that every ordinary row in this file shares.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        /**
         * addHeader - info only, not focusable row
         */
        public final void addHeader(List<GuidedAction> items, String title) {
            // The expression works out to 88 (0x58). Clearing 8 leaves 0x70, setting 8 gives 0x78,
            // clearing 0x20 gives 0x58, and OR with 0 changes nothing. HomeHookFragment writes the
            // same 88 literally, and ordinary rows use 112 (0x70) instead.
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            // Every header gets 0 in a, so code that tells rows apart by a cannot tell one header
            // from another.
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            items.add(header);
        }

        /**
         * refreshLauncherIcon
         */
        public final void refreshLauncherIcon() {
            // Acts only while row 51 is the last focused row. It is also called from onDone, onResume
            // and onSubGuidedActionClicked.
            if ((selectedAction!=null)&&(selectedAction.a==51L)) {
                // The pane shows the icon and name that LauncherSettings reports, under the fixed
                // current-launcher title.
                iconView.setImageDrawable(BaseClass.LauncherSettings.getInstance().getLauncherIcon());
                titleView.setText(R.string.lm_current_launcher);
                descriptionView.setText(BaseClass.LauncherSettings.getInstance().getLauncherName());
            }
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Destroying the root menu also finishes O(), so the activity does not remain without
            // its menu.
            O().finish();
        }

        @Override
        public final void onResume() {
            super.onResume();
            // When a pushed screen closes and row 51 still has focus, this picks up any launcher
            // change made there.
            refreshLauncherIcon();
        }

        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            // The returned stylist always ends by returning the base class's view, so the action
            // rows look as the default stylist makes them.
            return new GuidedActionsStylist() {
                @Override
                public final ViewGroup onCreateView(LayoutInflater inflater, ViewGroup container) {
                    Configuration config = MainMenuFragment.this.q().getConfiguration();
                    if ((config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ||
                            (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)){
                        Intent intent = networkSettingsIntent;
                    }
                    return super.onCreateView(inflater, container);
                }
            };
        }

        /**
         * onDone
         */
        @Override
        public final void onDone() {
            // AdbConnector.DoneListener callback. It repeats the same pane refresh that onResume
            // does.
            refreshLauncherIcon();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            // The guidance pane uses guidance_layout, and its three child views are kept in fields
            // for the focus and refresh code. Anything that touches titleView, descriptionView or
            // iconView before this runs finds them null.
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    // The view built by the base class is kept so the child lookups below search
                    // inside it.
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        /**
         * opens the fragment, asks for the secure settings permission first if missing
         */
        public final void openWithSecurePermission(GuidedStepSupportFragment fragment) {
            // The permission is checked only when context is set. If WRITE_SECURE_SETTINGS is
            // missing, GET_SECURE_PERM runs and the screen is not opened, so the row must be
            // clicked again after the grant. When context is null, the screen opens without the
            // check.
            if (context != null && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                openLauncherAction(AdbConnector.ShellCommand.GET_SECURE_PERM);
            } else {
                // The screen is pushed onto the parent fragment manager, the same stack that
                // MainActivity.onBackPressed pops.
                GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
            }
        }

        public final Drawable getDrawableRes(int resourceId) {
            // Drawables are read from q() with a null theme.
            return q().getDrawable(resourceId, null);
        }

        public final boolean isActivityAvailable(final Intent intent) {
            // resolveActivityInfo returns null when no installed activity matches, so a missing
            // package or component hides its row.
            return intent.resolveActivityInfo(O().getPackageManager(), 0) != null;
        }

        public final void launchIntent(final Intent intent) {
            try {
                // The flags are added to the intent object that was passed in, so the shared
                // static intents keep them. With NEW_TASK, CLEAR_TASK clears any existing task for
                // the target before it starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (final Exception e) {
                // Any exception, for example a target that cannot be started, is logged here
                // instead of ending the menu.
                e.printStackTrace();
                // A short toast then tells the user the activity could not be opened.
                Toast.makeText(context, q().getString(R.string.err_opening_activity), Toast.LENGTH_SHORT).show();
            }
        }

        public final void openLauncherAction(final AdbConnector.ShellCommand command) {
            // The connector is created and not kept. This fragment is passed as its DoneListener,
            // so onDone can refresh the pane.
            new AdbConnector(this, command);
        }

        public final String getStringRes(int resourceId) {
            // Strings are read from P()'s resources.
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * Retainer
     * applies a locale change or runs shell commands, then finishes
     */
    public static class Retainer extends AppCompatActivity implements Serializable{
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Exactly one branch runs, chosen by the extras: a locale, a shell script, or neither.
            // finish() follows every branch.
            if (getIntent().hasExtra("locale")) {
                // The Locale arrives as a Serializable extra, which is how LanguageFragment sends
                // it.
                final Locale locale = (Locale) getIntent().getSerializableExtra("locale");
                // A null locale skips the update and the relaunch, and the activity simply
                // finishes.
                if (locale != null) {
                    try {
                        // The manager class name comes from LauncherSettings.decodeString. Its
                        // static getDefault instance is fetched, and the current Configuration is
                        // read from that instance.
                        final Class<?> managerClass = Class.forName(BaseClass.LauncherSettings.getInstance().decodeString("YW5kcm9pZC5hcHAuQWN0aXZpdHlNYW5hZ2VyTmF0aXZl"));
                        // getDefault is static, so the receiver passed to invoke is ignored.
                        final Object defaultInstance = managerClass.getMethod("getDefault").invoke(managerClass);
                        final Configuration config = (Configuration) defaultInstance.getClass().getMethod("getConfiguration").invoke(defaultInstance);
                        // If the configuration is null nothing is updated, but the language tag is
                        // still saved below.
                        if (config != null) {
                            // The new locale goes into the configuration that was read back.
                            config.setLocale(locale);
                            // The loop searches the declared fields for one named userSetLocale
                            // and sets it to true. If no such field exists, nothing else happens.
                            for (Field field : config.getClass().getDeclaredFields())
                                if (field.getName().equals("userSetLocale"))
                                    field.setBoolean(config, true);
                            // The edited configuration goes back through updateConfiguration on
                            // the same instance it was read from.
                            defaultInstance.getClass().getMethod("updateConfiguration", Configuration.class).invoke(defaultInstance, config);
                        }
                        // The language tag is saved only when every reflective step above
                        // succeeded. Any exception skips this line and lands in the catch.
                        BaseClass.Preferences.getInstance().putString("language", locale.toLanguageTag());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        // MainActivity starts again in a new task whether or not the update
                        // succeeded, because this runs in finally, so its menu is created afresh.
                        final Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                    }
                }
            } else if (getIntent().hasExtra("exec_shell")) {
                // The script text runs only if isStoredScript finds it in the database. Any other
                // string is dropped without running.
                final String script = getIntent().getStringExtra("exec_shell");
                if (isStoredScript(script))
                    new AdbConnector(this, script);
            }
            else{
                // With neither extra, the scripts list opens. The legacy shortcut built in
                // AdbShellScriptsFragment targets this activity with ACTION_MAIN and no extras, so
                // it lands here.
                Intent i = new Intent(this, MainActivity.AdbShellScriptsFragment.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            // finish() runs on every path, right after the work has been started.
            finish();
        }

        /**
         * checks that the script is a stored command or the stored boot script
         */
        private boolean isStoredScript(String script) {
            // A missing extra value is refused.
            if (script == null)
                return false;
            // The database is closed when the block ends, including after the early return inside
            // the loop.
            try (ShellScriptDatabase db = new ShellScriptDatabase(this)) {
                StringBuilder bootScript = new StringBuilder();
                for (ShellScript item : db.getScripts()) {
                    // One stored command matches with or without a single trailing newline. For
                    // example, a stored reboot accepts reboot on its own and reboot followed by a
                    // newline.
                    if (script.equals(item.command) || script.equals(item.command + "\n"))
                        return true;
                    // Run-on-boot commands are joined in getScripts order, each followed by a
                    // newline, the same way Observer builds its boot script.
                    if (item.runOnBoot)
                        bootScript.append(item.command).append("\n");
                }
                // The whole boot script is accepted only when it is non-empty and equal character
                // for character. With commands a and b marked run-on-boot, only a, newline, b,
                // newline passes. If the order or the flags changed after Observer built its
                // string, the comparison fails and nothing runs.
                return bootScript.length() != 0 && script.equals(bootScript.toString());
            }
        }
    }

    /**
     * Broadcast Listeners
     * - run the autorun shell commands on boot completed
     * - show a toast when a package change makes the system the home handler
     */
    public static class Observer extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // This block runs once for each of the two boot actions that arrives.
            if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
                // LauncherSettings is initialized here if nothing in this process has done it yet.
                if (!BaseClass.LauncherSettings.getInstance().initialized)
                    BaseClass.LauncherSettings.getInstance().init();
                // The home hook is started on boot only when the saved preference has it on.
                if (BaseClass.Preferences.getInstance().homeHookEnabled)
                    BaseClass.LauncherSettings.getInstance().startHomeHook(null);
                Intent unusedIntent = MainActivity.networkSettingsIntent;

                // The database is closed when the block ends.
                try (ShellScriptDatabase db = new ShellScriptDatabase(context)) {
                    ArrayList<ShellScript> autoRunCommands = db.getScripts();
                    // An empty table skips the script building.
                    if (autoRunCommands.size()!=0) {
                        StringBuilder adbScript = new StringBuilder();
                        for (ShellScript item : autoRunCommands) {
                            // Only scripts marked run-on-boot go into the boot script, each
                            // followed by a newline, in getScripts order.
                            if (item.runOnBoot) {
                                adbScript.append(item.command).append("\n");
                            }
                        }
                        // When no script is marked, no activity is started.
                        if (!TextUtils.isEmpty(adbScript.toString())){
                            // NEW_TASK is required to start an activity from a receiver's context.
                            // Retainer checks the string against the database again before it runs
                            // anything.
                            context.startActivity(new Intent(context,Retainer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("exec_shell", adbScript.toString()));
                        }
                    }
                }
            }
            // This is a separate if rather than an else, so every intent reaches the check. equals
            // is called on getAction(), so the action must be non-null here.
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                // The default home activity's package is looked up after every package add or
                // removal.
                String chosenPackage = BaseClass.PackageHelper.getInstance().getDefaultHome().getPackageName();
                // Only a default home whose package is android, compared ignoring case, leads to a
                // toast. Any other home shows nothing.
                if (chosenPackage.equalsIgnoreCase("android")) {
                    PackageManager pm = BaseClass.PackageHelper.getInstance().getPackageManager();
                    // The enabled state of the LMUHandler component decides which message is
                    // shown.
                    int enabledState = pm.getComponentEnabledSetting(new ComponentName(BaseClass.appContext.getApplicationContext(), LMUHandler.class));
                    int resId;
                    // the toast message depends on whether the handler is enabled
                    if (enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                        resId=R.string.toast_lm_handler_cleared;
                    }
                    else {
                        resId=R.string.toast_custom_launcher_cleared;
                    }
                    // The message text is read through BaseClass.PackageHelper.
                    String message = BaseClass.PackageHelper.getInstance().getString(resId);
                    try {
                        // Objects.toString turns a null message into the text null.
                        Toast.makeText(BaseClass.appContext.getApplicationContext(), Objects.toString(message),Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // A failure while showing the toast is logged with its message instead of
                        // being thrown.
                        Log.w("LM_WOLF",e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * SystemUpdateFragment
     * enable or block Amazon OS updates
     */
    public static final class SystemUpdateFragment extends GuidedStepSupportFragment implements AdbConnector.DoneListener {
        /**
         * Pane views assigned in the guidance stylist, null until then. refreshUpdateStatus writes
         * into them.
         */
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        /**
         * Set by the constructor, then replaced by k() each time the guidance view is built.
         * refreshUpdateStatus reads its colors through it.
         */
        public Context context;

        /**
         * addAction to guided step fragment view
         *
         * @param id          action id
         * @param drawable    drawable
         * @param description description
         */
        public static void addAction(long id, Drawable drawable, String title, String description, ArrayList items) {
            // Builds the same ordinary row shape as MainMenuFragment.addAction.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // Unlike MainMenuFragment's headers, this header carries the update icon. Its flags
            // are the same 88.
            Drawable icon = getDrawableRes(R.drawable.ic_hud_system_update);
            String title = getStringRes(R.string.system_update_options);
            /* info only, not focusable header */
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = icon;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            list.add(header);
            title = getStringRes(R.string.enable_system_update_text);
            String description = getStringRes(R.string.enable_system_update_desc);
            // Row 101 enables updates and uses the enable icon.
            addAction(101L,q().getDrawable(R.drawable.ic_hud_enable, null),title,description,list);
            title = getStringRes(R.string.disable_system_update_text);
            description = getStringRes(R.string.disable_system_update_desc);
            // Row 102 disables updates.
            addAction(102L,q().getDrawable(R.drawable.ic_hud_disable, null),title,description,list);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionClicked
         * enable / disable Amazon OS updates via adb
         *
         * @param action clicked action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // Any value other than 101 picks the disable command.
            boolean isDisable = action.a != 101L;
            // The connector receives this fragment as its DoneListener, so onDone can refresh once
            // it reports back.
            new AdbConnector(this, isDisable ? AdbConnector.ShellCommand.DISABLE_OS_UPDATES : AdbConnector.ShellCommand.ENABLE_OS_UPDATES);
            // The pane is refreshed right away, and onDone repeats the same refresh when the
            // connector calls it.
            refreshUpdateStatus();
        }

        /**
         * refreshUpdateStatus
         */
        public final void refreshUpdateStatus(){
            // isOsUpdateBlocked runs separately on each of these lines, doing three package
            // lookups every time. Blocked shows the disable icon.
            iconView.setImageDrawable(getDrawableRes(isOsUpdateBlocked() ? R.drawable.ic_hud_disable : R.drawable.ic_hud_enable));
            // The icon is tinted red with MULTIPLY when blocked and green when not.
            iconView.setColorFilter(context.getColor(isOsUpdateBlocked() ? R.color.red : R.color.green), PorterDuff.Mode.MULTIPLY) ;
            titleView.setText(getStringRes(R.string.amazon_os_updates));
            // The description is the status label and the blocked or unblocked word, joined by a
            // space.
            descriptionView.setText(String.format("%s %s", getStringRes(R.string.system_update_status),getStringRes((isOsUpdateBlocked()?R.string.blocked:R.string.unblocked))));
        }

        public SystemUpdateFragment(Context context){
            this.context=context;
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Refreshes on every resume so a state changed elsewhere shows up.
            refreshUpdateStatus();
        }

        @Override
        public final void onDone() {
            refreshUpdateStatus();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    // The context field is overwritten with k() each time the guidance view is
                    // built.
                    context=SystemUpdateFragment.this.k();
                    View guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        /**
         * isOsUpdateBlocked
         *
         * @return true if all OTA packages are disabled
         */
        public final boolean isOsUpdateBlocked() {
            // Updates count as blocked only when all three packages are installed and all three
            // are disabled.
            PackageManager pm = O().getPackageManager();
            boolean isblocked = false;
            try {
                final ApplicationInfo appInfo = pm.getApplicationInfo("com.amazon.tv.forcedotaupdater.v2", 0);
                final ApplicationInfo appInfo1 = pm.getApplicationInfo("com.amazon.device.software.ota", 0);
                final ApplicationInfo appInfo2 = pm.getApplicationInfo("com.amazon.device.software.ota.override", 0);
                // If any package is missing, getApplicationInfo throws NameNotFoundException and
                // the result stays false. Example: two disabled and one absent counts as
                // unblocked.
                if ((!appInfo.enabled) && (!appInfo1.enabled) && (!appInfo2.enabled))
                    isblocked = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return isblocked;
        }

        public final Drawable getDrawableRes(int resourceId) {
            return q().getDrawable(resourceId, null);
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * PinLockFragment
     * set, change or remove the PIN lock of the app
     */
    public static final class PinLockFragment extends GuidedStepSupportFragment  {
        public static final int unusedId = 0;
        /**
         * Pane views from the guidance stylist. refreshPinStatus writes into them.
         */
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        /**
         * Constructor context, overwritten with k() when the guidance view is built.
         * refreshPinStatus reads its colors through it.
         */
        public Context context;

        /**
         * Builds a row without a description. Otherwise it has the ordinary row shape used
         * elsewhere in this file.
         */
        public static void addAction(ArrayList items, long id, String title, Drawable drawable) {
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = null;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionClicked
         * Handle click event on selected action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // Row 105 removes the PIN. It reuses the editor layout, leaving only the current-PIN
            // field visible.
            if (action.a == 105L) {
                View view = LayoutInflater.from(P()).inflate(R.layout.prompt_password_editor, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(P(),R.style.Theme_AppCompat_Dialog);
                builder.P.mView = view;
                final AlertDialog dialog = builder.create();
                final PinView PV1 = view.findViewById(R.id.PinViewPrompt);
                final View PV2 = view.findViewById(R.id.PinViewPrompt_new);
                final View PV3 = view.findViewById(R.id.PinViewPrompt_verify);
                final View tv2 = view.findViewById(R.id.prompt_pin_new);
                final View tv3 = view.findViewById(R.id.prompt_pin_verify);
                // The new and verify fields are hidden together with their labels, so the dialog
                // asks for the current PIN only.
                PV2.setVisibility(View.GONE);
                PV3.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
                // The save button is relabelled as remove just below.
                Button okButton = view.findViewById(R.id.pw_save);
                okButton.setText(R.string.str_remove);
                // PinActionListener receives this fragment, the current-PIN field, the dialog and
                // the value 3.
                okButton.setOnClickListener(new PinActionListener(this, PV1, dialog, 3));
                dialog.show();
            }
            else if (action.a == 106L) {
                // Row 106 changes the PIN and asks for the current one first.
                showPinDialog(true);
            }
            else if (action.a == 107L) {
                // Row 107 sets a first PIN, so no current PIN is asked for.
                showPinDialog(false);
            }
            // Runs on every click right after dialog.show(), whatever the row. onResume refreshes again
            // later.
            refreshPinStatus();
        }

        /**
         * showPinDialog
         * @param changeNew true when the current PIN has to be entered first
         */
        public final void showPinDialog(boolean changeNew){
            // Both modes share the editor layout, and changeNew decides whether the current-PIN
            // field stays visible and is checked.
            View view = LayoutInflater.from(P()).inflate(R.layout.prompt_password_editor, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(P(),R.style.Theme_AppCompat_Dialog);
            builder.P.mView = view;
            final AlertDialog dialog = builder.create();
            final PinView PV1 = view.findViewById(R.id.PinViewPrompt);
            final PinView PV2 = view.findViewById(R.id.PinViewPrompt_new);
            final PinView PV3 = view.findViewById(R.id.PinViewPrompt_verify);
            Button okButton = view.findViewById(R.id.pw_save);
            TextView pinTxt = view.findViewById(R.id.prompt_pin);

            // In change mode the current-PIN field is set up and watched. Otherwise it is hidden.
            if (changeNew){
                builder.P.mCancelable=false;
                // The current PIN is masked and animated while it is typed.
                PV1.setAnimationEnable(true);
                PV1.setPasswordHidden(true);
                PV1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The check runs only once four or more characters are in. With 123
                        // nothing happens, with a wrong 1234 a toast appears, and each further
                        // change checks again.
                        if ((s.length() > 3) && !BaseClass.LauncherSettings.getInstance().checkPin(Objects.requireNonNull(PV1.getText()).toString()))
                            Toast.makeText(PinLockFragment.this.P(),PinLockFragment.this.getString(R.string.str_incorrect_pin),Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                // For a first PIN, the current-PIN field and its label are hidden, leaving only
                // the new and verify fields.
                PV1.setVisibility(View.GONE);
                pinTxt.setVisibility(View.GONE);
            }

            // The save listener receives the new and verify fields, the mode flag, the current-PIN
            // field and the dialog.
            okButton.setOnClickListener(new PinSaveListener(this,PV2,PV3,changeNew,PV1,dialog));

            PinEditorListener dialogClickListener = new PinEditorListener(this,PV1,PV2,PV3);
            builder.P.mOnKeyListener = dialogClickListener;
            dialog.show();
        }

        public final void buildPinItems(){
            // The row list is rebuilt from scratch on every call and installed with setActions, so
            // the rows match isPinEnabled at that moment.
            ArrayList<GuidedAction> items=new ArrayList<>();
            /* Password Protect Launcher Manager header, info only and not focusable */
            Drawable icon = getDrawableRes(R.drawable.ic_baseline_lock_24);
            String title = getString(R.string.password_protect_lm);
            // The header flags are the same 88 as every other header in this file.
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = icon;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            items.add(header);

            // With a PIN set, the screen offers remove (105) and change (106). Without one it
            // offers only enable (107). Example: no PIN gives the header plus row 107.
            if (BaseClass.LauncherSettings.getInstance().isPinEnabled()) {
                addAction(items,105L,getString(R.string.str_remove_pin_lock),q().getDrawable(R.drawable.ic_hud_disable, null));
                addAction(items,106L,getString(R.string.str_change_pin),q().getDrawable(R.drawable.ic_hud_launcher_custom, null));
            }
            else {
                addAction(items,107L,getString(R.string.str_enable_pin_lock),q().getDrawable(R.drawable.ic_hud_enable, null));
            }
            // setActions replaces whatever rows were shown before.
            setActions(items);
        }

        /**
         * refreshPinStatus
         */
        public final void refreshPinStatus(){
            // Locked shows the closed lock and unlocked shows the open lock.
            iconView.setImageDrawable(getDrawableRes(BaseClass.LauncherSettings.getInstance().isPinEnabled() ? R.drawable.ic_baseline_lock_24 : R.drawable.ic_baseline_lock_open_24));
            // Locked is tinted green with MULTIPLY and unlocked red, the reverse colors of the
            // update screen's blocked state.
            iconView.setColorFilter(context.getColor(BaseClass.LauncherSettings.getInstance().isPinEnabled() ? R.color.green : R.color.red), PorterDuff.Mode.MULTIPLY) ;
            titleView.setText(R.string.password_protect_lm);
            // The description reuses the system-update status label, followed by the locked or
            // unlocked word.
            descriptionView.setText(String.format("%s %s", getStringRes(R.string.system_update_status),getStringRes(BaseClass.LauncherSettings.getInstance().isPinEnabled() ? R.string.locked : R.string.unlocked)));
            // The rows are rebuilt last, after the pane text, so the row set changes together with
            // the status.
            buildPinItems();
        }

        public PinLockFragment(Context context){
            this.context=context;
        }

        @Override
        public final void onResume() {
            super.onResume();
            // Refreshes on resume so the rows and the pane follow whatever the dialogs changed.
            refreshPinStatus();
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // The framework's list is left empty, and the rows are installed through setActions in
            // buildPinItems instead.
            buildPinItems();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    // The context field is replaced with k() each time the guidance view is built.
                    context=PinLockFragment.this.k();
                    View guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final Drawable getDrawableRes(int resourceId) {
            return q().getDrawable(resourceId, null);
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * AdbShellScriptsFragment
     * lists the stored shell commands, supports adding, clearing the list
     * and creating a launcher shortcut
     */
    public static class AdbShellScriptsFragment extends AppCompatActivity {
        public static final int unusedId = 0;
        /**
         * Opened in onCreate with the application context and used for as long as the activity
         * lives. The clear item writes through it.
         */
        public ShellScriptDatabase shellDatabase;
        /**
         * Adapter over the scripts read once in onCreate. Clearing the list empties it in memory
         * to match the table.
         */
        public ShellScriptAdapter adapter;

        @Override
        public final boolean onOptionsItemSelected(MenuItem item) {
            // menu_add opens the editor with null, which is its add mode.
            if (item.getItemId() == R.id.menu_add)
                showEditDialog(null);
            else if (item.getItemId() == R.id.menu_remove) {
                // A writable handle is opened for the clear.
                SQLiteDatabase db = shellDatabase.getWritableDatabase();
                // Deletes every row of shell_data.
                db.delete("shell_data", null, null);
                // If shell_data uses AUTOINCREMENT, its counter in SQLITE_SEQUENCE is reset, so
                // the first row inserted after a clear gets id 1 again.
                db.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='shell_data'");
                // The writable handle is closed before the adapter is cleared.
                db.close();
                // The on-screen list is cleared to match the empty table.
                adapter.clear();
            }
            else if (item.getItemId() == R.id.menu_shortcut) {
                // The toast appears before the shortcut request on either path.
                Toast.makeText(getApplicationContext(), getString(R.string.creating_shortcut), Toast.LENGTH_SHORT).show();
                // From Android O on, a pinned shortcut is requested through ShortcutManager with
                // the fixed id LM_WOLF_ADB_LIST, and the system asks the user to confirm it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // getIntent().setAction rewrites this activity's own intent to
                    // ACTION_CREATE_SHORTCUT, and that same intent object becomes the shortcut's
                    // target.
                    getApplicationContext().getSystemService(ShortcutManager.class).requestPinShortcut(
                            new ShortcutInfo.Builder(getApplicationContext(), "LM_WOLF_ADB_LIST")
                            .setShortLabel(getString(R.string.str_launcher_shortcut_label))
                            .setLongLabel(getString(R.string.str_launcher_shortcut_label))
                            .setIcon(Icon.createWithBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher)))
                            .setIntent(getIntent().setAction(Intent.ACTION_CREATE_SHORTCUT))
                            .build(), null);
                } else {
                    // Before O, the legacy INSTALL_SHORTCUT extras are used. The target is
                    // Retainer with ACTION_MAIN and no extras, which Retainer sends back to this
                    // activity, and duplicate set to false asks the launcher not to add it twice.
                    final Intent addIntent = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), Retainer.class).setAction(Intent.ACTION_MAIN)).putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.str_launcher_shortcut_label)).putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher)).setAction("com.android.launcher.action.INSTALL_SHORTCUT").putExtra("duplicate", false);
                    // The request goes out as a broadcast from the application context.
                    getApplicationContext().sendBroadcast(addIntent);
                }
            }
            // Every path falls through to the base class's result.
            return super.onOptionsItemSelected(item);
        }

        /**
         * showEditDialog
         * used same dialog to either add new or edit
         * if item is null ( which means this is add item)
         */
        public final void showEditDialog(ShellScript item) {
            // Add and edit share one dialog. item is null for add.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Dialog);
            final View view = getLayoutInflater().inflate(R.layout.list_item_edit,null);
            final EditText lv_item_name = view.findViewById(R.id.lv_item_name);
            final EditText lv_item_command = view.findViewById(R.id.lv_item_command);
            final CheckBox lv_checkBox = view.findViewById(R.id.lv_item_exec_cb);
            final Button editSaveButton = view.findViewById(R.id.lv_edit_save);
            final Button editCancelButton = view.findViewById(R.id.lv_edit_cancel);
            // In edit mode the fields are filled from item, and the checkbox mirrors runOnBoot.
            if (item != null) {
                lv_item_name.setText(item.name);
                // The cursor is placed at the end of each prefilled text.
                lv_item_name.setSelection(lv_item_name.getText().length());
                lv_item_command.setText(item.command);
                lv_item_command.setSelection(lv_item_command.getText().length());
                lv_checkBox.setChecked(item.runOnBoot);
            }
            // The layout becomes the dialog's custom view through the builder's P.mView, which
            // create() applies.
            builder.P.mView = view;

            final AlertDialog dialog = builder.create();
            // The save listener gets the same item, null in add mode, together with the three
            // inputs and the dialog.
            editSaveButton.setOnClickListener(new ScriptSaveListener(this,item,lv_item_name,lv_item_command,lv_checkBox,dialog));

            // The cancel button gets a DialogCancelListener bound to this dialog.
            editCancelButton.setOnClickListener(new DialogCancelListener(dialog));

            dialog.show();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme is set after super.onCreate but before setContentView, so the layout
            // inflated next uses it.
            this.setTheme(R.style.ThemeOverlay_AppCompat_Dark);
            setContentView(R.layout.activity_adb_script);
            // The action bar title becomes the activity title followed by the list label in
            // parentheses.
            ActionBar actionBar = this.getSupportActionBar();
            // requireNonNull throws at once if getSupportActionBar() returns null.
            Objects.requireNonNull(actionBar).setTitle(String.format("%s (%s)", this.getTitle().toString(),
                    this.getString(R.string.str_adb_commands_list)));
            // The database helper is built on the application context.
            shellDatabase = new ShellScriptDatabase(this.getApplicationContext());
            ListView list = findViewById(R.id.adb_listView);
            // The adapter starts from a single read of getScripts.
            adapter = new ShellScriptAdapter(this, shellDatabase.getScripts());
            list.setOnItemClickListener(new ScriptClickListener(this));
            list.setOnItemLongClickListener(new ScriptLongClickListener(this));
            // The adapter is attached after both listeners are set.
            list.setAdapter(adapter);
        }

        @Override
        public final boolean onCreateOptionsMenu(Menu menu) {
            // The options menu supplies the add, remove and shortcut items handled in
            // onOptionsItemSelected.
            getMenuInflater().inflate(R.menu.adb_script_options, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public final void onPause() {
            super.onPause();
            // Whenever this activity pauses, finishAffinity closes it together with the activities
            // immediately below it in the current task that share its affinity, for example when
            // another activity comes to the front.
            finishAffinity();
        }
    }

    /**
     * CustomLauncherFragment - Fragment to enable custom launcher Handler
     * and provide a list of launcher on the device and provide enable / set
     * custom launcher option
     */
    public static final class CustomLauncherFragment extends GuidedStepSupportFragment  {
        /**
         * Pane views set in the guidance stylist. Focus and the handler toggle write into them.
         */
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        /**
         * Launchers captured in onCreateActions. Sub-row ids are positions in this exact list plus
         * 100.
         */
        public ArrayList launcherList;

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // The header text is read through O()'s application context.
            String title = O().getApplicationContext().getString(R.string.lm_custom_launcher_handler);
            /* header, info only and not focusable */
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            // A header with the 88 flags used by every header here, and no icon.
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            list.add(header);

            /* Launcher Handler Status */
            title=getHandlerStatusText(BaseClass.LauncherSettings.getInstance().isHandlerEnabled());
            // The handler row's title carries the status and is rebuilt by getHandlerStatusText on
            // each toggle.
            String desc = getString(R.string.enable_disable_custom_launcher_handler);
            GuidedAction handlerAction = new GuidedAction();
            // The handler row shares id 0 with the header above it. onGuidedActionClicked toggles on id 0.
            handlerAction.a = 0L;
            handlerAction.c = title;
            handlerAction.f = null;
            handlerAction.d = desc;
            handlerAction.g = null;
            handlerAction.b = null;
            handlerAction.h = 0;
            handlerAction.i = 524289;
            handlerAction.j = 524289;
            handlerAction.k = 1;
            handlerAction.l = 1;
            handlerAction.e = 112;
            handlerAction.m = 0;
            handlerAction.n = null;
            list.add(handlerAction);

            /* Populate all the launchers to display via Option selection  */
            ArrayList<GuidedAction> subActions=new ArrayList<>();
            launcherList=BaseClass.LauncherSettings.getInstance().getLaunchers();
            // Sub-row ids start at 100, and onSubGuidedActionClicked subtracts 100 to index launcherList. The list must
            // not change between onCreateActions and the click. Example: the third launcher gets id 102, index
            // 2.
            int subPosition=100;
            for (LauncherEntry entry :(ArrayList<LauncherEntry>) launcherList) {
                String appLabel = entry.getLabel();
                Drawable appIcon = entry.getIcon();
                ComponentName component = entry.getComponent();
                // A launcher starts checked when its component equals the active launcher's.
                // getActiveLauncher is called again for every entry.
                boolean isSelected=component.equals(BaseClass.PackageHelper.getInstance().getActiveLauncher().getComponent());
                GuidedAction option = new GuidedAction();
                option.a = subPosition;
                option.c = appLabel;
                option.f = null;
                option.d = null;
                option.g = null;
                option.b = appIcon;
                option.h = 0;
                option.i = 524289;
                option.j = 524289;
                option.k = 1;
                option.l = 1;
                option.e = 112;
                // m is 1001, the value that every list here whose rows call setChecked uses,
                // except HomeHookFragment's toggles.
                option.m = 1001;
                option.n = null;
                // Marks the active launcher's sub-row.
                option.setChecked(isSelected);
                subActions.add(option);
                // Ids run 100, 101, 102 and so on, in launcherList order.
                subPosition++;
            }
            /* Active launcher name / icon / component*/
            Drawable appIcon=BaseClass.PackageHelper.getInstance().getActiveLauncher().getIcon();
            // Row 1 shows the active launcher's label and icon and holds the launcher sub-rows.
            String appLabel=BaseClass.PackageHelper.getInstance().getActiveLauncher().getLabel();
            title=String.format("%s : ",getString(R.string.active_launcher));
            GuidedAction activeAction = new GuidedAction();
            // Row order header, handler, active launcher puts this row at index 2, which onSubGuidedActionClicked reads
            // back as getActions().get(2).
            activeAction.a = 1L;
            activeAction.c = title;
            activeAction.f = null;
            activeAction.d = appLabel;
            activeAction.g = null;
            activeAction.b = appIcon;
            activeAction.h = 0;
            activeAction.i = 524289;
            activeAction.j = 524289;
            activeAction.k = 1;
            activeAction.l = 1;
            activeAction.e = 112;
            activeAction.m = 0;
            // n receives the launcher sub-rows, so choosing one of them arrives in
            // onSubGuidedActionClicked.
            activeAction.n = subActions;
            list.add(activeAction);

            // The framework's list is also passed to setActions, which installs these three rows.
            setActions(list);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionClicked
         * toggles the launcher handler component
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            if (action.a==0){
                // The new state is the opposite of what isHandlerEnabled reports now.
                boolean enableHandler = !BaseClass.LauncherSettings.getInstance().isHandlerEnabled();
                // DONT_KILL_APP keeps this app's process running while the state of its own
                // component changes.
                O().getPackageManager().setComponentEnabledSetting(new ComponentName(O(),LMUHandler.class),
                        enableHandler ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                // The label comes from isHandlerEnabled read again after the write, not from
                // enableHandler.
                action.c=getHandlerStatusText(BaseClass.LauncherSettings.getInstance().isHandlerEnabled());
                titleView.setText(getHandlerStatusText(BaseClass.LauncherSettings.getInstance().isHandlerEnabled()));
                notifyActionChanged(getSelectedActionPosition());
            }
        }

        /**
         * onSubGuidedActionClicked
         * stores the selected launcher as the custom launcher
         *
         * @param action clicked sub action row
         */
        @Override
        public final void onSubGuidedActionClicked(GuidedAction action) {
            // The index is the id minus 100. Example: sub-row 102 picks launcherList index 2.
            int selectedPackage= (int) (action.a-100L);
            LauncherEntry selectedLauncher = ((LauncherEntry) launcherList.get(selectedPackage));

            BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
            // The chosen component is kept in memory, and the next line saves it.
            preferences.chosenLauncher = selectedLauncher.getComponent();
            // It is stored under LM_CHOSEN_LAUNCHER as a flattened component string.
            preferences.putString("LM_CHOSEN_LAUNCHER", preferences.chosenLauncher.flattenToString());

            // A toast names the launcher that was chosen.
            BaseClass.PackageHelper.getInstance().showToast(selectedLauncher.getLabel() + " is now the Custom launcher");

            // Index 2 must stay the active launcher row. Adding a row above it in onCreateActions moves the row
            // these lines update.
            GuidedAction newAction=getActions().get(2);
            newAction.b=((LauncherEntry)launcherList.get(selectedPackage)).getIcon();
            newAction.d=((LauncherEntry)launcherList.get(selectedPackage)).getLabel();
            notifyActionChanged(2);
        }

        public final String getHandlerStatusText(boolean isEnabled) {
            // Joins the handler status label and the active or inactive word with a colon.
            return getStringRes(R.string.lm_handler_status) + " : " + getStringRes((isEnabled ? R.string.active : R.string.inactive));
        }

        public CustomLauncherFragment(Context context){
        }

        /**
         * onGuidedActionFocused
         *
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            BaseClass.PackageHelper.getInstance().getActiveLauncher().getIcon();
            // Whichever row gains focus, the pane shows the launcher icon, the handler status and
            // the launcher name from LauncherSettings.
            iconView.setImageDrawable(BaseClass.LauncherSettings.getInstance().getLauncherIcon());
            titleView.setText(getHandlerStatusText(BaseClass.LauncherSettings.getInstance().isHandlerEnabled()));
            descriptionView.setText(BaseClass.LauncherSettings.getInstance().getLauncherName());
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    CustomLauncherFragment.this.k();
                    View guidanceView = super.onCreateView(inflater, container, guidance);
                    // The pane views are captured again each time the guidance view is built.
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * ScreenTimeoutFragment
     * action rows to manage screen saver and timeout related settings
     */
    public static final class ScreenTimeoutFragment extends GuidedStepSupportFragment {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Last focused row. The row-1 click rewrites the pane only when this is row 1 as well.
         */
        public GuidedAction selectedAction;
        /**
         * Constructor context, then the application context from onCreateActions, then k() once
         * the guidance view is built. Every settings read and write in this screen goes through
         * it.
         */
        public Context context;

        /**
         * addAction to guided step fragment view
         *
         * @param id          action id
         * @param title       tile
         * @param description description
         */
        public static void addAction(ArrayList items, long id, String title, String description) {
            // A row with no icon, otherwise the ordinary shape.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = null;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        /**
         * addOptionAction - row with an editable description
         *
         * @param id          action id
         * @param title       tile
         * @param description description
         */
        public static void addOptionAction(ArrayList items, long id, String title, String description) {
            // Same as addAction except h, j and l, which are each 2 instead of the ordinary
            // values. These are the rows whose edited description onGuidedActionEdited reads back
            // from d.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = null;
            action.h = 2;
            action.i = 524289;
            action.j = 2;
            action.k = 1;
            action.l = 2;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            selectedAction = action;
            // Every focus shows the screensaver icon with the row's own title and description.
            iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_scr_saver, null));
            titleView.setText(action.c);
            descriptionView.setText(action.d);

            // Row 4 replaces its description with a fresh read of the active screensaver's name.
            if (action.a == 4L)
                descriptionView.setText(getScreensaverName());
        }

        /**
         * onGuidedActionClicked
         * @param action clicked action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            long selectedRow=action.a;
            /* Action row 1 - on / off - screen saver */
            if (selectedRow==1L) {
                // Writes 1 when the screensaver is currently off and 0 when it is on.
                int value=!isScreensaverEnabled()?1:0;
                Settings.Secure.putInt(context.getContentResolver(), "screensaver_enabled", value);
                // The pane changes only when the focused row is also row 1.
                if (selectedAction.a==1L)
                    descriptionView.setText(getScreensaverStatusText(isScreensaverEnabled()));
            }
            /* Action row 4 - Screen saver picker */
            else if (selectedRow==4L){
                // Row 4 opens the picker and passes it this fragment, from whose m() the picker
                // takes its context.
                GuidedStepSupportFragment.add(getParentFragmentManager(), new ScreensaverPickerFragment(this));
            }
            // Every click rebuilds all four rows so their text matches the settings.
            refreshTimeoutItems();
        }

        /**
         * stores edited timeout values, entered in minutes
         * @param action edited row
         */
        @Override
        public final void onGuidedActionEdited(GuidedAction action) {
            // The edited text is in minutes and is stored in milliseconds.
            String sleepTimeout="null";
            if (action.a == 2L) {
                CharSequence entered = action.d;
                String screenOffTimeout;
                // Blank input restores 300000 ms, which is 5 minutes.
                if (entered.toString().trim().isEmpty())
                    screenOffTimeout="300000";
                else {
                    String value = entered.toString();
                    screenOffTimeout="null";
                    try {
                        // Example: 10 becomes 600000. The product is int arithmetic, so entries
                        // above 35791 minutes wrap around.
                        screenOffTimeout=String.valueOf(Integer.parseInt(value) * 60000);
                    }
                    catch (Exception ignored){}
                }
                // The screen-off timeout lives in Settings.System.
                Settings.System.putString(context.getContentResolver(), "screen_off_timeout", screenOffTimeout);
            }

            if (action.a == 3L) {
                CharSequence entered = action.d;
                // Blank input restores 1800000 ms, which is 30 minutes.
                if (entered.toString().trim().isEmpty())
                    sleepTimeout="1800000";
                else {
                    String value = entered.toString();
                    try {
                        // The same minute-to-millisecond conversion as row 2. Example: 30 becomes
                        // 1800000.
                        sleepTimeout=String.valueOf(Integer.parseInt(value) * 60000);
                    }
                    catch (Exception ignored){}
                }
                // The sleep timeout lives in Settings.Secure, unlike the screen-off value.
                Settings.Secure.putString(context.getContentResolver(), "sleep_timeout", sleepTimeout);
            }

            // The rows are rebuilt so the edited field shows the stored value converted back to
            // minutes.
            refreshTimeoutItems();
        }

        public final String getScreensaverStatusText(boolean isEnabled) {
            // Joins the screensaver status label and the on or off word with a colon.
            return getStringRes(R.string.screensaver_status) + " : " + getStringRes(isEnabled ? R.string.on : R.string.off);
        }

        public final void refreshTimeoutItems(){
            String sleepValue = "null";
            // Rows are added in the order 1, 4, 2, 3. The click and edit handlers go by id, not by
            // position.
            ArrayList<GuidedAction> items=new ArrayList<>();

            //Screensaver Component data
            addAction(items, 1L, getStringRes(R.string.desc_screensaver), getScreensaverStatusText(isScreensaverEnabled()));
            addAction(items, 4L, getStringRes(R.string.desc_active_service), getScreensaverName());

            //Screen timeout data, shown in minutes
            String title = getStringRes(R.string.desc_daydream_timeout);
            // Stored milliseconds become whole minutes through integer division. Example: 90000
            // shows as 1.
            String raw = Settings.System.getString(context.getContentResolver(), "screen_off_timeout").trim();
            String value = "null";
            try { value=String.valueOf(Integer.parseInt(raw) / 60000);} catch (Exception ignored){ }
            // Row 2 is an editable row whose description holds the minutes.
            addOptionAction(items, 2L, title, value);

            //Device sleep data, shown in minutes
            title = getStringRes(R.string.desc_sleep_timeout);
            String secondaryRaw = Settings.Secure.getString(context.getContentResolver(), "sleep_timeout").trim();
            // The sleep value gets the same conversion. Example: 1800000 shows as 30.
            try { sleepValue=String.valueOf(Integer.parseInt(secondaryRaw) / 60000);} catch (Exception ignored){ }
            addOptionAction(items, 3L, title, sleepValue);

            // Replaces the whole row list.
            setActions(items);
        }

        public ScreenTimeoutFragment(Context context){
            this.context = context;
        }

        @Override
        public final void onResume(){
            // Rows are rebuilt before super.onResume() runs.
            refreshTimeoutItems();
            super.onResume();
        }

        @Override
        public final void onCreateActions(ArrayList list) {
            // Switches to the application context before the first rebuild.
            context=O().getApplicationContext();
            refreshTimeoutItems();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    // The context field is replaced by k() each time the guidance view is built.
                    context=ScreenTimeoutFragment.this.k();
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        @Override
        public final void onGuidedActionEditCanceled() {
            // Cancelling an edit rebuilds the rows, which puts the stored value back into the
            // edited field.
            refreshTimeoutItems();
        }

        /**
         * getScreensaverName
         *
         * @return label of the active screen saver app, "DISABLED" or "null"
         */
        public final String getScreensaverName() {
            // Returns the text null when screensaver_enabled has never been written.
            String enabled = Settings.Secure.getString(context.getContentResolver(), "screensaver_enabled");
            if (enabled == null)
                return "null";
            String activeScreensaver = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
            // 0 means off, so DISABLED is returned before the component is looked at.
            if (Integer.parseInt(enabled) == 0)
                return "DISABLED";
            // With 1 and a component that contains a slash, the package is the text before the
            // last slash. Example: pkg/pkg.Dream looks up the label of pkg.
            if (Integer.parseInt(enabled) == 1 && activeScreensaver != null && activeScreensaver.contains("/")) {
                final PackageManager packageManager = O().getPackageManager();
                try {
                    return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(activeScreensaver.substring(0, activeScreensaver.lastIndexOf("/")),
                            PackageManager.GET_META_DATA));
                } catch (final PackageManager.NameNotFoundException e) {
                    // A package that is not installed gives the text null.
                    return "null";
                }
            }
            // Any other enabled value, or a missing component, also gives the text null.
            return "null";
        }

        /**
         * isScreensaverEnabled
         *
         * @return true if enabled
         */
        public final boolean isScreensaverEnabled() {
            try {
                // Only a value that trims to exactly 1 counts as on. A missing setting throws
                // inside trim and is caught as off.
                return Settings.Secure.getString(context.getContentResolver(), "screensaver_enabled").trim().equals("1");
            } catch (Exception e) {
                return false;
            }
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * ScreensaverPickerFragment
     * lists the installed dream services and sets the selected one
     */
    public static final class ScreensaverPickerFragment extends GuidedStepSupportFragment  {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Row ids are offset plus the index in listScreensavers, so they start at 50.
         * onGuidedActionClicked subtracts the same offset.
         */
        public int offset=50;
        /**
         * Taken from the ScreenTimeoutFragment's m(), then replaced by the application context and
         * by k().
         */
        public Context context;

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // The application context is used for the settings reads while the rows are built.
            context=O().getApplicationContext();
            String title=P().getResources().getString(R.string.desc_screensaver_list);
            /* header, info only and not focusable */
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            list.add(header);
            // listScreensavers queries PackageManager on every call, four times per row here. onGuidedActionClicked
            // relies on a later query returning the same order.
            for (int i=0;i<listScreensavers().length;i++) {
                // Example: the third dream service gets id 52.
                long id = offset + i;
                title = getScreensaverLabel(listScreensavers()[i]);
                String component = listScreensavers()[i];
                // A row starts checked when its flattened component equals the stored
                // screensaver_components text exactly.
                boolean checkedState = getActiveScreensaver().equals(listScreensavers()[i]);
                // Ids are offset plus list index, and onGuidedActionClicked subtracts the same offset.
                GuidedAction action = new GuidedAction();
                action.a = id;
                action.c = title;
                action.f = null;
                // d holds the flattened component string shown under the label.
                action.d = component;
                action.g = null;
                action.b = null;
                action.h = 0;
                action.i = 524289;
                action.j = 524289;
                action.k = 1;
                action.l = 1;
                action.e = 112;
                // The same m value of 1001 as the other checkable lists.
                action.m = 1001;
                action.n = null;
                action.setChecked(checkedState);
                list.add(action);
            }
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         *
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // Every focus shows the same pane: the screensaver icon, a fixed title and the label
            // of the active screensaver.
            iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_scr_saver, null));
            titleView.setText(R.string.desc_screensaver_settings);
            descriptionView.setText(String.format("%s : %s", P().getResources().getString(R.string.desc_active_screensaver),getScreensaverLabel(getActiveScreensaver())));
        }

        /**
         * onGuidedActionClicked
         *
         * @param action clicked action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The index is the id minus offset, taken against a fresh query. Example: id 52 picks
            // the third entry.
            int i= (int) action.a-offset;
            String component=listScreensavers()[i];
            // Choosing a service also turns the screensaver on, and the next line stores the
            // component.
            Settings.Secure.putString(context.getContentResolver(), "screensaver_enabled", "1");
            Settings.Secure.putString(context.getContentResolver(), "screensaver_components", component);
            // The pane is refreshed from the setting that was just written.
            descriptionView.setText(String.format("%s : %s", P().getResources().getString(R.string.desc_active_screensaver),getScreensaverLabel(getActiveScreensaver())));
        }

        public ScreensaverPickerFragment(ScreenTimeoutFragment screenTimeout){
            context=screenTimeout.m();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    context=ScreensaverPickerFragment.this.k();
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final String getActiveScreensaver() {
            // Returns the text null instead of null when the setting is unset, so the equals
            // comparison in onCreateActions never sees null.
            String string = Settings.Secure.getString(context.getContentResolver(), "screensaver_components");
            if (string == null)
                return "null";
            return string;
        }

        /**
         * Null or blank input comes back unchanged.
         */
        public final String getScreensaverLabel(String packageName) {
            if (packageName == null || packageName.trim().length() == 0)
                return packageName;
            // A flattened component is cut down to its package, the part before the last slash.
            if (packageName.contains("/"))
                packageName = packageName.substring(0, packageName.lastIndexOf("/"));
            try {
                final PackageManager packageManager = O().getPackageManager();
                return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA));
            } catch (final PackageManager.NameNotFoundException e) {
                // An unknown package gives the text null.
                return "null";
            }
        }

        public final String[] listScreensavers() {
            // Lists every service that handles the DreamService action, with meta-data, in the
            // order the PackageManager of O() returns them.
            List<ResolveInfo> services = O().getPackageManager().queryIntentServices(new Intent("android.service.dreams.DreamService"), PackageManager.GET_META_DATA);
            List<String> screenSaverList = new ArrayList<>();
            for (ResolveInfo info : services) {
                ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                // Each entry is stored as a flattened component string, the same form that
                // screensaver_components holds.
                screenSaverList.add(component.flattenToString());
            }
            return screenSaverList.toArray(new String[0]);
        }
    }

    /**
     * KeyboardFragment
     * This fragment handle keyboard settings,
     * list system keyboard and showed active one
     */
    public static final class KeyboardFragment extends GuidedStepSupportFragment  {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Input method manager fetched in onCreateActions. The id, name and label helpers all
         * query it.
         */
        public InputMethodManager inputMethodManager;
        /**
         * Keyboard row ids are offset plus the index in getEnabledKeyboardIds.
         */
        public int offset=50;
        /**
         * Constructor context, replaced by the application context in onCreateActions and by k()
         * in the guidance stylist.
         */
        public Context context;

        /**
         * onCreateActions
         * enables all installed input methods and lists the enabled ones
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // Sets context and fetches the input method manager in one statement, before any
            // helper needs them.
            inputMethodManager=(InputMethodManager)(context=O().getApplicationContext()).getSystemService(Context.INPUT_METHOD_SERVICE);

            // getInputMethodList covers every installed input method, whether enabled or not.
            final ArrayList<InputMethodInfo> inputMethodsList = new ArrayList<>(inputMethodManager.getInputMethodList());
            StringBuilder enabledIds = new StringBuilder();
            // isFirst turns true after the first id, so a colon goes before each later id. Ids A,
            // B and C give A:B:C.
            boolean isFirst = false;
            for (InputMethodInfo ime : inputMethodsList) {
                if (isFirst) {
                    enabledIds.append(":");
                } else {
                    isFirst = true;
                }
                enabledIds.append(ime.getId());
            }
            // Every installed input method is written as enabled, replacing the previous list.
            // This needs WRITE_SECURE_SETTINGS and runs every time onCreateActions runs.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, enabledIds.toString());

            /* Keyboard header, info only and not focusable */
            String title = P().getResources().getString(R.string.desc_keyboard_list);
            // The header flags are the same 88 as the other headers.
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            list.add(header);

            // Names and ids are fetched again on every iteration. Index j names the same input
            // method in both arrays because both helpers read getEnabledInputMethodList in its
            // order.
            for (int j=0;j<getEnabledKeyboardNames().length;j++){
                long id = offset + j;
                title=getEnabledKeyboardNames()[j];
                String keyboardId = getEnabledKeyboardIds()[j];
                // A row starts checked when its id equals DEFAULT_INPUT_METHOD.
                boolean checkedState = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)
                        .equals(getEnabledKeyboardIds()[j]);
                GuidedAction action = new GuidedAction();
                action.a = id;
                action.c = title;
                action.f = null;
                // d holds the input method id shown under its label.
                action.d = keyboardId;
                action.g = null;
                action.b = null;
                action.h = 0;
                action.i = 524289;
                action.j = 524289;
                action.k = 1;
                action.l = 1;
                action.e = 112;
                action.m = 1001;
                action.n = null;
                action.setChecked(checkedState);
                list.add(action);
            }
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         * updates guidance pane when status changes
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // Every focus shows the keyboard icon, a fixed title and the active keyboard's label.
            iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_keyboard, null));
            titleView.setText(R.string.opt_keyboard_settings);
            // A null label from getActiveKeyboardName is printed as the text null.
            descriptionView.setText(String.format("%s : %s", P().getResources().getString(R.string.opt_active_system_keyboard),getActiveKeyboardName()));
        }

        /**
         * onGuidedActionClicked
         * sets selected keyboard
         * @param action clicked action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The index is the id minus offset. Example: id 51 picks the second enabled input
            // method.
            int i=(int)action.a-offset;
            String id=getEnabledKeyboardIds()[i];
            if (id==null)
                throw new IllegalArgumentException("Unknown id: "+id);
            // The chosen id becomes the default input method, a secure setting.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
            // The pane is refreshed from the setting that was just written.
            descriptionView.setText(String.format("%s : %s", P().getResources().getString(R.string.opt_active_system_keyboard),getActiveKeyboardName()));
        }

        /**
         * getActiveKeyboardName
         * @return active keyboard Name
         */
        public final String getActiveKeyboardName() {
            // Finds the label of the enabled input method whose id equals DEFAULT_INPUT_METHOD.
            final String activeInput = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            for (InputMethodInfo inputInfo : new ArrayList<>(inputMethodManager.getEnabledInputMethodList())) {
                if (activeInput.equals(inputInfo.getId())) {
                    return inputInfo.loadLabel(context.getPackageManager()).toString();
                }
            }
            // Returns null when no enabled method matches.
            return null;
        }

        public KeyboardFragment(Context context){
            this.context=context;
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    context=KeyboardFragment.this.k();
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        /**
         * getEnabledKeyboardIds
         * @return ids of the enabled input methods
         */
        public final String[] getEnabledKeyboardIds() {
            // Ids in getEnabledInputMethodList order, the same order getEnabledKeyboardNames uses,
            // so equal indexes refer to the same method.
            final List<InputMethodInfo> inputMethods =new ArrayList<>(inputMethodManager.getEnabledInputMethodList());
            final int N = inputMethods.size();
            String[] ids = new String[N];
            for (int i = 0; i < N; ++i) {
                ids[i] = inputMethods.get(i).getId();
            }
            return ids;
        }

        /**
         * getEnabledKeyboardNames
         * @return String[] array of system keyboard names list
         */
        public final String[] getEnabledKeyboardNames() {
            final List<InputMethodInfo> inputMethods = new ArrayList<>(inputMethodManager.getEnabledInputMethodList());
            final int N = inputMethods.size();
            String[] methods = new String[N];
            for (int i = 0; i < N; ++i) {
                // Labels are loaded through the context's PackageManager.
                methods[i] = inputMethods.get(i).loadLabel(
                        context.getPackageManager()).toString();
            }
            return methods;
        }
    }

    /**
     * LanguageFragment
     * add locale items and manage locale change
     */
    public static final class LanguageFragment extends GuidedStepSupportFragment{
        /**
         * Parallel arrays: index j pairs languageCodes[j] with countryCodes[j]. Both must keep the
         * 20 entries that refreshLanguageList loops over. Example: index 2 gives en-GB.
         */
        public static final String[] languageCodes={"en","hi","en","en","en","es","es","fr",
                "fr","de","de","it","ru","uk","be","lt","uz","PT","ja","iw"};

        /**
         * The Locale constructor lowercases the language, so the PT paired with BR becomes pt-BR.
         */
        public static final String[] countryCodes={"IN","IN","GB","CA","US","MX","ES","CA",
                "FR","DE","AT","IT","RU","UA","BY","LT","UZ","BR","JP","IL"};

        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Locales behind rows 100 and up, reassigned on every refreshLanguageList call.
         */
        public Locale[] locales;
        /**
         * false shows the short list and true shows every available locale. Row 2 flips it.
         */
        public boolean showAllLanguages=false;

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         * updates guidance icon, title and description on guidance
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // Every focus shows the language icon and a fixed title.
            iconView.setImageDrawable(q().getDrawable(R.drawable.ic_hud_lang, null));
            titleView.setText(R.string.opt_lang_settings);
            // The description names the current default locale in the default locale.
            descriptionView.setText(String.format("%s : %s", getStringRes(R.string.opt_active_system_lang),Locale.getDefault().getDisplayName()));
        }

        /**
         * onGuidedActionClicked
         * sends an intent to change locale
         * @param action clicked action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            int selectedId=0;
            try {
                // The id of the row at getSelectedActionPosition() in getActions() decides the toggles. Any exception leaves it at
                // 0.
                selectedId=(int)getActions().get(getSelectedActionPosition()).a;
            }
            catch (Exception ignored){
            }
            // Row 2 flips the list mode.
            if (selectedId==2){
                // The rows are then rebuilt for the new mode, which also reassigns locales.
                showAllLanguages^=true;
                refreshLanguageList();
            }
            else{
                // The selected row is looked up a second time. A failure leaves 0, so the row-1
                // toggle is skipped and the clicked action's own a decides below.
                selectedId=0;
                try {
                    selectedId=(int)getActions().get(getSelectedActionPosition()).a;
                }
                catch (Exception ignored){
                }
                if (selectedId==1){
                    // Row 1 flips setLocaleOnBoot, and the next line saves it under
                    // LM_SET_LOCALE_ON_BOOT.
                    BaseClass.Preferences.getInstance().setLocaleOnBoot^=true;
                    BaseClass.Preferences.getInstance().putBoolean("LM_SET_LOCALE_ON_BOOT",BaseClass.Preferences.getInstance().setLocaleOnBoot);
                    // The row's description is rewritten with the new on or off word.
                    action.d=buildToggleLabel(getStringRes(R.string.action_boot_locale_status), BaseClass.Preferences.getInstance().setLocaleOnBoot);
                }
                else {
                    long menuItem = action.a;
                    // Rows 100 and up are locales. Any lower value falls through to the redraw.
                    if (menuItem >= 100L) {
                        // Example: row 102 in the short list is locales[2], en-GB.
                        int selectedLocale = (int) (menuItem - 100L);
                        // Only language and country are kept, so any script or variant is dropped.
                        Locale locale = new Locale(locales[selectedLocale].getLanguage(),
                                locales[selectedLocale].getCountry());
                        // getISO3Language must return a non-empty code before anything is saved.
                        if (!locale.getISO3Language().isEmpty()) {
                            // The tag is saved before Retainer starts, so it is stored even if the
                            // reflective update in Retainer fails.
                            BaseClass.Preferences.getInstance().putString("language", locale.toLanguageTag());
                            // Retainer receives the locale as a Serializable extra, applies it and
                            // restarts MainActivity.
                            startActivity(new Intent(O(), Retainer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("locale", locale));
                            // This activity finishes and leaves the restart to Retainer.
                            O().finish();
                        }
                    }
                }
            }
            // The clicked position is redrawn on every path.
            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * addAction to guided step fragment view
         *
         * @param id          action id
         * @param description description
         */
        public final void addAction(ArrayList items, long id, String title, String description) {
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = null;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        /**
         * Joins title and the on or off word with a colon.
         */
        public final String buildToggleLabel(String title, boolean isEnabled) {
            return title + " : " + getStringRes(isEnabled ? R.string.on : R.string.off);
        }

        /**
         * Builds the header, row 1, row 2 and the locale rows, then installs them all at once.
         */
        public final void refreshLanguageList(){
            ArrayList<GuidedAction> items=new ArrayList<>();
            /* List locales on the device for changing language settings */
            String title = getStringRes(R.string.desc_language_list);
            int flags = (0x70 & ~8 | 8) & ~0x20 | 0;
            GuidedAction header = new GuidedAction();
            header.a = 0L;
            header.c = title;
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = flags;
            header.m = 0;
            header.n = null;
            items.add(header);
            // Row 1 has a literal title and the current on or off state.
            addAction(items, 1L, "Set locale on Boot", buildToggleLabel(getStringRes(R.string.action_boot_locale_status), BaseClass.Preferences.getInstance().setLocaleOnBoot));
            // Row 2's title names what a click does next: hide the full list or show it.
            addAction(items, 2L, getStringRes(showAllLanguages?R.string.desc_hide_system_languages:R.string.desc_list_system_languages), null);

            // Locale ids start at 100, matching the subtraction in onGuidedActionClicked.
            int i=100;
            Locale[] localeList;
            // The short list is the 20 code pairs, plus the current default if it is not among
            // them. Example: a default of fr-BE is appended as index 20, row 120. Otherwise the
            // full list is Locale.getAvailableLocales in its own order.
            if (!showAllLanguages) {
                ArrayList<Locale> localeAL=new ArrayList<>();
                for (int j=0; j<20;j++){
                    localeAL.add(new Locale(languageCodes[j],countryCodes[j]));
                }
                // Locale.equals compares every field, so a default that carries a variant counts
                // as missing and is appended.
                if (!localeAL.contains(Locale.getDefault()))
                    localeAL.add(Locale.getDefault());
                localeList=localeAL.toArray(new Locale[0]);
            }
            else
                localeList= Locale.getAvailableLocales();
            // Must be assigned before the rows are built, because onGuidedActionClicked indexes it with id minus 100.
            locales = localeList;
            // Each locale gets the next id in list order.
            for (Locale loc : localeList) {
                // The title is the locale's name in its own language, for example German shown in
                // German.
                title=loc.getDisplayName(loc);
                // The description is the language tag followed by the name in the default locale.
                String desc=loc.toLanguageTag() + ", "+loc.getDisplayName();
                // A row is checked when its tag equals the default locale's tag.
                boolean checked=loc.toLanguageTag().equals(Locale.getDefault().toLanguageTag());
                GuidedAction action = new GuidedAction();
                action.a = i;
                action.c = title;
                action.f = null;
                action.d = desc;
                action.g = null;
                action.b = null;
                action.h = 0;
                action.i = 524289;
                action.j = 524289;
                action.k = 1;
                action.l = 1;
                action.e = 112;
                action.m = 1001;
                action.n = null;
                action.setChecked(checked);
                items.add(action);
                i++;
            }
            // Replaces the whole row list.
            setActions(items);
        }

        public LanguageFragment(Context context){
        }

        @Override
        public final void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public final void onResume() {
            super.onResume();
        }

        @Override
        public final void onCreateActions(ArrayList list) {
            // No rows are added here. They are built in onCreate through refreshLanguageList.
            O().getApplicationContext();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    LanguageFragment.this.k();
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final String getStringRes(int resourceId) {
            // Strings come from BaseClass.PackageHelper rather than from P().
            return BaseClass.PackageHelper.getInstance().getString(resourceId);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rows are built after super.onCreate().
            refreshLanguageList();
        }
    }

    /**
     * MoreSettingsFragment
     * system language, keyboard, screen saver, Amazon updates status,
     * PIN lock and adb commands
     */
    public static final class MoreSettingsFragment extends GuidedStepSupportFragment  {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public View guidanceView;
        /**
         * Taken from MainMenuFragment's m(), then the application context in onCreateActions, then
         * k() in the guidance stylist. refreshMenu queries services through it.
         */
        public Context context;

        /**
         * addAction to guided step fragment view
         */
        public static void addAction(long id, Drawable drawable,String title,String description,ArrayList items) {
            // The ordinary row shape, with an icon.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(getDrawableRes(R.drawable.bg_ftv));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionFocused
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // Every row here has an id from 1 to 6, so each focus shows the fixed more-settings
            // pane.
            if (action.a <= 50L) {
                titleView.setText(R.string.action_more_settings_text);
                descriptionView.setText(R.string.action_more_settings_disc);
                iconView.setImageDrawable(getDrawableRes(R.drawable.ic_hud_more_opt));
            }
        }

        /**
         * onGuidedActionClicked
         * Handle click event on selected action row
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            long menuItem=action.a;
            if (menuItem == 1L) {
                // Rows 1, 2, 4 and 6 push their screens onto the parent fragment manager with P()
                // as the constructor argument.
                GuidedStepSupportFragment.add(getParentFragmentManager(), new KeyboardFragment(P()));
            }
            else if (menuItem == 2L) {
                GuidedStepSupportFragment.add(getParentFragmentManager(), new ScreenTimeoutFragment(P()));
            }
            else if (menuItem == 3L) {
                LanguageFragment langFragment= new LanguageFragment(P());
                // The language screen needs CHANGE_CONFIGURATION. When context is set and the
                // grant is missing, the screen is not opened.
                if (context != null && ContextCompat.checkSelfPermission(context, "android.permission.CHANGE_CONFIGURATION") != PackageManager.PERMISSION_GRANTED) {
                    // GET_CONFIG_PERM is sent with O() as the connector's first argument, unlike
                    // the fragments that pass themselves.
                    new AdbConnector(O(), AdbConnector.ShellCommand.GET_CONFIG_PERM);
                }
                else {
                    GuidedStepSupportFragment.add(getParentFragmentManager(), langFragment);
                }
            }
            else if (menuItem == 4L) {
                GuidedStepSupportFragment.add(getParentFragmentManager(), new SystemUpdateFragment(P()));
            }
            else if (menuItem == 5L) {
                // Row 5 starts the scripts activity instead of pushing a fragment.
                startActivity(new Intent(O(), MainActivity.AdbShellScriptsFragment.class));
            }
            else if (menuItem == 6L) {
                GuidedStepSupportFragment.add(getParentFragmentManager(), new PinLockFragment(P()));
            }
            // All rows are rebuilt after any click so their descriptions show the current state.
            refreshMenu();
        }

        public final void refreshMenu(){
            ArrayList<GuidedAction> items=new ArrayList<>();
            /* System Language */
            Drawable icon = getDrawableRes(R.drawable.ic_hud_lang);
            String title = getStringRes(R.string.opt_system_language);
            // The description shows the current default locale's display name.
            String desc = String.format("%s : %s", getStringRes(R.string.opt_active_system_lang),Locale.getDefault().getDisplayName());
            // Rows appear in the order added: 3, 1, 2, 4, 6, 5. onGuidedActionClicked goes by id, not position.
            addAction(3L,icon , title , desc,items);
            /* Keyboard settings */
            icon = getDrawableRes(R.drawable.ic_hud_keyboard);
            title = getStringRes(R.string.opt_keyboard);
            String keyboardLabel = getStringRes(R.string.opt_active_system_keyboard);
            // The active keyboard is found the same way KeyboardFragment.getActiveKeyboardName
            // finds it.
            InputMethodManager inputMethodManager=
                    (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            final String activeInput = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            String activeKeyboard=null;
            for (InputMethodInfo inputInfo : new ArrayList<>(inputMethodManager.getEnabledInputMethodList())) {
                if (activeInput.equals(inputInfo.getId())) {
                    activeKeyboard= inputInfo.loadLabel(context.getPackageManager()).toString();
                    break;
                }
            }
            // With no matching input method, activeKeyboard stays null and the description prints
            // the text null.
            desc = String.format("%s : %s", keyboardLabel,activeKeyboard);
            addAction(1L,icon , title , desc,items);
            /* Screen saver settings */
            addAction(2L,getDrawableRes(R.drawable.ic_hud_scr_saver) , getStringRes(R.string.opt_daydream) , getStringRes(R.string.opt_daydream_desc),items);
            /* Amazon OS Updater status */
            icon = getDrawableRes(R.drawable.ic_hud_system_update);
            title = getStringRes(R.string.amazon_os_updates);
            String statusLabel = getStringRes(R.string.system_update_status);
            // The same blocked test as SystemUpdateFragment.isOsUpdateBlocked: all three packages
            // installed and disabled. Anything missing counts as unblocked.
            boolean isBlocked = false;
            PackageManager pm = O().getPackageManager();
            try {
                final ApplicationInfo appInfo = pm.getApplicationInfo("com.amazon.tv.forcedotaupdater.v2", 0);
                final ApplicationInfo appInfo1 = pm.getApplicationInfo("com.amazon.device.software.ota", 0);
                final ApplicationInfo appInfo2 = pm.getApplicationInfo("com.amazon.device.software.ota.override", 0);
                if ((!appInfo.enabled) && (!appInfo1.enabled) && (!appInfo2.enabled))
                    isBlocked = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // The status label and the blocked or unblocked word, joined by a space.
            desc = String.format("%s %s", statusLabel,getStringRes(isBlocked?R.string.blocked:R.string.unblocked));
            addAction(4L,icon , title , desc,items);
            /* Password Protect Launcher Manager */
            addAction(6L,getDrawableRes(R.drawable.ic_baseline_lock_24) , getString(R.string.password_protect_lm) , "Setup / Modify Password for Launcher Manager",items);
            /* Adb  Shortcuts List*/
            addAction(5L,getDrawableRes(R.drawable.ic_baseline_adb_24) , getStringRes(R.string.adb_commands) , getStringRes(R.string.adb_commands_desc),items);
            // Replaces the whole row list.
            setActions(items);
        }

        public MoreSettingsFragment(MainMenuFragment mainMenuFragment){
            context=mainMenuFragment.m();
        }

        @Override
        public final void onResume() {
            // Rows are rebuilt before super.onResume().
            refreshMenu();
            super.onResume();
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // The application context is set before the first build.
            context=O().getApplicationContext();
            refreshMenu();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    // The context field is replaced by k() each time the guidance view is built.
                    context=MoreSettingsFragment.this.k();
                    guidanceView = super.onCreateView(inflater, container, guidance);
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final Drawable getDrawableRes(int resourceId) {
            return q().getDrawable(resourceId, null);
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * DisplayAndSoundsFragment
     * resolution, audio format, HDMI CEC, navigation sounds and display calibration
     */
    public static final class DisplayAndSoundsFragment extends GuidedStepSupportFragment {
        /**
         * Optional targets. Rows 3 and 4 exist only when these resolve, and launchIntent adds its
         * flags to these same static objects.
         */
        public static Intent avSyncIntent = new Intent("android.intent.action.MAIN")
                .setComponent(new ComponentName("com.amazon.avsyncslider", "com.amazon.avsyncslider.MainActivity"));
        public static Intent homeTheaterIntent = new Intent("android.intent.action.MAIN")
                .setComponent(new ComponentName("com.amazon.whasettings", "com.amazon.whasettings.hometheater.HomeTheaterActivity"));
        /**
         * Rebuilt from the MainActivity maps on every onCreateActions. A sub-row id minus 100 or
         * 200 is an index into these lists.
         */
        public ArrayList<OptionItem> resolutionOptions;
        public ArrayList<OptionItem> audioFormatOptions;
        /**
         * Taken from MainMenuFragment's m(), then the application context in onCreateActions, then
         * k() in the guidance stylist. Settings writes go through it.
         */
        public Context context;

        /**
         * addCheckedOption - selectable sub action row
         */
        public static void addCheckedOption(ArrayList items, long id, String title, boolean isChecked) {
            // A checkable sub-row with no description or icon, m of 1001, and its checked state
            // set from isChecked.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = null;
            action.g = null;
            action.b = null;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 1001;
            action.n = null;
            action.setChecked(isChecked);
            items.add(action);
        }

        /**
         * addActionWithOptions - action row holding sub actions
         */
        public static void addActionWithOptions(ArrayList items, long id, String title, String description, ArrayList subActions) {
            // A parent row whose n holds the sub-rows passed in.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = null;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = subActions;
            items.add(action);
        }

        @Override
        public final void onResume() {
            // Before the base resume runs, the row with id 2 gets the current overscan percentage,
            // for example the label followed by 5%, so a change made in OverscanActivity shows on
            // return.
            for (GuidedAction action : getActions()) {
                if (action.a == 2L) {
                    String overscanLabel = getStringRes(R.string.action_overscan_value);
                    action.d = overscanLabel + " " + BaseClass.LauncherSettings.getInstance().getOverscanValue() + "%";
                    // The row is found by id and redrawn at its current index.
                    notifyActionChanged(getActions().indexOf(action));
                }
            }
            // The base resume runs after the row update.
            super.onResume();
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            context=O().getApplicationContext();
            // The option lists follow the LinkedHashMap order, so index i here is the map's i-th
            // entry.
            ArrayList<OptionItem> audioFormats = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : MainActivity.audioFormatNames.entrySet()) {
                audioFormats.add(new OptionItem(entry.getValue(), entry.getKey()));
            }
            audioFormatOptions = audioFormats;
            ArrayList<OptionItem> resolutions = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : MainActivity.resolutionNames.entrySet()) {
                resolutions.add(new OptionItem(entry.getValue(), entry.getKey()));
            }
            resolutionOptions = resolutions;

            /* Resolution */
            int resolutionId = 100;
            // Resolution sub-rows get ids 100 plus the index. A missing setting reads as -1, which
            // checks the Auto entry. Example: setting 16 checks sub-row 103.
            ArrayList<GuidedAction> resolutionItems = new ArrayList<>();
            for (OptionItem option : resolutionOptions) {
                int currentResolution = -1;
                try {
                    // The setting is read again for every option.
                    currentResolution = Settings.Secure.getInt(BaseClass.appContext.getContentResolver(), "amazon_settings_hdmi_resid");
                } catch (Settings.SettingNotFoundException ignored) {
                }
                addCheckedOption(resolutionItems, resolutionId, option.label, option.value == currentResolution);
                resolutionId++;
            }
            String title = getStringRes(R.string.opt_display_option_text);
            String currentLabel = getStringRes(R.string.opt_current_resolution);
            // It is read once more for the parent row's description.
            int currentResolution = -1;
            try {
                currentResolution = Settings.Secure.getInt(BaseClass.appContext.getContentResolver(), "amazon_settings_hdmi_resid");
            } catch (Settings.SettingNotFoundException ignored) {
            }
            // Row 100 holds the resolution sub-rows. An unknown value prints the text null after
            // the label.
            addActionWithOptions(list, 100L, title, String.format("%s : %s", currentLabel, MainActivity.resolutionNames.get(currentResolution)), resolutionItems);

            /* Audio format */
            int audioId = 200;
            // Audio sub-rows get ids 200 plus the index. A missing setting reads as 3, the first
            // entry. Example: setting 4 checks sub-row 203.
            ArrayList<GuidedAction> audioItems = new ArrayList<>();
            for (OptionItem option : audioFormatOptions) {
                int currentFormat = 3;
                try {
                    currentFormat = Settings.Secure.getInt(BaseClass.appContext.getContentResolver(), "amazon_settings_audio_format_compressed_pref");
                } catch (Settings.SettingNotFoundException ignored) {
                }
                addCheckedOption(audioItems, audioId, option.label, option.value == currentFormat);
                audioId++;
            }
            title = getStringRes(R.string.opt_surround_sound_text);
            currentLabel = getStringRes(R.string.opt_current_audio_format);
            int currentFormat = 3;
            try {
                currentFormat = Settings.Secure.getInt(BaseClass.appContext.getContentResolver(), "amazon_settings_audio_format_compressed_pref");
            } catch (Settings.SettingNotFoundException ignored) {
            }
            // Row 200 holds the audio sub-rows, described by the current format's label.
            addActionWithOptions(list, 200L, title, String.format("%s : %s", currentLabel, MainActivity.audioFormatNames.get(currentFormat)), audioItems);

            // Rows 0 to 2 always appear: the CEC toggle, the navigation sounds toggle and display
            // calibration.
            addAction(list, 0L, getStringRes(R.string.action_hdmi_cec_device_control),
                    buildToggleLabel(getStringRes(R.string.action_hdmi_cec_device_control_desc), isHdmiCecEnabled()));
            addAction(list, 1L, getStringRes(R.string.action_navigation_sounds),
                    buildToggleLabel(getStringRes(R.string.action_navigation_sounds), isNavigationSoundEnabled()));
            title = getStringRes(R.string.action_calibrate_display);
            String overscanLabel = getStringRes(R.string.action_overscan_value);
            // The description is the overscan label and the value from LauncherSettings followed
            // by a percent sign.
            addAction(list, 2L, title, overscanLabel + " " + BaseClass.LauncherSettings.getInstance().getOverscanValue() + "%");
            // Rows 3 and 4 are only added when their activity resolves, so onGuidedActionClicked only sees ids whose
            // target was present at build time.
            if (avSyncIntent.resolveActivityInfo(O().getPackageManager(), 0) != null) {
                // Row 3 is added only when its activity resolves, and row 4 follows the same rule.
                addAction(list, 3L, getStringRes(R.string.action_av_sync_tuning),
                        getStringRes(R.string.action_av_sync_tuning_desc));
            }
            if (homeTheaterIntent.resolveActivityInfo(O().getPackageManager(), 0) != null) {
                addAction(list, 4L, getStringRes(R.string.action_home_theatre),
                        getStringRes(R.string.action_home_theatre_desc));
            }
            // Installs the rows built into the framework's own list.
            setActions(list);
        }

        @Override
        public final View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
            View guidedStepV2View = inflater.inflate(R.layout.lb_guidedstep_background, container, false);
            guidedStepV2View.setBackground(q().getDrawable(R.drawable.bg_ftv, null));
            return guidedStepV2View;
        }

        /**
         * onGuidedActionClicked
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            long selectedRow = action.a;
            // Row 0 writes the opposite of the current CEC value to Settings.Global.
            if (selectedRow == 0L) {
                int value = !isHdmiCecEnabled() ? 1 : 0;
                Settings.Global.putInt(context.getContentResolver(), "hdmi_control_enabled", value);
                // The label is rebuilt from a fresh read after the write.
                action.d = buildToggleLabel(getStringRes(R.string.action_hdmi_cec_device_control_desc), isHdmiCecEnabled());
            } else if (selectedRow == 1L) {
                // Row 1 does the same for sound_effects_enabled in Settings.System.
                int value = !isNavigationSoundEnabled() ? 1 : 0;
                Settings.System.putInt(context.getContentResolver(), "sound_effects_enabled", value);
                action.d = buildToggleLabel(getStringRes(R.string.action_navigation_sounds), isNavigationSoundEnabled());
            } else if (selectedRow == 2L) {
                // Row 2 opens OverscanActivity with k() as the context, and onResume updates the
                // percentage on return.
                startActivity(new Intent(k(), OverscanActivity.class));
            } else if (selectedRow == 3L) {
                // Rows 3 and 4 go through launchIntent, which catches launch failures.
                launchIntent(avSyncIntent);
            } else if (selectedRow == 4L) {
                launchIntent(homeTheaterIntent);
            }
            // The clicked position is redrawn on every path.
            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * onSubGuidedActionClicked
         * applies the selected resolution or audio format
         */
        @Override
        public final void onSubGuidedActionClicked(GuidedAction action) {
            int selectedRow = 0;
            try {
                // The parent row is the one at the selected position. A failed lookup leaves 0,
                // which matches neither parent.
                selectedRow = (int) getActions().get(getSelectedActionPosition()).a;
            } catch (Exception ignored) {
            }
            if (selectedRow == 100) {
                // Example: sub-row 101 is index 1, value 97, shown as 2160p 60Hz.
                int value = resolutionOptions.get((int) action.a - 100).value;
                Settings.Secure.putInt(context.getContentResolver(), "amazon_settings_hdmi_resid", value);
                // The parent row's description is rewritten with the label of the new value.
                getActions().get(getSelectedActionPosition()).d = String.format("%s : %s", getStringRes(R.string.opt_current_resolution),
                        MainActivity.resolutionNames.get(value));
                // A short toast confirms the resolution change.
                Toast.makeText(P(), getStringRes(R.string.display_res_change_toast), Toast.LENGTH_SHORT).show();
            } else {
                int parentRow = 0;
                try {
                    // The parent row is looked up again for the audio check.
                    parentRow = (int) getActions().get(getSelectedActionPosition()).a;
                } catch (Exception ignored) {
                }
                if (parentRow == 200) {
                    // Example: sub-row 200 is index 0, value 3.
                    int value = audioFormatOptions.get((int) action.a - 200).value;
                    Settings.Secure.putInt(context.getContentResolver(), "amazon_settings_audio_format_compressed_pref", value);
                    getActions().get(getSelectedActionPosition()).d = String.format("%s : %s", getStringRes(R.string.opt_current_audio_format),
                            MainActivity.audioFormatNames.get(value));
                    Toast.makeText(P(), getStringRes(R.string.changes_applied_successfully), Toast.LENGTH_SHORT).show();
                }
            }
            // The parent row at the selected position is redrawn.
            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * addAction to guided step fragment view
         * @param id action id
         * @param description description
         */
        public final void addAction(ArrayList items, long id, String title, String description) {
            // The ordinary row shape, without an icon.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = null;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        /**
         * Joins title and the on or off word with a colon.
         */
        public final String buildToggleLabel(String title, boolean isEnabled) {
            return title + " : " + getStringRes(isEnabled ? R.string.on : R.string.off);
        }

        public DisplayAndSoundsFragment(MainMenuFragment mainPage){
            this.context=mainPage.m();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    context=DisplayAndSoundsFragment.this.k();
                    View guidanceView = super.onCreateView(inflater, container, guidance);
                    // The pane views are local here and filled once with fixed text. No focus
                    // handler in this screen changes them later.
                    TextView titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    TextView descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    ImageView iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    titleView.setText(R.string.action_display_and_sounds);
                    descriptionView.setText(R.string.action_display_and_sounds_desc);
                    iconView.setImageDrawable(DisplayAndSoundsFragment.this.q()
                            .getDrawable(R.drawable.ic_hud_display_and_sound, null));
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        /**
         * Only exactly 1 counts as on. A missing setting throws and is caught as off.
         */
        public final boolean isHdmiCecEnabled() {
            boolean isEnabled = false;
            try {
                if (Settings.Global.getInt(context.getContentResolver(), "hdmi_control_enabled") == 1)
                    isEnabled = true;
            } catch (Exception ignored) {
            }
            return isEnabled;
        }

        /**
         * The same rule applies to sound_effects_enabled.
         */
        public final boolean isNavigationSoundEnabled() {
            boolean isEnabled = false;
            try {
                if (Settings.System.getInt(context.getContentResolver(), "sound_effects_enabled") == 1)
                    isEnabled = true;
            } catch (Exception ignored) {
            }
            return isEnabled;
        }

        public final void launchIntent(Intent intent) {
            try {
                // Uses the same flags as MainMenuFragment.launchIntent, added to the intent object
                // that was passed in.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (Exception e) {
                e.printStackTrace();
                // A failure is logged and shown as a short toast.
                Toast.makeText(context, P().getResources().getText(R.string.err_opening_activity), Toast.LENGTH_SHORT).show();
            }
        }

        public final String getStringRes(int resourceId) {
            return P().getResources().getString(resourceId);
        }
    }

    /**
     * HomeHookFragment
     * Function to activate custom launcher when home button pressed
     * and provide set custom launcher after home button hooked
     */
    public static final class HomeHookFragment extends GuidedStepSupportFragment  {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        /**
         * Trigger names captured from triggerMap in onCreateActions. Trigger sub-row ids are 100
         * plus an index into this list.
         */
        public ArrayList triggerKeys;
        /**
         * Launchers captured in onCreateActions. All four shortcut id bands index this same list.
         */
        public ArrayList installedApps;
        /**
         * Sub-row lists for the four shortcut buttons, recreated on each onCreateActions.
         */
        public ArrayList shortcut1Items;
        public ArrayList shortcut2Items;
        public ArrayList shortcut3Items;
        public ArrayList shortcut4Items;
        /**
         * Sub-rows under trigger parent row 100.
         */
        public ArrayList triggerItems;

        /**
         * addActionWithOptions
         */
        public static void addActionWithOptions(ArrayList items, long id,
                                                String title, String description, Drawable drawable, List subAction) {
            // A parent row with an icon, whose n holds subAction.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = subAction;
            items.add(action);
        }

        /**
         * addToggleItem to toggle items
         */
        public static void addToggleItem(List items, long id, String title,
                                         Drawable drawable, boolean isChecked) {
            // A toggle sub-row with no description and m of 1, where the other checkable lists use
            // 1001. Its checked state comes from isChecked.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = null;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 1;
            action.n = null;
            action.setChecked(isChecked);
            items.add(action);
        }

        /**
         * A component in this app's own package, written here as a literal, means no app is set
         * and is shown as disabled. getAppIcon tests P().getPackageName() instead, so the two
         * agree only while the running package has that name.
         */
        public static String describeApp(ComponentName componentName){
            String desc;
            if (componentName.getPackageName().equals("com.amazon.tduk"))
                desc="State : Disabled";
            else {
                // Any other component is labelled through its launcher entry.
                desc = "Selected App: " + BaseClass.PackageHelper.getInstance().getLauncherEntry(componentName).getLabel();
            }
            return desc;
        }

        /**
         * onCreateActions
         */
        @Override
        public final void onCreateActions(ArrayList list) {
            // Key order comes from triggerMap's keySet. onSubGuidedActionClicked indexes this captured list with id
            // minus 100, and saving needs that order to match getTriggerName.
            triggerKeys=new ArrayList<>(BaseClass.Preferences.getInstance().triggerMap.keySet());

            // Installed launchers are read once here and shared by the four button loops below.
            installedApps=BaseClass.LauncherSettings.getInstance().getLaunchers();

            // New lists are created on every call, so no rows from an earlier build carry over.
            shortcut1Items=new ArrayList<>();
            shortcut2Items=new ArrayList<>();
            shortcut3Items=new ArrayList<>();
            shortcut4Items=new ArrayList<>();

            triggerItems=new ArrayList<>();

            /* header, info only and not focusable */
            GuidedAction header=new GuidedAction();
            header.a = 0L;
            header.c = "Home Button";
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            // The header flags are written directly as 88, the value addHeader computes.
            header.e = 88;
            header.m = 0;
            header.n = null;
            list.add(header);

            String desc=buildToggleLabel("Home Button Hook", BaseClass.Preferences.getInstance().homeHookEnabled);
            int adbEnableRes = BaseClass.Preferences.getInstance().homeHookEnabled ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
            // Row 1 is the home hook toggle, and its icon follows homeHookEnabled.
            addAction(1L,q().getDrawable(adbEnableRes,null) , "Home Button Hook" , desc,list);

            desc=buildToggleLabel("Hook State", BaseClass.Preferences.getInstance().adbHomeHook);
            adbEnableRes = BaseClass.Preferences.getInstance().adbHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
            // Row 2 toggles adbHomeHook and needs the same two permissions as row 1.
            addAction(2L,q().getDrawable(adbEnableRes,null) , "Use ADB for Home" , desc,list);

            desc=buildToggleLabel("Overlay State", BaseClass.Preferences.getInstance().overlayOnHome);
            adbEnableRes = BaseClass.Preferences.getInstance().overlayOnHome ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
            // Row 4 toggles overlayOnHome and needs overlay permission when clicked.
            addAction(4L,q().getDrawable(adbEnableRes,null) , "Use Overlay while opening Launcher" , desc,list);

            int trigger=100;
            for (String key:(ArrayList<String>)triggerKeys) {
                // Trigger sub-rows are numbered 100, 101 and so on in triggerKeys order, and the
                // one equal to selectedTrigger starts checked.
                addToggleItem(triggerItems, trigger, key, null, key.equals(BaseClass.Preferences.getInstance().selectedTrigger));
                trigger++;
            }
            // Row 100 holds the trigger sub-rows and shows the current selection.
            addActionWithOptions(list,100L,"Trigger Key","Selected Trigger : "+BaseClass.Preferences.getInstance().selectedTrigger,null,triggerItems);

            header=new GuidedAction();
            header.a = 0L;
            header.c = "Shortcut Buttons";
            header.f = null;
            header.d = null;
            header.g = null;
            header.b = null;
            header.h = 0;
            header.i = 524289;
            header.j = 524289;
            header.k = 1;
            header.l = 1;
            header.e = 88;
            header.m = 0;
            header.n = null;
            list.add(header);

            desc=buildToggleLabel("Hook State", BaseClass.Preferences.getInstance().shortcutHookEnabled);
            adbEnableRes = BaseClass.Preferences.getInstance().shortcutHookEnabled ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
            // Row 3 toggles shortcutHookEnabled and has no permission check.
            addAction(3L,q().getDrawable(adbEnableRes,null) , "Shortcut Button Hook" , desc,list);

            // Each shortcut button gets a 2000-wide id band starting at 10000, 12000, 14000 and
            // 16000, and onSubGuidedActionClicked subtracts the base. More than 2000 launchers would run into the next
            // band.
            int selectedId=10000;
            // Each loop walks installedApps in the same order, so equal offsets in different bands
            // name the same app.
            for (LauncherEntry item:(ArrayList<LauncherEntry>) installedApps){
                // The sub-row whose component equals the app stored for button 1 starts checked.
                addToggleItem(shortcut1Items,selectedId++,item.getLabel(),item.getIcon(),item.getComponent().equals(BaseClass.Preferences.getInstance().shortcut1App));
            }
            // Parent row 10000 shows the stored app's icon and describeApp text.
            addActionWithOptions(list,10000L,"Shortcut Button 1 (Top Right)",describeApp(BaseClass.Preferences.getInstance().shortcut1App),getAppIcon(BaseClass.Preferences.getInstance().shortcut1App),shortcut1Items);

            // Buttons 2 to 4 repeat the pattern from 12000, 14000 and 16000 with their own stored
            // apps.
            selectedId=12000;
            for (LauncherEntry item:(ArrayList<LauncherEntry>) installedApps){
                addToggleItem(shortcut2Items,selectedId++,item.getLabel(),item.getIcon(),item.getComponent().equals(BaseClass.Preferences.getInstance().shortcut2App));
            }
            addActionWithOptions(list,12000L,"Shortcut Button 2 (Top Left)",describeApp(BaseClass.Preferences.getInstance().shortcut2App),getAppIcon(BaseClass.Preferences.getInstance().shortcut2App),shortcut2Items);

            selectedId=14000;
            for (LauncherEntry item:(ArrayList<LauncherEntry>) installedApps){
                addToggleItem(shortcut3Items,selectedId++,item.getLabel(),item.getIcon(),item.getComponent().equals(BaseClass.Preferences.getInstance().shortcut3App));
            }
            addActionWithOptions(list,14000L,"Shortcut Button 3 (Bottom Left)",describeApp(BaseClass.Preferences.getInstance().shortcut3App),getAppIcon(BaseClass.Preferences.getInstance().shortcut3App),shortcut3Items);

            selectedId=16000;
            for (LauncherEntry item:(ArrayList<LauncherEntry>) installedApps){
                addToggleItem(shortcut4Items,selectedId++,item.getLabel(),item.getIcon(),item.getComponent().equals(BaseClass.Preferences.getInstance().shortcut4App));
            }
            addActionWithOptions(list,16000L,"Shortcut Button 4 (Bottom Right)",describeApp(BaseClass.Preferences.getInstance().shortcut4App),getAppIcon(BaseClass.Preferences.getInstance().shortcut4App),shortcut4Items);
            setActions(list);
        }

        /**
         * onGuidedActionClicked
         * toggles the hooks, asks for the needed permissions first
         */
        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // The permission command used when row 1 or 2 lacks a grant.
            final AdbConnector.ShellCommand command = AdbConnector.ShellCommand.SETUP_LM_HOOK;
            long selectedRow=action.a;

            if (selectedRow == 1L){
                // Rows 1 and 2 need both WRITE_SECURE_SETTINGS and READ_LOGS. Otherwise
                // SETUP_LM_HOOK runs with O() and nothing toggles.
                if (ContextCompat.checkSelfPermission(P(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(P(), "android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED) {
                    // The in-memory flag is flipped, and the next line saves it under
                    // LM_LOGCAT_HOME_HOOK so the choice survives a restart and Observer can read
                    // it at boot.
                    BaseClass.Preferences.getInstance().homeHookEnabled^=true;
                    BaseClass.Preferences.getInstance().putBoolean("LM_LOGCAT_HOME_HOOK",BaseClass.Preferences.getInstance().homeHookEnabled);
                    int adbEnableRes = BaseClass.Preferences.getInstance().homeHookEnabled ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
                    action.b=q().getDrawable(adbEnableRes,null);
                    // After a click the label reads Hook State, not the Home Button Hook text used
                    // when the row was built.
                    action.d=buildToggleLabel("Hook State", BaseClass.Preferences.getInstance().homeHookEnabled);
                    // Passes the row id where other calls pass getSelectedActionPosition(). Ids 1 and 2 sit at indexes 1
                    // and 2 of the list built in onCreateActions.
                    notifyActionChanged((int)action.a);
                    // The pane is refreshed because its title shows the home hook state.
                    refreshStatus();
                }
                else
                    new AdbConnector(O(), command);
            }
            else if (selectedRow == 2L) {
                if (ContextCompat.checkSelfPermission(P(), "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(P(), "android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED) {
                    // Flips adbHomeHook, and the next line saves it under LM_USE_ADB_HOME_HOOK.
                    BaseClass.Preferences.getInstance().adbHomeHook^=true;
                    BaseClass.Preferences.getInstance().putBoolean("LM_USE_ADB_HOME_HOOK",BaseClass.Preferences.getInstance().adbHomeHook);
                    int adbEnableRes = BaseClass.Preferences.getInstance().adbHomeHook ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
                    action.b=q().getDrawable(adbEnableRes,null);
                    action.d=buildToggleLabel("Hook State", BaseClass.Preferences.getInstance().adbHomeHook);
                    notifyActionChanged((int)action.a);
                }
                else
                    new AdbConnector(O(), command);
            }
            else if (selectedRow == 4L) {
                // Row 4 needs overlay permission. Without it GET_OVERLAY_PERM runs and nothing
                // toggles.
                if (!Settings.canDrawOverlays(BaseClass.appContext.getApplicationContext())) {
                    new AdbConnector(O(), AdbConnector.ShellCommand.GET_OVERLAY_PERM);
                }
                else {
                    // Flips overlayOnHome, and the next line saves it under
                    // LM_USE_OVERLAY_ON_HOME.
                    BaseClass.Preferences.getInstance().overlayOnHome^=true;
                    BaseClass.Preferences.getInstance().putBoolean("LM_USE_OVERLAY_ON_HOME",BaseClass.Preferences.getInstance().overlayOnHome);
                    int adbEnableRes = BaseClass.Preferences.getInstance().overlayOnHome ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
                    action.b=q().getDrawable(adbEnableRes,null);
                    action.d=buildToggleLabel("Overlay State", BaseClass.Preferences.getInstance().overlayOnHome);
                }
            }
            else if (selectedRow == 3L) {
                // Row 3 flips shortcutHookEnabled without any permission check, and the next line
                // saves it under LM_USE_LOGCAT_SHORTCUT_HOOK.
                BaseClass.Preferences.getInstance().shortcutHookEnabled^=true;
                BaseClass.Preferences.getInstance().putBoolean("LM_USE_LOGCAT_SHORTCUT_HOOK",BaseClass.Preferences.getInstance().shortcutHookEnabled);
                int adbEnableRes = BaseClass.Preferences.getInstance().shortcutHookEnabled ? R.drawable.ic_hud_launcher_enable : R.drawable.ic_hud_launcher_disable;
                action.b=q().getDrawable(adbEnableRes,null);
                action.d=buildToggleLabel("Hook State", BaseClass.Preferences.getInstance().shortcutHookEnabled);
            }

            // The selected position is redrawn on every path.
            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * onSubGuidedActionClicked
         * @param subAction clicked sub action row
         */
        @Override
        public final void onSubGuidedActionClicked(GuidedAction subAction) {
            // The parent row's id decides which list the sub-row belongs to.
            int selectedActionRow=getSelectedRow();
            /* reading trigger Key item selected*/
            if (selectedActionRow==100){
                // The trigger index is the id minus 100. Example: 101 is triggerKeys[1].
                int trigger=(int)(subAction.a-100L);
                GuidedAction newAction=getActions().get(getSelectedActionPosition());
                // The name comes from the list captured in onCreateActions, not from a fresh read
                // of triggerMap.
                String triggerName =(String) triggerKeys.get(trigger);
                BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
                // The trigger is saved only when the captured name equals getTriggerName for the
                // same index, ignoring case. If the two orders differ, nothing is saved, but the
                // description is still rewritten.
                if (triggerName.equalsIgnoreCase(BaseClass.Preferences.getTriggerName(trigger))){
                    SharedPreferences.Editor editor = preferences.sharedPreferences.edit();
                    // The index, not the name, is stored under LM_TRIGGER_METHOD. apply writes it
                    // in the background.
                    editor.putInt("LM_TRIGGER_METHOD",trigger);
                    editor.apply();
                    // The static selected name and its triggerMap value are updated together.
                    BaseClass.Preferences.selectedTrigger = BaseClass.Preferences.getTriggerName(trigger);
                    BaseClass.Preferences.selectedTriggerValue = BaseClass.Preferences.triggerMap.get(BaseClass.Preferences.selectedTrigger);
                }
                // The description shows whatever selectedTrigger now holds.
                newAction.d="Selected Trigger : "+BaseClass.Preferences.selectedTrigger;
            }
            /* Shortcut button 1 */
            else if (selectedActionRow==10000){
                // Example: id 10003 is index 3 of installedApps for button 1. installedApps is the
                // list captured in onCreateActions.
                LauncherEntry selectedItem= (LauncherEntry) installedApps.get((int)subAction.a-10000);
                BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
                // The component is kept in memory and saved as a flattened string under
                // LM_LOGCAT_SHORTCUT1_APP. The parent row's icon and description then follow it.
                preferences.shortcut1App=selectedItem.getComponent();
                preferences.putString("LM_LOGCAT_SHORTCUT1_APP",preferences.shortcut1App.flattenToString());
                getActions().get(getSelectedActionPosition()).b=getAppIcon(selectedItem.getComponent());
                getActions().get(getSelectedActionPosition()).d=describeApp(selectedItem.getComponent());
            }
            /* Shortcut button 2 */
            else if (selectedActionRow==12000){
                // Button 2 subtracts 12000. Example: 12003 picks index 3.
                LauncherEntry selectedItem= (LauncherEntry) installedApps.get((int)subAction.a-12000);
                BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
                preferences.shortcut2App=selectedItem.getComponent();
                preferences.putString("LM_LOGCAT_SHORTCUT2_APP",preferences.shortcut2App.flattenToString());
                getActions().get(getSelectedActionPosition()).b=getAppIcon(selectedItem.getComponent());
                getActions().get(getSelectedActionPosition()).d=describeApp(selectedItem.getComponent());
            }
            /* Shortcut button 3 */
            else if (selectedActionRow==14000){
                // Button 3 uses the same scheme with base 14000.
                LauncherEntry selectedItem= (LauncherEntry) installedApps.get((int)subAction.a-14000);
                BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
                preferences.shortcut3App=selectedItem.getComponent();
                preferences.putString("LM_LOGCAT_SHORTCUT3_APP",preferences.shortcut3App.flattenToString());
                getActions().get(getSelectedActionPosition()).b=getAppIcon(selectedItem.getComponent());
                getActions().get(getSelectedActionPosition()).d=describeApp(selectedItem.getComponent());
            }
            /* Shortcut button 4 */
            else if (selectedActionRow==16000){
                // Button 4 uses the same scheme with base 16000.
                LauncherEntry selectedItem= (LauncherEntry) installedApps.get((int)subAction.a-16000);
                BaseClass.Preferences preferences = BaseClass.Preferences.getInstance();
                preferences.shortcut4App=selectedItem.getComponent();
                preferences.putString("LM_LOGCAT_SHORTCUT4_APP",preferences.shortcut4App.flattenToString());
                getActions().get(getSelectedActionPosition()).b=getAppIcon(selectedItem.getComponent());
                getActions().get(getSelectedActionPosition()).d=describeApp(selectedItem.getComponent());
            }

            notifyActionChanged(getSelectedActionPosition());
        }

        /**
         * addAction to guided step fragment view
         *
         * @param id          action id
         * @param drawable    drawable
         * @param description description
         */
        public final void addAction(long id, Drawable drawable, String title, String description,ArrayList items) {
            // The ordinary row shape, with an icon.
            GuidedAction action = new GuidedAction();
            action.a = id;
            action.c = title;
            action.f = null;
            action.d = description;
            action.g = null;
            action.b = drawable;
            action.h = 0;
            action.i = 524289;
            action.j = 524289;
            action.k = 1;
            action.l = 1;
            action.e = 112;
            action.m = 0;
            action.n = null;
            items.add(action);
        }

        public final String buildToggleLabel(String title, boolean isEnabled) {
            // Joins title and the on or off word with a colon.
            return title + " : " + getStringRes(isEnabled ? R.string.on : R.string.off);
        }

        public final int getSelectedRow(){
            long selectedId;
            try{
                // The id of the parent row at the selected position.
                selectedId=getActions().get(getSelectedActionPosition()).a;
            }
            catch (Exception e){
                // 0 matches no parent id, so onSubGuidedActionClicked then changes nothing.
                return 0;
            }
            // The long id is narrowed to int, which is enough for the 0 to 16000 values used here.
            return (int)selectedId;
        }

        public final Drawable getAppIcon(ComponentName componentName){
            Drawable icon;
            // This app's own package shows the disable icon. Any other component uses its launcher
            // entry's icon.
            if (componentName.getPackageName().equals(P().getPackageName()))
                icon=q().getDrawable(R.drawable.ic_hud_launcher_disable, null);
            else{
                icon=BaseClass.PackageHelper.getInstance().getLauncherEntry(componentName).getIcon();
            }
            return icon;
        }

        public final void refreshStatus(){
            // The icon and name come from LauncherSettings.
            iconView.setImageDrawable(BaseClass.LauncherSettings.getInstance().getLauncherIcon());
            // The status follows homeHookEnabled, not the handler component's state.
            titleView.setText(getStringRes(R.string.lm_handler_status) + " : " + getStringRes((BaseClass.Preferences.getInstance().homeHookEnabled ? R.string.active : R.string.inactive)));
            descriptionView.setText(BaseClass.LauncherSettings.getInstance().getLauncherName());
        }

        public HomeHookFragment(Context context){
        }

        /**
         * onGuidedActionFocused
         * @param action focused action row
         */
        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
            // Every focus rewrites the pane with the hook status.
            refreshStatus();
        }

        @Override
        public final GuidanceStylist onCreateGuidanceStylist() {
            return new GuidanceStylist() {
                @Override
                public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    GuidanceStylist.Guidance guidance) {
                    HomeHookFragment.this.k();
                    View guidanceView = super.onCreateView(inflater, container, guidance);
                    // The pane views are captured again each time the guidance view is built.
                    titleView=guidanceView.findViewById(R.id.guidance_opt_info);
                    descriptionView=guidanceView.findViewById(R.id.guidance_opt_des);
                    iconView=guidanceView.findViewById(R.id.guidance_opt_icon);
                    return guidanceView;
                }

                @Override
                public final int onProvideLayoutId() {
                    return R.layout.guidance_layout;
                }
            };
        }

        public final String getStringRes(int resourceId) {
            // Strings come from BaseClass.PackageHelper.
            return BaseClass.PackageHelper.getInstance().getString(resourceId);
        }
    }
}
