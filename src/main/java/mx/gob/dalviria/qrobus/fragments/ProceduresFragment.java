/*
 * Loads the user's procedures through Connector, lists them, and opens the tapped one in
 * ProcedureFragment for editing. The list stays hidden until the request succeeds; then updateList
 * shows it and reloads ListViewDataSource, which asks this fragment for the row count and the row
 * views through its listener methods. On an error a non-cancelable dialog appears whose close
 * button leaves the screen. Tapping a row pushes a ProcedureFragment set up with that procedure.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Procedure;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.utils.Utils;
import mx.gob.dalviria.qrobus.viewhandlers.ProcedureRowViewHandler;

/**
 * Trámites
 * <p>
 * Pantalla que muestra el listado de trámites y su estatus
 */
public class ProceduresFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {

    // UI-----------------------------------------------------------------------------------------------------------
    private ListView listView;
    private ProgressBar progressBar;
    // UI-----------------------------------------------------------------------------------------------------------

    // Model--------------------------------------------------------------------------------------------------------
    private ListViewDataSource listViewDataSource;
    /**
     * Null until getProcedures succeeds; the row callbacks and onItemClick index into it.
     */
    private ArrayList<Procedure> procedures;

    // Model--------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_procedures, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);

        listView.setOnItemClickListener(this);
        // Passing this registers the fragment as the listener that supplies the row count and the
        // row views.
        listViewDataSource = new ListViewDataSource(listView, this);
        // Hidden until the data arrives, so the list only appears once procedures is set.
        listView.setVisibility(View.GONE);

        Connector connector = new Connector(getActivity());

        // On an error nothing shows the list or hides the progress bar; the dialog's close button
        // pops the fragment.
        connector.getProcedures((code, message, procedures) -> {

            // Manejo de respuesta
            if (code == Connector.STATUS_OK) {

                this.procedures = procedures;
                updateList();
            } else {

                MessageDialog messageDialog = new MessageDialog()
                        .setNegativeTitle(getString(R.string.error))
                        .setMessage(message)
                        .setNegative(getString(R.string.close), () -> Utils.popFragment(getActivity()));

                messageDialog.setCancelable(false);
                messageDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set action bar title
        getActivity().setTitle(R.string.my_processes);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {

        // Valid only after procedures is set, which updateList guarantees before it reloads the
        // data source.
        return procedures.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View view, int row) {

        // Reuses a recycled row view when given one, and inflates a new one only when none is
        // passed.
        if (view == null) {

            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_procedure_row, null);
        }

        Procedure procedure = procedures.get(row);

        // A new handler is made on every call to bind this row's procedure to the view, whether it
        // was recycled or newly inflated.
        ProcedureRowViewHandler procedureRowViewHandler = new ProcedureRowViewHandler(getActivity(), view);
        procedureRowViewHandler.setProcedure(procedure);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The clicked position indexes procedures directly, matching the row order used by
        // getContentView.
        Procedure procedure = procedures.get(i);

        ProcedureFragment procedureFragment = new ProcedureFragment();
        // Giving the procedure puts ProcedureFragment in edit mode, which loads that procedure's
        // requirements.
        procedureFragment.setProcedure(procedure);

        Utils.pushFragment(getActivity(), procedureFragment, R.id.fragmentLayout, true);
    }

    /**
     * Función de soporte que actualiza el listview con los elementos que traiga la petición, con todo y guardado las
     * posiciones del scroll para que al terminar la ejecución del mismo se regrese a la posición final
     */
    private void updateList() {

        // Shows the list and hides the spinner before the reload, since this runs only after a
        // successful response.
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Guarda el estado del list view para regresar a la posición en donde se quedo
        Parcelable state = listView.onSaveInstanceState();

        // Data source
        listViewDataSource.loadData();

        // Regresa a su posición final
        listView.onRestoreInstanceState(state);
    }
}
