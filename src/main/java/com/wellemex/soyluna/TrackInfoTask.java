package com.wellemex.soyluna;

import android.os.AsyncTask;

/**
 * A track-info lookup that the screens keep while it runs, so that they can cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
