/*
 * Abstract fragment base: subclasses build their UI in createView, and the owning ParentActivity
 * is reached through a weak reference that setActivity installs.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements WindowFocusListener {

    private WeakReference<ParentActivity> activityRef;

    /**
     * Returns null before setActivity is called or once the activity has been garbage-collected,
     * so callers must check the result.
     */
    protected ParentActivity getParentActivity() { return activityRef != null ? activityRef.get() : null; }

    public abstract View createView();

    /** Short forms of getContext(), getActivity(), getResources() and isRemoving(), as the screens call them. */
    public Context F() { return getContext(); }

    public FragmentActivity z() { return getActivity(); }

    public Resources S() { return getResources(); }

    public boolean g0() { return isRemoving(); }

    public void setActivity(ParentActivity activity) { this.activityRef = new WeakReference<>(activity); }

}
