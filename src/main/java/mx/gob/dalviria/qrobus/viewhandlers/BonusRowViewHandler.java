/*
 * Fills one list row for a bonus with its preformatted cost and its duration in days, on either a
 * passed-in row view or a newly inflated one.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Bonus;

public class BonusRowViewHandler extends ViewHandler {

    private View statusView;
    private TextView costTextView;
    private TextView durationTextView;

    private Bonus bonus;

    /**
     * A non-null v is reused with its existing child views, so an adapter can recycle rows and
     * call setBonus again.
     */
    public BonusRowViewHandler(Activity activity, View v) {
        super(activity);
        view = v;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_bonus_row, null);
        }
        statusView = view.findViewById(R.id.statusView);
        costTextView = view.findViewById(R.id.costTextView);
        durationTextView = view.findViewById(R.id.durationTextView);
    }

    public void setBonus(Bonus bonus) {
        this.bonus = bonus;
        costTextView.setText(this.bonus.getCosto_formato());
        // The duration is the day count, a space and the localized days string, so 30 gives "30 "
        // followed by that text.
        durationTextView.setText(this.bonus.getDias_duracion() + " " + getActivity().getString(R.string.days));
    }

}
