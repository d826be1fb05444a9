// Stand-in for Tencent TRTC SDK's TXBeautyManager (the SDK's renderer is native and cannot load on
// the JVM): keeps each value it is given, as the renderer would use it.
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

public class TXBeautyManager {
    public int beautyStyle;
    public int beautyLevel;
    public int whitenessLevel;
    public int ruddyLevel;
    public boolean sharpnessEnhancement;
    public Bitmap filter;
    public float filterStrength;

    public void setBeautyStyle(int beautyStyle) {
        this.beautyStyle = beautyStyle;
    }

    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public void setWhitenessLevel(int whitenessLevel) {
        this.whitenessLevel = whitenessLevel;
    }

    public void setRuddyLevel(int ruddyLevel) {
        this.ruddyLevel = ruddyLevel;
    }

    public void enableSharpnessEnhancement(boolean enable) {
        this.sharpnessEnhancement = enable;
    }

    public void setFilter(Bitmap filter) {
        this.filter = filter;
    }

    public void setFilterStrength(float filterStrength) {
        this.filterStrength = filterStrength;
    }
}
