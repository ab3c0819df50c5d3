/*
 * Shows one letter: the "desc" extra goes into the description text, and the PDF named by the
 * "filePath" extra is opened read-only and drawn page by page into images added to the pages
 * layout. An IOException while opening or rendering shows a toast and finishes the activity.
 */
package com.ralnovan.letterscanner;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class PdfViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        ((TextView) findViewById(R.id.descText)).setText(getIntent().getStringExtra("desc"));
        LinearLayout pages = findViewById(R.id.pages);

        // The path is relative to the public Documents directory, as in DocumentAdapter.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getIntent().getStringExtra("filePath"));
        // Each page bitmap is this many pixels wide, so a page fills the screen across.
        int width = getResources().getDisplayMetrics().widthPixels;

        // The descriptor is closed too when the renderer can't read the file.
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(input)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // One image per page, scaled to the screen's width with the page's aspect ratio.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The float division keeps the ratio; in int arithmetic 320 / 612 would be 0
                    // and the height with it. Example: width 320 and a 612 × 792 page give a
                    // height of 320 / 612 × 792 = 414.1, cut to 414.
                    Bitmap bitmap = Bitmap.createBitmap(width, (int) ((float) width / page.getWidth() * page.getHeight()), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (IOException e) {
            // Pages already added before a failing page are not removed, but the activity finishes
            // anyway.
            Toast.makeText(this, "Cannot open letter", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
