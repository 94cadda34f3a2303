/*
 * Shows the requirement form for one procedure and submits its answers through Connector, either
 * editing an existing procedure (set with setProcedure) or starting a new one for a card type (set
 * with setCardType). One of those setters must be called before the view is created, or the
 * fragment pops itself. In new mode the user first enters an 18-character CURP, and the server
 * replies with the requirement list plus a type, a CURP flag and a CURP to use; in edit mode the
 * list is fetched for the given procedure. showProcedureRequirements builds one row handler per
 * requirement and wires the shared listeners, which search procedureRequirementRowViewHandlers to
 * fill CURP fields, show or hide child rows and answer catalog lookups. send checks the rows and
 * posts the answers, while file rows go through selectPdf, which saves the target row in
 * pdfRowViewHandler before the picker or permission result returns.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.CardType;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.CurpItem;
import mx.gob.dalviria.qrobus.data.Procedure;
import mx.gob.dalviria.qrobus.data.ProcedureRequirement;
import mx.gob.dalviria.qrobus.data.ProcedureRequirementListItem;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.CameraHandler;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.ProcedureRequirementRowViewHandler;

import org.json.JSONArray;

/**
 * Trámite
 */
public class ProcedureFragment extends Fragment {

    // UI
    private LinearLayout curpLayout;
    private EditText curpEditText;
    private Button curpButton;
    private LinearLayout linearLayout;
    private ScrollView scrollView;
    private Button sendButton;
    private ProgressBar progressBar;
    // Model
    private ArrayList<ProcedureRequirementRowViewHandler> procedureRequirementRowViewHandlers;
    /**
     * Card type for a new procedure; used for the requirements request and the action bar title.
     */
    private CardType cardType;
    /**
     * Existing procedure being edited; when non-null the fragment runs in edit mode, otherwise in
     * new-procedure mode driven by cardType.
     */
    private Procedure procedure;
    /**
     * Procedure type returned by the requirements request in new mode and sent back unchanged with
     * the answers.
     */
    private int type;
    /**
     * Holds the typed CURP at first, then the server's alternative CURP after a successful
     * requirements request; the latter is what send uses for a new procedure.
     */
    private String curp;
    /**
     * Set only by setCurp from the CURP text and read only by getAge.
     */
    private Date dateOfBirth;
    /**
     * Server flag from the requirements request, passed back as is when a new procedure is sent.
     */
    private boolean isCurpOk;
    /**
     * Requirements from whichever request succeeded; showProcedureRequirements builds one row per
     * entry, in list order.
     */
    private ArrayList<ProcedureRequirement> procedureRequirements;
    /**
     * Row waiting for a PDF; selectPdf stores it so the picker and permission callbacks, which run
     * later, know which row to fill.
     */
    private ProcedureRequirementRowViewHandler pdfRowViewHandler;
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created; selectPdf launches it with a GET_CONTENT intent for PDFs.
     */
    private final ActivityResultLauncher<Intent> pdfResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Intent data = result.getData();

