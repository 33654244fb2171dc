/*
 * Stand-in for AutocompleteSupportFragment of the Google Places SDK (places), whose search service is
 * not served here: a fragment whose view is a plain one-line text field. When the user submits a
 * typed name (the search / done key), the place is reported to the PlaceSelectionListener with the
 * requested fields: the name as typed and an id made from it (the same name gives the same id).
 * Submitting an empty field cancels, reported as onError(Status.RESULT_CANCELED), as the real widget
 * reports a cancelled search. Only the members the app calls.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AutocompleteSupportFragment extends Fragment {

    private List<Place.Field> placeFields = new ArrayList<Place.Field>();
    private PlaceSelectionListener listener;

    public AutocompleteSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText searchField = new EditText(inflater.getContext());
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint("Search");
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                report(searchField.getText().toString().trim());
                return true;
            }
        });
        return searchField;
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = new ArrayList<Place.Field>(placeFields);
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void report(String name) {
        if (listener == null) {
            return;
        }
        if (name.isEmpty()) {
            listener.onError(Status.RESULT_CANCELED);
            return;
        }
        Place.Builder place = Place.builder();
        if (placeFields.contains(Place.Field.ID)) {
            place.setId(UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString());
        }
        if (placeFields.contains(Place.Field.NAME)) {
            place.setName(name);
        }
        listener.onPlaceSelected(place.build());
    }
}
