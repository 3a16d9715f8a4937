package com.tellarix.qbxs.widget.page;

import com.tellarix.qbxs.R;

/**
 * Page background styles. The order must match the colours of ReadStyleAdapter, because the
 * settings grid position is used as the ordinal.
 */
public enum PageMode {
    WHITE(R.color.nb_read_bg_1),
    PARCHMENT(R.color.nb_read_bg_2),
    GREEN(R.color.nb_read_bg_3),
    BLUE(R.color.nb_read_bg_4),
    PINK(R.color.nb_read_bg_5);

    // 背景颜色资源id
    public final int bgColor;

    PageMode(int bgColor) {
        this.bgColor = bgColor;
    }
}
