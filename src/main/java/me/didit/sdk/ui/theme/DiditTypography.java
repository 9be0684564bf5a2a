package me.didit.sdk.ui.theme;

import font.FontFamily;
import font.FontWeight;

import text.TextStyle;

import unit.TextUnit;

import util.TextUnits;

public final class DiditTypography {
    public static final DiditTypography INSTANCE = new DiditTypography();

    private static final long fontXS = TextUnits.getSp(13);
    private static final long fontSM = TextUnits.getSp(15);
    private static final long fontBase = TextUnits.getSp(17);
    private static final long fontMD = TextUnits.getSp(19);
    private static final long fontLG = TextUnits.getSp(21);
    private static final long fontXL = TextUnits.getSp(23);
    private static final long fontXXL = TextUnits.getSp(27);
    private static final long fontXXXL = TextUnits.getSp(34);

    private static final float lineHeightTight = 1.1f;
    private static final float lineHeightNormal = 1.22f;
    private static final float lineHeightRelaxed = 1.4f;
    private static final float lineHeightLoose = 1.5f;

    private static final long letterSpacingTight = TextUnits.getEm(-0.84);
    private static final long letterSpacingNormal = TextUnits.getEm(-0.78);
    private static final long letterSpacingWide = TextUnits.getEm(0.18);

    private static FontFamily currentFontFamily = FontFamily.Default;

    private static TextStyle largeTitle = INSTANCE.buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight);
    private static TextStyle title = INSTANCE.buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal);
    private static TextStyle headline = INSTANCE.buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal);
    private static TextStyle body = INSTANCE.buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal);
    private static TextStyle bodyMedium = INSTANCE.buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal);
    private static TextStyle caption = INSTANCE.buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal);
    private static TextStyle smallCaption = INSTANCE.buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal);
    private static TextStyle button = INSTANCE.buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal);
    private static TextStyle stepLabel = INSTANCE.buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide);
    private static TextStyle stepTitle = INSTANCE.buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal);
    private static TextStyle link = INSTANCE.buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal);

    public static final int $stable = 8;

    private DiditTypography() {
    }

    private final TextStyle buildStyle(FontWeight fontWeight, long fontSize, float lineHeightMultiplier, long letterSpacing) {
        FontFamily fontFamily = currentFontFamily;
        // line height scales with the font size
        long j = TextUnits.pack(TextUnit.getValue(fontSize) * lineHeightMultiplier, 4294967296L);
        return new TextStyle(0L, fontSize, fontWeight, fontFamily, letterSpacing, 0, j, 16645977);
    }

    public final void setFontFamily(FontFamily fontFamily) {
        currentFontFamily = fontFamily != null ? fontFamily : FontFamily.Default;
        rebuildStyles();
    }

    public final void resetFont() {
        currentFontFamily = FontFamily.Default;
        rebuildStyles();
    }

    private final void rebuildStyles() {
        largeTitle = buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight);
        title = buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal);
        headline = buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal);
        body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal);
        bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal);
        caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal);
        smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal);
        button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal);
        stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide);
        stepTitle = buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal);
        link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal);
    }

    public final long getFontXS_XSAIIZE() {
        return fontXS;
    }

    public final long getFontSM_XSAIIZE() {
        return fontSM;
    }

    public final long getFontBase_XSAIIZE() {
        return fontBase;
    }

    public final long getFontMD_XSAIIZE() {
        return fontMD;
    }

    public final long getFontLG_XSAIIZE() {
        return fontLG;
    }

    public final long getFontXL_XSAIIZE() {
        return fontXL;
    }

    public final long getFontXXL_XSAIIZE() {
        return fontXXL;
    }

    public final long getFontXXXL_XSAIIZE() {
        return fontXXXL;
    }

    public final TextStyle getLargeTitle() {
        return largeTitle;
    }

    public final TextStyle getTitle() {
        return title;
    }

    public final TextStyle getHeadline() {
        return headline;
    }

    public final TextStyle getBody() {
        return body;
    }

    public final TextStyle getBodyMedium() {
        return bodyMedium;
    }

    public final TextStyle getCaption() {
        return caption;
    }

    public final TextStyle getSmallCaption() {
        return smallCaption;
    }

    public final TextStyle getButton() {
        return button;
    }

    public final TextStyle getStepLabel() {
        return stepLabel;
    }

    public final TextStyle getStepTitle() {
        return stepTitle;
    }

    public final TextStyle getLink() {
        return link;
    }
}
