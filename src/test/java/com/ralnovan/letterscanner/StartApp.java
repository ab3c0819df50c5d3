package com.ralnovan.letterscanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// The start, not a test: copies the letters of the folder given as -Dletters into Documents/Letters,
// launches MainActivity as the launcher does under Robolectric (the Android host here) and prints
// its rows. Run it with: mvn -q test -Dtest=StartApp -Dletters=<folder>
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File letters = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Letters");
        letters.mkdirs();
        // -Dletters must name an existing folder: otherwise getProperty or listFiles gives null
        // and this throws. Files.copy fails if Letters already has a file of that name.
        for (File file : new File(System.getProperty("letters")).listFiles()) {
            Files.copy(file.toPath(), new File(letters, file.getName()).toPath());
        }
        MainActivity activity = MainActivityTest.start().get();
        RecyclerView list = MainActivityTest.list(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first lays the row out; row() fails for positions off screen.
            list.scrollToPosition(i);
            View row = MainActivityTest.row(activity, i);
            ImageView image = row.findViewById(R.id.imageView);
            System.out.println(MainActivityTest.text(row, R.id.textViewDate) + " | " + MainActivityTest.text(row, R.id.textViewLetterNo)
                    + (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.docs ? " | placeholder" : " | page 1"));
        }
    }
}
