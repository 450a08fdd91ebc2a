/*
 * Processes 16-bit PCM sample by sample with state that carries across process calls, so calls
 * must come in stream order. The shift reads two interpolated taps from a history buffer whose
 * delay sweeps with phase, cross-faded so that the tap jumping back is silent. Stage 3 thins the
 * low band and mixes in a low-passed feedback echo, four damped combs and an all-pass. Output is
 * soft-clipped with tanh.
 */
package dev.sandy.cursedchant.voice;

/** Pitch-shifts chant audio down by stage; the third stage also adds echo and a small room reverb. */
final class ChantReverb {
    static final int FRAME = 960;
    /**
     * Length of the delay sweep (2,880 samples). tap reads at most 80 + 2,880 + 1 samples back,
     * which fits in the 4,096-sample history.
     */
    private static final int DELAY = FRAME * 3;
    private static final int HISTORY = 4096;
    /**
     * Buffer sizes are powers of two, so & MASK wraps indices, including the negative ones
     * produced in tap.
     */
    private static final int HISTORY_MASK = HISTORY - 1;
    private static final int ECHO_HISTORY = 32768;
    private static final int ECHO_MASK = ECHO_HISTORY - 1;

    private final int stage;

    private final float[] history = new float[HISTORY];
    /**
     * Four parallel feedback combs with unequal lengths and decreasing feedback form the room.
     */
    private final Comb[] room = {
            new Comb(1619, .82f), new Comb(2237, .80f),
            new Comb(2749, .78f), new Comb(3407, .76f)
    };
    private final float[] echo = new float[ECHO_HISTORY];
    private int write;
    private int echoWrite;
    private double phase;
    private float dc;
    private float lowPitch;
    private float brightness;
    private float echoLowPass;

    ChantReverb(int stage) {
        this.stage = stage;
    }

    private final AllPass diffusion = new AllPass(503);

    short[] process(short[] input) {
        short[] output = new short[input.length];
        // The pitch ratio sets how fast phase sweeps. Stage 2 steps (1 − .94387) / 2,880 ≈ 1.95e-5
        // per sample, a full cycle about every 51,300 samples.
        double pitch = stage == 3 ? .89090 : stage == 2 ? .94387 : .97153;
        for (int i = 0; i < input.length; i++) {
            float clean = input[i] / 32768f;
            // dc tracks the slow average to remove offset, and lowPitch is a low-pass of the
            // offset-free signal, which stage 3 partly subtracts. brightness lightly smooths the
            // result before it enters history.
            dc += .024f * (clean - dc);
            lowPitch += .19f * (clean - dc - lowPitch);
            float bright = stage == 3 ? clean - dc - lowPitch * .27f : clean - dc;
            brightness += .65f * (bright - brightness);
            history[write] = brightness;
            double secondPhase = phase + .5;
            if (secondPhase >= 1) secondPhase -= 1;
            // Raised-cosine weight: at phase 0 the first tap, which has just wrapped from age 1 to
            // 0, gets weight 0 and the second tap full weight. At phase .5 the roles swap.
            double crossfade = .5 - .5 * Math.cos(Math.PI * 2 * phase);
            float shifted = (float)(tap(phase) * crossfade
                    + tap(secondPhase) * (1 - crossfade));
            float armour = shifted;
            // A growing age reads ever further behind the write point, so playback runs slower
            // than input and the pitch drops.
            phase += (1 - pitch) / DELAY;
            if (phase < 0) phase += 1;
            if (phase >= 1) phase -= 1;
            write = (write + 1) & HISTORY_MASK;
            if (stage < 3) {
                // Stages 1 and 2 stop here. A gain of .94 × 1.05 ≈ .99 before tanh keeps the
                // output within ±32767.
                output[i] = (short) Math.round(Math.tanh(armour * .94f * 1.05) * 32767);
                continue;
            }
            float whispered = 0.62f * brightness + 0.38f * shifted;
            // The echo taps read 6,480 and 11,760 samples back. Only the first is fed back,
            // low-passed, at 0.58.
            float echoInput = echo[(echoWrite - 540 * 12) & ECHO_MASK];
            float detail = echo[(echoWrite - 980 * 12) & ECHO_MASK];
            echoLowPass += .38f * (echoInput - echoLowPass);
            echo[echoWrite] = whispered + 0.58f * echoLowPass;
            echoWrite = (echoWrite + 1) & ECHO_MASK;
            float roomSource = whispered + 0.30f * echoInput;
            float wash = 0;
            for (var comb : room) wash += comb.process(roomSource);
            // The comb sum is scaled by a quarter, one share per comb, before diffusion.
            wash = diffusion.process(wash * 0.25f);
            float mixed = 0.65f * whispered + 0.34f * echoInput
                    + 0.19f * detail + 0.50f * wash;
            output[i] = (short) Math.round(Math.tanh(mixed * 1.05) * 32767);
        }
        return output;
    }

    /**
     * Linearly interpolates history at a fractional position 80 + age × DELAY samples behind
     * write. For example, position 100.25 gives 0.75 × history[100] + 0.25 × history[101]. floor
     * rounds negative positions downward before masking.
     */
    private float tap(double age) {
        double position = write - 80 - age * DELAY;
        int previous = (int) Math.floor(position);
        float amount = (float) (position - previous);
        return history[previous & HISTORY_MASK] * (1 - amount)
                + history[(previous + 1) & HISTORY_MASK] * amount;
    }

    /**
     * Feedback comb whose loop passes through a one-pole low-pass at .53, so each repeated
     * reflection loses high frequencies. It outputs what was written delay.length samples earlier.
     */
    private static final class Comb {
        private final float[] delay;
        private final float feedback;
        private int write;
        private float damp;

        Comb(int length, float feedback) {
            delay = new float[length];
            this.feedback = feedback;
        }

        float process(float input) {
            float output = delay[write];
            damp += .53f * (output - damp);
            delay[write] = input + damp * feedback;
            if (++write == delay.length) write = 0;
            return output;
        }
    }

    /**
     * All-pass with gain 0.5 that spreads the comb output in time while passing all frequencies at
     * equal level.
     */
    private static final class AllPass {
        private final float[] delay;
        private int write;

        AllPass(int length) {
            delay = new float[length];
        }

        float process(float input) {
            float old = delay[write];
            float output = old - .5f * input;
            delay[write] = input + .5f * output;
            if (++write == delay.length) write = 0;
            return output;
        }
    }
}
