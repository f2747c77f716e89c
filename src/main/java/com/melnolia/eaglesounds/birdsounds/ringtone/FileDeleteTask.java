package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at each given path in the background, then tells its callback on the main
 * thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;

        for (String path : paths) {
            result &= new File(path).delete();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        this.callback.onDeleted(result);
    }
}
