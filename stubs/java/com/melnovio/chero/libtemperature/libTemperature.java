/*
 * Stand-in for the maker's native temperature algorithm library, which cannot be had. It is not
 * the maker's algorithm: it is written from this app's calls in libTemperatureWrapper, their
 * comments and the texts of TemperatureMonitorActivity (开始预热, 预热中 with a 300 s progress,
 * 预热完成, and 预热失败 asking to let the patch cool below 31.5 °C before starting again).
 *
 * State is kept per patch, keyed by the int id the SDK passes.
 * - Time: each reading counts for the fifth argument's seconds; the SDK passes 1, matching the 1 s
 *   measurement interval it sets with changeToNormalHz. Cached readings go through the same steps.
 * - Status 0, off the body: until the skin reading reaches 32 °C. The output is the skin reading.
 * - Status 1, arm closed, warming up: from then on. Back to 0 if the skin drops below 32 °C; that
 *   is an error (getOxterErrorStatu 1), and warming cannot start again until the skin has cooled
 *   below 31.5 °C.
 * - Status 2, warm-up done: after 300 s of on-body readings, or from 120 s on as soon as the skin
 *   reading changed by less than 0.1 °C over a whole minute. Back to 0 once the skin is below
 *   32 °C and within 1 °C of the ambient reading (the patch is off the body).
 * - Estimate in status 1 and 2: skin + 0.1 * (skin - ambient), the correction for heat lost to the
 *   air bounded to 0..1.5 °C, where ambient is the environment reading farther from the skin.
 *   Each reading moves the output a fifth of the way to the new estimate, so it settles as the
 *   readings stabilise. calibrateTempAlg sets an offset added to every output.
 * - Parameters: getParameter gives the state as "status;warmSeconds;lastTemp;offset;minuteTemp;
 *   minuteStart;error"; a save is asked for on each status change and each minute of warm-up;
 *   initLibTemperature restores such a string, or else starts from the given temperature and status.
 */
package com.melnovio.chero.libtemperature;

import java.util.HashMap;
import java.util.Locale;

public class libTemperature {
    private static final float ON_BODY_TEMP = 32.0f;
    private static final float RESTART_TEMP = 31.5f;
    private static final float OFF_BODY_DELTA = 1.0f;
    private static final float HEAT_LOSS_FACTOR = 0.1f;
    private static final float MAX_CORRECTION = 1.5f;
    private static final float SMOOTHING = 0.2f;
    private static final int WARM_UP_SECONDS = 300;
    private static final int MIN_WARM_UP_SECONDS = 120;
    private static final int STABLE_SECONDS = 60;
    private static final float STABLE_DELTA = 0.1f;

    private static class Patch {
        int status;
        int warmSeconds;
        float lastTemp;
        float offset;
        float minuteTemp;
        int minuteStart;
        int error;
        boolean needSave;
    }

    private static final HashMap<Integer, Patch> sPatches = new HashMap<>();

    private static Patch patch(int id) {
        Patch patch = sPatches.get(id);
        if (patch == null) {
            patch = new Patch();
            sPatches.put(id, patch);
        }
        return patch;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public static synchronized void initLibTemperature(int id, float lastTemp, String params, int status) {
        Patch patch = new Patch();
        if (params != null && !params.isEmpty()) {
            String[] fields = params.split(";");
            patch.status = Integer.parseInt(fields[0]);
            patch.warmSeconds = Integer.parseInt(fields[1]);
            patch.lastTemp = Float.parseFloat(fields[2]);
            patch.offset = Float.parseFloat(fields[3]);
            patch.minuteTemp = Float.parseFloat(fields[4]);
            patch.minuteStart = Integer.parseInt(fields[5]);
            patch.error = Integer.parseInt(fields[6]);
        } else {
            patch.status = status;
            patch.lastTemp = lastTemp;
            // A patch restored as warmed up has had its warm-up.
            patch.warmSeconds = status == 2 ? WARM_UP_SECONDS : 0;
        }
        sPatches.put(id, patch);
    }

    /**
     * True once after each status change or minute of warm-up.
     */
    public static synchronized boolean needSaveParameter(int id) {
        Patch patch = patch(id);
        boolean needSave = patch.needSave;
        patch.needSave = false;
        return needSave;
    }

    public static synchronized String getParameter(int id) {
        Patch patch = patch(id);
        return String.format(Locale.US, "%d;%d;%.2f;%.2f;%.2f;%d;%d", patch.status, patch.warmSeconds,
                patch.lastTemp, patch.offset, patch.minuteTemp, patch.minuteStart, patch.error);
    }

    public static synchronized float analysisTemperature(int id, float body, float env0, float env1, int interval, boolean isCache) {
        Patch patch = patch(id);
        float ambient = Math.abs(env0 - body) > Math.abs(env1 - body) ? env0 : env1;
        int oldStatus = patch.status;
        if (patch.status == 0) {
            if (body < RESTART_TEMP) {
                patch.error = 0;
            }
            if (body >= ON_BODY_TEMP && patch.error == 0) {
                patch.status = 1;
                patch.warmSeconds = 0;
                patch.minuteTemp = body;
                patch.minuteStart = 0;
            }
        } else if (patch.status == 1) {
            if (body < ON_BODY_TEMP) {
                patch.status = 0;
                patch.error = 1;
            } else {
                patch.warmSeconds += interval;
                boolean stable = false;
                if (patch.warmSeconds - patch.minuteStart >= STABLE_SECONDS) {
                    stable = Math.abs(body - patch.minuteTemp) < STABLE_DELTA;
                    patch.minuteTemp = body;
                    patch.minuteStart = patch.warmSeconds;
                    patch.needSave = true;
                }
                if (patch.warmSeconds >= WARM_UP_SECONDS || (stable && patch.warmSeconds >= MIN_WARM_UP_SECONDS)) {
                    patch.status = 2;
                }
            }
        } else if (body < ON_BODY_TEMP && body - ambient < OFF_BODY_DELTA) {
            patch.status = 0;
        }
        if (patch.status != oldStatus) {
            patch.needSave = true;
        }

        if (patch.status == 0) {
            patch.lastTemp = body;
        } else {
            float correction = Math.min(Math.max(HEAT_LOSS_FACTOR * (body - ambient), 0), MAX_CORRECTION);
            float estimate = body + correction;
            patch.lastTemp = oldStatus == 0 ? estimate : patch.lastTemp + SMOOTHING * (estimate - patch.lastTemp);
        }
        return patch.lastTemp + patch.offset;
    }

    /**
     * Makes the current output read as the given reference temperature from now on.
     */
    public static synchronized void calibrateTempAlg(int id, float referenceTemp) {
        Patch patch = patch(id);
        patch.offset = referenceTemp - patch.lastTemp;
        patch.needSave = true;
    }

    public static synchronized int getCurrentStatus(int id) {
        return patch(id).status;
    }

    public static synchronized int getOxterErrorStatu(int id) {
        return patch(id).error;
    }
}
