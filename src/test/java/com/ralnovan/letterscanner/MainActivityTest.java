/*
 * Robolectric tests that launch MainActivity through the package's launch intent and use it as a
 * user would. Before each test a Letters folder is written holding a one-page black PDF made with
 * PDFBox, a .pdf file holding plain text, and a text file. Helpers run the main looper before
 * reading the list, find rows and views, open a row's popup menu by long press, and fill in the
 * rename dialog. The tests cover listing, thumbnails, the viewer, rename, delete, details, share,
 * search, reloading on resume and a name with brackets in reverse order.
 */
package com.ralnovan.letterscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Positions of the popup menu items; pick clicks the menu list's child at that index, so these
     * must follow the menu's order.
     */
    static final int RENAME = 0, DELETE = 1, DETAILS = 2, SHARE = 3;
    File letters;

    // Rows, sorted by name: 0 "01-01-2024 (7_B).pdf" (not a PDF inside), 1 "12-03-2024 (45_A).pdf"
    // (one black page), 2 "notes.txt".
    @Before
    public void writeLetters() throws Exception {
        // FileProvider's external-path root holds the public Documents directory, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The same folder that MainActivity.loadLetters reads.
        letters = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Letters");
        letters.mkdirs();
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                // The rectangle covers the whole default page, 612 × 792 points, so every rendered
                // pixel is black.
                content.addRect(0, 0, 612, 792);
                content.fill();
            }
            pdf.save(new File(letters, "12-03-2024 (45_A).pdf"));
        }
        // The name parses like a letter, but the bytes make rendering fail.
        Files.writeString(new File(letters, "01-01-2024 (7_B).pdf").toPath(), "not a pdf");
        Files.writeString(new File(letters, "notes.txt").toPath(), "notes");
    }

    // The app as its launcher starts it.
    static ActivityController<MainActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralnovan.letterscanner");
        // Fails if the manifest's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so onResume has already loaded the folder.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void idle() {
        // Runs posted main-thread work, such as adapter updates and layout, so the views read next
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(MainActivity activity) {
        idle();
        return activity.findViewById(R.id.recyclerView);
    }

    static View row(MainActivity activity, int position) {
        // Returns null for a position that is not laid out, and the call then throws
        // NullPointerException.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void search(MainActivity activity, String query) {
        ((EditText) activity.findViewById(R.id.searchField)).setText(query);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // Depth-first in child order; a view that is not a ViewGroup skips the loop and yields
        // null unless it matched above.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // Long press on a row and a click on an item of its popup menu.
    static void pick(MainActivity activity, int position, int item) {
        row(activity, position).performLongClick();
        idle();
        // The popup menu sits in its own window rather than the activity's view tree, so each
        // window the window manager holds is searched for a ListView.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            ListView menu = find(view, ListView.class);
            if (menu != null) menu.performItemClick(menu.getChildAt(item), item, item);
        }
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void rename(MainActivity activity, int position, String name) {
        pick(activity, position, RENAME);
        // The first EditText in the latest dialog, which is the rename dialog just opened.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsLettersWithDateNumberAndThumbnail() {
        MainActivity activity = start().get();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("12-03-2024", text(row(activity, 1), R.id.textViewDate));
        assertEquals("45/A", text(row(activity, 1), R.id.textViewLetterNo));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row(activity, 1).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(200, thumbnail.getWidth());
        // 200 × 792 / 612 = 258.8, cut to 258, the thumbnail keeping the page's aspect ratio.
        assertEquals(258, thumbnail.getHeight());
        assertEquals(Color.BLACK, thumbnail.getPixel(100, 100));
        // A .pdf whose bytes are not a PDF fails to render and shows the placeholder.
        ImageView broken = row(activity, 0).findViewById(R.id.imageView);
        // Row 0's thumbnail is the docs drawable instead of a rendered page.
        assertEquals(R.drawable.docs, shadowOf(broken.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listIsEmptyWithoutLettersFolder() {
        // Files are deleted first because File.delete does not remove a non-empty folder; without
        // the folder, loadLetters gets null from listFiles and returns an empty list.
        for (File file : letters.listFiles()) file.delete();
        letters.delete();
        assertEquals(0, list(start().get()).getAdapter().getItemCount());
    }

    @Test
    public void clickOpensViewerWithDescAndPages() {
        MainActivity activity = start().get();
        row(activity, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The path is relative to the Documents directory, as the viewer expects.
        assertEquals("Letters/12-03-2024 (45_A).pdf", intent.getStringExtra("filePath"));
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        LinearLayout pages = viewer.findViewById(R.id.pages);
        // From "12-03-2024 (45_A)", the date is the text before " (" and the number is the
        // bracket's content with '_' turned into '/'.
        assertEquals("Letter Date: 12-03-2024, Letter No: 45/A", ((TextView) pages.getChildAt(0)).getText().toString());
        // The description text plus one image for the single page.
        assertEquals(2, pages.getChildCount());
        // 320 is the display width the viewer reads from the display metrics.
        assertEquals(320, ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap().getWidth());

        // A letter that can't be opened: a toast, and the viewer closes.
        row(activity, 0).performClick();
        viewer = Robolectric.buildActivity(PdfViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The viewer for row 0's non-PDF file shows the toast and finishes.
        assertEquals("Cannot open letter", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    // A search cleared after the rename shows the new name, not the old one.
    @Test
    public void renameRefusesEmptyAndExistingNamesThenMovesTheFile() {
        MainActivity activity = start().get();
        // A name that is blank after trimming is refused.
        rename(activity, 1, "  ");
        assertEquals("Letter name cannot be empty", ShadowToast.getTextOfLatestToast());
        // The name is given without ".pdf", and it clashes with row 0's file once the extension is
        // added.
        rename(activity, 1, "01-01-2024 (7_B)");
        assertEquals("A letter with that name already exists", ShadowToast.getTextOfLatestToast());
        rename(activity, 1, "13-03-2024 (46_A)");
        assertEquals("Letter renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(letters, "13-03-2024 (46_A).pdf").exists());
        search(activity, "x");
        search(activity, "");
        // Sorting keeps "13-03-2024 (46_A).pdf" between "01-01-…" and "notes.txt", so it is still
        // row 1.
        assertEquals("46/A", text(row(activity, 1), R.id.textViewLetterNo));
    }

    // A search cleared after the delete does not bring the letter back.
    @Test
    public void deleteAfterConfirming() {
        MainActivity activity = start().get();
        pick(activity, 1, DELETE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Letter deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(letters, "12-03-2024 (45_A).pdf").exists());
        search(activity, "x");
        search(activity, "");
        // The rows left are "01-01-2024 (7_B).pdf" and "notes.txt".
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // A name with no " (" shows its whole name, without extension, as the date.
        assertEquals("notes", text(row(activity, 1), R.id.textViewDate));
    }

    @Test
    public void detailsShowNameAndType() {
        MainActivity activity = start().get();
        pick(activity, 1, DETAILS);
        String details = ((TextView) dialog().findViewById(R.id.fileDetailsText)).getText().toString();
        // The name is shown without its extension.
        assertTrue(details, details.startsWith("Name: 12-03-2024 (45_A)\nFile Type: PDF\n"));
    }

    @Test
    public void shareSendsContentUriInChooser() {
        MainActivity activity = start().get();
        pick(activity, 1, SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The content URI's authority is the package name plus ".fileprovider".
        assertEquals("com.ralnovan.letterscanner.fileprovider", uri.getAuthority());
    }

    @Test
    public void searchFiltersByName() {
        MainActivity activity = start().get();
        // The lower-case "45_a" still matches "45_A", so matching ignores case.
        search(activity, "45_a");
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("12-03-2024", text(row(activity, 0), R.id.textViewDate));
    }

    @Test
    public void resumeReloadsFolderAndKeepsSearch() throws Exception {
        ActivityController<MainActivity> controller = start();
        // "(4" matches "(45_A)" and the letter added next, "(46_C)", but not "(7_B)" or "notes".
        search(controller.get(), "(4");
        Files.writeString(new File(letters, "14-03-2024 (46_C).pdf").toPath(), "new");
        controller.pause().resume();
        assertEquals(2, list(controller.get()).getAdapter().getItemCount());
        // Sorted by name, "14-03-2024 (46_C).pdf" follows "12-03-2024 (45_A).pdf".
        assertEquals("46/C", text(row(controller.get(), 1), R.id.textViewLetterNo));
    }

    // A recycled row that showed a PDF's thumbnail shows the placeholder for a file that isn't one.
    @Test
    public void nonPdfRowShowsPlaceholderAfterRebind() {
        MainActivity activity = start().get();
        search(activity, "45");
        // Binds position 0 to the PDF first, so its view holder holds a rendered thumbnail before
        // the next search.
        row(activity, 0);
        search(activity, "notes");
        ImageView image = row(activity, 0).findViewById(R.id.imageView);
        assertEquals(R.drawable.docs, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // A ')' before the '(' gives no letter number instead of ending the screen.
    @Test
    public void closingBracketBeforeOpeningGivesNoNumber() {
        MainActivity activity = start().get();
        rename(activity, 1, "a) b (c");
        // In "a) b (c" the ')' at index 1 comes before the '(' at index 5; the date is still the
        // text before " (", and no number is taken.
        assertEquals("a) b", text(row(activity, 1), R.id.textViewDate));
        assertEquals("", text(row(activity, 1), R.id.textViewLetterNo));
    }
}
