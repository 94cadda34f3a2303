/*
 * Shows one card type row with its name and image, on either a passed-in row view or a newly
 * inflated one. The image comes from a local file when Utils.loadImage succeeds; otherwise it is
 * downloaded at an 80 by 50 target size run through Utils.getPixels. The optional OnImage callback
 * runs only after that download path completes.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardType;
import mx.gob.dalviria.qrobus.utils.Utils;

public class CardTypeRowViewHandler extends ViewHandler {

    private ImageView imageView;
    private TextView textView;

    private CardType cardType;

    private OnImage onImage;

    public CardTypeRowViewHandler(Activity activity, View v) {
        super(activity);
        view = v;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_card_type_row, null);
        }
        imageView = view.findViewById(R.id.imageView);
        textView = view.findViewById(R.id.textView);
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
        textView.setText(cardType.getNombre());
        // Clearing the image first keeps a recycled row from showing the previous type's picture
        // while a download is pending. It also leaves the image blank when this type has no image
        // URL.
        imageView.setImageBitmap(null);
        if (cardType.getImagen() != null && cardType.getImagen().length() > 0) {
            int width = Utils.getPixels(getActivity().getResources(), 80);
            int height = Utils.getPixels(getActivity().getResources(), 50);
            if (!Utils.loadImage(getActivity(),
                    cardType.getImageFileName(), imageView, width, height)) {
                Utils.downloadImage(getActivity(), cardType.getImagen(),
                        cardType.getImageFileName(), new Point(width, height), imageView, () -> {
                    // This is never reached when the image loads from the local file, and it is
                    // skipped when no listener is set.
                    if (onImage != null) {
                        onImage.onImage();
                    }
                });
            }
        }
    }

    public interface OnImage {
        void onImage();
    }

    public void setOnImage(OnImage onImage) {
        this.onImage = onImage;
    }

}
