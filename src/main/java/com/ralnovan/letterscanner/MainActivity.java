package com.ralnovan.letterscanner;

import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnovan.letterscanner.adapter.DocumentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends AppCompatActivity {

    EditText searchField;
    DocumentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The list starts empty: onResume, which always follows, loads the folder.
        adapter = new DocumentAdapter(this, new ArrayList<>());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        searchField = findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including text set from code, so setting the field also
                // refilters the list.
                adapter.filter(s.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Letters may have been added or removed while the screen was away, so the folder is read
        // again and the search text applied to the new list.
        adapter.updateList(loadLetters());
        adapter.filter(searchField.getText().toString());
    }

    // Each file of Documents/Letters as "Letters/<name>", sorted; empty when there is no folder.
    private ArrayList<String> loadLetters() {
        ArrayList<String> letters = new ArrayList<>();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Letters");
        // listFiles gives null when the folder is missing or is not a directory; the list then
        // stays empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped. The prefix keeps each path relative to the public
                // Documents directory.
                if (file.isFile()) letters.add("Letters/" + file.getName());
            }
        }
        // Plain string order, so uppercase sorts before lowercase and dd-MM-yyyy names are not in
        // date order: "01-01-2024 (7_B).pdf" comes before "12-03-2024 (45_A).pdf", then
        // "notes.txt".
        Collections.sort(letters);
        return letters;
    }
}
