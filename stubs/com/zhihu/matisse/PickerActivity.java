// Stand-in for the not-served Matisse picker: the picker screen, built in code. It shows a grid of the
// files of the chosen types found in the public DCIM, Pictures, Movies and Download folders (newest
// first), draws each thumbnail through the ImageEngine, toggles a selection on tap (numbered when
// countable, at most maxSelectable), and "Apply" returns RESULT_OK with the chosen absolute paths
// (read back by Matisse.obtainPathResult). Back returns RESULT_CANCELED.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickerActivity extends Activity {

    /** The settings of the selection in progress, set by SelectionCreator.forResult. */
    static SelectionCreator spec;

    private static final int SPAN_COUNT = 3;
    private static final String STATE_SELECTED = "selected";
    private static final String[] FOLDERS = {
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS
    };

    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private final Drawable placeholder = new ColorDrawable(Color.LTGRAY);
    private SelectionCreator mySpec;
    private RecyclerView.Adapter<Cell> adapter;
    private Button apply;
    private int cellSize;

    /**
     * Unlike the real Matisse picker, this screen has no album list, preview or camera capture,
     * only one grid of files.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        if (spec == null) {
            finish();
            return;
        }
        mySpec = spec;
        setRequestedOrientation(mySpec.orientation);
        if (savedInstanceState != null) {
            selected.addAll(savedInstanceState.getStringArrayList(STATE_SELECTED));
        }
        // Files are found by walking these folders and matching extensions, while the real picker
        // queries MediaStore.
        for (String folder : FOLDERS) {
            collect(Environment.getExternalStoragePublicDirectory(folder));
        }
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        cellSize = getResources().getDisplayMetrics().widthPixels / SPAN_COUNT;

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        adapter = new RecyclerView.Adapter<Cell>() {
            @Override
            public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Cell();
            }

            @Override
            public void onBindViewHolder(Cell cell, int position) {
                cell.bind(files.get(position));
            }

            @Override
            public int getItemCount() {
                return files.size();
            }
        };
        grid.setAdapter(adapter);

        apply = new Button(this);
        apply.setText("Apply");
        apply.setOnClickListener(v -> {
            // Only the path list is returned here; the real picker also returns the chosen content
            // Uris, which its obtainResult reads.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_PATHS, selected));
            finish();
        });
        apply.setEnabled(!selected.isEmpty());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(apply, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_SELECTED, selected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the caller's activity and engine, unless a newer selection has started meanwhile.
        if (isFinishing() && spec == mySpec) {
            spec = null;
        }
    }

    /** Adds the matching files under dir, skipping hidden files and folders such as .thumbnails. */
    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child);
            } else {
                for (MimeType type : mySpec.mimeTypes) {
                    if (type.matches(child.getName())) {
                        files.add(child);
                        break;
                    }
                }
            }
        }
    }

    private void toggle(String path) {
        if (!selected.remove(path)) {
            if (selected.size() < mySpec.maxSelectable) {
                selected.add(path);
            } else if (mySpec.maxSelectable == 1) {
                selected.set(0, path);
            } else {
                Toast.makeText(this, "You can select up to " + mySpec.maxSelectable + " items",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        apply.setEnabled(!selected.isEmpty());
        adapter.notifyDataSetChanged();
    }

    /** One square grid cell: the thumbnail, with a badge (its number, or a tick) while selected. */
    private class Cell extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView badge;

        Cell() {
            super(new FrameLayout(PickerActivity.this));
            FrameLayout frame = (FrameLayout) itemView;
            frame.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
            image = new ImageView(PickerActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, new FrameLayout.LayoutParams(cellSize, cellSize));
            badge = new TextView(PickerActivity.this);
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(0xFF1E88E5);
            badge.setGravity(Gravity.CENTER);
            int size = cellSize / 4;
            frame.addView(badge, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        }

        void bind(File file) {
            String path = file.getAbsolutePath();
            itemView.setContentDescription(path);
            itemView.setOnClickListener(v -> toggle(path));
            // With no engine set, cells stay blank in this stub, while the real picker falls back
            // to a default Glide-based engine.
            if (mySpec.imageEngine != null) {
                mySpec.imageEngine.loadThumbnail(PickerActivity.this, (int) (cellSize * mySpec.thumbnailScale),
                        placeholder, image, Uri.fromFile(file));
            }
            int index = selected.indexOf(path);
            badge.setVisibility(index < 0 ? View.GONE : View.VISIBLE);
            badge.setText(mySpec.countable ? String.valueOf(index + 1) : "\u2713");
            image.setAlpha(index < 0 ? 1f : 0.6f);
        }
    }
}
