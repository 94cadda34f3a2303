/*
 * Builds a tile for one favorite category, with a label and an icon. setFavoriteType maps the four
 * Favorite type constants to a localized name and a matching icon. These are the same icons that
 * the favorite rows use for those types.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Favorite;

public class FavoriteTypeViewHandler extends ViewHandler {

    private TextView nameTextView;
    private TextView badgeTextView;
    private ImageView imageView;

    /**
     * This holds the last type passed in; only setFavoriteType writes it, and it reads the value
     * straight back to pick the label and icon.
     */
    private int favoriteType;

    public FavoriteTypeViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_favorite_type, null);
        nameTextView = view.findViewById(R.id.nameTextView);
        imageView = view.findViewById(R.id.imageView);
        badgeTextView = view.findViewById(R.id.badgeTextView);
    }

    public void setFavoriteType(int type) {
        favoriteType = type;
        // The checks run in the order home, work, school, other. A value matching none of them
        // leaves both the label and the icon as they were, so a fresh tile keeps what the layout
        // defines. TYPE_OTHER is labelled with the more string resource.
        if (favoriteType == Favorite.TYPE_HOME) {
            nameTextView.setText(getActivity().getString(R.string.home));
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_casa));
        } else if (favoriteType == Favorite.TYPE_WORK) {
            nameTextView.setText(getActivity().getString(R.string.work));
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_trabajo));
        } else if (favoriteType == Favorite.TYPE_SCHOOL) {
            nameTextView.setText(getActivity().getString(R.string.school));
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_escuela));
        } else if (favoriteType == Favorite.TYPE_OTHER) {
            nameTextView.setText(getActivity().getString(R.string.more));
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorito_otros));
        }
    }


}
