/*
 * Shows one requirement of a procedure form as a row and collects the user's answer to it.
 * setProcedureRequirement binds a ProcedureRequirement and uses its tipo_id to choose which
 * inflated widgets are visible. For picker types it also wires click handlers that open option,
 * CURP, catalog or date dialogs. Every answer path ends in setAnswer, which writes the value into
 * the bound requirement, refreshes the row's label or icon and then runs a completion callback.
 * Files and images come in through setFileUri and setBitmap, which upload them with Connector and
 * store the returned id. The host sets the listeners, and those listeners are called without null
 * checks.
 */
package mx.gob.dalviria.qrobus.viewhandlers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.CurpItem;
import mx.gob.dalviria.qrobus.data.ProcedureRequirement;
import mx.gob.dalviria.qrobus.data.ProcedureRequirementCatalog;
import mx.gob.dalviria.qrobus.data.ProcedureRequirementCatalogItem;
import mx.gob.dalviria.qrobus.data.ProcedureRequirementListItem;
import mx.gob.dalviria.qrobus.dialogs.DateDialog;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.OptionsDialog;
import mx.gob.dalviria.qrobus.utils.Utils;

public class ProcedureRequirementRowViewHandler extends ViewHandler {

  private TextView                                    titleTextView;
  private TextView                                    nameTextView;
  private TextView                                    descriptionTextView;
  private EditText                                    answerEditText;
  private TextView                                    answerTextView;
  private LinearLayout                                optionsLayout;
  private TextView                                    optionSelectTextView;
  private ImageView                                   iconImageView;
  private ImageView                                   imageView;
  private TextView                                    errorTextView;
  /**
   * The requirement currently bound to this row. Click handlers and setAnswer read it when they
   * run, not when they were wired, so setProcedureRequirement has to run before any user
   * interaction.
   */
  private ProcedureRequirement                        procedureRequirement;
  private OnRequestFile                               onRequestFile;
  private OnCurp                                      onCurp;
  /**
   * Catalog element matched by the most recent catalog answer. It is written only in setAnswer's
   * catalog branch and stays null until an element id equals the stored answer.
   */
  private ProcedureRequirementCatalogItem             procedureRequirementCatalogItem;
  private ProcedureRequirementCatalogListener         procedureRequirementCatalogListener;
  private OnChildrenUpdate                            onChildrenUpdate;
  /**
   * guiDateFormat is only for display; reportDateFormat2 produces the stored answer string;
   * reportDateFormat1 is an extra shape that getDate also accepts when reading an answer back.
   */
  private SimpleDateFormat                            guiDateFormat;
  private SimpleDateFormat                            reportDateFormat1;
  private SimpleDateFormat                            reportDateFormat2;

  public ImageView getImageView() {
    return imageView;
  }

  /**
   * Fired only when the image area of a file-type row is tapped. The row does no picking itself;
   * the uploaded result reaches it through setFileUri or setBitmap.
   */
  public interface OnRequestFile {
    void onRequestFile();
  }

  /**
   * Receives the CurpItem list returned by CURP validation, only after the validated CURP has been
   * stored as the answer.
   */
  public interface OnCurp {
    void onCurp(ArrayList<CurpItem> arrayList);
  }

  /**
   * Maps a parent catalog name (catalogo_padre_1..3) to the item currently chosen for that parent.
   * Returning null keeps the catalog picker from opening at all.
   */
  public interface ProcedureRequirementCatalogListener {
    ProcedureRequirementCatalogItem getProcedureRequirementCatalogItem(String id);
  }

  /**
   * setAnswer calls this twice per option or catalog answer: first with every option-linked id and
   * false, then with the chosen option's ids and true.
   */
  public interface OnChildrenUpdate {
    void onChildrenUpdate(ArrayList<Integer> requirementIds, boolean requirementEnabled);
  }

