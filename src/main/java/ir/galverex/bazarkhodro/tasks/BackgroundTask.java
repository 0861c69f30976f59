/*
 * Lets a caller hand its work to AsyncTask as a Listener instead of subclassing it. The task
 * forwards each AsyncTask stage to the listener and passes no parameters or results between the
 * stages, so any data the stages share must live in the listener.
 */
package ir.galverex.bazarkhodro.tasks;

import android.os.AsyncTask;

/**
 * Runs the listener's doInBackground on a worker thread, between onPreExecute and onPostExecute on
 * the main thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void>
{
    public interface Listener
    {
        void onPreExecute();

        void doInBackground();

        void onPostExecute();
    }

    private final Listener listener;

    public BackgroundTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        listener.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        listener.doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        listener.onPostExecute();
    }
}
