/*
 * Hosts the app's single fragment container and its top bar, switching among four tab screens and
 * showing setup screens when onboarding is incomplete. At creation it picks the first screen from
 * the stored Configuration: with no user it shows TutorialFragment, with a user whose device code
 * is not valid it shows CodeFragment, and otherwise it selects the first tab. While it exists, it
 * listens for local push-notification broadcasts and turns each one into a MessageDialog whose
 * action fetches data through Connector. The static isAlive flag, set in onCreate and cleared in
 * onDestroy, lets SplashActivity decide whether to start this activity or only rebroadcast a
 * notification to it.
 */
package mx.gob.dalviria.qrobus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;

import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.Connector;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.News;
import mx.gob.dalviria.qrobus.data.Ticket;
import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.NewsSingleDialog;
import mx.gob.dalviria.qrobus.fragments.CodeFragment;
import mx.gob.dalviria.qrobus.fragments.LinesFragment;
import mx.gob.dalviria.qrobus.fragments.MainFragment;
import mx.gob.dalviria.qrobus.fragments.TicketFragment;
import mx.gob.dalviria.qrobus.fragments.TicketsFragment;
import mx.gob.dalviria.qrobus.fragments.TutorialFragment;
import mx.gob.dalviria.qrobus.fragments.WalletFragment;
import mx.gob.dalviria.qrobus.services.PushNotificationService;
import mx.gob.dalviria.qrobus.utils.Utils;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by all instances and read through isAlive(); it is true from the end of onCreate
     * until onDestroy.
     */
    private static boolean isAlive = false;

    private TabLayout tabLayout;

    /**
     * Last tab fragment pushed by the tab listener, compared by class so a tab already on screen
     * is not pushed again. Screens pushed elsewhere (tutorial, code, ticket) do not update it.
     */
    private Fragment fragment;

    /**
     * Receives broadcasts on PushNotificationService.INTENT_PUSH_NOTIFICATION. The extras are
     * checked in the order report id, news id, notification id, and the first one present decides
     * the dialog; an intent with none of them shows nothing.
     */
    private BroadcastReceiver pushNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.w(getClass().toString(), "---- pushNotificationBroadcastReceiver");
                String title = intent.getStringExtra(PushNotificationService.INTENT_EXTRA_TITLE);
                String body = intent.getStringExtra(PushNotificationService.INTENT_EXTRA_BODY);

                if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID)) {
                    MessageDialog dialog = new MessageDialog();
                    // The action shows a spinner that cannot be cancelled; the Connector callback
                    // dismisses it before branching on status, so it goes away on success and on
                    // failure alike.
                    dialog.setTitle(title).setMessage(body).setPositive1(MainActivity.this.getString(R.string.view_report), () -> {
                        KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();

                        Connector connector = new Connector(MainActivity.this);
                        connector.getTickets((status, msg, data) -> {
                            hud.dismiss();
                            if (status == Connector.STATUS_OK) {
                                // A missing report id defaults to 0. The ticket is read from the
                                // local database only after getTickets replies, and it is pushed
                                // with the flag true, unlike the tab screens, which pass false.
                                Ticket ticket = new Ticket(intent.getIntExtra(PushNotificationService.INTENT_EXTRA_REPORT_ID, 0));
                                ticket.load(Database.getInstance(MainActivity.this).getReadableDatabase());
                                TicketFragment ticketFragment = new TicketFragment();
                                ticketFragment.setTicket(ticket);
                                Utils.pushFragment(MainActivity.this, ticketFragment, R.id.fragmentLayout, true);
                            } else {
                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).setPositive2(MainActivity.this.getString(R.string.close), () -> {

                    }).show(MainActivity.this.getSupportFragmentManager(), "");
                } else if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID)) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitle(title).setMessage(body).setPositive1(MainActivity.this.getString(R.string.view_news), () -> {
                        KProgressHUD hud = KProgressHUD.create(MainActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();

                        Connector connector = new Connector(MainActivity.this);
                        connector.getNews((status, msg, data) -> {
                            hud.dismiss();
                            if (status == Connector.STATUS_OK) {
                                // Linear search for the news item whose id equals the extra; the
                                // first match is shown and the loop stops. When nothing matches,
                                // no dialog and no toast appear.
                                for (News news: data) {
                                    if (news.getId() == intent.getIntExtra(PushNotificationService.INTENT_EXTRA_NEWS_ID, 0)) {
                                        NewsSingleDialog newsDialog = new NewsSingleDialog(MainActivity.this);
                                        newsDialog.setNews(news);
                                        newsDialog.show();
                                        break;
                                    }
                                }
                            } else {
                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).setPositive2(MainActivity.this.getString(R.string.close), () -> {

                    }).show(MainActivity.this.getSupportFragmentManager(), "");
                } else if (intent.hasExtra(PushNotificationService.INTENT_EXTRA_NOTIFICATION_ID)) {
                    // Plain notifications get a single Close button whose action is empty.
                    MessageDialog dialog = new MessageDialog();
                    dialog.setTitle(title).setMessage(body).setPositive1(MainActivity.this.getString(R.string.close), () -> {

                    }).show(MainActivity.this.getSupportFragmentManager(), "");
                }
            } catch (Exception e) {
                // Only exceptions thrown while a dialog is built and shown land here. The button
                // callbacks run later, outside this try.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabLayout = findViewById(R.id.tabLayout);
        // Pops the fragment back stack when it has entries; with an empty stack it finishes the
        // activity.
        findViewById(R.id.backLayout).setOnClickListener(view -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Utils.popFragment(MainActivity.this);
            } else {
                finish();
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0 to 3 map to MainFragment, LinesFragment, WalletFragment and
                // TicketsFragment, and any other position is ignored. For example, tapping tab 1
                // while a MainFragment is current pushes a new LinesFragment, and tapping tab 1
                // again pushes nothing.
                if (tab.getPosition() == 0) {
                    if (fragment == null || fragment.getClass() != MainFragment.class) {
                        fragment = new MainFragment();
                        Utils.pushFragment(MainActivity.this, fragment, R.id.fragmentLayout, false);
                    }
                } else if (tab.getPosition() == 1) {
                    if (fragment == null || fragment.getClass() != LinesFragment.class) {
                        fragment = new LinesFragment();
                        Utils.pushFragment(MainActivity.this, fragment, R.id.fragmentLayout, false);
                    }
                } else if (tab.getPosition() == 2) {
                    if (fragment == null || fragment.getClass() != WalletFragment.class) {
                        fragment = new WalletFragment();
                        Utils.pushFragment(MainActivity.this, fragment, R.id.fragmentLayout, false);
                    }
                } else if (tab.getPosition() == 3) {
                    if (fragment == null || fragment.getClass() != TicketsFragment.class) {
                        fragment = new TicketsFragment();
                        Utils.pushFragment(MainActivity.this, fragment, R.id.fragmentLayout, false);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting runs the same logic, which does nothing while that tab's fragment
                // class is still the current one.
                onTabSelected(tab);
            }
        });

        // Chooses the startup screen. getDevice() is only read after a user is known to exist.
        Configuration configuration = new Configuration(this);
        if (configuration.getUser() != null) {
            if (configuration.getDevice().isCodigo_valido()) {
                // selectTab dispatches to the listener above, which pushes the MainFragment.
                tabLayout.selectTab(tabLayout.getTabAt(0));
            } else {
                Utils.pushFragment(this, new CodeFragment(), R.id.fragmentLayout, false);
            }
        } else {
            Utils.pushFragment(this, new TutorialFragment(), R.id.fragmentLayout, false);
        }

        // Push Notifications
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotificationBroadcastReceiver, new IntentFilter(PushNotificationService.INTENT_PUSH_NOTIFICATION));

        // Set last, after the receiver is registered.
        isAlive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; after this call the instance gets no more
        // notification broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationBroadcastReceiver);

        isAlive = false;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // An empty title hides the title view entirely. title must not be null, because length()
        // is called on it.
        if (title.length() == 0) {
            findViewById(R.id.titleTextView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.titleTextView).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.titleTextView)).setText(title);
    }

    /**
     * Sets the text but leaves the visibility unchanged, so a view hidden by an earlier empty
     * CharSequence title stays hidden.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        ((TextView) findViewById(R.id.titleTextView)).setText(titleId);
    }

    /**
     * Give callers the top bar's accessory views so they can set an icon or label.
     */
    public ImageView getAccessoryImageView() {
        return findViewById(R.id.accessoryImageView);
    }

    public TextView getAccessoryTextView() {
        return findViewById(R.id.accessoryTextView);
    }

    /**
     * Shows or hides the whole app bar with VISIBLE or GONE; GONE also frees its space in the
     * layout.
     */
    public void showActionBar() {
        findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
    }

    public void hideActionBar() {
        findViewById(R.id.appBarLayout).setVisibility(View.GONE);
    }

    /**
     * The back control is the backLayout view, whose click handler is set in onCreate.
     */
    public void showBackButton() {
        findViewById(R.id.backLayout).setVisibility(View.VISIBLE);
    }

    public void hideBackButton() {
        findViewById(R.id.backLayout).setVisibility(View.GONE);
    }

    public void showTabLayout() {
        findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    public void hideTabLayout() {
        findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Lets other components see whether an instance is between onCreate and onDestroy.
     */
    public static boolean isAlive() {
        return isAlive;
    }
}
