/*
 * Lists letter files from the public Documents folder, showing for each a date and letter number
 * parsed from its file name, plus a first-page thumbnail for PDFs. Paths are kept relative to that
 * folder: list holds every path and filterList holds the ones shown, and every adapter position
 * indexes filterList. filter rebuilds filterList from list, and rename and delete change both
 * lists so that a later filter keeps the change. A tap on a PDF opens PdfViewerActivity, and a
 * long press opens a popup leading to rename, delete, details or share.
 */
package com.ralnovan.letterscanner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnovan.letterscanner.PdfViewerActivity;
import com.ralnovan.letterscanner.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

    Context context;
    /**
     * Every known path, relative to the public Documents directory; filter reads from it and never
     * changes it.
     */
    ArrayList<String> list;
    /**
     * The paths currently displayed; a separate list so filtering never shrinks list, and the list
     * that all positions, counts and notifications refer to.
     */
    ArrayList<String> filterList;

    public DocumentAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
        // The copy lets filter clear filterList without emptying the caller's list.
        this.filterList = new ArrayList<>(list);
    }

    public void updateList(ArrayList<String> newList) {
        // A null list is ignored, and the current rows stay as they are.
        if (newList == null) return;
        // list keeps the caller's reference, so the rename and delete below also change the
        // caller's list. Building filterList from it drops any active filter, and every path shows
        // again.
        this.list = newList;
        this.filterList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textViewDate, textViewLetterNo;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textViewDate = itemView.findViewById(R.id.textViewDate);
            textViewLetterNo = itemView.findViewById(R.id.textViewLetterNo);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_document, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        String letterDocsPath = filterList.get(position);
        // Resolved against the same directory as in showContextMenu, so the row and its menu
        // actions refer to the same file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), letterDocsPath);

        // Extract filename
        String fileName = file.getName();
        // For "12-03-2024 (45_A).pdf" the row shows date "12-03-2024" and letter number "45/A".
        String date = extractDateFromFileName(fileName);
        String letterNo = extractLetterNumberFromFileName(fileName);

        holder.textViewDate.setText(date);
        holder.textViewLetterNo.setText(letterNo);

        // PDFs get their first page; any other file gets the placeholder, so a recycled holder
        // never keeps another letter's image.
        if (fileName.toLowerCase().endsWith(".pdf")) {
            // Rendered on the calling thread at every bind; null comes back when the file cannot
            // be opened or has no pages.
            Bitmap pdfBitmap = getPdfThumbnail(file);
            if (pdfBitmap != null) {
                holder.imageView.setImageBitmap(pdfBitmap);
            } else {
                holder.imageView.setImageResource(R.drawable.docs);
            }
        } else {
            holder.imageView.setImageResource(R.drawable.docs);
        }

        // Click to open
        holder.itemView.setOnClickListener(v -> {
            if (fileName.toLowerCase().endsWith(".pdf")) {
                Intent intent = new Intent(context, PdfViewerActivity.class);
                // The relative path is passed on, not the absolute one; non-PDF rows do nothing on
                // tap.
                intent.putExtra("filePath", letterDocsPath);
                intent.putExtra("desc", "Letter Date: " + date + ", Letter No: " + letterNo);
                context.startActivity(intent);
            }
        });

        // Long click - context menu
        holder.itemView.setOnLongClickListener(v -> {
            // position is the value given at bind time; showContextMenu checks it again against
            // filterList's size.
            if (position != RecyclerView.NO_POSITION) {
                showContextMenu(v, position);
            }
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        });
    }

    // PDF Renderer for thumbnail
    @SuppressLint("NewApi")
    private Bitmap getPdfThumbnail(File pdfFile) {
        PdfRenderer renderer = null;
        PdfRenderer.Page page = null;
        Bitmap bitmap = null;
        // Thumbnails are always 200 pixels wide, and the height keeps the page's aspect ratio.
        int maxWidth = 200;
        ParcelFileDescriptor fileDescriptor = null;

        try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);

            if (renderer.getPageCount() > 0) {
                page = renderer.openPage(0);

                int originalWidth = page.getWidth();
                int originalHeight = page.getHeight();
                // A 612 x 792 page gives 200 / 612 * 792 = 258.8, which the cast truncates to 258.
                int targetHeight = (int) ((float) maxWidth / originalWidth * originalHeight);

                // At 4 bytes per pixel, a 200 x 258 thumbnail takes 206,400 bytes.
                bitmap = Bitmap.createBitmap(maxWidth, targetHeight, Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }

        } catch (IOException e) {
            // Only IOException is caught; bitmap then stays null and the caller shows the
            // placeholder.
            e.printStackTrace();
        } finally {
            // The page must be closed before the renderer, because PdfRenderer allows only one
            // open page. Closing both in finally releases them even when rendering fails. The
            // renderer closes the descriptor; when it could not open the file, it is closed here.
            if (page != null) page.close();
            if (renderer != null) renderer.close();
            else if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null when the file could not be opened or has zero pages.
        return bitmap;
    }

    @Override
    public int getItemCount() {
        // Counts the filtered paths, not the full list.
        return filterList.size();
    }

    private void showContextMenu(View anchorView, int position) {
        // Guards against a position that no longer fits after filtering or deleting.
        if (position < 0 || position >= filterList.size()) {
            Toast.makeText(context, "Invalid position: " + position, Toast.LENGTH_SHORT).show();
            return;
        }

        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.inflate(R.menu.file_context_menu);

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();

            // The path is read when an item is chosen, so it reflects any change made since the
            // menu opened.
            String letterDocsPath = filterList.get(position);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), letterDocsPath);

            if (itemId == R.id.menu_rename) {
                showRenameDialog(file, position);
                return true;
            } else if (itemId == R.id.menu_delete) {
                showDeleteConfirmationDialog(file, position);
                return true;
            } else if (itemId == R.id.menu_details) {
                showFileDetailsDialog(file);
                return true;
            } else if (itemId == R.id.menu_share) {
                shareFile(file);
                return true;
            }

            return false;
        });

        popup.show();
    }

    private void shareFile(File file) {
        if (!file.exists()) {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app. getUriForFile throws IllegalArgumentException for a file outside
        // the paths that provider exposes.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The grant lets the receiving app read the content URI without any storage permission of
        // its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(shareIntent, "Share file via"));
    }

    private void showFileDetailsDialog(File file) {
        if (!file.exists()) {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }

        String fullName = file.getName();
        int dotIndex = fullName.lastIndexOf('.');

        String name = (dotIndex != -1) ? fullName.substring(0, dotIndex) : fullName;
        // For "12-03-2024 (45_A).pdf" this gives name "12-03-2024 (45_A)" and type "PDF"; a name
        // with no dot gives type "Unknown".
        String type = (dotIndex != -1) ? fullName.substring(dotIndex + 1).toUpperCase() : "Unknown";
        String path = file.getAbsolutePath();
        long size = file.length();
        long lastModified = file.lastModified();

        // The date uses the device locale with a day-month-year pattern, and the size uses the
        // platform's human-readable format.
        String details = "Name: " + name + "\n"
                + "File Type: " + type + "\n"
                + "Size: " + Formatter.formatFileSize(context, size) + "\n"
                + "Last Modified: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(lastModified)) + "\n"
                + "Path: " + path;

        // There is no parent here because the dialog supplies the container.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.file_details_dialog, null);
        TextView detailsText = dialogView.findViewById(R.id.fileDetailsText);
        detailsText.setText(details);

        new AlertDialog.Builder(context)
                .setTitle("File Details")
                .setView(dialogView)
                .setPositiveButton("OK", null)
                .show();
    }

    private void showRenameDialog(File file, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename Letter");

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Separate filename and extension
        String fullName = file.getName();
        // Only the last dot splits the name, so "a.b.pdf" lets the user edit "a.b" and keeps
        // ".pdf".
        String nameWithoutExt = fullName.contains(".") ? fullName.substring(0, fullName.lastIndexOf('.')) : fullName;
        String extension = fullName.contains(".") ? fullName.substring(fullName.lastIndexOf('.')) : "";

        input.setText(nameWithoutExt);
        input.setSelection(nameWithoutExt.length());
        builder.setView(input);

        builder.setPositiveButton("Rename", (dialog, which) -> {
            String newNameInput = input.getText().toString().trim();
            // Replaces characters such as slash and colon with underscores, so the new name cannot
            // point into another folder. Trimming happens first, so an input of just "/" becomes
            // "_" and is not treated as empty.
            newNameInput = sanitizeFilename(newNameInput);

            if (newNameInput.isEmpty()) {
                Toast.makeText(context, "Letter name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }

            // "note" becomes "note.pdf" and "note.pdf" stays as typed. With no original extension,
            // extension is "" and endsWith("") is true, so the input is used unchanged.
            String newFullName = newNameInput.endsWith(extension) ? newNameInput : newNameInput + extension;
            // The renamed file stays in the same folder.
            File newFile = new File(file.getParent(), newFullName);

            // An existing name is refused before renameTo, so no other letter is replaced.
            if (newFile.exists()) {
                Toast.makeText(context, "A letter with that name already exists", Toast.LENGTH_SHORT).show();
                return;
            }

            if (file.renameTo(newFile)) {
                // Update the path in filterList and in the full list
                String oldPath = filterList.get(position);
                // Keeps the folder prefix of the relative path, so "2024/12-03-2024 (45_A).pdf"
                // renamed to "x.pdf" becomes "2024/x.pdf".
                String newPath = oldPath.contains("/") ?
                        oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newFullName :
                        newFullName;
                filterList.set(position, newPath);
                // Updating the full list at the old path's index lets a later filter show the new
                // name.
                list.set(list.indexOf(oldPath), newPath);
                notifyItemChanged(position);

                Toast.makeText(context, "Letter renamed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Rename failed", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void showDeleteConfirmationDialog(File file, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to delete this letter?");

        builder.setPositiveButton("Delete", (dialog, which) -> {
            // Checked again at confirmation, because the list may have shrunk while the dialog was
            // open.
            if (position < 0 || position >= filterList.size()) {
                Toast.makeText(context, "Invalid position", Toast.LENGTH_SHORT).show();
                return;
            }

            if (file.exists() && file.delete()) {
                // The path leaves the full list too, so clearing a search does not bring it back.
                list.remove(filterList.remove(position));
                notifyItemRemoved(position);
                notifyDataSetChanged();
                Toast.makeText(context, "Letter deleted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Delete failed", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private String sanitizeFilename(String name) {
        // Inside the character class, the Java string's four backslashes form one literal
        // backslash.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * An empty query restores every path. Otherwise the match is a case-insensitive substring test
     * on the file name without its folder or extension. Names still hold underscores, so "45_a"
     * matches "12-03-2024 (45_A).pdf" but "45/A" does not.
     */
    public void filter(String query) {
        filterList.clear();

        if (query.isEmpty()) {
            filterList.addAll(list);
        } else {
            for (String path : list) {
                // With no slash, lastIndexOf gives -1, and +1 takes the whole path as the name.
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                String nameWithoutExt = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;

                // Locale.ROOT keeps case mapping the same on every device, whatever its language.
                if (nameWithoutExt.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    filterList.add(path);
                }
            }
        }

        // A full refresh is needed because any number of rows may have appeared or gone.
        notifyDataSetChanged();
    }

    /**
     * Returns the trimmed text before the first '(' once the extension is removed; with no '(' it
     * returns the whole base name, so "scan.pdf" shows "scan".
     */
    private String extractDateFromFileName(String fileName) {
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.')); // remove extension
        }
        if (fileName.contains("(")) {
            return fileName.substring(0, fileName.indexOf('(')).trim();
        }
        return fileName.trim(); // fallback if no parenthesis
    }

    /**
     * Takes the text between the first '(' and the first ')' after it and turns underscores back
     * into slashes. For "12-03-2024 (45_A).pdf" this gives "45/A". It returns "" when there is no
     * '(' or no ')' after it.
     */
    private String extractLetterNumberFromFileName(String fileName) {
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        if (fileName.contains("(") && fileName.indexOf(')', fileName.indexOf('(')) != -1) {
            // The trim comes after the replacement, so "( 45_A )" also gives "45/A".
            return fileName.substring(fileName.indexOf('(') + 1, fileName.indexOf(')', fileName.indexOf('(')))
                    .replace("_", "/")
                    .trim();
        }
        return "";
    }

}
