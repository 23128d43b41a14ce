package com.calnedor.funfortoddlers;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements WindowFocusListener {

    private WeakReference<ParentActivity> activityRef;

    /**
     * Held weakly so the fragment never keeps the activity alive; returns null once it has been
     * collected.
     */
    protected ParentActivity activity() { return activityRef != null ? activityRef.get() : null; }

    public abstract View createView();

    public void setActivity(ParentActivity activity) { this.activityRef = new WeakReference<>(activity); }

}
