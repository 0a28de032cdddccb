// Stand-in for Google Play services' PlaceAutocompleteFragment, which no registry here serves.
// Instead of Google's place search it looks the typed text up, ignoring case, in the names and
// addresses of the small list places.txt beside this file, and hands the first match on.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class PlaceAutocompleteFragment extends Fragment {
    private EditText query;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        query = new EditText(getActivity());
        query.setHint(hint);
        layout.addView(query, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton search = new ImageButton(getActivity());
        search.setId(getResources().getIdentifier("place_autocomplete_search_button", "id", getActivity().getPackageName()));
        search.setContentDescription("Search");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(query.getText().toString());
            }
        });
        layout.addView(search);
        return layout;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (query != null) {
            query.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PlaceAutocompleteFragment.class.getResourceAsStream("places.txt"), "UTF-8"))) {
            String line;
            while (!wanted.isEmpty() && (line = in.readLine()) != null) {
                String[] f = line.split("\\|");
                if (f[0].toLowerCase(Locale.ROOT).contains(wanted) || f[1].toLowerCase(Locale.ROOT).contains(wanted)) {
                    listener.onPlaceSelected(new Place(f[0], f[1], new LatLng(Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
                    return;
                }
            }
        } catch (IOException e) {
            listener.onError(new Status(e.toString()));
            return;
        }
        listener.onError(new Status("No place found for \"" + text + "\""));
    }
}
