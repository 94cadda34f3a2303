/*
 * Shows a single news item in a bottom sheet. The constructor sets the content layout and looks up
 * its views, and setNews then fills them. The date is reformatted from day/month/year into a short
 * weekday form. The body is rendered from HTML. The image is loaded from a local file when
 * possible and downloaded otherwise. Any exception is printed and ends the filling, so views set
 * before the failure keep their new values.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.News;
import mx.gob.dalviria.qrobus.utils.Utils;

public class NewsSingleDialog extends BottomSheetDialog {

    private Activity activity;

    private News news;

    private TextView titleTextView;

    private TextView dateTextView;

    private ImageView imageView;

    private TextView detailTextView;

    public NewsSingleDialog(Activity activity) {
        super(activity);
        this.setContentView(R.layout.dialog_news_single);

        this.activity = activity;

        titleTextView = findViewById(R.id.titleTextView);
        dateTextView = findViewById(R.id.dateTextView);
        imageView = findViewById(R.id.imageView);
        detailTextView = findViewById(R.id.detailTextView);
    }

    public void setNews(News news) {

        this.news = news;

        try {

            titleTextView.setText(news.getTitulo());

            // The input pattern must match the stored date text exactly, or parse throws and the
            // remaining views are left unfilled.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

            Date date = inputDateFormat.parse(news.getFecha());
            dateTextView.setText(outputDateFormat.format(date));

            detailTextView.setText(Utils.fromHtml(news.getTexto()));

            // An empty file name means the item has no image, and the image view is left as it is.
            if (news.getImageFileName().length() > 0) {
                Point display = Utils.getDisplaySize(activity);
                // The image is requested at the full display width and a height of 220, converted
                // to pixels by Utils.getPixels.
                int height = Utils.getPixels(activity.getResources(), 220);
                // loadImage reports false when the file cannot be shown from local storage. The
                // image is then downloaded from the item's URL and saved under the same file name
                // for later.
                if (!Utils.loadImage(activity, news.getImageFileName(), imageView, display.x, height)) {
                    Utils.downloadImage(activity, news.getImagen(), news.getImageFileName(), new Point(display.x, height), imageView, null);
                }
            }

        }
        catch (Exception e) {
            // A failure in any step, such as a parse error or a null field, skips every step after
            // it.
            e.printStackTrace();
        }

    }
}
