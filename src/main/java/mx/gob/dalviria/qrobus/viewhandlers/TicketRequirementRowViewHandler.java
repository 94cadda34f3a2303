/*
 * Renders one ticket requirement and chooses how to show its value from getTipo_id. Type 1 shows
 * an image that opens an ImageDialog. Types 2, 4 and 5 show the value as text, and type 3 shows
 * only the name. Type 6 shows a play icon that opens a VideoDialog. Types 8 and 9 list options
 * read from the local database. The image block is the grandparent of imageView, and it is shown,
 * hidden and made clickable as a whole.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.TicketRequirement;
import mx.gob.dalviria.qrobus.data.TicketRequirementOption;
import mx.gob.dalviria.qrobus.dialogs.ImageDialog;
import mx.gob.dalviria.qrobus.dialogs.VideoDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TicketRequirementRowViewHandler extends ViewHandler {
    private TextView nameTextView;
    private TextView valueTextView;
    private ImageView iconImageView;
    private ImageView imageView;
    private LinearLayout optionsLayout;

    private TicketRequirement ticketRequirement;

    /**
     * A fresh view is always inflated, so the options layout starts empty. setTicketRequirement
     * appends options without clearing, so calling it twice for type 8 or 9 would append the
     * options a second time.
     */
    public TicketRequirementRowViewHandler(Activity activity) {
        super(activity);

        this.view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_requirement_row, null);

        this.nameTextView = this.view.findViewById(R.id.nameTextView);
        this.valueTextView = this.view.findViewById(R.id.valueTextView);
        this.iconImageView = this.view.findViewById(R.id.iconImageView);
        this.imageView = this.view.findViewById(R.id.imageView);
        this.optionsLayout = this.view.findViewById(R.id.optionsLayout);

    }

    public void setTicketRequirement(TicketRequirement ticketRequirement) {
        this.ticketRequirement = ticketRequirement;

        this.nameTextView.setText(ticketRequirement.getRequisito());

        // Only ids 1 to 6, 8 and 9 have a branch. Any other id, such as 7, changes nothing beyond
        // the name, so the visibilities stay as inflated. For type 1, 100 is passed through
        // Utils.getPixels to get the edge length requested from the image loader.
        if (ticketRequirement.getTipo_id() == 1) {
            int size = Utils.getPixels(getActivity().getResources(), 100);
            // The stored file is tried first. Only when loadImage returns false is getValor
            // downloaded under that file name. An empty file name skips both steps and leaves
            // imageView as it is. getImageFileName must be non-null because length is called on
            // it.
            if (ticketRequirement.getImageFileName().length() > 0) {
                if (!Utils.loadImage(getActivity(), ticketRequirement.getImageFileName(), this.imageView, size, size)) {
                    Utils.downloadImage(getActivity(), ticketRequirement.getValor(), ticketRequirement.getImageFileName(), new Point(size, size), this.imageView, null);
                }
            }
            // Clears the icon overlay, which type 6 would otherwise fill with a play icon.
            this.iconImageView.setImageBitmap(null);
            this.valueTextView.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.VISIBLE);

            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setOnClickListener(view -> {
                // The dialog is given the local file name, not getValor, so it opens whatever is
                // stored under that name.
                ImageDialog imageDialog = new ImageDialog();
                imageDialog.setImagePath(ticketRequirement.getImageFileName());
                // This cast requires the activity to be an AppCompatActivity, otherwise it throws
                // ClassCastException. The dialog is shown with an empty tag.
                imageDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
            });
        }
        else if (ticketRequirement.getTipo_id() == 2) {
            // Types 2, 4 and 5 are handled the same way: getValor is shown as text, and both the
            // options and the image block are hidden.
            this.valueTextView.setVisibility(View.VISIBLE);
            this.valueTextView.setText(ticketRequirement.getValor());
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketRequirement.getTipo_id() == 3) {
            // Type 3 hides every value view, so the row shows only the requirement name.
            this.valueTextView.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketRequirement.getTipo_id() == 4) {
            this.valueTextView.setVisibility(View.VISIBLE);
            this.valueTextView.setText(ticketRequirement.getValor());
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketRequirement.getTipo_id() == 5) {
            this.valueTextView.setVisibility(View.VISIBLE);
            this.valueTextView.setText(ticketRequirement.getValor());
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketRequirement.getTipo_id() == 6) {
            // Type 6 puts a play icon over the image block and does not load imageView here. A
            // click opens a VideoDialog with getValor as the video URL.
            this.iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
            this.valueTextView.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.VISIBLE);

            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setOnClickListener(view -> {
                VideoDialog videoDialog = new VideoDialog();
                videoDialog.setVideoUrl(ticketRequirement.getValor());
                videoDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "");
            });
        }
        else if (ticketRequirement.getTipo_id() == 8) {
            // Types 8 and 9 are handled the same way. load is called with the readable database
            // before getOpciones is read, so the options come from the local store.
            this.valueTextView.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);

            ticketRequirement.load(Database.getInstance(getActivity()).getReadableDatabase());
            // One option row is appended for each option. If there are no options, the options
            // layout is visible but empty.
            for (TicketRequirementOption ticketRequirementOption : ticketRequirement.getOpciones()) {
                TicketRequirementOptionRowViewHandler viewHandler = new TicketRequirementOptionRowViewHandler(getActivity(), null);
                viewHandler.setTicketRequirementOption(ticketRequirementOption);
                this.optionsLayout.addView(viewHandler.getView());
            }
        }
        else if (ticketRequirement.getTipo_id() == 9) {
            this.valueTextView.setVisibility(View.GONE);
            this.optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) ((ViewGroup) this.imageView.getParent()).getParent()).setVisibility(View.GONE);

            ticketRequirement.load(Database.getInstance(getActivity()).getReadableDatabase());
            for (TicketRequirementOption ticketRequirementOption : ticketRequirement.getOpciones()) {
                TicketRequirementOptionRowViewHandler viewHandler = new TicketRequirementOptionRowViewHandler(getActivity(), null);
                viewHandler.setTicketRequirementOption(ticketRequirementOption);
                this.optionsLayout.addView(viewHandler.getView());
            }
        }
    }
}
