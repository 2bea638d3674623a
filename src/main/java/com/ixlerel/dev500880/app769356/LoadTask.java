package com.ixlerel.dev500880.app769356;

import android.os.AsyncTask;

/**
 * A track-info load running off the main thread. The screens keep the running one in a field so
 * that cancel(true) can stop it; a cancelled task calls back no listener.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
