/*
 * Base for the row handlers: keeps the activity passed in and the root view each subclass inflates
 * or reuses.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.View;

public class ViewHandler {
    protected Activity activity;
    protected View view;

    public ViewHandler(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }
}
