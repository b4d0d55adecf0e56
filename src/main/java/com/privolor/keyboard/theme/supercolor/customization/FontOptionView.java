/*
 * A round option tile that shows either a font sample or a sound icon, and recolours itself when
 * it is active. setFont and setSound each clear the other field, so setActive changes only the
 * outline and text colour for fonts, and also swaps the matching icon for sounds.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class FontOptionView extends RelativeLayout {

    String fontName;
    String soundType;

    public TextView label;
    public ImageView backgroundImage;
    public ImageView soundIcon;
    public ImageView noSoundIcon;


    /**
     * Text colours used by setActive for inactive and active tiles.
     */
    int inactiveColor = Color.parseColor("#4C4C4C");
    int activeColor = Color.parseColor("#4884F9");


    private String logTag = "VSFontOption";

    public FontOptionView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates the layout into this view and caches its child views; the constructor calls it
     * before any setter.
     */
    protected void initViews() {
        RelativeLayout.inflate(getContext(), R.layout.view_font_sound, this);
        label = (TextView)findViewById(R.id.txt);
        backgroundImage = (ImageView)findViewById(R.id.imgBackground);
        soundIcon = (ImageView)findViewById(R.id.imgSound);
        noSoundIcon = (ImageView)findViewById(R.id.imgNoSound);
    }


    public FontOptionView setFont(String fontName) {
        this.fontName = fontName;
        this.soundType = null;

        soundIcon.setVisibility(INVISIBLE);
        noSoundIcon.setVisibility(GONE);
        label.setVisibility(VISIBLE);

        // Every font tile shows the same letter, so the typeface is the only visible difference
        // between tiles.
        label.setText("f");
        label.setTypeface(Typeface.create(fontName, Typeface.NORMAL));


        return this;
    }

    /**
     * soundType must not be null, since it is compared with equals; "noSound" shows the
     * crossed-out icon and any other value shows the normal sound icon.
     */
    public FontOptionView setSound(String soundType) {
        this.soundType = soundType;
        this.fontName = null;

        if(soundType.equals("noSound")){
           soundIcon.setVisibility(GONE);
           noSoundIcon.setVisibility(VISIBLE);
        }else{
            soundIcon.setVisibility(VISIBLE);
            noSoundIcon.setVisibility(GONE);
        }

        label.setVisibility(INVISIBLE);
        return this;
    }

    public void setActive(boolean active){

        Log.d(logTag, "setActive "+active+" fontName "+fontName);
        backgroundImage.setImageResource(active? R.drawable.shape_circle_outline_blue : R.drawable.shape_circle_outline_grey);
        label.setTextColor(active? activeColor : inactiveColor);
        // Font tiles have soundType set to null, so no icon is swapped for them.
        if(this.soundType != null){
            if(this.soundType.equals("noSound")){
                noSoundIcon.setImageResource(active ? R.drawable.ic_nosound_active : R.drawable.ic_nosound_inactive);
            }else{
                soundIcon.setImageResource(active ? R.drawable.ic_sound_active : R.drawable.ic_sound_inactive);
            }
        }

    }

}
