/*
 * Shows one line as a row, reusing the passed view when there is one. setLine puts the display id
 * on the line's forth color and the forth name beside it.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Line;

public class LineRowViewHandler extends ViewHandler {

    private Line line;

    private TextView idTextView;
    private TextView forthNameTextView;

    public LineRowViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_line_row, null);
        }

        this.idTextView = this.view.findViewById(R.id.idTextView);
        this.forthNameTextView = this.view.findViewById(R.id.forthNameTextView);
    }

    public void setLine(Line line) {
        this.line = line;

        this.idTextView.setText(line.getDisplayId());
        // Color.parseColor throws IllegalArgumentException if the stored forth color is not a
        // color string it can parse.
        this.idTextView.setBackgroundColor(Color.parseColor(line.getForthColor()));
        this.forthNameTextView.setText(line.getForthName());
    }
}
