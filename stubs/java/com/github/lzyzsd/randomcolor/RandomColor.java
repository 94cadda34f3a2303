/*
 * Replacement for RandomColor (com.github.lzyzsd.randomcolor), written for this project because the
 * package registry does not serve that library. Not the library's code: random hues at one fixed,
 * pleasant saturation and brightness.
 */
package com.github.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

/**
 * Makes random, clearly coloured (never grey, never dark) opaque colours.
 */
public class RandomColor {

    private static final float SATURATION = 0.7f;
    private static final float BRIGHTNESS = 0.9f;

    private final Random random = new Random();

    public RandomColor() {
    }

    /**
     * One colour of random hue.
     */
    public int randomColor() {
        return colorOfHue(random.nextFloat() * 360f);
    }

    /**
     * count colours whose hues are spread evenly round the colour wheel from a random start, so
     * that they stay apart from each other.
     */
    public int[] randomColor(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count must not be negative: " + count);
        }
        int[] colors = new int[count];
        float start = random.nextFloat() * 360f;
        for (int i = 0; i < count; i++) {
            colors[i] = colorOfHue((start + i * 360f / count) % 360f);
        }
        return colors;
    }

    private static int colorOfHue(float hue) {
        return Color.HSVToColor(new float[]{hue, SATURATION, BRIGHTNESS});
    }
}
