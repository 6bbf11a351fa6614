package androidx.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for leanback's GuidedStepSupportFragment, on android.app.Fragment: a guidance pane
 * beside a list of rows (GuidedAction). Each row is a view tagged with its GuidedAction; focus,
 * clicks, sub-rows and in-place description edits reach the hooks the screens override.
 */
public abstract class GuidedStepSupportFragment extends Fragment {
    /** tag of every guided-step screen in the fragment manager */
    public static final String TAG = "leanBackGuidedStepSupportFragment";

    List<GuidedAction> actions = new ArrayList<>();
    int uiStyle;
    int selected = -1;
    /** the view holding the row views, null while there is no view */
    ViewGroup rows;
    GuidedAction openParent;
    final List<View> subViews = new ArrayList<>();

    /** opens fragment on top of the current screen, on the back stack */
    public static void add(FragmentManager manager, GuidedStepSupportFragment fragment) {
        manager.push(fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList list = new ArrayList();
        onCreateActions(list);
        setActions(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        View background = onCreateBackgroundView(inflater, root);
        if (background != null)
            root.addView(background, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = new LinearLayout(context);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The pane always gets an empty Guidance: leanback fills it from onCreateGuidance, which
        // nothing here calls.
        content.addView(onCreateGuidanceStylist().onCreateView(inflater, content, new GuidanceStylist.Guidance()),
                new LinearLayout.LayoutParams(0, -1, 1));
        rows = onCreateActionsStylist().onCreateView(inflater, content);
        ScrollView scroll = new ScrollView(context);
        // Rows are plain views in a ScrollView, not leanback's recycled VerticalGridView, so every
        // row keeps a live view that findViewWithTag can reach.
        scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        showRows();
        return root;
    }

    @Override
    public void onDestroyView() {
        rows = null;
        openParent = null;
        subViews.clear();
        super.onDestroyView();
    }

    /** fills list with the rows */
    public abstract void onCreateActions(ArrayList list);

    /** the background view, or null */
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
        // Null by default, so no background is drawn, where leanback inflates its own guided-step
        // background layout.
        return null;
    }

    /** makes the guidance pane */
    public abstract GuidanceStylist onCreateGuidanceStylist();

    /** makes the view holding the rows */
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist();
    }

    /** a row or sub-row got focus */
    public void onGuidedActionFocused(GuidedAction action) {
    }

    /** a row was clicked */
    public abstract void onGuidedActionClicked(GuidedAction action);

    /** a sub-row was clicked */
    public void onSubGuidedActionClicked(GuidedAction action) {
    }

    /** an edited description was confirmed; action.d holds the text */
    public void onGuidedActionEdited(GuidedAction action) {
    }

    /** an edit was cancelled */
    public void onGuidedActionEditCanceled() {
    }

    /** sets the rows */
    public void setActions(List<GuidedAction> list) {
        actions = list;
        if (rows != null)
            showRows();
    }

    public List<GuidedAction> getActions() {
        return actions;
    }

    /** shows the row at index again from its fields */
    public void notifyActionChanged(int index) {
        if (rows == null || index < 0 || index >= actions.size())
            return;
        View view = rows.findViewWithTag(actions.get(index));
        if (view != null)
            bind((LinearLayout) view, actions.get(index));
    }

    /** index in getActions() of the selected row (-1 none) */
    public int getSelectedActionPosition() {
        return selected;
    }

    /** closes the open sub-rows */
    public void collapseSubActions() {
        if (rows != null)
            for (View view : subViews)
                rows.removeView(view);
        subViews.clear();
        openParent = null;
    }

    /** sets the ui style */
    public void setUiStyle(int style) {
        // The style is only stored and nothing here reads uiStyle, while leanback chooses the
        // screen's enter and exit transitions from it.
        uiStyle = style;
    }

    public FragmentManager getParentFragmentManager() {
        // Always the activity's manager, through a cast that throws ClassCastException when the
        // activity is not a FragmentActivity; the fragment library returns the manager the
        // fragment was added to.
        return ((FragmentActivity) getActivity()).getSupportFragmentManager();
    }

    /** requireActivity() */
    public Activity O() {
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    /** requireContext() */
    public Context P() {
        Context context = getContext();
        if (context == null)
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    /** getContext() */
    public Context k() {
        return getContext();
    }

    /** getContext() */
    public Context m() {
        return getContext();
    }

    /** getResources() */
    public Resources q() {
        return getResources();
    }

    void showRows() {
        rows.removeAllViews();
        subViews.clear();
        openParent = null;
        for (GuidedAction action : actions)
            rows.addView(row(action, false));
    }

    /** a row view: title (child 0), description (child 1), icon (child 2, when there is one) */
    LinearLayout row(final GuidedAction action, final boolean sub) {
        final LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setTag(action);
        bind(view, action);
        boolean infoOnly = (action.e & 0x08) != 0;
        if ((action.e & 0x10) != 0 && !infoOnly)
            view.setOnClickListener(v -> {
                if (sub)
                    subClicked(action);
                else
                    clicked(view, action);
            });
        boolean focusable = (action.e & 0x20) != 0 && !infoOnly;
        view.setFocusable(focusable);
        if (focusable)
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus)
                    return;
                if (!sub)
                    selected = actions.indexOf(action);
                onGuidedActionFocused(action);
            });
        return view;
    }

