/*
 * Shows a fixed list of font family names. A tap creates the normal-style typeface for that family
 * and gives it to the editor's active item, but only when that item is a text. The screen closes
 * after any tap.
 */
package com.bradezo.emoji.construct;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the typefaces that the platform has; the one chosen is given to the selected text item.
 */
public class choose_font extends Activity {
    private static final String[] FAMILIES = {"sans-serif", "serif", "monospace", "sans-serif-condensed", "sans-serif-light", "casual", "cursive"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, FAMILIES));
        list.setOnItemClickListener((parent, view, position, id) -> {
            CanvasItem item = MainSanta.santaViewHolder.get().activeItem;
            // With no active item, or with a part selected, nothing changes and the tap only
            // closes the list.
            if (item != null && item.getType() == AnalyticsMainApp.ItemType.text) {
                item.setTypeface(Typeface.create(FAMILIES[position], Typeface.NORMAL));
            }
            finish();
        });
        setContentView(list);
    }
}
