/*
 * Shared AsyncTask base for this package's tasks; it adds no behavior of its own.
 */
package com.b.a.a.task;

import android.os.AsyncTask;

public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

}
