/*
 * Binds one line-stop to a row that is either reused or freshly inflated, showing the line's
 * display id, the name of the stop's direction and a switch. setLineStop reads the line from the
 * database, fills both texts and attaches a listener that forwards each switch change to the
 * callback from setOnCheck. setLineColor paints the id cell separately.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.LineStop;

public class LineCheckableRowViewHandler extends ViewHandler {

    public interface OnCheck {
        void onCheck(boolean checked);
    }

    private LineStop lineStop;
    private OnCheck onCheck;

    private TextView idTextView;
    private TextView nameTextView;
    private Switch checkSwitch;
    private int lineColor;

    public LineCheckableRowViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;
        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_line_checkable_row, null);
        }

        this.idTextView = this.view.findViewById(R.id.idTextView);
        this.nameTextView = this.view.findViewById(R.id.nameTextView);
        this.checkSwitch = this.view.findViewById(R.id.checkSwitch);

        // Starts unchecked. Callers set the real state with setChecked. A recycled row's listener
        // is dropped first, so resetting it reports nothing to the previous handler.
        this.checkSwitch.setOnCheckedChangeListener(null);
        this.checkSwitch.setChecked(false);
    }

    public LineStop getLineStop() {
        return lineStop;
    }

    /**
     * Each call loads the line through the shared database's readable handle. DIRECTION_FORTH
     * selects the forth name, and any other direction selects the back name. After this call, a
     * setChecked that changes the state is reported to onCheck.
     */
    public void setLineStop(LineStop lineStop) {
        this.lineStop = lineStop;

        Line line = new Line(lineStop.getLineId());
        line.load(Database.getInstance(getActivity()).getReadableDatabase());

        this.idTextView.setText(line.getDisplayId());
        this.nameTextView.setText(lineStop.getDirection() == Line.DIRECTION_FORTH ? line.getForthName() : line.getBackName());

        this.checkSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            this.onCheck.onCheck(b);
        });
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * The color is stored as given and is not derived from the line, unlike in LineRowViewHandler.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        this.idTextView.setBackgroundColor(lineColor);
    }

    public void setChecked(boolean checked) {
        this.checkSwitch.setChecked(checked);
    }

    public void setOnCheck(OnCheck onCheck) {
        this.onCheck = onCheck;
    }
}
