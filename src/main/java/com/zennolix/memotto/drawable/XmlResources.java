/*
 * Names six fixed integers, 0x7f110000 to 0x7f110005, assigned in alphabetical name order, so
 * cc_preferences ends in 0 while preferences, declared first, ends in 4.
 */
package com.zennolix.memotto.drawable;

public final class XmlResources {
    public static final int preferences = 0x7f110004;
    public static final int preferences_old = 0x7f110005;
    public static final int cc_preferences = 0x7f110000;
    public static final int changelog = 0x7f110001;
    public static final int changelog_master = 0x7f110002;
    public static final int network_security_config = 0x7f110003;
}
