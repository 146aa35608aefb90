/*
 * Base fragment that keeps an optional tab title and one list of background tasks, and cancels
 * every not-yet-cancelled task in that list when the fragment is detached or destroyed.
 */
package com.miritix.ecommerce.fragments;

import androidx.fragment.app.Fragment;

import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;

import java.util.ArrayList;
import java.util.List;

public class AppBaseFragment extends Fragment {
    private String tabTitle;
    protected List<AsyncTaskProcess> threads = new ArrayList<>();

    public String getTabTitle() {
        return this.tabTitle == null ? "" : this.tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    /**
     * Passes this fragment's own task list to the new task, so tasks built through here share the
     * list that the lifecycle callbacks below cancel and clear.
     */
    protected AsyncTaskProcess addThread(AsyncTaskProcess.TaskProcess taskProcess) {
        return new AsyncTaskProcess(taskProcess, threads);
    }

    public void onDetach() {
        stopAllThreads();
        super.onDetach();
    }

    public void onDestroy() {
        stopAllThreads();
        super.onDestroy();
    }

    private void stopAllThreads() {
        for (AsyncTaskProcess asyncTaskProcess : this.threads) {
            if (!asyncTaskProcess.isCancelled()) {
                asyncTaskProcess.cancel(true);
            }
        }
        this.threads.clear();
    }
}
