/*
 * Bottom sheet that shows one stop: its name, two photos and the lines taken from LineStop rows
 * for it. setStop can be called again on the same sheet; it resets the views and starts two
 * independent requests, one through Connector for the stop images and one through Line.getItems,
 * whose reply builds the line rows from the local database. Both replies compare the stop they
 * were started for with the current stop field by reference and return early on a mismatch, so a
 * slow reply for an earlier stop never overwrites a newer one.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Line;
import mx.gob.dalviria.qrobus.data.LineStop;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.LineOneWayRowViewHandler;

public class StopDialog extends BottomSheetDialog {

    /**
     * Used to build Connector, toasts and row views and to reach the support fragment manager,
     * which requires the host to be an AppCompatActivity.
     */
    private Activity activity;
    private TextView nameTextView;
    private TextView distanceTextView;
    private ImageView imageView1;
    private ProgressBar imageProgressBar1;
    private ImageView imageView2;
    private ProgressBar imageProgressBar2;
    private ProgressBar linesProgressBar;
    private LinearLayout linesLayout;

    private Stop stop;
    /**
     * The layout is set first because every findViewById below looks the views up inside it.
     */
    public StopDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_stop);
        this.activity = activity;
        this.nameTextView = findViewById(R.id.nameTextView);
        this.distanceTextView = findViewById(R.id.distanceTextView);
        this.imageView1 = findViewById(R.id.imageView1);
        this.imageProgressBar1 = findViewById(R.id.imageProgressBar1);
        this.imageView2 = findViewById(R.id.imageView2);
        this.imageProgressBar2 = findViewById(R.id.imageProgressBar2);
        this.linesProgressBar = findViewById(R.id.linesProgressBar);
        this.linesLayout = findViewById(R.id.linesLayout);
    }

    public void setStop(Stop stop) {
        this.stop = stop;
        this.nameTextView.setText(stop.getName());
        // The distance text is emptied so a previous stop's value does not stay under the new
        // name.
        this.distanceTextView.setText("");

        // Both images are cleared and their spinners shown before the request starts, so the
        // previous stop's photos never appear with the new name.
        imageView1.setImageBitmap(null);
        imageProgressBar1.setVisibility(View.VISIBLE);
        imageView2.setImageBitmap(null);
        imageProgressBar2.setVisibility(View.VISIBLE);
        Connector connector = new Connector(activity);
        connector.getStopImage(stop, (code, message, stopImage) -> {
            // Replies for a stop this sheet no longer shows are dropped.
            if(this.stop != stop)
                return;
            if(code == Connector.STATUS_OK) {
                // Target size is half the display width by Utils.getPixels(150) in height; on a
                // 1080-pixel-wide screen the width is 540.
                Point size = new Point(Utils.getDisplaySize(activity).x / 2, Utils.getPixels(activity.getResources(), 150));
                // When loadImage cannot show the named file, the image is downloaded from
                // getImage0 under that file name and the spinner is hidden from the download
                // callback; otherwise the spinner is hidden at once.
                if(!Utils.loadImage(activity, stopImage.getImage0FileName(), this.imageView1, size.x, size.y))
                    Utils.downloadImage(activity, stopImage.getImage0(), stopImage.getImage0FileName(), size, this.imageView1, () -> imageProgressBar1.setVisibility(View.INVISIBLE));
                else
                    imageProgressBar1.setVisibility(View.INVISIBLE);
                // Tapping opens an ImageDialog for the same file name through the activity's
                // support fragment manager.
                this.imageView1.setOnClickListener(v -> {
                    ImageDialog dialog = new ImageDialog();
                    dialog.setImagePath(stopImage.getImage0FileName());
                    dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
                });
                // The second image follows the same load-or-download steps, with its own view and
                // spinner.
                if(!Utils.loadImage(activity, stopImage.getImage180FileName(), this.imageView2, size.x, size.y))
                    Utils.downloadImage(activity, stopImage.getImage180(), stopImage.getImage180FileName(), size, this.imageView2, () -> imageProgressBar2.setVisibility(View.INVISIBLE));
                else
                    imageProgressBar2.setVisibility(View.INVISIBLE);
                this.imageView2.setOnClickListener(v -> {
                    ImageDialog dialog = new ImageDialog();
                    dialog.setImagePath(stopImage.getImage180FileName());
                    dialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "");
                });
            }
        });

        Line.getItems(activity, "ASDASFPIAR@#()@#", (lines, message) -> {
            if(this.stop != stop)
                return;
            // The lines spinner is hidden on any reply for the current stop, whether or not it
            // carries a message.
            linesProgressBar.setVisibility(View.GONE);
            // A non-empty message is shown as a toast and no rows are built.
            if(message != null && message.length() > 0) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            } else {
                // Rows from an earlier stop are removed before the new ones are added.
                linesLayout.removeAllViews();
                ArrayList<Line> addedLines = new ArrayList<>();

                SQLiteDatabase db = Database.getInstance(activity).getReadableDatabase();
                // A line can appear in several LineStop rows for the same stop. addedLines removes
                // duplicates by line id, so only the first row's direction is shown for each line.
                ArrayList<LineStop> lineStops = LineStop.getItems(db, null, 0, stop);
                for(LineStop lineStop: lineStops) {
                    // Lines are matched by id with equals rather than by reference, because each
                    // Line object here is newly built.
                    boolean lineAdded = false;
                    for(Line l: addedLines) {
                        if(l.getId().equals(lineStop.getLineId())) {
                            lineAdded = true;
                            break;
                        }
                    }
                    if(!lineAdded) {
                        // The line is built from its id and filled from the readable database
                        // before its row is created.
                        Line line = new Line(lineStop.getLineId());
                        line.load(Database.getInstance(activity).getReadableDatabase());
                        addedLines.add(line);
                        LineOneWayRowViewHandler lineViewHandler = new LineOneWayRowViewHandler(activity, null);
                        lineViewHandler.setLine(line, lineStop.getDirection());
                        lineViewHandler.getView().setOnClickListener(v -> {

                        });
                        linesLayout.addView(lineViewHandler.getView());
                    }
                }
            }
        });
    }
}
