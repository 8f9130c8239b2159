/*
 * One shared dark colour set, which get() returns on every call.
 */
package CyvaTixEngine.Skin;

import java.awt.Color;

/** Stand-in for the host's skin: one plain dark theme with the colours the plug-in reads. */
public final class SkinTheme {
    private static final SkinTheme DARK = new SkinTheme();

    public final Color panelBg = new Color(0x20, 0x21, 0x26);
    public final Color panelBgDark = new Color(0x17, 0x18, 0x1c);
    public final Color panelBorder = new Color(0x3a, 0x3c, 0x44);
    public final Color textPrimary = new Color(0xc8, 0xca, 0xd0);
    public final Color textActive = new Color(0xf0, 0xf2, 0xf6);
    public final Color textDim = new Color(0x80, 0x84, 0x8e);
    public final Color buttonBg = new Color(0x2c, 0x2e, 0x35);
    public final Color accentMid = new Color(0x2f, 0x6f, 0xa8);
    public final Color accentBright = new Color(0x4f, 0xc3, 0xf7);
    public final Color vfdBg = new Color(0x0c, 0x10, 0x12);

    public static SkinTheme get() { return DARK; }
}
