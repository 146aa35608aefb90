/*
 * Runs a caller-supplied TaskProcess on a background thread and tracks it in a shared list: the
 * task adds itself before running and removes itself after posting its result.
 */
package com.miritix.ecommerce.utilities.common;

import android.os.AsyncTask;

import java.util.List;

public class AsyncTaskProcess extends AsyncTask<Void, Void, Void> {
    private List<AsyncTaskProcess> threads;
    private TaskProcess process;

    public AsyncTaskProcess(TaskProcess process, List<AsyncTaskProcess> threads) {
        this.process = process;
        this.threads = threads;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The list must be non-null here, because only the removal is null-checked.
        threads.add(this);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(!isCancelled())
            process.process(this);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if(threads != null)
            threads.remove(this);
    }

    public interface TaskProcess {
        void process(AsyncTaskProcess task);
    }
}
