package store.zapl.session;

/**
 * Colours of the PIN keypad for the theme the web layer passes.
 */
final class DevicePinTheme {
    final int background;
    final int accent;
    final int textPrimary;
    final int textSecondary;
    final int error;
    final int keyText;
    final int keyBackground;
    final int keyPressed;
    final int dotFilled;
    final int dotEmpty;

    private DevicePinTheme(int background, int accent, int textPrimary, int textSecondary, int error,
            int keyText, int keyBackground, int keyPressed, int dotFilled, int dotEmpty) {
        this.background = background;
        this.accent = accent;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.error = error;
        this.keyText = keyText;
        this.keyBackground = keyBackground;
        this.keyPressed = keyPressed;
        this.dotFilled = dotFilled;
        this.dotEmpty = dotEmpty;
    }

    /** "dark" gives the dark palette; anything else, null included, the light one. */
    static DevicePinTheme of(String themeMode) {
        if ("dark".equals(themeMode)) {
            return new DevicePinTheme(0xFF101217, 0xFF7AA2FF, 0xFFF2F4F8, 0xFFA3AAB8, 0xFFFF6B6B,
                    0xFFF2F4F8, 0xFF1F232C, 0xFF3A4150, 0xFF7AA2FF, 0xFF3A4150);
        }
        return new DevicePinTheme(0xFFFFFFFF, 0xFF2457D6, 0xFF121418, 0xFF5C6370, 0xFFC62828,
                0xFF121418, 0xFFF0F2F5, 0xFFD3D8E0, 0xFF2457D6, 0xFFD3D8E0);
    }
}
