/*
 * Dialog that pages through local images with a ViewPager. Each page is an ImageView loaded from a
 * path at the display size, and PhotoViewAttacher adds zoom and pan gestures to it. The paths are
 * set with setImagePaths or setImagePath before the dialog is shown, and the inner adapter reads
 * the dialog's list directly.
 */
package mx.gob.dalviria.qrobus.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.utils.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDialog extends DialogFragment {
    private ViewPager viewPager;
    /**
     * Must be set before the pager is created, because getCount reads its size.
     */
    private ArrayList<String> imagePaths;

    public ImageDialog() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_image, null);
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImageAdapter());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Pages are built only when the pager asks for them and removed when it discards them. Each
     * path gives one page.
     */
    class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());

            Point point = Utils.getDisplaySize(getActivity());
            // Each image is loaded at the full display size in pixels.
            Utils.loadImage(getActivity(), imagePaths.get(position), imageView, point.x, point.y);
            // The attacher is not kept in a field; it adds pinch zoom and panning to the image
            // view.
            new PhotoViewAttacher(imageView);

            // Each page fills the pager in both directions.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, keeping the container in step with the
            // pager.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * The list is kept as given, not copied.
     */
    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    /**
     * Wraps one path in a new list, which gives a single page.
     */
    public void setImagePath(String imagePath) {
        imagePaths = new ArrayList<>();
        imagePaths.add(imagePath);
    }
}