    void bind(LinearLayout view, GuidedAction action) {
        view.removeAllViews();
        TextView title = new TextView(view.getContext());
        title.setText(action.m == 0 ? action.c : (action.checked ? "\u2713 " : "\u25cb ") + action.c);
        view.addView(title);
        TextView description = new TextView(view.getContext());
        description.setText(action.d);
        description.setVisibility(action.d == null ? View.GONE : View.VISIBLE);
        view.addView(description);
        if (action.b != null) {
            ImageView icon = new ImageView(view.getContext());
            icon.setImageDrawable(action.b);
            view.addView(icon);
        }
    }

    void clicked(LinearLayout view, GuidedAction action) {
        selected = actions.indexOf(action);
        if (action.h == 2) {
            edit(view, action);
            return;
        }
        if (action.m != 0)
            check(actions, action);
        onGuidedActionClicked(action);
        // onGuidedActionClicked may have rebuilt the rows or left the screen; sub-rows open only
        // under a live row
        if (action.n == null || rows == null || rows.indexOfChild(view) < 0)
            return;
        boolean wasOpen = openParent == action;
        collapseSubActions();
        if (wasOpen)
            return;
        int at = rows.indexOfChild(view);
        for (GuidedAction sub : action.n) {
            View subView = row(sub, true);
            rows.addView(subView, ++at);
            subViews.add(subView);
        }
        openParent = action;
    }

    void subClicked(GuidedAction sub) {
        if (sub.m != 0)
            check(openParent.n, sub);
        selected = actions.indexOf(openParent);
        onSubGuidedActionClicked(sub);
    }

    /** checks action and clears the others of its check set in list */
    void check(List<GuidedAction> list, GuidedAction action) {
        for (GuidedAction other : list) {
            if (other.m != action.m)
                continue;
            other.setChecked(other == action);
            View view = rows.findViewWithTag(other);
            if (view != null)
                bind((LinearLayout) view, other);
        }
    }

    /** edits the description in place: done / Enter confirms (h0), BACK cancels (g0) */
    void edit(final LinearLayout view, final GuidedAction action) {
        final EditText editor = new EditText(view.getContext());
        editor.setInputType(action.l);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setText(action.d);
        view.removeViewAt(1);
        view.addView(editor, 1);
        editor.requestFocus();
        editor.setOnEditorActionListener((v, actionId, event) -> {
            if (editor.getParent() == view) {
                action.d = editor.getText().toString();
                bind(view, action);
                onGuidedActionEdited(action);
            }
            return true;
        });
        editor.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return false;
            if (editor.getParent() == view) {
                bind(view, action);
                onGuidedActionEditCanceled();
            }
            return true;
        });
    }
}
