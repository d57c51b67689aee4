package miui.maml.animation.interpolater;

import android.view.animation.Interpolator;

/**
 * Stand-in for the MIUI MAML library's ElasticEaseOutInterpolater: overshoots the end and settles
 * on it in decaying sine swings (amplitude below 1 counts as 1; period as a fraction of the run).
 */
public class ElasticEaseOutInterpolater implements Interpolator {
    private final float mAmplitude;
    private final float mPeriod;

    public ElasticEaseOutInterpolater(float amplitude, float period) {
        mAmplitude = Math.max(amplitude, 1f);
        mPeriod = period;
    }

    @Override
    public float getInterpolation(float t) {
        if (t <= 0f || t >= 1f) {
            return t <= 0f ? 0f : 1f;
        }
        double shift = mPeriod / (2 * Math.PI) * Math.asin(1 / mAmplitude);
        return (float) (mAmplitude * Math.pow(2, -10 * t)
                * Math.sin((t - shift) * 2 * Math.PI / mPeriod) + 1);
    }
}
