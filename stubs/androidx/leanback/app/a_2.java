package androidx.leanback.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import androidx.leanback.widget.j_2;
import androidx.leanback.widget.k_2;
import androidx.leanback.widget.q_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shrunk leanback guided-step fragment, on android.app.Fragment: a guidance
 * pane beside a list of rows (k_2). Each row is a view tagged with its k_2; focus, clicks,
 * sub-rows and in-place description edits reach the hooks the screens override. The
 * stand-in's own work runs in the framework callbacks around those hooks.
 */
public abstract class a_2 extends Fragment {
    /** tag of every guided-step screen in the fragment manager */
    public static final String TAG = "leanBackGuidedStepSupportFragment";

    /** the rows */
    public List<k_2> a0 = new ArrayList<>();
    /** set by the default D(), C() and y() */
    public boolean D;
    int uiStyle;
    int selected = -1;
    /** the view holding the row views, null while there is no view */
    ViewGroup rows;
    k_2 openParent;
    final List<View> subViews = new ArrayList<>();

    /** opens fragment on top of the current screen, on the back stack */
    public static void V(FragmentManager manager, a_2 fragment) {
        manager.push(fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        w(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        View background = d0(inflater, root);
        if (background != null)
            root.addView(background, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = new LinearLayout(context);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        content.addView(e0().a(inflater, content, new j_2.a_2()), new LinearLayout.LayoutParams(0, -1, 1));
        rows = c0().c(inflater, content);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        showRows();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        D();
    }

    @Override
    public void onDestroyView() {
        C();
        rows = null;
        openParent = null;
        subViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        y();
        super.onDestroy();
    }

    /** onCreate: makes the rows */
    public void w(Bundle savedInstanceState) {
        ArrayList list = new ArrayList();
        b0(list);
        l0(list);
    }

    /** onResume */
    public void D() {
        D = true;
    }

    /** onDestroyView */
    public void C() {
        D = true;
    }

    /** onDestroy */
    public void y() {
        D = true;
    }

    /** fills list with the rows */
    public abstract void b0(ArrayList list);

    /** the background view, or null */
    public View d0(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** makes the guidance pane */
    public abstract j_2 e0();

    /** makes the view holding the rows */
    public q_2 c0() {
        return new q_2();
    }

    /** a row or sub-row got focus */
    public void e(k_2 action) {
    }

    /** a row was clicked */
    public abstract void f0(k_2 action);

    /** a sub-row was clicked */
    public void j0(k_2 action) {
    }

    /** an edited description was confirmed; action.d holds the text */
    public void h0(k_2 action) {
    }

    /** an edit was cancelled */
    public void g0() {
    }

    /** sets the rows */
    public void l0(List<k_2> list) {
        a0 = list;
        if (rows != null)
            showRows();
    }

    /** shows the row at index again from its fields */
    public void a0(int index) {
        if (rows == null || index < 0 || index >= a0.size())
            return;
        View view = rows.findViewWithTag(a0.get(index));
        if (view != null)
            bind((LinearLayout) view, a0.get(index));
    }

    /** index in a0 of the selected row (-1 none) */
    public int X() {
        return selected;
    }

    /** closes the open sub-rows */
    public void W() {
        if (rows != null)
            for (View view : subViews)
                rows.removeView(view);
        subViews.clear();
        openParent = null;
    }

    /** sets the ui style */
    public void m0(int style) {
        uiStyle = style;
    }

    public FragmentManager o() {
        return ((FragmentActivity) getActivity()).getSupportFragmentManager();
    }

    public Activity O() {
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public Context P() {
        Context context = getContext();
        if (context == null)
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    public Context k() {
        return getContext();
    }

    public Context m() {
        return getContext();
    }

    public Resources q() {
        return getResources();
    }

    public String t(int resId) {
        return getString(resId);
    }

    public void U(Intent intent) {
        startActivity(intent);
    }

    void showRows() {
        rows.removeAllViews();
        subViews.clear();
        openParent = null;
        for (k_2 action : a0)
            rows.addView(row(action, false));
    }

    /** a row view: title (child 0), description (child 1), icon (child 2, when there is one) */
    LinearLayout row(final k_2 action, final boolean sub) {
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
                    selected = a0.indexOf(action);
                e(action);
            });
        return view;
    }

    void bind(LinearLayout view, k_2 action) {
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

    void clicked(LinearLayout view, k_2 action) {
        selected = a0.indexOf(action);
        if (action.h == 2) {
            edit(view, action);
            return;
        }
        if (action.m != 0)
            check(a0, action);
        f0(action);
        // f0 may have rebuilt the rows or left the screen; sub-rows open only under a live row
        if (action.n == null || rows == null || rows.indexOfChild(view) < 0)
            return;
        boolean wasOpen = openParent == action;
        W();
        if (wasOpen)
            return;
        int at = rows.indexOfChild(view);
        for (k_2 sub : action.n) {
            View subView = row(sub, true);
            rows.addView(subView, ++at);
            subViews.add(subView);
        }
        openParent = action;
    }

    void subClicked(k_2 sub) {
        if (sub.m != 0)
            check(openParent.n, sub);
        selected = a0.indexOf(openParent);
        j0(sub);
    }

    /** checks action and clears the others of its check set in list */
    void check(List<k_2> list, k_2 action) {
        for (k_2 other : list) {
            if (other.m != action.m)
                continue;
            other.f(other == action);
            View view = rows.findViewWithTag(other);
            if (view != null)
                bind((LinearLayout) view, other);
        }
    }

    /** edits the description in place: done / Enter confirms (h0), BACK cancels (g0) */
    void edit(final LinearLayout view, final k_2 action) {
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
                h0(action);
            }
            return true;
        });
        editor.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return false;
            if (editor.getParent() == view) {
                bind(view, action);
                g0();
            }
            return true;
        });
    }
}
