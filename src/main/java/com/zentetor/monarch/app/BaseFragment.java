/*
 * Fragment that fans its lifecycle events out to registered ViewManager objects in registration
 * order: saving state, view restore, start, stop, destroy and back presses. A manager must be
 * registered before onViewStateRestored to have load called on it.
 */
package com.zentetor.monarch.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentetor.monarch.view.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    private final List<ViewManager> mViewManagerList = new ArrayList<>();

    public final void registerViewManager(ViewManager viewManager) {
        // No duplicate check is made, so a manager added twice receives each callback twice.
        mViewManagerList.add(viewManager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (ViewManager manager : mViewManagerList) {
            manager.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        for (ViewManager manager : mViewManagerList) {
            // savedInstanceState is null on first creation, so load receives either the fresh view
            // with null or the view with the restored bundle.
            manager.load(getView(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (ViewManager manager : mViewManagerList) {
            manager.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (ViewManager manager : mViewManagerList) {
            manager.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped while the activity is changing configuration, such as on rotation, so managers
        // are destroyed only on other destroys.
        if (!getActivity().isChangingConfigurations()) {
            for (ViewManager manager : mViewManagerList) {
                manager.onDestroy();
            }
        }
    }

    public boolean onBackPressed() {
        boolean result = false;
        // Every manager is asked, even after one has consumed the press; the result is true if any
        // manager consumed it.
        for (ViewManager manager : mViewManagerList) {
            boolean consumed = manager.onBackPressed();
            if (!result && consumed) {
                result = true;
            }
        }
        return result;
    }
}
