/*
 * Maps its single constant to the tutorial page layout resource, readable through getLayoutResId.
 */
package se.melterel.goloyalcore.tutorial;

import se.melterel.goloyalcore.R;

public enum TutorialEnum {
    ONE(R.layout.content_tutorial_page);

    private int mLayoutResId;

    TutorialEnum(int layout) {
        mLayoutResId = layout;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }
}
