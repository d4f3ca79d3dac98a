/*
 * Gives names to six fixed integers that run without gaps from 0x7f0d0000 to 0x7f0d0005, in the
 * alphabetical order of the names.
 */
package com.zennolix.memotto.drawable;

public final class LayoutResources {
    public static final int edit_diary = 0x7f0d0000;
    public static final int edit_photo = 0x7f0d0001;
    public static final int fonts = 0x7f0d0002;
    public static final int popup_font = 0x7f0d0003;
    public static final int timeline = 0x7f0d0004;
    public static final int view_diary = 0x7f0d0005;
}