                    // The returned Intent is null when the picker is dismissed without a choice,
                    // in which case the row is left unchanged.
                    if (data != null) {

                        Uri uri = data.getData();
                        Log.w(getClass().toString(), "uri: " + uri);

                        String s = uri.getPath();
                        Log.w(getClass().toString(), "path: " + s);

                        // Hands the picked content URI to the row that selectPdf saved.
                        pdfRowViewHandler.setFileUri(uri);
                    }
                }
            });
    /**
     * Used only below API 33 (see selectPdf); on grant it calls selectPdf again for the same
     * stored row, which now finds the permission held and opens the picker.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The map is empty when the request was interrupted, which counts as a
                        // denial.
                        if (Boolean.TRUE.equals(result.get(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                            // Permission is granted. Continue the action or workflow in your
                            // app.
                            Log.e(getClass().toString(), "onActivityResult: " + "PERMISSION GRANTED");
                            selectPdf(pdfRowViewHandler);
                        } else {
                            // Permission denied: offer to open the app's system settings
                            new MessageDialog().setNegativeTitle(getString(R.string.permission_is_required))
                                    .setPositive1(getString(R.string.ok), () -> {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Points the settings screen at this app's own package so
                                        // the user can grant the permission there.
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    })
                                    .show(getActivity().getSupportFragmentManager(), "");
                        }
                    });

    /**
     * Called by CURP rows with items for a CURP: each item's id is matched against row requirement
     * tags and its value set as that row's answer. The break means only the first row with a
     * matching tag is filled, and items with no matching tag are ignored.
     */
    private ProcedureRequirementRowViewHandler.OnCurp onCurp = curpItems -> {

        for (CurpItem curpItem : curpItems) {

            for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

                if (curpItem.getId().equals(procedureRequirementRowViewHandler.getProcedureRequirement().getTag())) {

                    procedureRequirementRowViewHandler.setAnswer(curpItem.getValor(), () -> {
                    });
                    break;
                }
            }
        }
    };

    /**
     * Shows or hides each row whose consecutivo appears in childrenRequirements; isVisible false
     * hides them and rows not listed keep their state. Rows call it when an option changes, and
     * showProcedureRequirements calls it once to hide all children at start.
     */
    private ProcedureRequirementRowViewHandler.OnChildrenUpdate onChildrenUpdate = (childrenRequirements, isVisible) -> {

        for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

            for (Integer consecutivo : childrenRequirements) {

                if (procedureRequirementRowViewHandler.getProcedureRequirement().getConsecutivo() == consecutivo) {

                    procedureRequirementRowViewHandler.setHidden(!isVisible);
                    // A row has one consecutivo, so once it matches there is no need to scan the
                    // rest of the list.
                    break;
                }
            }
        }
    };

    /**
     * Answers a catalog lookup by name with the selected item of the first catalog-type row whose
     * catalog name matches, or null if no row matches. When that row has nothing selected yet, a
     * dialog names the requirement and asks the user to fill it, and null is returned.
     */
    private ProcedureRequirementRowViewHandler.ProcedureRequirementCatalogListener procedureRequirementCatalogListener = catalogName -> {

        for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

            if (procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() == ProcedureRequirement.TYPE_CATALOG &&
                    procedureRequirementRowViewHandler.getProcedureRequirement().getNombre_catalogo().equals(catalogName)) {

                if (procedureRequirementRowViewHandler.getProcedureRequirementCatalogItem() == null) {

                    new MessageDialog().setNegativeTitle(getString(R.string.please_fill_all_the_information))
                            .setMessage(procedureRequirementRowViewHandler.getProcedureRequirement().getRequisito())
                            .setNegative(getString(R.string.close), () -> {
                            })
                            .show(getActivity().getSupportFragmentManager(), "");
                }

                // Returns even when the item is null, so later rows with the same catalog name are
                // never consulted.
                return procedureRequirementRowViewHandler.getProcedureRequirementCatalogItem();
            }
        }

        return null;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_procedure, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Neither setProcedure nor setCardType was called, so there is nothing to load and the
        // screen closes.
        if (procedure == null && cardType == null) {

            Utils.popFragment(getActivity());
            return;
        }
        // UI-----------------------------------------------------------------------------------------------------
        curpLayout = view.findViewById(R.id.curpLayout);
        curpEditText = view.findViewById(R.id.curpEditText);
        curpButton = view.findViewById(R.id.curpButton);
        scrollView = view.findViewById(R.id.scrollView);
        linearLayout = view.findViewById(R.id.linearLayout);
        sendButton = view.findViewById(R.id.sendButton);
        progressBar = view.findViewById(R.id.progressBar);

        // Kept hidden until the requirement rows exist; showProcedureRequirements decides when it
        // appears.
        sendButton.setVisibility(View.GONE);
        sendButton.setOnClickListener(v -> send());

        if (procedure != null) {

            // EDIT PROCEDURE-------------------------------------------------------------------------------------
            Connector connector = new Connector(getActivity());

            // The progress bar is hidden as soon as the response arrives, whatever the status
            // code.
            connector.getProcedure(procedure, (code, message, procedureRequirements) -> {

                progressBar.setVisibility(View.GONE);

                // Manejo de respuesta
                if (code == Connector.STATUS_OK) {

                    // Edit mode leaves type, curp and isCurpOk unset; send uses only the procedure
                    // in this mode.
                    this.procedureRequirements = procedureRequirements;

                    showProcedureRequirements();
                } else {

                    MessageDialog messageDialog = new MessageDialog()
                            .setNegativeTitle(getString(R.string.error))
                            .setMessage(message)
                            .setNegative(getString(R.string.close), () -> Utils.popFragment(getActivity()));

                    // Not cancelable, so the close button, which pops the fragment, is the only
                    // way out; an edit has no input to fall back to.
                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            });
            // EDIT PROCEDURE-------------------------------------------------------------------------------------
        } else {

            // NEW PROCEDURE--------------------------------------------------------------------------------------
            progressBar.setVisibility(View.GONE);
            // New mode starts from the CURP input; the requirement rows are built only after the
            // server answers.
            curpLayout.setVisibility(View.VISIBLE);

            curpButton.setOnClickListener(view1 -> {

                // MODEL
                curp = curpEditText.getText().toString().trim();

                // Validate
                if (curp.length() != 18) {

                    // Only the trimmed length is checked here; for example a 17-character entry
                    // shows this toast and no request is made.
                    Toast.makeText(getActivity(), R.string.curp_is_not_valid, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The input is hidden while the request runs and shown again only on error, so the
                // user can retry.
                progressBar.setVisibility(View.VISIBLE);
                curpLayout.setVisibility(View.GONE);
                Connector connector = new Connector(getActivity());

                connector.getProcedureRequirements(cardType, curp, (code, message, type, isCurpOk, alternativeCurp, procedureRequirements) -> {

                    progressBar.setVisibility(View.GONE);

                    // Manejo de respuesta
                    if (code == Connector.STATUS_OK) {

                        this.type = type;
                        this.isCurpOk = isCurpOk;
                        // The server's alternativeCurp replaces what the user typed, and that
                        // value is sent later with the new procedure.
                        this.curp = alternativeCurp;
                        this.procedureRequirements = procedureRequirements;

                        showProcedureRequirements();
                    } else {

                        // Restores the input so a corrected CURP can be submitted.
                        curpLayout.setVisibility(View.VISIBLE);

                        new MessageDialog().setNegativeTitle(getString(R.string.error))
                                .setMessage(message)
                                .setNegative(getString(R.string.close), () -> {

                                })
                                .show(getActivity().getSupportFragmentManager(), "");
                    }
                });
            });
            // NEW PROCEDURE--------------------------------------------------------------------------------------
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set action bar title
        if (procedure != null) {

            // Edit mode titles the screen with the procedure's clave_sit, new mode with the card
            // type's name.
            getActivity().setTitle(getString(R.string.folio) + " " + procedure.getClave_sit());
        } else {

            getActivity().setTitle(cardType.getNombre());
        }

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    // UI AND FLOW--------------------------------------------------------------------------------------------------
    private void showProcedureRequirements() {

        // Called after either request succeeds; it clears the container and rebuilds all rows, so
        // a repeat call replaces every handler.
        curpLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // UI
        linearLayout.removeAllViews();
        // A fresh list each time; the shared listeners read this field when they fire, so they
        // always act on the current rows.
        procedureRequirementRowViewHandlers = new ArrayList<>();

        for (ProcedureRequirement procedureRequirement : procedureRequirements) {

            ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler = new ProcedureRequirementRowViewHandler(getActivity());
            procedureRequirementRowViewHandler.setProcedureRequirement(procedureRequirement);

            // Si es un archivo implementar
            if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_IMAGE_PDF) {

                // File rows let the user choose: an image goes through CameraHandler with the
                // gallery allowed and the resulting bitmap set on the row, a PDF goes through
                // selectPdf.
                procedureRequirementRowViewHandler.setOnRequestFile(() -> new MessageDialog()
                        .setTitle(getString(R.string.what_type_of_document_do_you_want_to_add))
                        .setPositive1(getString(R.string.image), () -> {

                            CameraHandler cameraHandler = new CameraHandler(getActivity());
                            cameraHandler.setUseGallery(true);
                            cameraHandler.setGalleryButtonText(getString(R.string.use_gallery));
                            cameraHandler.setCameraButtonText(getString(R.string.use_camera));
                            cameraHandler.setCancelText(getString(R.string.close));
                            cameraHandler.launchForImage(procedureRequirementRowViewHandler.getImageView(),
                                    bitmap -> procedureRequirementRowViewHandler.setBitmap(bitmap));
                        })
                        .setPositive2(getString(R.string.pdf_document), () -> {

                            selectPdf(procedureRequirementRowViewHandler);
                        })
                        .show(getActivity().getSupportFragmentManager(), ""));
            } else if (procedureRequirement.getTipo_id() == ProcedureRequirement.TYPE_CURP) {

                // Only CURP rows get onCurp, while every row gets the children and catalog
                // listeners below.
                procedureRequirementRowViewHandler.setOnCurp(onCurp);
            }

            procedureRequirementRowViewHandler.setOnChildrenUpdate(onChildrenUpdate);
            procedureRequirementRowViewHandler.setProcedureRequirementCatalogListener(procedureRequirementCatalogListener);

            if (!procedureRequirement.isMostrar()) {

                // Rows whose requirement is not flagged to show start hidden on their own, apart
                // from any option logic.
                procedureRequirementRowViewHandler.setHidden(true);
            }

            procedureRequirementRowViewHandlers.add(procedureRequirementRowViewHandler);
            linearLayout.addView(procedureRequirementRowViewHandler.getView());
        }

        // Hides the children of option requirements until an option shows them
        ArrayList<Integer> childrenRequirements = new ArrayList<>();

        // Collects the related requirement numbers of every option of single-option and catalog
        // rows; all of them are hidden in one pass before any stored answer is applied.
        for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

            if (procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() == ProcedureRequirement.TYPE_SINGLE_OPTION || procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() == ProcedureRequirement.TYPE_CATALOG) {

                for (ProcedureRequirementListItem procedureRequirementListItem : procedureRequirementRowViewHandler.getProcedureRequirement().getOpciones()) {

                    childrenRequirements.addAll(procedureRequirementListItem.getRelacion_requisitos());

                }
            }
        }

        onChildrenUpdate.onChildrenUpdate(childrenRequirements, false);

        // Set answers
        ArrayList<Integer> answersFinished = new ArrayList<>();

        // Applies each stored respuesta; each completion callback records its row's consecutivo,
        // and the edit-mode check runs only when the count reaches the number of rows, so with 5
        // rows it runs on the fifth callback.
        for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

            procedureRequirementRowViewHandler.setAnswer(procedureRequirementRowViewHandler.getProcedureRequirement().getRespuesta(), () -> {

                answersFinished.add(procedureRequirementRowViewHandler.getProcedureRequirement().getConsecutivo());

                if (answersFinished.size() == procedureRequirementRowViewHandlers.size()) {

                    // For an existing procedure, shows the send button if any requirement has an error
                    if (procedure != null) {

                        // In edit mode the send button appears if at least one requirement is
                        // flagged with an error, and every row without an error is disabled so
                        // only those answers can change. If no row has an error the button stays
                        // hidden.
                        for (ProcedureRequirementRowViewHandler handler : procedureRequirementRowViewHandlers) {

                            if (handler.getProcedureRequirement().isError()) {

                                sendButton.setVisibility(View.VISIBLE);
                            } else {

                                // Disables requirements without errors
                                handler.setEnabled(false);
                            }
                        }
                    }

                }
            });
        }

        // Displays send button
        if (procedure == null) {

            // New mode shows the button at once, without waiting for the stored answers to be
            // applied.
            sendButton.setVisibility(View.VISIBLE);
        }
    }
    // UI AND FLOW--------------------------------------------------------------------------------------------------

    // CALL API-----------------------------------------------------------------------------------------------------
    private void send() {

        // Builds one answer per included row in row order, and stops at the first missing
        // mandatory answer.
        JSONArray jsonArray = new JSONArray();

        for (ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler : procedureRequirementRowViewHandlers) {

            // Audio, video and multiple-option rows are neither checked nor put in the payload.
            if (procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() != ProcedureRequirement.TYPE_AUDIO &&
                    procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() != ProcedureRequirement.TYPE_VIDEO &&
                    procedureRequirementRowViewHandler.getProcedureRequirement().getTipo_id() != ProcedureRequirement.TYPE_MULTIPLE_OPTION) {

                // Checks if there are mandatory missing questions
                if ((procedureRequirementRowViewHandler.getProcedureRequirement().getRespuesta() == null || procedureRequirementRowViewHandler.getProcedureRequirement().getRespuesta().length() == 0) &&
                        procedureRequirementRowViewHandler.getProcedureRequirement().isObligatorio() && procedureRequirementRowViewHandler.getView().getVisibility() == View.VISIBLE) {

                    // A row counts as missing when its respuesta is null or empty, it is mandatory
                    // and its view is visible, so hidden child rows never block sending; the
                    // dialog names that requirement and nothing is sent.
                    new MessageDialog().setNegativeTitle(getString(R.string.please_enter_valid_information))
                            .setMessage(procedureRequirementRowViewHandler.getProcedureRequirement().getRequisito())
                            .setNegative(getString(R.string.close), () -> {
                            })
                            .show(getActivity().getSupportFragmentManager(), "");
                    return;
                }

                jsonArray.put(procedureRequirementRowViewHandler.getProcedureRequirement().getAnswer());
            }
        }

        // Non-cancelable spinner that blocks the screen until one of the response callbacks below
        // dismisses it.
        KProgressHUD kProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(getActivity());

        // EDIT PROCEDURE-------------------------------------------------------------------------------------
        if (procedure != null) {

            // Edit mode resubmits the answers for this procedure; on success the folio shown is
            // the procedure's id and OK closes the screen.
            connector.setProcedure(this.procedure, jsonArray, (code, message) -> {

                kProgressHUD.dismiss();

                if (code == Connector.STATUS_OK) {

                    MessageDialog messageDialog = new MessageDialog()
                            .setTitle(getString(R.string.your_request_has_the_folio) + " " + this.procedure.getId())
                            .setMessage(getString(R.string.you_can_track_the_status_in_your_profile))
                            .setPositive1(getString(R.string.ok), () -> Utils.popFragment(getActivity()));

                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");

                } else {

                    // On an error the form stays open, so the user can correct it and send again.
                    new MessageDialog().setNegativeTitle(getString(R.string.error)).setMessage(message)
                            .setNegative(getString(R.string.close), () -> {
                            }).show(getActivity().getSupportFragmentManager(), "");
                }
            });
            // EDIT PROCEDURE-------------------------------------------------------------------------------------
        } else {

            // NEW PROCEDURE--------------------------------------------------------------------------------------
            connector.setProcedure(type, curp, isCurpOk, jsonArray, (code, message, folio) -> {

                // New mode sends the type, CURP and CURP flag saved from the requirements
                // response, and the folio shown comes from the server's reply.
                kProgressHUD.dismiss();

                if (code == Connector.STATUS_OK) {

                    MessageDialog messageDialog = new MessageDialog()
                            .setTitle(getString(R.string.your_request_has_the_folio) + " " + folio)
                            .setMessage(getString(R.string.you_can_track_the_status_in_your_profile))
                            .setPositive1(getString(R.string.ok), () -> Utils.popFragment(getActivity()));

                    messageDialog.setCancelable(false);
                    messageDialog.show(getActivity().getSupportFragmentManager(), "");
                } else {

                    new MessageDialog().setNegativeTitle(getString(R.string.error)).setMessage(message)
                            .setNegative(getString(R.string.close), () -> {
                            }).show(getActivity().getSupportFragmentManager(), "");
                }
            });
            // NEW PROCEDURE--------------------------------------------------------------------------------------
        }
    }
    // CALL API-----------------------------------------------------------------------------------------------------

    // HELPERS------------------------------------------------------------------------------------------------------
    private void selectPdf(ProcedureRequirementRowViewHandler procedureRequirementRowViewHandler) {

        // Stored first because both the permission result and the picker result arrive later and
        // read this field.
        this.pdfRowViewHandler = procedureRequirementRowViewHandler;

        // Below API 33 the READ_EXTERNAL_STORAGE permission has to be held before picking; from 33
        // the picker opens directly.
        if (Build.VERSION.SDK_INT >= 33) {

            // From API 33 READ_EXTERNAL_STORAGE deprecated
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            pdfResultLauncher.launch(intent);
        } else {

            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Once the user answers, requestPermissionLauncher calls selectPdf again with the
                // stored row.
                requestPermissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/pdf");
                pdfResultLauncher.launch(intent);
            }
        }
    }

    /**
     * Computes whole years by writing dateOfBirth and now as yyyyMMdd integers and dividing their
     * difference by 10000. The year part differs in steps of 10000 and the MMdd part by less than
     * 10000, so a birthday not yet reached this year borrows one: a 30-year gap with MMdd 100
     * behind gives 300000 - 100 = 299900, and 299900 / 10000 = 29. Requires dateOfBirth to be set.
     */
    private int getAge() {

        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        int dob = Integer.parseInt(simpleDateFormat.format(dateOfBirth));
        int today = Integer.parseInt(simpleDateFormat.format(Calendar.getInstance().getTime()));
        int age = (today - dob) / 10000;

        return age;
    }
    // HELPERS------------------------------------------------------------------------------------------------------

    // SETTERS------------------------------------------------------------------------------------------------------
    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /**
     * Stores the CURP and reads characters 4 to 9 as a yyMMdd date for dateOfBirth;
     * SimpleDateFormat places a two-digit year within 80 years before and 20 years after the
     * current time. A null, short or unparseable CURP throws inside the try, is printed and leaves
     * dateOfBirth as it was, but the CURP is still stored.
     */
    public void setCurp(String curp) {
        this.curp = curp;

        try {
            Log.w(getClass().toString(), "curp.substring(4, 10): " + curp.substring(4, 10));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
            dateOfBirth = simpleDateFormat.parse(curp.substring(4, 10));

            Log.w(getClass().toString(), "getAge(): " + getAge());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * A non-null procedure switches the fragment to edit mode; it must be set before the view is
     * created.
     */
    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
    }
    // SETTERS------------------------------------------------------------------------------------------------------
}
