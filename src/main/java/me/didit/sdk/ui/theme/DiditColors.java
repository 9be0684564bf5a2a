package me.didit.sdk.ui.theme;

import androidx.compose.ui.graphics.ColorKt;

public final class DiditColors {
    public static final DiditColors INSTANCE = new DiditColors();
    private static final long background = ColorKt.Color(4294901502L);
    private static final long onBackground = ColorKt.Color(4279834905L);
    private static final long primary = ColorKt.Color(4279900698L);
    private static final long secondary = ColorKt.Color(4288520609L);
    private static final long button1 = ColorKt.Color(4280707071L);
    private static final long button2 = ColorKt.Color(4294506744L);
    private static final long buttonText1 = ColorKt.Color(4294967295L);
    private static final long buttonText2 = ColorKt.Color(4279900698L);
    private static final long panel = ColorKt.Color(4280707071L);
    private static final long panel10 = ColorKt.Color(4279834905L);
    private static final long onPanel1 = ColorKt.Color(4285427315L);
    private static final long onPanel2 = ColorKt.Color(4294506744L);
    private static final long pillText = ColorKt.Color(4279310375L);
    private static final long gray200 = ColorKt.Color(4293257195L);
    private static final long gray400 = ColorKt.Color(4288455599L);
    private static final long gray500 = ColorKt.Color(4285231744L);
    private static final long success = ColorKt.Color(4282505599L);
    private static final long error = ColorKt.Color(4294918465L);
    private static final long warning = ColorKt.Color(4294931494L);
    public static final int $stable = 0;

    private DiditColors() {}

    public final long getBackground_0d7_KjU() {
        return background;
    }

    public final long getButton1_0d7_KjU() {
        return button1;
    }

    public final long getButton2_0d7_KjU() {
        return button2;
    }

    public final long getButtonText1_0d7_KjU() {
        return buttonText1;
    }

    public final long getButtonText2_0d7_KjU() {
        return buttonText2;
    }

    public final long getError_0d7_KjU() {
        return error;
    }

    public final long getGray200_0d7_KjU() {
        return gray200;
    }

    public final long getGray400_0d7_KjU() {
        return gray400;
    }

    public final long getGray500_0d7_KjU() {
        return gray500;
    }

    public final long getOnBackground_0d7_KjU() {
        return onBackground;
    }

    public final long getOnPanel1_0d7_KjU() {
        return onPanel1;
    }

    public final long getOnPanel2_0d7_KjU() {
        return onPanel2;
    }

    public final long getPanel_0d7_KjU() {
        return panel;
    }

    public final long getPanel10_0d7_KjU() {
        return panel10;
    }

    public final long getPillText_0d7_KjU() {
        return pillText;
    }

    public final long getPrimary_0d7_KjU() {
        return primary;
    }

    public final long getSecondary_0d7_KjU() {
        return secondary;
    }

    public final long getSuccess_0d7_KjU() {
        return success;
    }

    public final long getWarning_0d7_KjU() {
        return warning;
    }
}
