package com.privolor.keyboard.theme.supercolor.customization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

/**
 * Premium customization screen: the apply screen (preview video, apply button, ad slot) above a
 * row of font tiles and a row of sound tiles, one tile active per row.
 */
public class FragmentCustomization extends Fragment {

    private static final String[] FONTS = {"sans-serif", "serif", "monospace", "casual", "cursive"};
    private static final String[] SOUNDS = {"sound", "noSound"};

    public FragmentCustomization() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager restores ApplyFragment itself after recreation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.customization_apply, new ApplyFragment(), "ApplyFragment")
                    .commit();
        }

        LinearLayout fonts = view.findViewById(R.id.customization_fonts);
        for (String font : FONTS) {
            addOption(fonts, new FontOptionView(getContext()).setFont(font));
        }
        LinearLayout sounds = view.findViewById(R.id.customization_sounds);
        for (String sound : SOUNDS) {
            addOption(sounds, new FontOptionView(getContext()).setSound(sound));
        }
    }

    /**
     * The first tile of a row starts active.
     */
    private void addOption(LinearLayout row, FontOptionView option) {
        option.setOnClickListener(v -> selectOption(row, v));
        row.addView(option);
        option.setActive(row.getChildCount() == 1);
    }

    private void selectOption(LinearLayout row, View selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            FontOptionView option = (FontOptionView) row.getChildAt(i);
            option.setActive(option == selected);
        }
    }
}
