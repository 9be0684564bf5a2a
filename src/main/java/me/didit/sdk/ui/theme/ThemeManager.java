package me.didit.sdk.ui.theme;

import runtime.MutableState;
import runtime.SnapshotState;

import graphics.Color;

import unit.Dp;

import me.didit.sdk.models.session.WhiteLabelConfig;

public final class ThemeManager {
    public static final ThemeManager INSTANCE = new ThemeManager();
    public static final int $stable = 0;

    private static final MutableState background$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getBackground_0d7_KjU()));
    private static final MutableState onBackground$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getOnBackground_0d7_KjU()));
    private static final MutableState primary$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getPrimary_0d7_KjU()));
    private static final MutableState secondary$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getSecondary_0d7_KjU()));
    private static final MutableState button1$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getButton1_0d7_KjU()));
    private static final MutableState button2$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getButton2_0d7_KjU()));
    private static final MutableState buttonText1$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getButtonText1_0d7_KjU()));
    private static final MutableState buttonText2$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getButtonText2_0d7_KjU()));
    private static final MutableState panel$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getPanel_0d7_KjU()));
    private static final MutableState panel10$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getPanel10_0d7_KjU()));
    private static final MutableState onPanel1$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getOnPanel1_0d7_KjU()));
    private static final MutableState onPanel2$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getOnPanel2_0d7_KjU()));
    private static final MutableState pillText$delegate = SnapshotState.mutableStateOf(new Color(DiditColors.INSTANCE.getPillText_0d7_KjU()));
    private static final MutableState radiusButton$delegate = SnapshotState.mutableStateOf(new Dp(DiditDimensions.INSTANCE.getRadiusButton_D9Ej5fM()));
    private static final MutableState radiusPanel$delegate = SnapshotState.mutableStateOf(new Dp(DiditDimensions.INSTANCE.getRadiusPanel_D9Ej5fM()));
    private static final MutableState appName$delegate = SnapshotState.mutableStateOf(null);
    private static final MutableState logoUrl$delegate = SnapshotState.mutableStateOf(null);
    private static final MutableState privacyPolicyUrl$delegate = SnapshotState.mutableStateOf(null);
    private static final MutableState skipWelcomeScreen$delegate = SnapshotState.mutableStateOf(Boolean.FALSE);
    private static final MutableState hideProgressBar$delegate = SnapshotState.mutableStateOf(Boolean.FALSE);
    private static final MutableState fontFamily$delegate = SnapshotState.mutableStateOf("Inter");

    private ThemeManager() {
    }

    public final long getBackground_0d7_KjU() {
        return ((Color) background$delegate.getValue()).value;
    }

    public final long getOnBackground_0d7_KjU() {
        return ((Color) onBackground$delegate.getValue()).value;
    }

    public final long getPrimary_0d7_KjU() {
        return ((Color) primary$delegate.getValue()).value;
    }

    public final long getSecondary_0d7_KjU() {
        return ((Color) secondary$delegate.getValue()).value;
    }

    public final long getButton1_0d7_KjU() {
        return ((Color) button1$delegate.getValue()).value;
    }

    public final long getButton2_0d7_KjU() {
        return ((Color) button2$delegate.getValue()).value;
    }

    public final long getButtonText1_0d7_KjU() {
        return ((Color) buttonText1$delegate.getValue()).value;
    }

    public final long getButtonText2_0d7_KjU() {
        return ((Color) buttonText2$delegate.getValue()).value;
    }

    public final long getPanel_0d7_KjU() {
        return ((Color) panel$delegate.getValue()).value;
    }

    public final long getPanel10_0d7_KjU() {
        return ((Color) panel10$delegate.getValue()).value;
    }

    public final long getOnPanel1_0d7_KjU() {
        return ((Color) onPanel1$delegate.getValue()).value;
    }

    public final long getOnPanel2_0d7_KjU() {
        return ((Color) onPanel2$delegate.getValue()).value;
    }

    public final long getPillText_0d7_KjU() {
        return ((Color) pillText$delegate.getValue()).value;
    }

    public final long getPlaceholder_0d7_KjU() {
        return Color.withAlpha(0.5f, getPillText_0d7_KjU());
    }

    public final float getRadiusButton_D9Ej5fM() {
        return ((Dp) radiusButton$delegate.getValue()).value;
    }

    public final float getRadiusPanel_D9Ej5fM() {
        return ((Dp) radiusPanel$delegate.getValue()).value;
    }

    public final String getAppName() {
        return (String) appName$delegate.getValue();
    }

    public final String getLogoUrl() {
        return (String) logoUrl$delegate.getValue();
    }

    public final String getPrivacyPolicyUrl() {
        return (String) privacyPolicyUrl$delegate.getValue();
    }

    public final boolean getSkipWelcomeScreen() {
        return ((Boolean) skipWelcomeScreen$delegate.getValue()).booleanValue();
    }

    public final boolean getHideProgressBar() {
        return ((Boolean) hideProgressBar$delegate.getValue()).booleanValue();
    }

    public final String getFontFamily() {
        return (String) fontFamily$delegate.getValue();
    }

    public final long getSurface1_0d7_KjU() {
        return getOnPanel1_0d7_KjU();
    }

    public final long getSurface2_0d7_KjU() {
        return getOnPanel2_0d7_KjU();
    }

    public final void applyWhiteLabel(WhiteLabelConfig whiteLabel) {
        if (whiteLabel == null) {
            reset();
            return;
        }
        DiditColors diditColors = DiditColors.INSTANCE;
        setBackground(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorBackground(), diditColors.getBackground_0d7_KjU()));
        setOnBackground(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorOnBackground(), diditColors.getOnBackground_0d7_KjU()));
        setPrimary(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorPrimary(), diditColors.getPrimary_0d7_KjU()));
        setSecondary(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorSecondary(), diditColors.getSecondary_0d7_KjU()));
        setButton1(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorButton1(), diditColors.getButton1_0d7_KjU()));
        setButton2(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorButton2(), diditColors.getButton2_0d7_KjU()));
        setButtonText1(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorButtonText1(), diditColors.getButtonText1_0d7_KjU()));
        setButtonText2(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorButtonText2(), diditColors.getButtonText2_0d7_KjU()));
        setPanel(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorPanel(), diditColors.getPanel_0d7_KjU()));
        setPanel10(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorPanel10(), diditColors.getPanel10_0d7_KjU()));
        setOnPanel1(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorOnPanel1(), diditColors.getOnPanel1_0d7_KjU()));
        setOnPanel2(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorOnPanel2(), diditColors.getOnPanel2_0d7_KjU()));
        setPillText(ColorKt.toColor_4WTKRHQ(whiteLabel.getColorPillText(), diditColors.getPillText_0d7_KjU()));
        setRadiusButton(whiteLabel.getBorderRadiusButtons());
        setRadiusPanel(whiteLabel.getBorderRadiusPanel());
        setAppName(whiteLabel.getAppName());
        setLogoUrl(whiteLabel.getLogoUrl());
        setPrivacyPolicyUrl(whiteLabel.getPrivacyPolicyUrl());
        setSkipWelcomeScreen(whiteLabel.getSkipWelcomeScreen());
        setHideProgressBar(whiteLabel.getHideProgressBar());
        setFontFamily(whiteLabel.getFontFamily());
    }

    public final void reset() {
        setBackground(DiditColors.INSTANCE.getBackground_0d7_KjU());
        setOnBackground(DiditColors.INSTANCE.getOnBackground_0d7_KjU());
        setPrimary(DiditColors.INSTANCE.getPrimary_0d7_KjU());
        setSecondary(DiditColors.INSTANCE.getSecondary_0d7_KjU());
        setButton1(DiditColors.INSTANCE.getButton1_0d7_KjU());
        setButton2(DiditColors.INSTANCE.getButton2_0d7_KjU());
        setButtonText1(DiditColors.INSTANCE.getButtonText1_0d7_KjU());
        setButtonText2(DiditColors.INSTANCE.getButtonText2_0d7_KjU());
        setPanel(DiditColors.INSTANCE.getPanel_0d7_KjU());
        setPanel10(DiditColors.INSTANCE.getPanel10_0d7_KjU());
        setOnPanel1(DiditColors.INSTANCE.getOnPanel1_0d7_KjU());
        setOnPanel2(DiditColors.INSTANCE.getOnPanel2_0d7_KjU());
        setPillText(DiditColors.INSTANCE.getPillText_0d7_KjU());
        setRadiusButton(DiditDimensions.INSTANCE.getRadiusButton_D9Ej5fM());
        setRadiusPanel(DiditDimensions.INSTANCE.getRadiusPanel_D9Ej5fM());
        setAppName(null);
        setLogoUrl(null);
        setPrivacyPolicyUrl(null);
        setSkipWelcomeScreen(false);
        setHideProgressBar(false);
        setFontFamily("Inter");
    }

    private final void setBackground(long value) {
        background$delegate.setValue(new Color(value));
    }

    private final void setOnBackground(long value) {
        onBackground$delegate.setValue(new Color(value));
    }

    private final void setPrimary(long value) {
        primary$delegate.setValue(new Color(value));
    }

    private final void setSecondary(long value) {
        secondary$delegate.setValue(new Color(value));
    }

    private final void setButton1(long value) {
        button1$delegate.setValue(new Color(value));
    }

    private final void setButton2(long value) {
        button2$delegate.setValue(new Color(value));
    }

    private final void setButtonText1(long value) {
        buttonText1$delegate.setValue(new Color(value));
    }

    private final void setButtonText2(long value) {
        buttonText2$delegate.setValue(new Color(value));
    }

    private final void setPanel(long value) {
        panel$delegate.setValue(new Color(value));
    }

    private final void setPanel10(long value) {
        panel10$delegate.setValue(new Color(value));
    }

    private final void setOnPanel1(long value) {
        onPanel1$delegate.setValue(new Color(value));
    }

    private final void setOnPanel2(long value) {
        onPanel2$delegate.setValue(new Color(value));
    }

    private final void setPillText(long value) {
        pillText$delegate.setValue(new Color(value));
    }

    private final void setRadiusButton(float value) {
        radiusButton$delegate.setValue(new Dp(value));
    }

    private final void setRadiusPanel(float value) {
        radiusPanel$delegate.setValue(new Dp(value));
    }

    private final void setAppName(String value) {
        appName$delegate.setValue(value);
    }

    private final void setLogoUrl(String value) {
        logoUrl$delegate.setValue(value);
    }

    private final void setPrivacyPolicyUrl(String value) {
        privacyPolicyUrl$delegate.setValue(value);
    }

    private final void setSkipWelcomeScreen(boolean value) {
        skipWelcomeScreen$delegate.setValue(Boolean.valueOf(value));
    }

    private final void setHideProgressBar(boolean value) {
        hideProgressBar$delegate.setValue(Boolean.valueOf(value));
    }

    private final void setFontFamily(String value) {
        fontFamily$delegate.setValue(value);
    }
}
