/*
 * Draws one leg as a tile inside a route summary. A leg on a line gets a bus icon, the line id and
 * a direction marker. A leg without a line gets a walking icon. This handler always inflates its
 * own view. RouteRowViewHandler creates one handler per leg and hides the separator on the last
 * tile.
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
import mx.gob.dalviria.qrobus.data.RouteLeg;

public class RouteLegViewHandler extends ViewHandler {

    private ImageView imageView;
    private LinearLayout lineLayout;
    private TextView idTextView;
    private View directionView;
    private View separatorView;

    private RouteLeg routeLeg;

    /**
     * Inflating with no parent lets the caller choose the container through addView. With a null
     * root, LayoutInflater ignores the layout_ attributes of the XML root.
     */
    public RouteLegViewHandler(Activity activity) {
        super(activity);

        this.view = LayoutInflater.from(activity).inflate(R.layout.view_route_leg, null);
        this.imageView = this.view.findViewById(R.id.imageView);
        this.lineLayout = this.view.findViewById(R.id.lineLayout);
        this.idTextView = this.view.findViewById(R.id.idTextView);
        this.directionView = this.view.findViewById(R.id.directionView);
        this.separatorView = this.view.findViewById(R.id.separatorView);
    }

    /**
     * Uses the same line and direction branching as RouteLegPathRowViewHandler.setLine, but both
     * values come from the RouteLeg. A direction other than the two Line constants leaves the
     * marker with its inflated background.
     */
    public void setRouteLeg(RouteLeg routeLeg) {
        this.routeLeg = routeLeg;

        if (routeLeg.getLine() != null) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_camion));
            this.lineLayout.setVisibility(View.VISIBLE);
            this.idTextView.setText(routeLeg.getLine().getId());
            if (routeLeg.getDirection() == Line.DIRECTION_FORTH) {
                directionView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_forth));
            }
            else if (routeLeg.getDirection() == Line.DIRECTION_BACK) {
                directionView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_back));
            }
        }
        else {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_caminar));
            this.lineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View visibility constant. GONE also removes the separator's space from the layout,
     * while INVISIBLE keeps that space.
     */
    public void setSeparatorVisibility(int visibility) {
        this.separatorView.setVisibility(visibility);
    }
}
