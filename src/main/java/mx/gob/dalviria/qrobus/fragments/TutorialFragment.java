/*
 * Shows a four-page onboarding carousel and then moves on to LoginFragment. tutorialPages holds
 * the image and caption of each page; carouselViewListener inflates a page from it when the
 * carousel asks, and updateCarousel gives the carousel the page count. The next button moves one
 * page forward, or opens LoginFragment from the last page, while the page-change listener switches
 * its label between next and start.
 */
package mx.gob.dalviria.qrobus.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.MainActivity;
import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.utils.Utils;

public class TutorialFragment extends Fragment {
    private CarouselView carouselView;
    private Button nextButton;

    /**
     * Filled in onViewCreated before the carousel is given the page count, because
     * setViewForPosition reads pages from it by position.
     */
    private ArrayList<TutorialPage> tutorialPages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.carouselView = view.findViewById(R.id.carouselView);
        this.nextButton = view.findViewById(R.id.nextButton);

        this.tutorialPages = new ArrayList<>();
        this.tutorialPages.add(new TutorialPage(R.drawable.ic_tutorial_1, getString(R.string.planning_your_trip_now_is_easier_and_faster)));
        this.tutorialPages.add(new TutorialPage(R.drawable.ic_tutorial_2, getString(R.string.check_your_cards_balance_and_movements)));
        this.tutorialPages.add(new TutorialPage(R.drawable.ic_tutorial_3, getString(R.string.send_your_reports_suggestions_and_opinions)));
        this.tutorialPages.add(new TutorialPage(R.drawable.ic_tutorial_4, getString(R.string.locate_the_nearest_charge_centers)));

        this.carouselView.setViewListener(this.carouselViewListener);
        this.carouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.w(getClass().toString(), "position: " + position);

                // The last page index is size minus 1, which is 3 for the four pages, so that page
                // shows the start label.
                if (position == TutorialFragment.this.tutorialPages.size() - 1) {
                    TutorialFragment.this.nextButton.setText(R.string.start);
                } else {
                    TutorialFragment.this.nextButton.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        this.updateCarousel();

        this.nextButton.setOnClickListener(v -> {
            // Matches the label logic: from the last page it goes to LoginFragment, from any other
            // page it shows the next one.
            if (this.carouselView.getCurrentItem() == this.tutorialPages.size() - 1) {
                Utils.pushFragment(getActivity(), new LoginFragment(), R.id.fragmentLayout, false);
            } else {
                this.carouselView.setCurrentItem(this.carouselView.getCurrentItem() + 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tutorial has no title and hides the action bar.
        getActivity().setTitle("");

        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).showBackButton();
        ((MainActivity) getActivity()).hideTabLayout();
    }

    /**
     * Inflates a new view for every position requested, reading the image and caption from
     * tutorialPages at that index.
     */
    private ViewListener carouselViewListener = new ViewListener() {
        @Override
        public View setViewForPosition(int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.view_tutorial_row, null);

            ImageView imageView = view.findViewById(R.id.imageView);
            TextView textView = view.findViewById(R.id.textView);

            TutorialPage tutorialPage = TutorialFragment.this.tutorialPages.get(position);
            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), tutorialPage.drawableId));
            textView.setText(tutorialPage.title);

            return view;
        }
    };

    private void updateCarousel() {
        this.carouselView.setPageCount(this.tutorialPages.size());
    }

    /**
     * Image resource id and caption text for one carousel page.
     */
    public static class TutorialPage {
        public int drawableId;
        public String title;

        public TutorialPage(int drawableId, String title) {
            this.drawableId = drawableId;
            this.title = title;
        }
    }
}
