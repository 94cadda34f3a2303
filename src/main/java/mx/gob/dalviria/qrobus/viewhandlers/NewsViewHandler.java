/*
 * Binds a news item to a reused or inflated view with its title, a square image and a click that
 * opens the item in a NewsSingleDialog. The image comes from a locally stored file when
 * Utils.loadImage finds it. Otherwise Utils.downloadImage fetches it from the item's image source
 * into the same view under that file name.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.News;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class NewsViewHandler extends ViewHandler {

    private News news;

    private ImageView imageView;
    private TextView titleTextView;

    public NewsViewHandler(Activity activity, View view) {

        super(activity);

        this.view = view;

        if (view == null) {
            this.view = LayoutInflater.from(activity).inflate(R.layout.view_news, null);
        }

        this.imageView = this.view.findViewById(R.id.imageView);
        this.titleTextView = this.view.findViewById(R.id.titleTextView);
    }

    public void setNews(News news) {
        this.news = news;

        this.titleTextView.setText(news.getTitulo());

        // One size value from Utils.getPixels serves as both width and height for loading and
        // downloading, so the image is always requested as a square.
        int pixels = Utils.getPixels(getActivity().getResources(), 100);

        // An empty file name skips image loading and clears the image of a recycled row.
        if (news.getImageFileName().length() > 0) {
            if (!Utils.loadImage(getActivity(), news.getImageFileName(), this.imageView, pixels, pixels)) {
                Utils.downloadImage(getActivity(), news.getImagen(), news.getImageFileName(), new Point(pixels, pixels), this.imageView, null);
            }
        } else {
            this.imageView.setImageDrawable(null);
        }

        // The listener is set on every bind, so a recycled view opens the news item most recently
        // bound to it.
        this.view.setOnClickListener(view -> {

            NewsSingleDialog dialog = new NewsSingleDialog(getActivity());
            dialog.setNews(news);
            dialog.show();
        });
    }
}
