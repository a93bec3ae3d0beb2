/*
 * Inflates the preview page and lays it out at 100 by 100 pixels, so the image view has a real
 * size. It then binds one PreviewHolder first to a wide photo and then to a tall one. The preview
 * arrives asynchronously, so after each updateView the test polls until the image view's bitmap
 * has the width of the item set last. This shows the holder shows the new item and not the earlier
 * one.
 */
package com.lannefen.aurigmauploader.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lannefen.aurigmauploader.R;
import com.lannefen.aurigmauploader.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The large preview of a page, whose holder may be bound to another item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewHolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap shown(ImageView image) {
        // Null while nothing is shown; once a drawable is set it is taken to be a BitmapDrawable.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void aHolderBoundToAnotherItemShowsThatItemsLargePreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View page = LayoutInflater.from(context).inflate(R.layout.preview, null);
        // Measuring and laying out the page gives it a fixed size; a view that has never been laid
        // out has zero width and height.
        page.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 100, 100);
        final ImageView image = (ImageView) page.findViewById(R.id.image_preview);
        PreviewHolder holder = new PreviewHolder(page, context);

        holder.setItem(Gallery.createItem(TestSupport.jpeg(folder.newFile("wide.jpg"), 64, 48, 0)));
        holder.updateView();
        // The bitmap's width matches the wide photo's 64 pixels.
        TestSupport.waitFor(() -> shown(image) != null && shown(image).getWidth() == 64);
        holder.setItem(Gallery.createItem(TestSupport.jpeg(folder.newFile("tall.jpg"), 48, 64, 0)));
        holder.updateView();
        // Waiting for width 48 checks that the tall photo's preview replaced the wide one in the
        // same view.
        TestSupport.waitFor(() -> shown(image) != null && shown(image).getWidth() == 48);
    }
}