  public ProcedureRequirementRowViewHandler(Activity activity) {
    super(activity);

    // Inflating with a null parent lets the row view be attached later by whoever owns this
    // handler.
    view = LayoutInflater.from(activity).inflate(R.layout.view_procedure_requirement_row, null);
    titleTextView = view.findViewById(R.id.titleTextView);
    nameTextView = view.findViewById(R.id.nameTextView);
    descriptionTextView = view.findViewById(R.id.descriptionTextView);
    answerEditText = view.findViewById(R.id.answerEditText);
    answerTextView = view.findViewById(R.id.answerTextView);
    optionsLayout = view.findViewById(R.id.optionsLayout);
    optionSelectTextView = view.findViewById(R.id.optionSelectTextView);
    iconImageView = view.findViewById(R.id.iconImageView);
    imageView = view.findViewById(R.id.imageView);
    errorTextView = view.findViewById(R.id.errorTextView);

    guiDateFormat = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
    reportDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    reportDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

    // The type is checked at tap time against whatever requirement is bound then, so only
    // file-type rows forward taps to onRequestFile.
    imageView.setOnClickListener(view -> {
      if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_IMAGE_PDF) {
        onRequestFile.onRequestFile();
      }
    });
  }

  public void setProcedureRequirement(ProcedureRequirement procedureRequirement) {
    this.procedureRequirement = procedureRequirement;
    // Required requirements get a "* " prefix; for example, a mandatory requisito shows as "* "
    // followed by its text.
    nameTextView.setText((procedureRequirement.isObligatorio() ? "* " : "") + procedureRequirement.getRequisito());
    descriptionTextView.setText(procedureRequirement.getDescripcion());
    // The description line collapses when the description is empty; a null description would throw
    // here, so the model has to supply a string.
    descriptionTextView.setVisibility(procedureRequirement.getDescripcion().length() > 0 ? View.VISIBLE : View.GONE);
    // Hidden first so that rebinding a row whose requirement has no error clears any earlier
    // message.
    errorTextView.setVisibility(View.GONE);
    if (procedureRequirement.isError()) {
      errorTextView.setVisibility(View.VISIBLE);
      errorTextView.setText(procedureRequirement.getError_texto());
    }
    // Each branch toggles the title, the edit box, the answer text, the options layout and the
    // file area. The file area is the image view's grandparent container and is shown or hidden as
    // a whole.
    if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_IMAGE_PDF) {    // Archivo
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.VISIBLE);
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_TEXT) {    // Texto libre
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.VISIBLE);
      answerEditText.setHint(procedureRequirement.getRequisito());
      // Free text allows multiple lines with no suggestions and shows three lines.
      answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      answerEditText.setMaxLines(3);
      answerEditText.setLines(3);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      // Only the maximum is enforced while typing, as a length cap. With longitud_maxima 10, an
      // eleventh character is rejected. The minimum is checked later, in getProcedureRequirement.
      if (procedureRequirement.isValida_longitud()) {
        answerEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(procedureRequirement.getLongitud_maxima())});
      }
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_INFO) {    // Encabezado
      titleTextView.setVisibility(View.VISIBLE);
      titleTextView.setText(procedureRequirement.getRequisito());
      nameTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_INTEGER) {    // Solo numeros enteros
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.VISIBLE);
      answerEditText.setHint(procedureRequirement.getRequisito());
      // The plain number class without the signed or decimal flags lets the keyboard enter digits
      // only.
      answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
      answerEditText.setMaxLines(1);
      answerEditText.setLines(1);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      if (procedureRequirement.isValida_longitud()) {
        answerEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(procedureRequirement.getLongitud_maxima())});
      }
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_DECIMAL) {    // Solo numeros decimales
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.VISIBLE);
      answerEditText.setHint(procedureRequirement.getRequisito());
      // Adding the decimal flag allows a decimal separator in addition to digits.
      answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      answerEditText.setMaxLines(1);
      answerEditText.setLines(1);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      if (procedureRequirement.isValida_longitud()) {
        answerEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(procedureRequirement.getLongitud_maxima())});
      }
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_VIDEO) {    // No setup for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_SINGLE_OPTION) {    // Lista simple
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.VISIBLE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      // A new dialog is built on each tap, so the search lambda always reads the current option
      // list.
      optionsLayout.setOnClickListener(view -> {
        OptionsDialog optionsDialog = new OptionsDialog();
        optionsDialog.setMultiSelection(false);
        // Matching is a case-insensitive substring test, and empty text matches every option. For
        // example, option "Casado" with consecutivo 2 and search "cas" yields Option("2",
        // "Casado").
        optionsDialog.setOnSearch(text -> {
          ArrayList<OptionsDialog.Option> options = new ArrayList<>();
          for (ProcedureRequirementListItem option : procedureRequirement.getOpciones()) {
            if (option.getOpcion().toLowerCase().contains(text.toLowerCase())) {
              options.add(new OptionsDialog.Option("" + option.getConsecutivo(), option.getOpcion()));
            }
          }
          return options;
        });
        // The option id, which is the consecutivo as text, becomes the answer. Picking "Casado"
        // stores "2", and setAnswer maps "2" back to the label and toggles its linked
        // requirements.
        optionsDialog.setOnSelect(option -> setAnswer("" + option.getId(), () -> {
        }));
        optionsDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
      });
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_MULTIPLE_OPTION) {    // No setup for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_AUDIO) {    // No setup for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_CURP) {    // CURP
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.VISIBLE);
      optionSelectTextView.setText(getActivity().getString(R.string.write_the_curp));
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      optionsLayout.setOnClickListener(view -> {
        EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // CURP input is capped at 18 characters and capitalised.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        MessageDialog messageDialog = new MessageDialog()
                .setTitle(getActivity().getString(R.string.write_the_curp))
                .setPositive1(getActivity().getString(R.string.send), () -> {
                  String text = editText.getText().toString().trim();
                  // Text is trimmed first. Anything other than exactly 18 characters is ignored
                  // silently, without contacting the server or showing a message.
                  if (text.length() != 18) {
                    return;
                  }
                  // A non-cancellable dimmed spinner blocks the screen until validateCurp answers.
                  KProgressHUD loading = KProgressHUD.create(getActivity())
                          .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                          .setCancellable(false)
                          .setAnimationSpeed(2)
                          .setDimAmount(0.5f)
                          .show();
                  new Connector(getActivity()).validateCurp(text, procedureRequirement, (status, message, curpItems) -> {
                    loading.dismiss();
                    // Only a 200 status stores the CURP. onCurp runs after the answer is stored.
                    // Any other status just closes the spinner.
                    if (status == Connector.STATUS_OK) {
                      setAnswer(text, () -> onCurp.onCurp(curpItems));
                    }
                  });
                });
        messageDialog.setAuxView(editText);
        messageDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
      });
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_CATALOG) {    // Catalogo
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.VISIBLE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      optionsLayout.setOnClickListener(view -> {
        // Logs the catalog name at warning level on each tap.
        Log.w(getClass().toString(), procedureRequirement.getNombre_catalogo());
        KProgressHUD loading = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        // The catalog is fetched again on every tap; the spinner stays up until the callback runs.
        ProcedureRequirementCatalog.getCatalog(getActivity(), procedureRequirement.getNombre_catalogo(), (error, message, catalog) -> {
          loading.dismiss();
          // A false error flag means the catalog loaded: it opens the picker. Otherwise the
          // returned message is shown.
          if (!error) {
            ProcedureRequirementCatalogItem procedureRequirementCatalogItem1 = null;
            ProcedureRequirementCatalogItem procedureRequirementCatalogItem2 = null;
            ProcedureRequirementCatalogItem procedureRequirementCatalogItem3 = null;
            // A catalog can depend on up to three parent catalogs. Each parent that is named must
            // resolve to a selected item through the listener, or the handler returns and no
            // picker or message appears.
            if (catalog.getCatalogo_padre_1() != null) {
              procedureRequirementCatalogItem1 = procedureRequirementCatalogListener.getProcedureRequirementCatalogItem(catalog.getCatalogo_padre_1());
              if (procedureRequirementCatalogItem1 == null) {
                return;
              }
            }
            if (catalog.getCatalogo_padre_2() != null) {
              procedureRequirementCatalogItem2 = procedureRequirementCatalogListener.getProcedureRequirementCatalogItem(catalog.getCatalogo_padre_2());
              if (procedureRequirementCatalogItem2 == null) {
                return;
              }
            }
            if (catalog.getCatalogo_padre_3() != null) {
              procedureRequirementCatalogItem3 = procedureRequirementCatalogListener.getProcedureRequirementCatalogItem(catalog.getCatalogo_padre_3());
              if (procedureRequirementCatalogItem3 == null) {
                return;
              }
            }
            OptionsDialog optionsDialog = new OptionsDialog();
            optionsDialog.setMultiSelection(false);
            // Effectively final copies, because the search lambda below captures them.
            ProcedureRequirementCatalogItem finalProcedureRequirementCatalogItem1 = procedureRequirementCatalogItem1;
            ProcedureRequirementCatalogItem finalProcedureRequirementCatalogItem2 = procedureRequirementCatalogItem2;
            ProcedureRequirementCatalogItem finalProcedureRequirementCatalogItem3 = procedureRequirementCatalogItem3;
            optionsDialog.setOnSearch(text -> {
              ArrayList<OptionsDialog.Option> options = new ArrayList<>();
              for (ProcedureRequirementCatalogItem option : catalog.getElementos()) {
                // An element is kept only if every present parent matches its padre_n; absent
                // parents do not filter. For example, with parent 1 at id "22", an element with
                // padre_1 "22" named "Centro" matches search "cen", while one with padre_1 "23" is
                // skipped.
                if ((finalProcedureRequirementCatalogItem1 != null && !option.getPadre_1().equals(finalProcedureRequirementCatalogItem1.getId())) ||
                        (finalProcedureRequirementCatalogItem2 != null && !option.getPadre_2().equals(finalProcedureRequirementCatalogItem2.getId())) ||
                        (finalProcedureRequirementCatalogItem3 != null && !option.getPadre_3().equals(finalProcedureRequirementCatalogItem3.getId()))) {
                } else {
                  if (option.getNombre().toLowerCase().contains(text.toLowerCase())) {
                    options.add(new OptionsDialog.Option("" + option.getId(), option.getNombre()));
                  }
                }
              }
              // The requirement's own static options are appended after the catalog elements,
              // using their consecutivo as id. Both kinds of id therefore reach setAnswer as plain
              // strings.
              for (ProcedureRequirementListItem option : procedureRequirement.getOpciones()) {
                if (option.getOpcion().toLowerCase().contains(text.toLowerCase())) {
                  options.add(new OptionsDialog.Option("" + option.getConsecutivo(), option.getOpcion()));
                }
              }
              return options;
            });
            // Only the id is stored here. setAnswer fetches the catalog again to turn that id into
            // a display name.
            optionsDialog.setOnSelect(option -> setAnswer("" + option.getId(), () -> {
            }));
            optionsDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
          } else {
            new MessageDialog()
                    .setNegativeTitle(getActivity().getString(R.string.error))
                    .setMessage(message)
                    .setNegative(getActivity().getString(R.string.close), () -> {
                    })
                    .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
          }
        });
      });
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_EMAIL) {
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.VISIBLE);
      answerEditText.setHint(procedureRequirement.getRequisito());
      // Email rows get an email keyboard on a single line; no length filter is installed for this
      // type.
      answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      answerEditText.setMaxLines(1);
      answerEditText.setLines(1);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.GONE);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_DATE) { // Fecha/hora
      titleTextView.setVisibility(View.GONE);
      answerEditText.setVisibility(View.GONE);
      answerTextView.setVisibility(View.GONE);
      optionsLayout.setVisibility(View.VISIBLE);
      optionSelectTextView.setText(R.string.select_a_date);
      ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
      optionsLayout.setOnClickListener(view -> {
        DateDialog dateDialog = new DateDialog();
        // The label shows the picked date at once in the display format, while the answer is
        // stored in reportDateFormat2's shape. setAnswer then parses it back and sets the same
        // label again.
        dateDialog.setOnDateSet(date -> {
          optionSelectTextView.setText(guiDateFormat.format(date));
          setAnswer(reportDateFormat2.format(date), () -> {
          });
        });
        dateDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
      });
    }
    // Applied last, so the editable flag covers every widget configured above, including the click
    // targets just wired.
    setEnabled(procedureRequirement.isEditable());
  }

  public ProcedureRequirement getProcedureRequirement() {
    // Only the typed-text types sync from the edit box, and only when the trimmed text is
    // non-empty. Clearing the box therefore leaves the previous answer in place.
    if ((procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_TEXT ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_INTEGER ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_DECIMAL ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_EMAIL) &&
            answerEditText.getText().toString().trim().length() > 0) {
      // With validation on, the trimmed length must lie within [longitud_minima, longitud_maxima].
      // For example, with bounds 3..10, "  ab " trims to "ab" (length 2) and is not stored, so the
      // old answer remains.
      if (procedureRequirement.isValida_longitud()) {
        if (answerEditText.getText().toString().trim().length() >= procedureRequirement.getLongitud_minima() &&
                answerEditText.getText().toString().trim().length() <= procedureRequirement.getLongitud_maxima()) {
          // setAnswer also writes the trimmed text back into the edit box, which removes the
          // surrounding spaces the user typed.
          setAnswer(answerEditText.getText().toString().trim(), () -> {
          });
        }
      } else {
        setAnswer(answerEditText.getText().toString().trim(), () -> {
        });
      }
    }
    return procedureRequirement;
  }

  /**
   * Null until a catalog answer has matched an element.
   */
  public ProcedureRequirementCatalogItem getProcedureRequirementCatalogItem() {
    return procedureRequirementCatalogItem;
  }

  public void setOnRequestFile(OnRequestFile onRequestFile) {
    this.onRequestFile = onRequestFile;
  }

  public void setOnCurp(OnCurp onCurp) {
    this.onCurp = onCurp;
  }

  public void setOnChildrenUpdate(OnChildrenUpdate onChildrenUpdate) {
    this.onChildrenUpdate = onChildrenUpdate;
  }

  public void setProcedureRequirementCatalogListener(ProcedureRequirementCatalogListener procedureRequirementCatalogListener) {
    this.procedureRequirementCatalogListener = procedureRequirementCatalogListener;
  }

  public void setFileUri(Uri uri) {
    // The spinner cannot be cancelled and stays until uploadFile responds.
    KProgressHUD loading = KProgressHUD.create(getActivity())
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();
    new Connector(getActivity()).uploadFile(uri, (status, message, id) -> {
      loading.dismiss();
      if (status == Connector.STATUS_OK) {
        // setAnswer's file branch first sets the image icon, then this completion runs and
        // replaces it with the PDF icon, so the PDF icon is what remains.
        setAnswer(id, () -> iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pdf_on)));
      } else {
        System.gc();
        // On failure the answer is left unchanged and the server message is shown in an error
        // dialog.
        new MessageDialog()
                .setNegativeTitle(getActivity().getString(R.string.error))
                .setMessage(message)
                .setNegative(getActivity().getString(R.string.close), () -> {
                })
                .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
      }
    });
  }

  /**
   * Works like setFileUri but uploads a Bitmap. On success setAnswer's file branch shows the image
   * icon; no extra completion is needed.
   */
  public void setBitmap(Bitmap bitmap) {
    KProgressHUD loading = KProgressHUD.create(getActivity())
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show();
    new Connector(getActivity()).uploadImage(bitmap, (status, message, id) -> {
      loading.dismiss();
      if (status == Connector.STATUS_OK) {
        setAnswer(id, () -> {
        });
      } else {
        // On failure the preview is cleared and the answer is left unchanged.
        imageView.setImageBitmap(null);
        System.gc();
        new MessageDialog()
                .setNegativeTitle(getActivity().getString(R.string.error))
                .setMessage(message)
                .setNegative(getActivity().getString(R.string.close), () -> {
                })
                .show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
      }
    });
  }

  /**
   * Stores the value into the bound requirement, then updates the row by type and calls
   * onAnswerSet when done. For video, multiple-option and audio types the value is stored but
   * onAnswerSet is never called.
   */
  public void setAnswer(String answer, OnAnswerSet onAnswerSet) {
    procedureRequirement.setRespuesta(answer);
    // A null or empty answer is stored as is and the callback fires at once, without touching
    // labels, icons or dependent requirements.
    if (answer == null || answer.length() == 0) {
      onAnswerSet.onAnswerSet();
      return;
    }
    if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_IMAGE_PDF) {    // Archivo
      iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_image_on));
      onAnswerSet.onAnswerSet();
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_TEXT ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_INTEGER ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_DECIMAL ||
            procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_EMAIL) {
      answerEditText.setText(answer);
      onAnswerSet.onAnswerSet();
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_INFO) {    // Encabezado
      onAnswerSet.onAnswerSet();
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_VIDEO) {    // No callback for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_SINGLE_OPTION) {    // Lista simple
      // Every id linked to any option is disabled first, and then only the chosen option's ids are
      // re-enabled. For example, with options A→[5,6] and B→[7] and answer B, the calls are
      // ([5,6,7], false) and then ([7], true). Ids linked to several options appear once per
      // option.
      ArrayList<Integer> childrenIds = new ArrayList<>();
      for (ProcedureRequirementListItem procedureRequirementListItem : procedureRequirement.getOpciones()) {
        childrenIds.addAll(procedureRequirementListItem.getRelacion_requisitos());
      }
      onChildrenUpdate.onChildrenUpdate(childrenIds, false);
      for (ProcedureRequirementListItem option : procedureRequirement.getOpciones()) {
        // The answer is compared as text to each consecutivo. If nothing matches, the label stays
        // as it was and every linked requirement stays disabled.
        if (procedureRequirement.getRespuesta().equals("" + option.getConsecutivo())) {
          optionSelectTextView.setText(option.getOpcion());
          onChildrenUpdate.onChildrenUpdate(option.getRelacion_requisitos(), true);
          break;
        }
      }
      onAnswerSet.onAnswerSet();
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_MULTIPLE_OPTION) {    // No callback for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_AUDIO) {    // No callback for this type
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_CURP) {    // CURP
      optionSelectTextView.setText(answer);
      onAnswerSet.onAnswerSet();
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_CATALOG) {    // Catalogo
      ArrayList<Integer> childrenIds = new ArrayList<>();
      for (ProcedureRequirementListItem procedureRequirementListItem : procedureRequirement.getOpciones()) {
        childrenIds.addAll(procedureRequirementListItem.getRelacion_requisitos());
      }
      onChildrenUpdate.onChildrenUpdate(childrenIds, false);
      // "..." is shown while the catalog loads. The lookup is asynchronous, so onAnswerSet for
      // catalog rows runs only after the fetch returns.
      optionSelectTextView.setText("...");
      ProcedureRequirementCatalog.getCatalog(getActivity(), procedureRequirement.getNombre_catalogo(), (error, message, catalog) -> {
        if (!error) {
          // A matching element is stored in the field and its name becomes the label. On a fetch
          // error the field keeps its old value.
          for (ProcedureRequirementCatalogItem procedureRequirementCatalogItem : catalog.getElementos()) {
            if (procedureRequirementCatalogItem.getId().equals(procedureRequirement.getRespuesta())) {
              this.procedureRequirementCatalogItem = procedureRequirementCatalogItem;
              optionSelectTextView.setText(procedureRequirementCatalogItem.getNombre());
              break;
            }
          }
        }
        // Static options are checked after the catalog, even when the fetch failed. An option
        // whose consecutivo equals the answer overrides the label and re-enables its linked
        // requirements.
        for (ProcedureRequirementListItem option : procedureRequirement.getOpciones()) {
          if (procedureRequirement.getRespuesta().equals("" + option.getConsecutivo())) {
            optionSelectTextView.setText(option.getOpcion());
            onChildrenUpdate.onChildrenUpdate(option.getRelacion_requisitos(), true);
            break;
          }
        }
        onAnswerSet.onAnswerSet();
      });
    } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_DATE) { // Fecha/hora
      try {
        // getDate returns null when neither format parses. Formatting null then throws, the
        // exception is caught, and the label keeps its previous text; the callback still runs.
        Date date = getDate(procedureRequirement.getRespuesta());
        optionSelectTextView.setText(guiDateFormat.format(date));
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      onAnswerSet.onAnswerSet();
    }
  }

  public void setEnabled(boolean value) {
    // Delegates to Utils with the root view, which is cast to ViewGroup, so the inflated root has
    // to be a ViewGroup.
    Utils.setViewEnabled((ViewGroup) this.getView(), value);
  }

  public boolean isEnabled() {
    // Reads only the root view's own enabled flag.
    return getView().isEnabled();
  }

  public void setHidden(boolean value) {
    // GONE removes the row from layout entirely rather than just hiding it.
    getView().setVisibility(value ? View.GONE : View.VISIBLE);
  }

  public boolean isHidden() {
    // True only for GONE; a row made INVISIBLE elsewhere reports false.
    return getView().getVisibility() == View.GONE;
  }

  /**
   * Tries "yyyy-MM-dd HH:mm:ss" first and then the ISO form with milliseconds and a literal Z. A
   * string in neither shape returns null instead of throwing.
   */
  private Date getDate(String text) {
    try {
      return reportDateFormat1.parse(text);
    } catch (Exception exception) {
    }
    try {
      return reportDateFormat2.parse(text);
    } catch (Exception exception) {
    }
    return null;
  }

  /**
   * Completion hook passed to setAnswer. Most types run it synchronously; catalog rows run it
   * after the catalog fetch.
   */
  public interface OnAnswerSet {
    void onAnswerSet();
  }
}
