package me.didit.sdk.ui.theme;

public final class DiditDimensions {
    public static final float documentFrameAspectRatio = 1.586f;
    public static final DiditDimensions INSTANCE = new DiditDimensions();
    private static final float spacingXXS = 2;
    private static final float spacingXS = 4;
    private static final float spacingSM = 8;
    private static final float spacingMD = 12;
    private static final float spacingLG = 16;
    private static final float spacingXL = 24;
    private static final float spacingXXL = 32;
    private static final float spacingXXXL = 48;
    private static final float radiusButton = 12;
    private static final float radiusMedium = 16;
    private static final float radiusLarge = 20;
    private static final float radiusExtraLarge = 24;
    private static final float radiusPanel = 10;
    private static final float radiusFull = 9999;
    private static final float buttonHeight = 44;
    private static final float buttonHeightMin = 36;
    private static final float buttonHeightMax = 48;
    private static final float buttonPaddingHorizontal = 24;
    private static final float buttonIconSize = 24;
    private static final float progressBarWidth = 8;
    private static final float progressBarHeight = 200;
    private static final float horizontalProgressBarHeight = 4;
    private static final float logoHeight = 24;
    private static final float logoHeightSmall = 26;
    private static final float logoHeightMax = 41;
    private static final float logoHeightLarge = 32;
    private static final float iconSmall = 16;
    private static final float iconMedium = 20;
    private static final float iconLarge = 24;
    private static final float iconExtraLarge = 32;
    private static final float iconHuge = 48;
    private static final float cardMaxWidth = 586;
    private static final float cardMaxHeight = 750;
    private static final float cardPadding = 24;
    private static final float cardPaddingLarge = 32;
    private static final float documentCardHeight = 64;
    private static final float documentIconSize = 40;
    private static final float faceCircleDiameter = 280;
    private static final float captureButtonSize = 72;
    public static final int $stable = 0;

    private DiditDimensions() {}

    public final float getButtonHeight_D9Ej5fM() {
        return buttonHeight;
    }

    public final float getButtonHeightMax_D9Ej5fM() {
        return buttonHeightMax;
    }

    public final float getButtonHeightMin_D9Ej5fM() {
        return buttonHeightMin;
    }

    public final float getButtonIconSize_D9Ej5fM() {
        return buttonIconSize;
    }

    public final float getButtonPaddingHorizontal_D9Ej5fM() {
        return buttonPaddingHorizontal;
    }

    public final float getCaptureButtonSize_D9Ej5fM() {
        return captureButtonSize;
    }

    public final float getCardMaxHeight_D9Ej5fM() {
        return cardMaxHeight;
    }

    public final float getCardMaxWidth_D9Ej5fM() {
        return cardMaxWidth;
    }

    public final float getCardPadding_D9Ej5fM() {
        return cardPadding;
    }

    public final float getCardPaddingLarge_D9Ej5fM() {
        return cardPaddingLarge;
    }

    public final float getDocumentCardHeight_D9Ej5fM() {
        return documentCardHeight;
    }

    public final float getDocumentIconSize_D9Ej5fM() {
        return documentIconSize;
    }

    public final float getFaceCircleDiameter_D9Ej5fM() {
        return faceCircleDiameter;
    }

    public final float getHorizontalProgressBarHeight_D9Ej5fM() {
        return horizontalProgressBarHeight;
    }

    public final float getIconExtraLarge_D9Ej5fM() {
        return iconExtraLarge;
    }

    public final float getIconHuge_D9Ej5fM() {
        return iconHuge;
    }

    public final float getIconLarge_D9Ej5fM() {
        return iconLarge;
    }

    public final float getIconMedium_D9Ej5fM() {
        return iconMedium;
    }

    public final float getIconSmall_D9Ej5fM() {
        return iconSmall;
    }

    public final float getLogoHeight_D9Ej5fM() {
        return logoHeight;
    }

    public final float getLogoHeightLarge_D9Ej5fM() {
        return logoHeightLarge;
    }

    public final float getLogoHeightMax_D9Ej5fM() {
        return logoHeightMax;
    }

    public final float getLogoHeightSmall_D9Ej5fM() {
        return logoHeightSmall;
    }

    public final float getProgressBarHeight_D9Ej5fM() {
        return progressBarHeight;
    }

    public final float getProgressBarWidth_D9Ej5fM() {
        return progressBarWidth;
    }

    public final float getRadiusButton_D9Ej5fM() {
        return radiusButton;
    }

    public final float getRadiusExtraLarge_D9Ej5fM() {
        return radiusExtraLarge;
    }

    public final float getRadiusFull_D9Ej5fM() {
        return radiusFull;
    }

    public final float getRadiusLarge_D9Ej5fM() {
        return radiusLarge;
    }

    public final float getRadiusMedium_D9Ej5fM() {
        return radiusMedium;
    }

    public final float getRadiusPanel_D9Ej5fM() {
        return radiusPanel;
    }

    public final float getSpacingLG_D9Ej5fM() {
        return spacingLG;
    }

    public final float getSpacingMD_D9Ej5fM() {
        return spacingMD;
    }

    public final float getSpacingSM_D9Ej5fM() {
        return spacingSM;
    }

    public final float getSpacingXL_D9Ej5fM() {
        return spacingXL;
    }

    public final float getSpacingXS_D9Ej5fM() {
        return spacingXS;
    }

    public final float getSpacingXXL_D9Ej5fM() {
        return spacingXXL;
    }

    public final float getSpacingXXS_D9Ej5fM() {
        return spacingXXS;
    }

    public final float getSpacingXXXL_D9Ej5fM() {
        return spacingXXXL;
    }
}
