package android.app;

/**
 * Stand-in for the MIUI framework's android.app.MiuiNotification: the LED blink timing of the
 * call breathing light's rate options.
 */
public class MiuiNotification {
    /** {off ms, on ms} for option 0 (normal), 1 (fast) and 2 (slow). */
    private static final int[][] LED_PWM_OFF_ON = {{2000, 500}, {1000, 500}, {4000, 500}};

    /**
     * {off ms, on ms}; an unknown option blinks at the normal rate.
     */
    public static int[] getLedPwmOffOn(int freqOption) {
        int[] offOn = freqOption >= 0 && freqOption < LED_PWM_OFF_ON.length
                ? LED_PWM_OFF_ON[freqOption] : LED_PWM_OFF_ON[0];
        return offOn.clone();
    }
}
