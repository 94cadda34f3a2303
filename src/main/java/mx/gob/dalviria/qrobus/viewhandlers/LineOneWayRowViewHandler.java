/*
 * Reuses the given row view or inflates a new one, then setLine writes the line's id, color and
 * direction name into it in one call.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Line;

/**
 * Row showing a line's display id on its forth color, with the name of the given direction.
 */
public class LineOneWayRowViewHandler extends ViewHandler {

    private Line line;
    private int direction;

    private TextView idTextView;
    private TextView nameTextView;

    public LineOneWayRowViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_line_one_way_row, null);
        }

        this.idTextView = this.view.findViewById(R.id.idTextView);
        this.nameTextView = this.view.findViewById(R.id.nameTextView);
    }

    public void setLine(Line line, int direction) {
        this.line = line;
        this.direction = direction;

        this.idTextView.setText(line.getDisplayId());
        // Color.parseColor throws IllegalArgumentException for a forth color string it cannot
        // parse.
        this.idTextView.setBackgroundColor(Color.parseColor(line.getForthColor()));
        // DIRECTION_FORTH selects the forth name, and every other direction value selects the back
        // name.
        this.nameTextView.setText(direction == Line.DIRECTION_FORTH ? line.getForthName() : line.getBackName());
    }
}
