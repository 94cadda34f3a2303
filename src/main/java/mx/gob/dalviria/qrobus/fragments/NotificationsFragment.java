/*
 * Shows the user's notifications, fetched once per fragment instance through
 * Connector.getNotifications while a progress bar stands in for the list. A successful reply
 * stores them, and updateList has ListViewDataSource rebuild the rows from that list; later
 * resumes only rebuild. What a tap does depends on the row's tipo. A normal notification opens
 * NotificationDialog directly. A news notification fetches all news behind a HUD and opens
 * NewsSingleDialog for the item whose id equals the notification's noticia_id.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.News;
import mx.gob.dalviria.qrobus.data.Notification;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.dialogs.NotificationDialog;
import mx.gob.dalviria.qrobus.utils.ListViewDataSource;
import mx.gob.dalviria.qrobus.viewhandlers.NotificationRowViewHandler;

public class NotificationsFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {

    private ProgressBar progressBar;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    /**
     * Null until the first successful fetch; a non-null value is what lets later resumes skip the
     * network call.
     */
    private ArrayList<Notification> notifications;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.listView = view.findViewById(R.id.listView);
        this.progressBar = view.findViewById(R.id.progressBar);
        this.listView.setOnItemClickListener(this);
        this.listViewDataSource = new ListViewDataSource(this.listView, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(R.string.notifications);
        ((MainActivity)this.getActivity()).showActionBar();
        ((MainActivity)this.getActivity()).showBackButton();
        ((MainActivity)this.getActivity()).hideTabLayout();
        // An error reply leaves notifications null, so the fetch is repeated on the next resume.
        if(this.notifications == null) {
            this.listView.setVisibility(View.INVISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            Connector connector = new Connector(this.getActivity());
            connector.getNotifications((code, message, notifications) -> {
                // Exceptions raised while handling the reply, such as when the fragment has left
                // its activity, are printed rather than propagated.
                try {
                    if (code == Connector.STATUS_OK) {
                        this.notifications = notifications;
                        this.updateList();
                    } else {
                        (new MessageDialog()).setNegativeTitle(getString(R.string.error)).setMessage(message).setNegative(getString(R.string.close), () -> {
                        }).show(this.getActivity().getSupportFragmentManager(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            this.updateList();
        }
    }

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return this.notifications.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View convertView, int position) {
        if(convertView == null)
            convertView = LayoutInflater.from(this.getActivity()).inflate(R.layout.view_notification_row, null);
        Notification notification = this.notifications.get(position);
        (new NotificationRowViewHandler(getActivity(), convertView)).setNotification(notification);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Notification notification = this.notifications.get(position);
        // Types other than TYPE_NORMAL and TYPE_NEWS match neither branch, and the tap does
        // nothing.
        if(notification.getTipo() == Notification.TYPE_NORMAL) {
            NotificationDialog dialog = new NotificationDialog(this.getActivity());
            dialog.setNotification(notification);
            dialog.show();
        } else if(notification.getTipo() == Notification.TYPE_NEWS) {
            KProgressHUD hud = KProgressHUD.create(this.getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            Connector connector = new Connector(this.getActivity());
            // The whole news list is fetched on each tap and searched in order; the loop stops at
            // the first matching id, and if none matches, the HUD closes and no dialog appears.
            connector.getNews((code, message, newsArray) -> {
                hud.dismiss();
                if(code == Connector.STATUS_OK) {
                    for(News news : newsArray) {
                        if(news.getId() == notification.getNoticia_id()) {
                            NewsSingleDialog newsSingleDialog = new NewsSingleDialog(this.getActivity());
                            newsSingleDialog.setNews(news);
                            newsSingleDialog.show();
                            break;
                        }
                    }
                } else
                    Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * getNumberOfRows and getContentView read notifications without a null check, so this runs
     * only after that list has been set.
     */
    private void updateList() {
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        // Capturing the scroll state before loadData and reapplying it afterwards keeps the
        // position when the list is rebuilt on a later resume.
        Parcelable scrollPosition = this.listView.onSaveInstanceState();
        this.listViewDataSource.loadData();
        this.listView.onRestoreInstanceState(scrollPosition);
    }
}
