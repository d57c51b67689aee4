package miui.view.animation;

import android.view.animation.Interpolator;

/**
 * Stand-in for the MIUI framework's miui.view.animation.CubicEaseOutInterpolator: fast at the
 * start, slowing as a cubic to the end.
 */
public class CubicEaseOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        float u = t - 1;
        return u * u * u + 1;
    }
}
