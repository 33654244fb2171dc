/*
 * Lists one chat's photo files in a three-column grid, showing only files that still exist on the
 * device. onCreate reads the chat key and name from the intent and queries the local chats table
 * once. It keeps each existing path in photoPaths, and the adapter reads that list for both its
 * count and its binds. Nothing adds to or clears the list after onCreate.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * The photos of one chat (started by ChatUserInformation with keychatKey and keyChatName): the
 * chat's photo messages (message_type GeneralConstants.textMessageType) whose file is on the
 * device, newest first. A tap shows the photo in ShowProfileImage.
 */
public class MediaSharedinChat extends AppCompatActivity {

    private String chatName;
    /**
     * Filled only in onCreate, before the adapter is set. The adapter reads it directly, so
     * changing it later would also need an adapter notification.
     */
    private final ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Closes only this screen. The toolbar's navigation click also comes here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_shared_in_chat);

        String chatKey = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatKey = extras.getString("keychatKey");
            chatName = extras.getString("keyChatName");
        }

        Toolbar toolbar = findViewById(R.id.media_shared_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(chatName);

        SQLiteDatabase database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        // Both arguments are bound as text through String.valueOf, so a chatKey that getString
        // returned as null is bound as the four letters "null".
        Cursor cursor = database.rawQuery("SELECT media_path FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND message_type = ? ORDER BY _id DESC;",
                new String[]{String.valueOf(chatKey), String.valueOf(AppConstantsClass.GeneralConstants.textMessageType)});
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows whose media_path is null or whose file has been deleted are skipped, so the
            // grid can show fewer cells than the chat has matching rows.
            if (path != null && new File(path).exists()) {
                photoPaths.add(path);
            }
        }
        // Cursor and database can be closed here because every needed value is already in
        // photoPaths, and the adapter never touches the database.
        cursor.close();
        database.close();

        TextView emptyView = findViewById(R.id.media_shared_empty_textView);
        // Shown only when no existing file was found; the empty grid sits below it.
        emptyView.setVisibility(photoPaths.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView photosView = findViewById(R.id.media_shared_recyclerView);
        // Cells follow photoPaths order, so the first query row fills the top-left cell.
        photosView.setLayoutManager(new GridLayoutManager(this, 3));
        photosView.setAdapter(new PhotosAdapter());
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        PhotoViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.media_shared_item_imageView);
        }
    }

    private class PhotosAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_shared_in_chat_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            // path is final so the click listener captures this bind's value. A recycled holder
            // gets a new listener on its next bind, which replaces the old one.
            final String path = photoPaths.get(position);
            // Glide shows the placeholder until the file is decoded, and centerCrop fills the cell
            // without distortion.
            Glide.with(MediaSharedinChat.this).load(new File(path))
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder)).into(holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ShowProfileImage reads keyImagePath and keyChatName for this caller
                    Intent intent = new Intent(getBaseContext(), ShowProfileImage.class);
                    intent.putExtra("callingActivity", "MediaSharedinChat");
                    intent.putExtra("keyImagePath", path);
                    intent.putExtra("keyChatName", chatName);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes straight from photoPaths, which is fixed once onCreate ends.
            return photoPaths.size();
        }
    }
}
