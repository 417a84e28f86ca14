package com.alvavex.semblekit.activities;

import com.alvavex.semblekit.R;

/**
 * Semble page transitions: ids by name, and their animations
 * {enter, exit, back enter, back exit}.
 */
public class PageTransition {
    private static final String[] NAMES = {"none", "fade", "slideLeft", "slideRight"};

    public static int getTransition(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    public static int[] getTransitionStyle(int transition) {
        switch (transition) {
            case 0:
                return new int[]{0, 0, 0, 0};
            case 1:
                return new int[]{R.anim.semble_fade_in, R.anim.semble_fade_out, R.anim.semble_fade_in, R.anim.semble_fade_out};
            case 3:
                return new int[]{R.anim.semble_in_left, R.anim.semble_out_right, R.anim.semble_in_right, R.anim.semble_out_left};
            default:
                return new int[]{R.anim.semble_in_right, R.anim.semble_out_left, R.anim.semble_in_left, R.anim.semble_out_right};
        }
    }
}
