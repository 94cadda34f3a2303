/*
 * Renders one leg of a trip as a row. A leg that rides a line shows a bus icon, the line id and a
 * direction marker. A leg with no line is a walk, so it shows a walking icon and the line block is
 * hidden. The constructor reuses or inflates the row view, and setLine fills it.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Line;

public class RouteLegPathRowViewHandler extends ViewHandler {

    private ImageView imageView;
    private LinearLayout lineLayout;
    private TextView idTextView;
    private View directionView;

    private Line line;
    private int direction;

    public RouteLegPathRowViewHandler(Activity activity, View view) {
        super(activity);

        this.view = view;
        if (this.view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_route_leg_path_row, null);
        }

        this.imageView = this.view.findViewById(R.id.imageView);
        this.lineLayout = this.view.findViewById(R.id.lineLayout);
        this.idTextView = this.view.findViewById(R.id.idTextView);
        this.directionView = this.view.findViewById(R.id.directionView);
    }

    /**
     * A null line selects the walking layout. The direction changes the marker only when it equals
     * Line.DIRECTION_FORTH or Line.DIRECTION_BACK. Any other value leaves directionView's current
     * background in place, which on a recycled row is the one set by the previous bind.
     */
    public void setLine(Line line, int direction, int distance) {
        this.line = line;
        this.direction = direction;

        if (line != null) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_camion));
            this.lineLayout.setVisibility(View.VISIBLE);
            this.idTextView.setText(line.getId());
            if (direction == Line.DIRECTION_FORTH) {
                directionView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_forth));
            }
            else if (direction == Line.DIRECTION_BACK) {
                directionView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_back));
            }
        }
        else {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_caminar));
            this.lineLayout.setVisibility(View.GONE);
        }
    }

}
