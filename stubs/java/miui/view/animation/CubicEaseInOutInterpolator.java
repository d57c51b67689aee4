package miui.view.animation;

import android.view.animation.Interpolator;

/**
 * Stand-in for the MIUI framework's miui.view.animation.CubicEaseInOutInterpolator: cubic ease in
 * for the first half, cubic ease out for the second.
 */
public class CubicEaseInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        if (t < 0.5f) {
            return 4 * t * t * t;
        }
        float u = 2 * t - 2;
        return u * u * u / 2 + 1;
    }
}
