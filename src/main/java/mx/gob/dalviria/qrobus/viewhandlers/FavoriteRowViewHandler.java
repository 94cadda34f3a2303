/*
 * Shows one saved favorite place in a list row, with its address and an icon picked by favorite
 * type, on either a reused or a newly inflated row view. Tapping the remove area calls the
 * OnRemove listener. That listener is the row's only way to report removal; the row itself changes
 * no stored data.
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
import mx.gob.dalviria.qrobus.data.Favorite;

public class FavoriteRowViewHandler extends ViewHandler {

    private ImageView imageView;
    private TextView placeTextView;
    private LinearLayout removeLayout;

    private Favorite favorite;

    private OnRemove onRemove;

    public FavoriteRowViewHandler(Activity activity, View v) {
        super(activity);
        view = v;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_favorite_row, null);
        }
        imageView = view.findViewById(R.id.imageView);
        placeTextView = view.findViewById(R.id.placeTextView);
        removeLayout = view.findViewById(R.id.removeLayout);
        // The listener is read at tap time, so setOnRemove must be called before the user can tap
        // the remove area, and a recycled row uses whichever listener was set last.
        removeLayout.setOnClickListener(v1 -> onRemove.onRemove());
    }

    public void setFavorite(Favorite favorite) {
        this.favorite = favorite;
        placeTextView.setText(this.favorite.getAddress());
        // Each of the four known types picks its own icon. Any other type value leaves the
        // previous drawable in place, which on a recycled row is the last favorite's icon.
        if (this.favorite.getType() == Favorite.TYPE_HOME) {
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_casa));
        } else if (this.favorite.getType() == Favorite.TYPE_WORK) {
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_trabajo));
        } else if (this.favorite.getType() == Favorite.TYPE_SCHOOL) {
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_escuela));
        } else if (this.favorite.getType() == Favorite.TYPE_OTHER) {
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_otros));
        }
    }

    public interface OnRemove {
        void onRemove();
    }

    public void setOnRemove(OnRemove onRemove) {
        this.onRemove = onRemove;
    }

}
