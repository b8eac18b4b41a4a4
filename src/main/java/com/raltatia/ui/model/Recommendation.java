/*
 * Holds one home screen banner as a mutable bean built with no arguments. Each field is set and
 * read through its own setter and getter, with no checks on the values.
 */
package com.raltatia.ui.model;

/**
 * A home screen banner: a cover image, texts and the screen its button opens (target and id).
 */
public class Recommendation {

    private String coverImage;
    private String textLarge;
    private String textSmall;
    private String textIcon;
    /**
     * Until their setters run, the strings stay null and actionId stays 0. A banner read too early
     * carries those values as its target.
     */
    private String actionTarget;
    private int actionId;

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getTextLarge() {
        return textLarge;
    }

    public void setTextLarge(String textLarge) {
        this.textLarge = textLarge;
    }

    public String getTextSmall() {
        return textSmall;
    }

    public void setTextSmall(String textSmall) {
        this.textSmall = textSmall;
    }

    public String getTextIcon() {
        return textIcon;
    }

    public void setTextIcon(String textIcon) {
        this.textIcon = textIcon;
    }

    public String getActionTarget() {
        return actionTarget;
    }

    public void setActionTarget(String actionTarget) {
        this.actionTarget = actionTarget;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
