/*
 * A click listener that checks the radio button with id in the group that is option's parent,
 * whatever view was clicked.
 */
package com.valrono.privline;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A tap in the server URL field checks the option with the given id in the option's group.
 */
public final class PresetRadioClickListener implements View.OnClickListener {
    private final RadioButton option;
    private final int id;

    public PresetRadioClickListener(PrivlineCheckDomain activity, RadioButton option, int id) {
        this.option = option;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        ((RadioGroup) option.getParent()).check(id);
    }
}
