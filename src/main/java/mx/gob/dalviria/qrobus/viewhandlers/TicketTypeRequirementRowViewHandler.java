/*
 * Renders one ticket-type requirement as a form row whose input depends on its type id: a text or
 * number field, a photo or video picker, or a list of option switches. getAnswers later collects
 * whatever the user entered. Checked options in one row decide which child rows are visible:
 * updateChildren hides every child and re-shows those whose consecutive number appears in a
 * checked option's related requirements. Each child's setEnabled then repeats this for its own
 * children. setTicketTypeRequirement must be called before any other method that reads the
 * requirement, and children are attached afterwards through
 * setChildrenTicketTypeRequirementRowViewHandlers.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirement;
import mx.gob.dalviria.qrobus.data.TicketTypeRequirementOption;
import mx.gob.dalviria.qrobus.utils.CameraHandler;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TicketTypeRequirementRowViewHandler extends ViewHandler {
    private TicketTypeRequirement ticketTypeRequirement;
    /**
     * Whether this row is shown; it starts true, and while it is false all of this row's children
     * are kept hidden as well.
     */
    private boolean enabled;
    /**
     * Rows whose visibility depends on this row's checked options; null means the row has no
     * dependents.
     */
    private ArrayList<TicketTypeRequirementRowViewHandler> childrenViewHandlers;

    private TextView nameTextView;
    private TextView descriptionTextView;
    private EditText answerEditText;
    private TextView answerTextView;
    private LinearLayout optionsLayout;
    private TextView optionSelectTextView;
    private ImageView iconImageView;
    private ImageView imageView;

    /**
     * Shared by every option switch of types 8 and 9, so any toggle refreshes the visibility of
     * the child rows.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
       new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // Children are refreshed before the uncheck loop below. Each setChecked(false)
               // fires this listener again, refreshes once more and returns at the next check, so
               // the final visibility matches the single switch left on.
               updateChildren();

               if (!isChecked) return;

               // Type 8 allows a single selected option: uncheck the rest
               if (ticketTypeRequirement.getTipo_id() == 8) {
                   for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                       View containerView = optionsLayout.getChildAt(i);
                       Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);

                       // The comparison is by identity, so only the switch just turned on stays
                       // checked; switches that are already off don't change and so don't fire the
                       // listener.
                       if (answerSwitch != buttonView)
                           answerSwitch.setChecked(false);
                   }
               }
           }
       };

    public TicketTypeRequirementRowViewHandler(Activity activity) {
        super(activity);

        // The row layout is always inflated anew, without a parent.
        view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_type_requirement_row, null);

        nameTextView = view.findViewById(R.id.nameTextView);
        descriptionTextView = view.findViewById(R.id.descriptionTextView);
        answerEditText = view.findViewById(R.id.answerEditText);
        answerTextView = view.findViewById(R.id.answerTextView);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        optionSelectTextView = view.findViewById(R.id.optionSelectTextView);
        iconImageView = view.findViewById(R.id.iconImageView);
        imageView = view.findViewById(R.id.imageView);
        // Only types 1 and 6 react to taps on the image; taps on any other type do nothing.
        imageView.setOnClickListener(v -> {
            // Type 1 picks a photo from the camera or the gallery. The bitmap is written to a file
            // named after the current time in milliseconds, and that file's Base64 text becomes
            // the answer value.
            if (ticketTypeRequirement.getTipo_id() == 1) {
                CameraHandler cameraHandler = new CameraHandler((FragmentActivity)activity);
                cameraHandler.setUseGallery(true);
                cameraHandler.setGalleryButtonText(activity.getString(R.string.use_gallery));
                cameraHandler.setCameraButtonText(activity.getString(R.string.use_camera));
                cameraHandler.setCancelText(activity.getString(R.string.close));
                cameraHandler.launchForImage(imageView, bitmap -> {
                    String fileName = "ticketTypeRequirement_" + Calendar.getInstance().getTimeInMillis();
                    Utils.bitmapToFile(activity, bitmap, fileName);

                    ticketTypeRequirement.setValor(Utils.fileToBase64(activity, fileName));
                });
            }
            else if (ticketTypeRequirement.getTipo_id() == 6) {
                // Type 6 records or picks a video, and the Base64 of the file at the returned path
                // is stored as the answer value.
                CameraHandler cameraHandler = new CameraHandler((FragmentActivity)activity);
                cameraHandler.setVideo(true);
                cameraHandler.setUseGallery(true);
                cameraHandler.launchForVideo(imageView, path -> {
                    String base64 = Utils.fileToBase64(activity, path);
                    Log.w(getClass().toString(), "fileName: " + path + " base64: " + base64);

                    ticketTypeRequirement.setValor(base64);

                    Log.w(getClass().toString(), "xxxx");
                });
            }
        });

        // New rows start visible; setEnabled changes this later.
        enabled = true;
    }

    /**
     * Builds the answers to submit. Types 8 and 9 give one entry per checked option. Photo and
     * video rows give the requirement itself once a value is stored. Any other type gives the
     * trimmed text when it isn't blank. A row with no answer yields an empty list.
     */
    public ArrayList<TicketTypeRequirement> getAnswers() {
        ArrayList<TicketTypeRequirement> result = new ArrayList<>();

        if (ticketTypeRequirement.getTipo_id() == 8) {
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                View containerView = optionsLayout.getChildAt(i);
                Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);
                // The option was stored as the switch's tag when the option rows were built.
                TicketTypeRequirementOption option = (TicketTypeRequirementOption) answerSwitch.getTag();

                if (answerSwitch.isChecked()) {
                    // Each checked option becomes its own copy of the requirement, valued with
                    // that option's consecutive number; for example, checked options 2 and 5 give
                    // two entries valued "2" and "5".
                    TicketTypeRequirement requirement = new TicketTypeRequirement(ticketTypeRequirement.getTicketTypeId(),
                            ticketTypeRequirement.getConsecutivo());

                    requirement.setTipo_id(ticketTypeRequirement.getTipo_id());
                    requirement.setValor("" + option.getConsecutivo());
                    result.add(requirement);
                }
            }
        }
        else if (ticketTypeRequirement.getTipo_id() == 1 ||
                 ticketTypeRequirement.getTipo_id() == 6) {
            // A photo or video counts only once a picker callback has stored a non-empty Base64
            // value.
            if (ticketTypeRequirement.getValor() != null &&
                ticketTypeRequirement.getValor().length() > 0)
                result.add(ticketTypeRequirement);
        }
        else if (ticketTypeRequirement.getTipo_id() == 9) {
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                View containerView = optionsLayout.getChildAt(i);
                Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);
                TicketTypeRequirementOption option = (TicketTypeRequirementOption) answerSwitch.getTag();

                if (answerSwitch.isChecked()) {
                    TicketTypeRequirement requirement = new TicketTypeRequirement(ticketTypeRequirement.getTicketTypeId(),
                            ticketTypeRequirement.getConsecutivo());

                    requirement.setTipo_id(ticketTypeRequirement.getTipo_id());
                    requirement.setValor("" + option.getConsecutivo());
                    result.add(requirement);
                }
            }
        }
        else if (answerEditText.getText().toString().trim().length() > 0) {
            ticketTypeRequirement.setValor(answerEditText.getText().toString().trim());
            result.add(ticketTypeRequirement);
        }

        return result;
    }

    /**
     * Fills the name and description, then sets up the input for the type id; a type id not
     * matched by the chain leaves every control as it was.
     */
    public void setTicketTypeRequirement(TicketTypeRequirement ticketTypeRequirement) {

        this.ticketTypeRequirement = ticketTypeRequirement;

        nameTextView.setText(ticketTypeRequirement.getRequisito());
        descriptionTextView.setText(ticketTypeRequirement.getDescripcion());
        // The description line is hidden when it is empty.
        descriptionTextView.setVisibility(ticketTypeRequirement.getDescripcion().length() > 0 ? View.VISIBLE : View.GONE);

        if (ticketTypeRequirement.getTipo_id() == 1) {
            // Type 1 shows the container two levels above imageView and sets the image-off icon.
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_image_off));
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.VISIBLE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 2) {
            // Type 2 is free text over three lines, without suggestions.
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            answerEditText.setMaxLines(3);
            answerEditText.setLines(3);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 3) {
            // Type 3 hides every input, so the row shows only its name and description.
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 4) {
            // Type 4 accepts whole numbers on one line; type 5 below adds the decimal flag.
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            answerEditText.setMaxLines(1);
            answerEditText.setLines(1);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 5) {
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            answerEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            answerEditText.setMaxLines(1);
            answerEditText.setLines(1);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 6) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_video));
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.VISIBLE);
        }
        else if (ticketTypeRequirement.getTipo_id() == 8) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
            // Old option rows are removed first, so binding again doesn't duplicate options.
            optionsLayout.removeAllViews();

            for (TicketTypeRequirementOption option : ticketTypeRequirement.getOpciones()) {
                // Each option gets its own inflated row holding its text and a switch tagged with
                // the option; getAnswers and updateChildren read that tag back.
                View containerView =
                        LayoutInflater.from(activity).
                                inflate(R.layout.view_answer_row, null);

                // This local name hides the field of the same name and refers to the option row's
                // own text.
                TextView answerTextView = containerView.findViewById(R.id.answerTextView);
                Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);

                answerTextView.setText(option.getOpcion());
                answerSwitch.setTag(option);
                answerSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
                optionsLayout.addView(containerView);
            }

        }
        else if (ticketTypeRequirement.getTipo_id() == 9) {
            // Type 9 builds the same option list as type 8, but the listener lets any number of
            // switches stay on.
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) ((ViewGroup)imageView.getParent()).getParent()).setVisibility(View.GONE);
            optionsLayout.removeAllViews();

            for (TicketTypeRequirementOption option : ticketTypeRequirement.getOpciones()) {
                View containerView =
                        LayoutInflater.from(activity).inflate(R.layout.view_answer_row, null);

                TextView answerTextView = containerView.findViewById(R.id.answerTextView);
                Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);

                answerTextView.setText(option.getOpcion());
                answerSwitch.setTag(option);
                answerSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
                optionsLayout.addView(containerView);
            }
        }
    }

    public TicketTypeRequirement getTicketTypeRequirement() {
        return ticketTypeRequirement;
    }

    public ArrayList<TicketTypeRequirementRowViewHandler> getChildrenTicketTypeRequirementRowViewHandlers() {
        return childrenViewHandlers;
    }

    /**
     * Setting the children applies the current checked state at once, so each child stays hidden
     * until an option relating to it is turned on.
     */
    public void setChildrenTicketTypeRequirementRowViewHandlers(ArrayList<TicketTypeRequirementRowViewHandler> childrenViewHandlers) {
        this.childrenViewHandlers = childrenViewHandlers;

        updateChildren();
    }

    private void updateChildren() {
        if (childrenViewHandlers == null) return;

        for (TicketTypeRequirementRowViewHandler rowViewHandler : childrenViewHandlers) {
            // Each child is hidden first and re-shown only on a match, so unchecking an option
            // hides the children it related to.
            rowViewHandler.setEnabled(false);

            // While this row is itself hidden, all of its children stay hidden whatever the
            // switches say.
            if (!enabled) continue;

            // A child is shown when any checked option relates to it
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                View containerView = optionsLayout.getChildAt(i);
                Switch answerSwitch = containerView.findViewById(R.id.answerSwitch);
                TicketTypeRequirementOption option = (TicketTypeRequirementOption) answerSwitch.getTag();

                if (!answerSwitch.isChecked()) continue;

                // For example, a checked option relating to 3 and 7 shows the children whose
                // consecutive numbers are 3 or 7; the break stops scanning that option's numbers
                // once the child matched.
                for (int requirementNumber : option.getRelacion_requisitos()) {
                    if (requirementNumber != rowViewHandler.getTicketTypeRequirement().getConsecutivo()) continue;

                    // enabled is true here, and the call also cascades into the child's own
                    // children.
                    rowViewHandler.setEnabled(enabled);
                    break;
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Showing or hiding the row also recomputes its children, so a change in visibility spreads
     * down the whole tree of dependent rows.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);

        updateChildren();
    }
}
